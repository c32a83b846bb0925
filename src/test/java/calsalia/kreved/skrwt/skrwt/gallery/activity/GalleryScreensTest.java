package calsalia.kreved.skrwt.skrwt.gallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem;
import calsalia.kreved.skrwt.skrwt.gallery.CollectionItemModel;
import calsalia.kreved.skrwt.skrwt.gallery.MediaItem;

import com.mikepenz.fastadapter.FastAdapter;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest {

  @Test
  public void albumsListTheMediaStoreAlbumsAndOpenTheGridThenThePager() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    MediaStoreProvider.install(app);
    AboutPrefs.instance.setRawDirectory("");
    File pictures = new File(app.getCacheDir(), "pictures");
    File first = writeJpeg(new File(pictures, "Holidays"), "beach.jpg");
    writeJpeg(new File(pictures, "Holidays"), "dunes.jpg");
    writeJpeg(new File(pictures, "Cats"), "tom.jpg");
    MediaStoreProvider.scan(app, first.getParentFile());
    MediaStoreProvider.scan(app, new File(pictures, "Cats"));

    CollectionsListActivity albums = Robolectric.buildActivity(CollectionsListActivity.class).setup().get();
    RecyclerView list = albums.findViewById(R.id.collections_list);
    FastAdapter<?> rows = (FastAdapter<?>) list.getAdapter();
    List<String> names = new ArrayList<>();
    int holidaysRow = -1;
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i) instanceof CollectionItemModel) {
        String name = ((CollectionItemModel) rows.getItem(i)).getItem().getAlbumName();
        names.add(name);
        if (name.equals("Holidays")) holidaysRow = i;
      }
    }
    assertEquals(2, names.size());
    assertTrue(names.contains("Cats"));

    layOut(list);
    list.findViewHolderForAdapterPosition(holidaysRow).itemView.performClick();
    Intent gridIntent = shadowOf(albums).getNextStartedActivity();
    assertEquals(CollectionActivity.class.getName(), gridIntent.getComponent().getClassName());
    assertEquals("Holidays", ((AlbumItem) gridIntent.getParcelableExtra("collection_item")).getAlbumName());

    CollectionActivity grid = Robolectric.buildActivity(CollectionActivity.class, gridIntent).setup().get();
    RecyclerView images = grid.findViewById(R.id.image_list);
    waitFor(() -> images.getAdapter().getItemCount() == 2);
    layOut(images);
    images.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent pagerIntent = shadowOf(grid).getNextStartedActivity();
    assertEquals(ImagePagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
    MediaItem tapped = pagerIntent.getParcelableExtra(ImagePagerActivity.Companion.getItemKey());

    ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pagerIntent).setup().get();
    ViewPager pages = pager.findViewById(R.id.pager);
    waitFor(() -> pages.getAdapter() != null);
    layOut(pages);
    assertEquals(2, pages.getAdapter().getCount());
    Fragment page = ((CachedFragmentPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem());
    assertEquals(tapped.getPath(), ((MediaItem) page.requireArguments().getParcelable("item")).getPath());
  }

  private static File writeJpeg(File dir, String name) throws Exception {
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  private static void layOut(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 1920);
  }

  /** The screens load on the IO dispatcher and hand the list back to the main thread. */
  private static void waitFor(BooleanSupplier done) {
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
