/*
 * Exercises ImageSaver's two outputs. One saves an edited bitmap into the public Pictures folder
 * in four formats, each with a MediaStore row and the source EXIF carried over. The other saves a
 * copy for sharing behind the app's FileProvider. The source EXIF comes from a small JPEG written
 * here and parsed by ExifReader.
 */
package calsalia.kreved.skrwt.skrwt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil;
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.tiff.RawInfo;
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

  /** A 40x30 JPEG with camera EXIF, rotated by its Orientation tag, read back as the editor does. */
  private ExifAttributes sourceExif(File dir) throws Exception {
    File source = new File(dir, "source.jpg");
    try (FileOutputStream out = new FileOutputStream(source)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(source.getPath());
    exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
    exif.setAttribute(ExifInterface.TAG_MODEL, "Model 1");
    // Orientation 6 in the source lets the test check that the saved JPEG records normal
    // orientation instead of copying the tag.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
    exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1");
    exif.saveAttributes();
    try (FileInputStream in = new FileInputStream(source)) {
      return ExifReader.INSTANCE.parse(in);
    }
  }

  @Test
  public void savesEachFormatToPicturesWithTheRealSizeAndTheSourceExif() throws Exception {
    SKRWTApplication app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    MediaStoreProvider.install(app);
    ExifAttributes attributes = sourceExif(app.getCacheDir());
    // The edited bitmap is 64x48, unlike the 40x30 source, so the checks can tell the real output
    // size from the size recorded in the source.
    Bitmap edited = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    edited.eraseColor(Color.rgb(200, 100, 50));
    File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SKRWT");

    Uri jpeg = ImageSaver.INSTANCE.saveToPictures(edited, null, "SKRWT", false, attributes, ImageFormat.Jpg);
    Uri png = ImageSaver.INSTANCE.saveToPictures(edited, null, "SKRWT", false, attributes, ImageFormat.Png);
    Uri webp = ImageSaver.INSTANCE.saveToPictures(edited, null, "SKRWT", false, attributes, ImageFormat.Webp);
    Uri tiff = ImageSaver.INSTANCE.saveToPictures(edited, null, "SKRWT", false, attributes, ImageFormat.Tiff);
    // Runs anything the saves posted to the main looper before the files and rows are checked.
    shadowOf(Looper.getMainLooper()).idle();

    // Names are a 4-digit year, 3 word characters, 2 digits, then three 2-digit time fields; each
    // format adds its extension, and JPEG uses "jpeg", not "jpg".
    String name = "\\d{4}-\\w{3}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.";
    for (Object[] saved : new Object[][] {{jpeg, "jpeg"}, {png, "png"}, {webp, "webp"}}) {
      File file = new File(((Uri) saved[0]).getPath());
      assertEquals(pictures, file.getParentFile());
      assertTrue(file.getName(), file.getName().matches(name + saved[1]));
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      assertEquals(64, bounds.outWidth);
      assertEquals(48, bounds.outHeight);
      // Each file must have exactly one MediaStore row whose _data column is its path.
      try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[] {"_id"}, "_data=?", new String[] {file.getPath()}, null)) {
        assertEquals(file.getName(), 1, c.getCount());
      }
    }
    ExifInterface written = new ExifInterface(jpeg.getPath());
    assertEquals("Maker", written.getAttribute(ExifInterface.TAG_MAKE));
    // The source's tag was 6; the saved JPEG records normal orientation and the edited width, 64,
    // rather than the source's 40.
    assertEquals(ExifInterface.ORIENTATION_NORMAL, written.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    assertEquals(64, written.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    assertEquals("2.8", written.getAttribute(ExifInterface.TAG_F_NUMBER));

    File tiffFile = new File(tiff.getPath());
    assertTrue(tiffFile.getName().matches(name + "tiff"));
    // The TIFF is read back with the app's raw decoder: software is the name passed to the save,
    // vendor comes from Make, and aperture and ISO come from the source's F number and
    // sensitivity.
    RawInfo info = RawInfoDecoder.Companion.getFileInfo(tiffFile.getPath());
    assertEquals("SKRWT", info.getSoftware());
    assertEquals("Maker", info.getVendor());
    assertEquals(64, info.getWidth());
    assertEquals(48, info.getHeight());
    assertEquals("2.8", info.getAperture());
    assertEquals("200", info.getIso());
  }

  @Test
  public void sharesThroughTheFileProvider() throws Exception {
    SKRWTApplication app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    Bitmap edited = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

    // This test installs no media store: the PNG copy goes to a fixed file name under
    // files/SKRWT_SHARE and is served as a content URI under the app's provider authority.
    Uri shared = ImageSaver.INSTANCE.saveForSharing(edited, "image/png", "SKRWT", false, new ExifAttributes());

    assertEquals("content", shared.getScheme());
    assertEquals("calsalia.kreved.skrwt.skrwt.provider", shared.getAuthority());
    File file = new File(new File(app.getFilesDir(), "SKRWT_SHARE"), "skrwt_for_share.ext");
    assertTrue(file.isFile());
    // the app reads its own share URIs back as the file
    assertEquals(file.getPath(), MediaListsUtil.INSTANCE.getImagePath(app, shared));
    // Reading the content URI through the resolver must yield the 64-wide image.
    try (InputStream in = app.getContentResolver().openInputStream(shared)) {
      assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
    }
  }
}
