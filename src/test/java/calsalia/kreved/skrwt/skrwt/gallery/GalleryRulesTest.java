/*
 * Tests gallery rules against a MediaStore fed by the test host provider. Albums from different
 * folders that share a name come back as one album whose icon is the newest image. ThumbnailCache
 * clears the mini, micro and raw cache files under either the MediaStore id of a scanned image or
 * the md5 of the name of a file that is not in the store. ThumbnailTask reuses a cached thumbnail
 * only while it is newer than its image. Each test writes real 32x24 JPEGs under the app cache dir
 * and scans them before it queries.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.collection.LruCache;

import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

  @Test
  public void bucketsWithOneNameCollapseIntoTheNewestImagesAlbum() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MediaStoreProvider.install(app);
    File older = jpeg(new File(app.getCacheDir(), "a/Same"), "old.jpg");
    File newer = jpeg(new File(app.getCacheDir(), "b/Same"), "new.jpg");
    // The modification times set the order: the newer file (2,000,000 ms) must supply the album
    // icon over the older one (1,000,000 ms).
    older.setLastModified(1_000_000L);
    newer.setLastModified(2_000_000L);
    // Scanning the whole cache dir indexes both folders, and the two buckets named Same are
    // expected to come back as a single album.
    MediaStoreProvider.scan(app, app.getCacheDir());

    List<AlbumItem> albums = MediaListsUtil.INSTANCE.getBuckets(app.getContentResolver());
    assertEquals(1, albums.size());
    assertEquals("Same", albums.get(0).getAlbumName());
    assertEquals(newer.getPath(), albums.get(0).getIconPath());
  }

  @Test
  public void cacheKeysFollowTheMediaStoreIdElseTheNamesMd5() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MediaStoreProvider.install(app);
    File photo = jpeg(new File(app.getCacheDir(), "Keys"), "k.jpg");
    MediaStoreProvider.scan(app, photo);
    // Maps the file URI to its MediaStore content URI; the last path segment is the row id, used
    // here as the cache key.
    Uri content = calsalia.kreved.skrwt.skrwt.util.ImageStore.INSTANCE.toMediaUri(app.getContentResolver(), Uri.fromFile(photo));
    String id = content.getLastPathSegment();
    // gone.dng is never scanned, so the only key it can have is the md5 of its name.
    String gone = ViewUtilsKt.md5("gone.dng");
    for (String key : new String[] {id, gone}) {
      ThumbnailCache.INSTANCE.getMiniFile(key).createNewFile();
      ThumbnailCache.INSTANCE.getMicroFile(key).createNewFile();
      ThumbnailCache.INSTANCE.getRawCacheFile(key).createNewFile();
    }

    // Clearing by the scanned photo's URI must remove the files keyed by id, and clearing a path
    // that does not exist must remove the files keyed by the name's md5.
    ThumbnailCache.INSTANCE.clearCache(Uri.fromFile(photo));
    ThumbnailCache.INSTANCE.clearCache(Uri.fromFile(new File("/nowhere/gone.dng")));
    for (String key : new String[] {id, gone}) {
      assertFalse(ThumbnailCache.INSTANCE.getMiniFile(key).exists());
      assertFalse(ThumbnailCache.INSTANCE.getMicroFile(key).exists());
      assertFalse(ThumbnailCache.INSTANCE.getRawCacheFile(key).exists());
    }
  }

  @Test
  public void aThumbnailNewerThanItsImageIsReusedAnOlderOneIsRebuilt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File photo = jpeg(new File(app.getCacheDir(), "Fresh"), "f.jpg");
    photo.setLastModified(2_000_000L);
    MediaItem item = new MediaItem(77L, 0L, photo.getPath(), 0L, false);
    File cached = ThumbnailCache.INSTANCE.getMiniFile(item.getKey());
    // Creates an empty cached thumbnail and stamps it 3,000,000, which is newer than the photo's
    // 2,000,000.
    new FileOutputStream(cached).close();
    cached.setLastModified(3_000_000L);
    LruCache<String, Bitmap> memory = new LruCache<>(1024);

    // Because the cache is newer, the task does not rebuild it: the file keeps length 0 and no
    // bitmap reaches the memory cache.
    new ThumbnailTask(new ImageView(app), item, memory).run();
    assertNull(memory.get(item.getKey()));
    assertEquals(0, cached.length());

    // Now the cache is older than the photo, so the task rebuilds it from the 32x24 JPEG and
    // stores a bitmap 32 wide in memory.
    cached.setLastModified(1_000_000L);
    new ThumbnailTask(new ImageView(app), item, memory).run();
    assertNotNull(memory.get(item.getKey()));
    assertEquals(32, memory.get(item.getKey()).getWidth());
  }

  /**
   * Creates dir first, then writes a 32 by 24 ARGB bitmap into it as a quality-90 JPEG.
   */
  private static File jpeg(File dir, String name) throws Exception {
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }
}
