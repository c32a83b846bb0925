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
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosHeaderItem2;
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

import d.a.a.g_2;

import f.s;
import f.y.c.p;
import f.y.d.j;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lists albums plus optional SD card and Google Photos rows; an edit mode allows dragging rows and
 * saving their order.
 */
public final class CollectionsListActivity extends PermissionActivity {
   public static final CollectionsListActivity.Companion companion = new CollectionsListActivity.Companion(null);
   private final d.a.a.i.a<g_2<? extends Object, ? extends RecyclerView.e0>> fastAdapter;
   private boolean editMode;
   private ItemTouchHelper itemTouchHelper;
   private View leftButton;
   private TextView rightButton;
   private RecyclerView collectionsList;

   public CollectionsListActivity() {
      this.fastAdapter = new d.a.a.i.a<>();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_collections_list);
      this.leftButton = this.findViewById(R.id.left_button);
      this.rightButton = (TextView)(this.findViewById(R.id.right_button));
      this.collectionsList = (RecyclerView)(this.findViewById(R.id.collections_list));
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
      // Reloading on every resume rebuilds the list from the saved order, so unsaved drags are
      // lost; editMode itself is kept.
      this.loadCollections();
   }

   @Override
   public void onBackPressed() {
      this.finish();
      // Same exit animation as the left button's close path, but no result is set here.
      this.overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
   }

   /**
    * Runs once from onCreate and must run before updateEditState, which uses itemTouchHelper
    * without a null check.
    */
   private final void setupRecyclerView() {
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.B2(true);
      RecyclerView list = this.collectionsList;
      if (list != null) {
         list.setLayoutManager(layoutManager);
      }

      this.setupAdapterFilter();
      list = this.collectionsList;
      if (list != null) {
         list.setAdapter(this.fastAdapter);
      }

      this.populateStorageItems();
      final class MoveAction extends j implements p {
         MoveAction() {
            super(2);
         }

         /**
          * Collections.swap throws IndexOutOfBoundsException if either position is outside the
          * list.
          */
         public final void swap(int fromPosition, int toPosition) {
            List items = CollectionsListActivity.this.fastAdapter.E0();
            Collections.swap(items, fromPosition, toPosition);
            CollectionsListActivity.this.fastAdapter.p0(fromPosition, toPosition);
         }

         @Override
         public Object o(Object from, Object to) {
            // The two arguments must be Integers, or the casts throw ClassCastException.
            this.swap((Integer)from, (Integer)to);
            return s.a;
         }
      }
      this.itemTouchHelper = new ItemTouchHelper(new GalleryItemTouchCallback(new MoveAction()));
      // Attached here during setup; updateEditState then keeps it attached only in edit mode and
      // detaches it otherwise.
      itemTouchHelper.attachToRecyclerView(this.collectionsList);
   }

   private final void setupAdapterFilter() {
      fastAdapter.H0(SearchFilter.INSTANCE);
      fastAdapter.G0().X(new d.a.a.i.b_2.b_3() {
         @Override
         public final void a() {
            // Copies the current editMode onto every gallery item, so each row reflects it when
            // this callback fires.
            final Iterable items = fastAdapter.E0();
            for (g_2 it : (Iterable<g_2>) items) {
               if (it instanceof AbstractGalleryItem) {
                  ((AbstractGalleryItem)it).setEditMode(editMode);
               }
            }

            fastAdapter.n();
         }
      });
   }

   private final void loadCollections() {
      final class LoadCollectionsAction extends j implements f.y.c.a {
         public final void loadAlbums() {
            File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            final String musicDir = musicDirectory.getAbsolutePath();
            Iterable buckets = MediaListsUtil.INSTANCE.getBuckets(CollectionsListActivity.this.getContentResolver());
            List albums = new ArrayList();
            Iterator iterator = buckets.iterator();

            while(iterator.hasNext()) {
               Object element = iterator.next();
               AlbumItem album = (AlbumItem)element;
               // A bucket with a null icon path is dropped, because keep stays false.
               boolean keep = false;
               String iconPath = album.getIconPath();
               if (iconPath != null) {
                  String albumPath = (new File(iconPath)).getAbsolutePath();
                  // albums inside the music directory are not listed
                  keep = !f.d0.e_2.m(albumPath, musicDir, false, 2, null);
               }

               if (keep) {
                  albums.add(element);
               }
            }

            if (!f.d0.e_2.g(AboutPrefs.instance.getRawDirectory())) {
               String rawDirectory = AboutPrefs.instance.getRawDirectory();
               String rawFolderName = new File(rawDirectory).getName();
               File firstFile = f.t.g_2.l(CollectionActivity.companion.getFiles(AboutPrefs.instance.getRawDirectory()));
               String rawFolderPath;
               if (firstFile != null) {
                  rawFolderPath = firstFile.getPath();
               } else {
                  rawFolderPath = null;
               }

               // With no first file the path becomes empty rather than null, so AlbumItem always
               // gets a string.
               if (rawFolderPath == null) {
                  rawFolderPath = "";
               }

               // the raw folder is listed as an extra album
               AlbumItem rawItem = new AlbumItem(rawFolderName, -1L, rawFolderPath, -1L, false);
               albums = f.t.g_2.v(albums);
               albums.add(rawItem);
            }

            // On every load the storage rows are added again, then the albums, then the header
            // last.
            fastAdapter.C0();
            CollectionsListActivity.this.populateStorageItems();
            // Sorted by the positions in AlbumOrderPrefs, so the list follows the last order saved
            // in edit mode.
            Iterable sorted = f.t.g_2.q(albums, new AlbumComparator());
            d.a.a.i.a adapter = CollectionsListActivity.this.fastAdapter;
            ArrayList models = new ArrayList(f.t.g_2.g(sorted, 10));

            for (AlbumItem album : (Iterable<AlbumItem>) sorted) {
               models.add(new CollectionItemModel(album));
            }

            adapter.B0(models);
            CollectionsListActivity.this.fastAdapter.A0(new RegularHeaderItem());
            CollectionsListActivity.this.fastAdapter.n();
            // Reapplies the button label, drag helper, click listener and filter for the current
            // editMode.
            CollectionsListActivity.this.updateEditState();
         }

         @Override
         public Object invoke() {
            this.loadAlbums();
            return s.a;
         }

         LoadCollectionsAction() {
            super(0);
         }
      }

      // Albums load only inside the callback handed to requestStoragePermissions, so nothing is
      // listed until that method runs it.
      this.requestStoragePermissions(new LoadCollectionsAction());
   }

   private final void clearClickListener() {
      fastAdapter.z0(null);
   }

   private final void installClickListener() {
      fastAdapter.z0(new d.a.a.b_2.f_2<g_2<? extends Object, ? extends RecyclerView.e0>>() {
         @Override
         public final boolean a(View v, d.a.a.c_2<g_2<? extends Object, ? extends RecyclerView.e0>> adapter, g_2<? extends Object, ? extends RecyclerView.e0> item, int position) {
            // Returns true for the Google Photos row, an album or the SD card row, and false for
            // any other item.
            if (item instanceof GooglePhotosHeaderItem2) {
               GooglePhotosPicker.instance.pickImage(CollectionsListActivity.this, 2211);
            } else if (item instanceof CollectionItemModel) {
               CollectionsListActivity.this.startCollection(((CollectionItemModel)item).getItem());
            } else {
               if (!(item instanceof SdCardItem)) {
                  return false;
               }

               // The picked image arrives in onActivityResult, which ignores the request code like
               // it does for every result.
               Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
               intent.addCategory("android.intent.category.OPENABLE");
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
      // Removable storage counts only when it is mounted read-write or read-only. For example,
      // mounted_ro on removable storage gives true, and mounted on non-removable storage gives
      // false.
      if (!"mounted".equals(mediaState) && !"mounted_ro".equals(mediaState) || !Environment.isExternalStorageRemovable()) {
         hasRemovableStorage = false;
      } else {
         hasRemovableStorage = true;
      }

      // Each row is followed by a second row that SearchFilter can hide through the sd or google
      // setting.
      if (hasRemovableStorage) {
         fastAdapter.A0(new SdCardItem());
         fastAdapter.A0(new WhiteSpaceHeaderItem());
      }

      if (GooglePhotosPicker.instance.isInstalled(this)) {
         fastAdapter.A0(new GooglePhotosHeaderItem2());
         fastAdapter.A0(new GooglePhotosHeaderItem());
      }

   }

   private final void startCollection(AlbumItem item) {
      Intent intent = new Intent(this, CollectionActivity.class);
      intent.putExtra("collection_item", item);
      // When this screen was started for a result, the album screen is too, so its RESULT_OK can
      // be passed up through onActivityResult.
      if (this.isLaunchedForResult()) {
         this.startActivityForResult(intent, 19);
      } else {
         this.startActivity(intent);
      }

      this.overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short);
   }

   private final void handleLeftAction() {
      // Cancelling edit mode saves nothing: the list is rebuilt from the stored order, so drags
      // are discarded.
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
      // Only the switch from edit mode back to normal writes anything; entering edit mode just
      // updates the UI.
      if (!this.editMode) {
         // leaving edit mode saves the new order
         final Iterable items = fastAdapter.E0();
         for (g_2 it : (Iterable<g_2>) items) {
            // onChange is called for every ChangeListener item, not only for albums.
            if (it instanceof ChangeListener) {
               ((ChangeListener)it).onChange();
            }

            if (it instanceof CollectionItemModel) {
               AlbumItem item = ((CollectionItemModel)it).getItem();
               // Albums are stored by bucket id, but every album without one writes the single raw
               // slot, so the last such album wins.
               if (item.getHasBucketId()) {
                  AlbumOrderPrefs.INSTANCE.putIntById(item.getBucketId(), fastAdapter.F0(it));
               } else {
                  AlbumOrderPrefs.INSTANCE.setRaw(fastAdapter.F0(it));
               }
            }
         }
      }

      this.updateEditState();
   }

   private final void updateEditState() {
      // Drag and click are exclusive: edit mode attaches the drag helper and removes clicks, and
      // normal mode does the reverse.
      if (this.editMode) {
         TextView button = this.rightButton;
         if (button != null) {
            button.setText(R.string.save);
         }

         ItemTouchHelper helper = this.itemTouchHelper;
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

      // With the empty string SearchFilter returns false for every item, so only outside edit mode
      // are hidden rows singled out.
      fastAdapter.D0(!this.editMode ? "any non-empty string will filter out invisible items" : "");
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is RESULT_OK. Any request code then finishes this screen and passes the data up, while
      // cancelled results keep it open.
      if (resultCode == -1) {
         this.setResult(resultCode, data);
         this.finish();
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(f.y.d.e_2 marker) {
         this();
      }
   }
}
