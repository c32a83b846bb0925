/*
 * Shows the device's photo albums in a reversed list, together with rows for removable storage and
 * a photo picker, and lets the user open an album or drag rows to reorder them. On each resume it
 * asks for storage permission and then rebuilds the list: the storage rows go in first, then the
 * albums sorted by saved position, then a header, which the reversed layout draws on top. The
 * right button switches edit mode, where dragging is on and clicks are off. Leaving edit mode
 * writes each album's adapter position to AlbumOrderPrefs, and AlbumComparator reads those
 * positions on the next load. Any OK result from a child screen is passed back to this screen's
 * caller.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.PermissionActivity;
import calsalia.kreved.skrwt.skrwt.gallery.AbstractGalleryItem;
import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem;
import calsalia.kreved.skrwt.skrwt.gallery.ChangeListener;
import calsalia.kreved.skrwt.skrwt.gallery.CollectionItemModel;
import calsalia.kreved.skrwt.skrwt.gallery.GalleryItemTouchCallback;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosHeaderItem;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosItem;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosPicker;
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil;
import calsalia.kreved.skrwt.skrwt.gallery.RegularHeaderItem;
import calsalia.kreved.skrwt.skrwt.gallery.SdCardItem;
import calsalia.kreved.skrwt.skrwt.gallery.WhiteSpaceHeaderItem;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.ItemFilterListener;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class CollectionsListActivity extends PermissionActivity {
   public static final CollectionsListActivity.Companion companion = new CollectionsListActivity.Companion(null);
   /**
    * Holds every row in adapter order. Because the layout is reversed, that order runs from the
    * bottom of the screen to the top.
    */
   private final FastItemAdapter<IItem<? extends Object, ? extends RecyclerView.ViewHolder>> fastAdapter;
   /**
    * True while rows can be dragged. Every gallery row is given this value again after each filter
    * pass.
    */
   private boolean editMode;
   /**
    * Attached to the list only in edit mode. Attaching null turns dragging off.
    */
   private ItemTouchHelper itemTouchHelper;
   private View leftButton;
   /**
    * updateEditState labels this button save in edit mode and sort otherwise.
    */
   private TextView rightButton;
   private RecyclerView collectionsList;

   public CollectionsListActivity() {
      this.fastAdapter = new FastItemAdapter<>();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The theme is applied before setContentView so that the layout inflates with it.
      AppUtilsKt.setDarkThemeIfNeeded(this);
      this.setContentView(R.layout.activity_collections_list);
      this.leftButton = this.findViewById(R.id.left_button);
      this.rightButton = (TextView)(this.findViewById(R.id.right_button));
      this.collectionsList = (RecyclerView)(this.findViewById(R.id.collections_list));
      // This must run before any load, because it creates itemTouchHelper, which updateEditState
      // uses without a null check.
      this.setupRecyclerView();
      View button = this.leftButton;
      if (button != null) {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               CollectionsListActivity.this.handleLeftAction();
            }
         });
      }

      button = this.rightButton;
      if (button != null) {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               CollectionsListActivity.this.toggleEditMode();
            }
         });
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      // Reloading on every resume picks up albums and settings that changed while the screen was
      // hidden. It also drops any unsaved drag order.
      this.loadCollections();
   }

   @Override
   public void onBackPressed() {
      // No result is set here, so the caller gets whatever was set earlier, which by default is
      // canceled.
      this.finish();
      this.overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
   }

   private final void setupRecyclerView() {
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      // A reversed layout puts adapter position 0 at the bottom, so rows added first appear lowest
      // and the header added last appears on top.
      layoutManager.setReverseLayout(true);
      RecyclerView list = this.collectionsList;
      if (list != null) {
         list.setLayoutManager(layoutManager);
      }

      this.setupAdapterFilter();
      list = this.collectionsList;
      if (list != null) {
         list.setAdapter(this.fastAdapter);
      }

      // These rows are cleared and added again each time loadCollections runs on resume.
      this.populateStorageItems();
      final class MoveAction extends Lambda implements Function2 {
         MoveAction() {
            super(2);
         }

         /**
          * Exchanges the two entries in the adapter's item list and reports a move so the row
          * animates. invoke unboxes the Integer positions it is given.
          */
         public final void swap(int fromPosition, int toPosition) {
            List items = CollectionsListActivity.this.fastAdapter.getAdapterItems();
            Collections.swap(items, fromPosition, toPosition);
            CollectionsListActivity.this.fastAdapter.notifyAdapterItemMoved(fromPosition, toPosition);
         }

         @Override
         public Object invoke(Object from, Object to) {
            this.swap((Integer)from, (Integer)to);
            return Unit.INSTANCE;
         }
      }
      // The helper is attached here, but updateEditState detaches it whenever the screen is not in
      // edit mode.
      this.itemTouchHelper = new ItemTouchHelper(new GalleryItemTouchCallback(new MoveAction()));
      itemTouchHelper.attachToRecyclerView(this.collectionsList);
   }

   private final void setupAdapterFilter() {
      fastAdapter.getItemFilter().withFilterPredicate(SearchFilter.INSTANCE);
      fastAdapter.getItemFilter().withItemFilterListener(new ItemFilterListener() {
         @Override
         public final void itemsFiltered(CharSequence constraint, List results) {
            a();
         }

         // A reset is reported from the filter's worker thread, so the rows are updated on the
         // main thread.
         @Override
         public final void onReset() {
            runOnUiThread(this::a);
         }

         // Gives every gallery row the current edit mode and then redraws all rows, because the
         // filter may have changed which rows are shown.
         public final void a() {
            final Iterable items = fastAdapter.getAdapterItems();
            for (IItem it : (Iterable<IItem>) items) {
               if (it instanceof AbstractGalleryItem) {
                  ((AbstractGalleryItem)it).setEditMode(editMode);
               }
            }

            fastAdapter.notifyDataSetChanged();
         }
      });
   }

   private final void loadCollections() {
      final class LoadCollectionsAction extends Lambda implements Function0 {
         public final void loadAlbums() {
            File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            final String musicDir = musicDirectory.getAbsolutePath();
            Iterable buckets = MediaListsUtil.INSTANCE.getBuckets(CollectionsListActivity.this.getContentResolver());
            List albums = new ArrayList();
            Iterator iterator = buckets.iterator();

            while(iterator.hasNext()) {
               Object element = iterator.next();
               AlbumItem album = (AlbumItem)element;
               // An album with no icon path stays false and is dropped as well.
               boolean keep = false;
               String iconPath = album.getIconPath();
               if (iconPath != null) {
                  // The prefix test is case-sensitive on the absolute path. With a music dir of
                  // /m/Music, /m/Music/a.jpg is dropped but /m/music/a.jpg is kept.
                  String albumPath = (new File(iconPath)).getAbsolutePath();
                  // albums inside the music directory are not listed
                  keep = !StringsKt.startsWith(albumPath, musicDir, false);
               }

               if (keep) {
                  albums.add(element);
               }
            }

            // The extra album is added only when the raw directory is not blank. Its cover is the
            // first image listImages returns, or an empty path when that list is empty.
            if (!StringsKt.isBlank(AboutPrefs.instance.getRawDirectory())) {
               String rawDirectory = AboutPrefs.instance.getRawDirectory();
               String rawFolderName = new File(rawDirectory).getName();
               File firstFile = CollectionsKt.firstOrNull(CollectionActivity.Companion.listImages(AboutPrefs.instance.getRawDirectory()));
               String rawFolderPath;
               if (firstFile != null) {
                  rawFolderPath = firstFile.getPath();
               } else {
                  rawFolderPath = null;
               }

               if (rawFolderPath == null) {
                  rawFolderPath = "";
               }

               // the raw folder is listed as an extra album
               AlbumItem rawItem = new AlbumItem(rawFolderName, -1L, rawFolderPath, -1L, false);
               albums = CollectionsKt.toMutableList(albums);
               albums.add(rawItem);
            }

            // Clearing first and then adding the storage rows again keeps them at positions 0 and
            // up, below every album on screen, on each reload.
            fastAdapter.clear();
            CollectionsListActivity.this.populateStorageItems();
            // Albums are sorted in ascending order of saved position. The saved values are adapter
            // positions that count the storage rows placed before the albums, so the saved order
            // comes back while the same storage rows are present. Kotlin's sortedWith is stable,
            // so albums with equal values keep their bucket order.
            Iterable sorted = CollectionsKt.sortedWith(albums, new AlbumComparator());
            FastItemAdapter adapter = CollectionsListActivity.this.fastAdapter;
            ArrayList models = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));

            for (AlbumItem album : (Iterable<AlbumItem>) sorted) {
               models.add(new CollectionItemModel(album));
            }

            adapter.add(models);
            // Added last, so the reversed layout shows it above every album.
            CollectionsListActivity.this.fastAdapter.add(new RegularHeaderItem());
            CollectionsListActivity.this.fastAdapter.notifyDataSetChanged();
            // Applies the current mode again to the buttons, the drag helper, click handling and
            // the filter for the newly built rows.
            CollectionsListActivity.this.updateEditState();
         }

         @Override
         public Object invoke() {
            this.loadAlbums();
            return Unit.INSTANCE;
         }

         LoadCollectionsAction() {
            super(0);
         }
      }

      // The rows are rebuilt inside the callback handed to requestStoragePermissions, not directly
      // here.
      this.requestStoragePermissions(new LoadCollectionsAction());
   }

   private final void clearClickListener() {
      // With the listener removed, tapping a row in edit mode opens nothing.
      fastAdapter.withOnClickListener(null);
   }

   private final void installClickListener() {
      fastAdapter.withOnClickListener(new OnClickListener<IItem<? extends Object, ? extends RecyclerView.ViewHolder>>() {
         @Override
         public final boolean onClick(View v, IAdapter<IItem<? extends Object, ? extends RecyclerView.ViewHolder>> adapter, IItem<? extends Object, ? extends RecyclerView.ViewHolder> item, int position) {
            // onActivityResult ignores the request code, so an OK result from any of these
            // launches closes this screen with that result.
            if (item instanceof GooglePhotosItem) {
               GooglePhotosPicker.instance.pickImage(CollectionsListActivity.this, 2211);
            } else if (item instanceof CollectionItemModel) {
               CollectionsListActivity.this.startCollection(((CollectionItemModel)item).getItem());
            } else {
               if (!(item instanceof SdCardItem)) {
                  // Header and spacer rows return false, which reports the click as not handled.
                  return false;
               }

               // Opens the system document picker, limited to openable images.
               Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
               intent.addCategory(Intent.CATEGORY_OPENABLE);
               intent.setType("image/*");
               CollectionsListActivity.this.startActivityForResult(intent, 4433);
            }

            return true;
         }
      });
   }

   private final void populateStorageItems() {
      String mediaState = Environment.getExternalStorageState();
      AppUtilsKt.logDebug("Mounted: " + "mounted".equals(mediaState));
      AppUtilsKt.logDebug("Mounted RO: " + "mounted_ro".equals(mediaState));
      AppUtilsKt.logDebug("Removable: " + Environment.isExternalStorageRemovable());
      AppUtilsKt.logDebug("Emulated: " + Environment.isExternalStorageEmulated());
      boolean hasRemovableStorage;
      // The SD row appears only when external storage is both mounted (read-write or read-only)
      // and removable. For example, mounted storage that is not removable adds nothing.
      if (!"mounted".equals(mediaState) && !"mounted_ro".equals(mediaState) || !Environment.isExternalStorageRemovable()) {
         hasRemovableStorage = false;
      } else {
         hasRemovableStorage = true;
      }

      // Each entry row is added before its header or spacer, so the reversed layout draws the
      // header above it.
      if (hasRemovableStorage) {
         fastAdapter.add(new SdCardItem());
         fastAdapter.add(new WhiteSpaceHeaderItem());
      }

      if (GooglePhotosPicker.instance.isInstalled(this)) {
         fastAdapter.add(new GooglePhotosItem());
         fastAdapter.add(new GooglePhotosHeaderItem());
      }

   }

   private final void startCollection(AlbumItem item) {
      Intent intent = new Intent(this, CollectionActivity.class);
      // The album is passed as the extra "collection_item", so AlbumItem must be Parcelable or
      // Serializable for putExtra to accept it.
      intent.putExtra("collection_item", item);
      // When this screen was opened for a result, the album screen is opened the same way, so its
      // OK result can pass through onActivityResult back to this screen's caller.
      if (this.isLaunchedForResult()) {
         this.startActivityForResult(intent, 19);
      } else {
         this.startActivity(intent);
      }

      this.overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short);
   }

   private final void handleLeftAction() {
      // Cancelling edit mode saves nothing. The reload rebuilds the rows from the stored
      // positions, which undoes any drag.
      if (this.editMode) {
         this.editMode = false;
         this.loadCollections();
      } else {
         // 0 is RESULT_CANCELED.
         this.setResult(0);
         this.finish();
         this.overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
      }

   }

   private final void toggleEditMode() {
      this.editMode = !this.editMode;
      if (!this.editMode) {
         // leaving edit mode saves the new order
         final Iterable items = fastAdapter.getAdapterItems();
         // Each ChangeListener row is told to commit first. Each album then stores its current
         // adapter position under its bucket id, or under the shared raw key if it has none.
         for (IItem it : (Iterable<IItem>) items) {
            if (it instanceof ChangeListener) {
               ((ChangeListener)it).onChange();
            }

            if (it instanceof CollectionItemModel) {
               AlbumItem item = ((CollectionItemModel)it).getItem();
               if (item.getHasBucketId()) {
                  // For example, with the SD row, the spacer, the picker row and its header at
                  // positions 0 to 3, the album in the lowest album slot saves 4 and sorts first
                  // next time.
                  AlbumOrderPrefs.INSTANCE.putIntById(item.getBucketId(), fastAdapter.getAdapterPosition(it));
               } else {
                  AlbumOrderPrefs.INSTANCE.setRaw(fastAdapter.getAdapterPosition(it));
               }
            }
         }
      }

      // Runs in both directions, so entering edit mode only flips the flag and applies the new
      // state.
      this.updateEditState();
   }

   private final void updateEditState() {
      if (this.editMode) {
         TextView button = this.rightButton;
         if (button != null) {
            button.setText(R.string.save);
         }

         ItemTouchHelper helper = this.itemTouchHelper;
         // Attaching again to the same RecyclerView is harmless, because ItemTouchHelper ignores a
         // repeated attach to the list it already holds.
         helper.attachToRecyclerView(this.collectionsList);
         this.clearClickListener();
      } else {
         TextView button = this.rightButton;
         if (button != null) {
            button.setText(R.string.sort);
         }

         ItemTouchHelper helper = this.itemTouchHelper;
         helper.attachToRecyclerView(null);
         this.installClickListener();
      }

      // With the empty string the filter is reset and every item shows, so only outside edit mode
      // are hidden rows singled out. A reset is reported before the hidden rows are back, so the
      // mode is handed to every row again once the filtered list is published.
      fastAdapter.getItemFilter().filter(!this.editMode ? "any non-empty string will filter out invisible items" : "", count -> {
         for (IItem it : fastAdapter.getAdapterItems()) {
            if (it instanceof AbstractGalleryItem) {
               ((AbstractGalleryItem)it).setEditMode(editMode);
            }
         }
         fastAdapter.notifyDataSetChanged();
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // An OK result is forwarded with its data and this screen closes, whatever the request code.
      // Any other result leaves the screen open.
      if (resultCode == RESULT_OK) {
         this.setResult(resultCode, data);
         this.finish();
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
