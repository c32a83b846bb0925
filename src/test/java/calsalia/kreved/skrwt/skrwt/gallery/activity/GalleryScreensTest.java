/*
 * Drives the gallery screens from end to end under Robolectric, against a MediaStore fed by the
 * test host provider. The screens are the album list (CollectionsListActivity), the image grid
 * (CollectionActivity) and the pager (ImagePagerActivity), and each is started from the intent the
 * previous screen fires on a tap. Tests write small JPEGs, scan them and set preferences such as
 * album order, visibility, sort mode and the RAW folder. They then build the activities and poll
 * through waitFor, because the screens load their lists off the main thread. Helpers read album
 * names out of the FastAdapter, find view holders by album name, pull the drag callback out of the
 * ItemTouchHelper and force a 1080x1920 layout so there are view holders to click.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ThemeVariant;
import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem;
import calsalia.kreved.skrwt.skrwt.gallery.CollectionItemModel;
import calsalia.kreved.skrwt.skrwt.gallery.GalleryViewHolder;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosItem;
import calsalia.kreved.skrwt.skrwt.gallery.MediaItem;
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil;
import calsalia.kreved.skrwt.skrwt.gallery.ThumbnailCache;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import com.mikepenz.fastadapter.FastAdapter;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest {

  @Test
  public void albumsListTheMediaStoreAlbumsAndOpenTheGridThenThePager() throws Exception {
    // store() grants permission to read images, installs the provider and sets an empty RAW
    // directory, so only the scanned JPEGs form albums.
    Application app = store();
    File pictures = new File(app.getCacheDir(), "pictures");
    File first = writeJpeg(new File(pictures, "Holidays"), "beach.jpg");
    writeJpeg(new File(pictures, "Holidays"), "dunes.jpg");
    writeJpeg(new File(pictures, "Cats"), "tom.jpg");
    // Each album folder is scanned on its own: Holidays holds two images and Cats holds one.
    MediaStoreProvider.scan(app, first.getParentFile());
    MediaStoreProvider.scan(app, new File(pictures, "Cats"));

    CollectionsListActivity albums = Robolectric.buildActivity(CollectionsListActivity.class).setup().get();
    RecyclerView list = albums.findViewById(R.id.collections_list);
    FastAdapter<?> rows = (FastAdapter<?>) list.getAdapter();
    List<String> names = new ArrayList<>();
    int holidaysRow = -1;
    // Only CollectionItemModel rows are albums, so other rows are skipped; the Holidays position
    // is kept for the tap below.
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i) instanceof CollectionItemModel) {
        String name = ((CollectionItemModel) rows.getItem(i)).getItem().getAlbumName();
        names.add(name);
        if (name.equals("Holidays")) holidaysRow = i;
      }
    }
    assertEquals(2, names.size());
    assertTrue(names.contains("Cats"));

    // Laying out the list creates its view holders; without this step
    // findViewHolderForAdapterPosition returns null.
    layOut(list);
    list.findViewHolderForAdapterPosition(holidaysRow).itemView.performClick();
    // Robolectric records the started intent instead of launching it; the intent must name the
    // grid and carry the tapped album under collection_item.
    Intent gridIntent = shadowOf(albums).getNextStartedActivity();
    assertEquals(CollectionActivity.class.getName(), gridIntent.getComponent().getClassName());
    assertEquals("Holidays", ((AlbumItem) gridIntent.getParcelableExtra("collection_item")).getAlbumName());

    CollectionActivity grid = Robolectric.buildActivity(CollectionActivity.class, gridIntent).setup().get();
    RecyclerView images = grid.findViewById(R.id.image_list);
    // The grid fills its adapter asynchronously, so the test polls until both Holidays images are
    // listed.
    waitFor(() -> images.getAdapter().getItemCount() == 2);
    layOut(images);
    images.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent pagerIntent = shadowOf(grid).getNextStartedActivity();
    assertEquals(ImagePagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
    // The tapped item is kept so the test can check that the pager opens on it.
    MediaItem tapped = pagerIntent.getParcelableExtra(ImagePagerActivity.Companion.getItemKey());

    ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pagerIntent).setup().get();
    ViewPager pages = pager.findViewById(R.id.pager);
    waitFor(() -> pages.getAdapter() != null);
    layOut(pages);
    // The pager covers the whole album (two images), and the fragment of its current page carries
    // the tapped item under its "item" argument.
    assertEquals(2, pages.getAdapter().getCount());
    Fragment page = ((CachedFragmentPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem());
    assertEquals(tapped.getPath(), ((MediaItem) page.requireArguments().getParcelable("item")).getPath());
  }

  @Test
  public void albumsFollowTheSavedOrderAndEditModeSavesOrCancels() throws Exception {
    Application app = store();
    File pictures = new File(app.getCacheDir(), "albums");
    writeJpeg(new File(pictures, "Trips"), "a.jpg");
    writeJpeg(new File(pictures, "Pets"), "b.jpg");
    writeJpeg(new File(pictures, "Food"), "c.jpg");
    // Puts an album in the public Music directory; none of the lists expected below include
    // Covers.
    writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Covers"), "d.jpg");
    MediaStoreProvider.scan(app, pictures);
    MediaStoreProvider.scan(app, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
    // Creates a RAW folder holding one .dng and sets it as the RAW directory; the list shows it as
    // an album named RAW.
    File raw = new File(app.getCacheDir(), "RAW");
    raw.mkdirs();
    new FileOutputStream(new File(raw, "shot.dng")).close();
    AboutPrefs.instance.setRawDirectory(raw.getPath());
    // Installs a package named for Google Photos; together with setGoogle(true), the list is
    // expected to show a GooglePhotosItem as its first row.
    PackageInfo photos = new PackageInfo();
    photos.packageName = "com.google.android.apps.photos";
    shadowOf(app.getPackageManager()).installPackage(photos);
    Map<String, Long> ids = new HashMap<>();
    // Selects every bucket except Food, which stays hidden, and records each album's bucket id for
    // the order lookups below.
    for (AlbumItem album : MediaListsUtil.INSTANCE.getBuckets(app.getContentResolver())) {
      ids.put(album.getAlbumName(), album.getBucketId());
      StoragePrefs.INSTANCE.setBucketSelected(album.getBucketId(), !album.getAlbumName().equals("Food"));
    }
    StoragePrefs.INSTANCE.setRaw(true);
    StoragePrefs.INSTANCE.setGoogle(true);
    // Saves the positions Pets 0, Food 1, Trips 2 and RAW 3; with Food hidden, the list reads
    // Pets, Trips, RAW.
    AlbumOrderPrefs.INSTANCE.putIntById(ids.get("Trips"), 2);
    AlbumOrderPrefs.INSTANCE.putIntById(ids.get("Pets"), 0);
    AlbumOrderPrefs.INSTANCE.putIntById(ids.get("Food"), 1);
    AlbumOrderPrefs.INSTANCE.setRaw(3);

    CollectionsListActivity albums = Robolectric.buildActivity(CollectionsListActivity.class).setup().get();
    RecyclerView list = albums.findViewById(R.id.collections_list);
    FastAdapter<?> rows = (FastAdapter<?>) list.getAdapter();
    // saved order; hidden Food and the Music folder's album left out; the RAW folder as an album
    waitFor(() -> albumNames(rows).equals(Arrays.asList("Pets", "Trips", "RAW")));
    assertTrue(rows.getItem(0) instanceof GooglePhotosItem);

    // edit mode shows the hidden album; Trips and Pets swap places by drag, the eyes show Food, hide Pets
    albums.findViewById(R.id.right_button).performClick();
    waitFor(() -> editing(rows));
    layOut(list);
    // The test calls the drag callback directly instead of simulating touch events.
    ItemTouchHelper.Callback drag = touchCallback(list);
    // In edit mode the order is Pets, Food, Trips, RAW; moving Trips onto Pets puts Trips ahead of
    // Pets, and after the eye taps show Food and hide Pets, saving leaves Trips, Food, RAW.
    drag.onMove(list, holder(list, rows, "Trips"), holder(list, rows, "Pets"));
    // A second layout pass after the move makes the holders match the new adapter positions before
    // they are looked up by name.
    layOut(list);
    ((GalleryViewHolder) holder(list, rows, "Food")).getEye().performClick();
    ((GalleryViewHolder) holder(list, rows, "Pets")).getEye().performClick();
    // Pressing the right button again saves: the new order goes into AlbumOrderPrefs and Pets is
    // deselected in StoragePrefs.
    albums.findViewById(R.id.right_button).performClick();
    waitFor(() -> albumNames(rows).equals(Arrays.asList("Trips", "Food", "RAW")));
    assertTrue(AlbumOrderPrefs.INSTANCE.getIntById(ids.get("Trips")) < AlbumOrderPrefs.INSTANCE.getIntById(ids.get("Food")));
    assertFalse(StoragePrefs.INSTANCE.isBucketSelected(ids.get("Pets")));

    // a drag that is cancelled is not kept
    albums.findViewById(R.id.right_button).performClick();
    waitFor(() -> editing(rows));
    layOut(list);
    // Food is moved onto Trips and then the left button cancels, so the list falls back to the
    // saved order Trips, Food, RAW.
    drag.onMove(list, holder(list, rows, "Food"), holder(list, rows, "Trips"));
    albums.findViewById(R.id.left_button).performClick();
    waitFor(() -> albumNames(rows).equals(Arrays.asList("Trips", "Food", "RAW")));

    // started for a result, an album opens for one and the pick comes back up with its URI
    shadowOf(albums).setCallingActivity(new ComponentName(app, Activity.class));
    layOut(list);
    holder(list, rows, "Trips").itemView.performClick();
    ShadowActivity.IntentForResult grid = shadowOf(albums).getNextStartedActivityForResult();
    // The album list opens the tapped album with request code 19.
    assertEquals(19, grid.requestCode);
    Uri picked = Uri.fromFile(new File(pictures, "Trips/a.jpg"));
    // Sending RESULT_OK with the picked URI back to the list must finish it and pass the same URI
    // up as its own result.
    shadowOf(albums).receiveResult(grid.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertTrue(albums.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
    assertEquals(picked, shadowOf(albums).getResultIntent().getData());
    // Pressing the left button afterwards changes the list's result to RESULT_CANCELED.
    albums.findViewById(R.id.left_button).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(albums).getResultCode());
  }

  @Test
  public void gridListsTheRawFolderKeepsSortAndColumnsAndCachesThumbnails() throws Exception {
    Application app = store();
    File walks = new File(app.getCacheDir(), "Walks");
    // one.jpg gets the smaller timestamp, so it is the older of the two images.
    writeJpeg(walks, "one.jpg").setLastModified(1704067200000L);
    writeJpeg(walks, "two.jpg").setLastModified(1706745600000L);
    // a TIFF the MediaStore lists is not added again from the folder
    new FileOutputStream(new File(walks, "scan.tif")).close();
    // The scan lists three images, the two JPEGs and the empty scan.tif, so the grid must show 3
    // items and not 4.
    MediaStoreProvider.scan(app, walks);
    // The grid starts with three columns and sort mode 0, whose layout the test expects to read
    // oldest first from the left.
    CollectionActivity.CollectionPrefs.INSTANCE.setColumn_number(3);
    CollectionActivity.CollectionPrefs.INSTANCE.setSort_mode(0);
    AlbumItem album = MediaListsUtil.INSTANCE.getBuckets(app.getContentResolver()).get(0);

    CollectionActivity grid = Robolectric.buildActivity(CollectionActivity.class,
        new Intent(app, CollectionActivity.class).putExtra("collection_item", album)).setup().get();
    RecyclerView images = grid.findViewById(R.id.image_list);
    // Waits until all three files have been listed off the main thread.
    waitFor(() -> images.getAdapter().getItemCount() == 3);
    // date ascending reads from the left, oldest first
    layOut(images);
    View leftmost = null;
    // Picks the cell with the smallest left edge, because adapter position 0 need not be the cell
    // on the left.
    for (int i = 0; i < 3; i++) {
      View view = images.findViewHolderForAdapterPosition(i).itemView;
      if (leftmost == null || view.getLeft() < leftmost.getLeft()) leftmost = view;
    }
    leftmost.performClick();
    MediaItem oldest = shadowOf(grid).getNextStartedActivity().getParcelableExtra(ImagePagerActivity.Companion.getItemKey());
    assertTrue(oldest.getPath().endsWith("one.jpg"));
    // One sort toggle changes the mode to DATE_DESC, as checked later. Two presses on the columns
    // button take the count from three to four and then to one, which the RAW grid later shows.
    grid.onSortButtonClick(images);
    grid.onColumnsButtonClick(images);
    assertEquals(4, ((GridLayoutManager) images.getLayoutManager()).getSpanCount());
    grid.onColumnsButtonClick(images);
    layOut(images);
    images.findViewHolderForAdapterPosition(0).itemView.performClick();
    MediaItem first = shadowOf(grid).getNextStartedActivity().getParcelableExtra(ImagePagerActivity.Companion.getItemKey());
    // Waits until the thumbnail of the first cell has been written to its mini cache file.
    waitFor(() -> ThumbnailCache.INSTANCE.getMiniFile(first.getKey()).exists());

    // long press shows the preview
    images.findViewHolderForAdapterPosition(0).itemView.performLongClick();
    // Once the preview loads it appears in image_overlay, and its container becomes visible.
    ImageView overlay = grid.findViewById(R.id.image_overlay);
    waitFor(() -> overlay.getDrawable() != null);
    assertEquals(View.VISIBLE, grid.findViewById(R.id.image_container).getVisibility());

    // The RAW folder holds two DNGs whose extensions differ in case, plus a .txt that must be
    // ignored, so the grid count is 2.
    File raw = new File(app.getCacheDir(), "RAW");
    raw.mkdirs();
    new FileOutputStream(new File(raw, "shot.dng")).close();
    new FileOutputStream(new File(raw, "IMG_2.DNG")).close();
    new FileOutputStream(new File(raw, "notes.txt")).close();
    AboutPrefs.instance.setRawDirectory(raw.getPath());
    // A hand-made AlbumItem named RAW, with -1 in both numeric fields, opens the grid on the RAW
    // folder.
    CollectionActivity rawGrid = Robolectric.buildActivity(CollectionActivity.class,
        new Intent(app, CollectionActivity.class).putExtra("collection_item", new AlbumItem("RAW", -1L, "", -1L, false))).setup().get();
    RecyclerView rawImages = rawGrid.findViewById(R.id.image_list);
    waitFor(() -> rawImages.getAdapter().getItemCount() == 2);
    // the sort mode and the column count are kept for the next grid
    assertEquals(1, ((GridLayoutManager) rawImages.getLayoutManager()).getSpanCount());
    assertEquals(CollectionActivity.SortMode.DATE_DESC.ordinal(), CollectionActivity.CollectionPrefs.INSTANCE.getSort_mode());
    layOut(rawImages);
    // both RAWs, whatever the case of their extension, are read from the folder and labelled
    for (int i = 0; i < 2; i++) {
      TextView label = rawImages.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.raw_label_view);
      assertEquals(View.VISIBLE, label.getVisibility());
      assertEquals("RAW", label.getText().toString());
    }
  }

  @Test
  public void pagerShowsTheJpegsExifAndImportReturnsOrOpensTheEditor() throws Exception {
    Application app = store();
    File dir = new File(app.getCacheDir(), "Exif");
    File photo = writeJpeg(dir, "photo.jpg");
    writeJpeg(dir, "other.jpg");
    // The EXIF fields are written into the JPEG before it is scanned, so the pager's overlay has
    // values to format.
    ExifInterface exif = new ExifInterface(photo.getPath());
    exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
    exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
    exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
    exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
    exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
    exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
    exif.saveAttributes();
    MediaStoreProvider.scan(app, dir);
    AlbumItem album = MediaListsUtil.INSTANCE.getBuckets(app.getContentResolver()).get(0);
    MediaItem item = new MediaItem(0L, 0L, photo.getPath(), 0L, false);
    // The pager intent carries the item, a sort order of 2 and the scanned album.
    Intent intent = new Intent(app, ImagePagerActivity.class)
        .putExtra(ImagePagerActivity.Companion.getItemKey(), item)
        .putExtra(ImagePagerActivity.Companion.getSortOrderKey(), 2)
        .putExtra(ImagePagerActivity.Companion.getCollectionItemKey(), album);

    ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
    ViewPager pages = pager.findViewById(R.id.pager);
    waitFor(() -> pages.getAdapter() != null);
    // toggleOverlay fills the info overlay: an exposure of 0.004 s shows as 1/250 (1 / 0.004 =
    // 250), and the EXIF DATETIME is split into a spaced date and an hour:minute time.
    pager.toggleOverlay();
    assertEquals("Acme Cam 1", text(pager, R.id.vendor_model));
    assertEquals("1/250", text(pager, R.id.shutterspeed));
    assertEquals("2.8", text(pager, R.id.aperture));
    assertEquals("200", text(pager, R.id.iso));
    assertEquals("2024 - 05 - 06", text(pager, R.id.date));
    assertEquals("07:08", text(pager, R.id.time));
    assertEquals("photo.jpg", text(pager, R.id.filename_view));

    // With a calling activity set, startTransition returns the photo's file URI as RESULT_OK and
    // finishes the pager.
    shadowOf(pager).setCallingActivity(new ComponentName(app, CollectionActivity.class));
    pager.startTransition();
    waitFor(pager::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
    assertEquals(Uri.fromFile(photo), shadowOf(pager).getResultIntent().getData());

    // Under the MRRW theme and with no calling activity, the same action instead starts
    // MRRWActivity with the photo's URI.
    AppUtilsKt.setCurrentTheme(ThemeVariant.MRRW);
    ImagePagerActivity browsing = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
    waitFor(() -> ((ViewPager) browsing.findViewById(R.id.pager)).getAdapter() != null);
    browsing.startTransition();
    waitFor(() -> shadowOf(browsing).peekNextStartedActivity() != null);
    Intent editor = shadowOf(browsing).getNextStartedActivity();
    assertEquals(MRRWActivity.class.getName(), editor.getComponent().getClassName());
    assertEquals(Uri.fromFile(photo), editor.getData());
  }

  @Test
  public void sortModesOrderByDateOrSizeEachWay() {
    // The expected orders match sorting on the second constructor argument for the DATE modes
    // (300, 100, 200) and on the fourth for the SIZE modes (10, 90, 50).
    MediaItem small = new MediaItem(1L, 300L, "/a", 10L, false);
    MediaItem big = new MediaItem(2L, 100L, "/b", 90L, false);
    MediaItem mid = new MediaItem(3L, 200L, "/c", 50L, false);
    List<MediaItem> items = new ArrayList<>(Arrays.asList(small, big, mid));
    // the ASC modes sort descending: the grid lays out reversed, so the screen shows them ascending
    CollectionActivity.Companion.sortItems(items, CollectionActivity.SortMode.DATE_ASC);
    // DATE_ASC gives second-argument values 300, 200, 100, which is descending.
    assertEquals(Arrays.asList(small, mid, big), items);
    CollectionActivity.Companion.sortItems(items, CollectionActivity.SortMode.DATE_DESC);
    assertEquals(Arrays.asList(big, mid, small), items);
    CollectionActivity.Companion.sortItems(items, CollectionActivity.SortMode.SIZE_ASC);
    // SIZE_ASC gives fourth-argument values 90, 50, 10, which is descending too.
    assertEquals(Arrays.asList(big, mid, small), items);
    CollectionActivity.Companion.sortItems(items, CollectionActivity.SortMode.SIZE_DESC);
    assertEquals(Arrays.asList(small, mid, big), items);
  }

  /**
   * Shared setup: grants permission to read images, installs the provider and sets the RAW
   * directory to an empty path before any test sets its own.
   */
  private static Application store() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    MediaStoreProvider.install(app);
    AboutPrefs.instance.setRawDirectory("");
    return app;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Returns the names of album rows only, in adapter order, skipping other row types such as the
   * Google Photos entry.
   */
  private static List<String> albumNames(FastAdapter<?> rows) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i) instanceof CollectionItemModel) {
        names.add(((CollectionItemModel) rows.getItem(i)).getItem().getAlbumName());
      }
    }
    return names;
  }

  /** Every album shown, each row told it is in edit mode. */
  private static boolean editing(FastAdapter<?> rows) {
    // If any album row is not yet in edit mode, the switch has not reached the adapter; the count
    // of 4 also needs the hidden Food album to be on show.
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i) instanceof CollectionItemModel && !((CollectionItemModel) rows.getItem(i)).isEditMode()) return false;
    }
    return albumNames(rows).size() == 4;
  }

  /**
   * Returns the view holder at the named album's adapter position; it is null unless the list was
   * laid out after its last change, and a name that is not found fails the test.
   */
  private static RecyclerView.ViewHolder holder(RecyclerView list, FastAdapter<?> rows, String album) {
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i) instanceof CollectionItemModel
          && ((CollectionItemModel) rows.getItem(i)).getItem().getAlbumName().equals(album)) {
        return list.findViewHolderForAdapterPosition(i);
      }
    }
    throw new AssertionError(album);
  }

  /** The drag callback the screen gave its ItemTouchHelper. */
  private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
    // ItemTouchHelper attaches itself to the list as an item decoration, which is how it is found
    // here; its callback sits in the private mCallback field and is read by reflection.
    for (int i = 0; i < list.getItemDecorationCount(); i++) {
      if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
      }
    }
    throw new AssertionError("no drag helper");
  }

  private static File writeJpeg(File dir, String name) throws Exception {
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /**
   * Measures and lays out the view at a fixed 1080x1920, so that RecyclerView and ViewPager create
   * their children.
   */
  private static void layOut(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 1920);
  }

  /** The screens load on the IO dispatcher and hand the list back to the main thread. */
  private static void waitFor(BooleanSupplier done) {
    // Polls for up to 10 seconds: each round runs the pending main-looper tasks, checks the
    // condition, then sleeps 20 ms so background work can post its results.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
