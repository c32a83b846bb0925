/*
 * Checks ImageStore's replace path for a file URI: the file is mapped to a MediaStore row, and the
 * edited bitmap is written back through that row over the original file.
 */
package calsalia.kreved.skrwt.skrwt.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageStoreTest {

  @Test
  public void replacesAnImageThroughItsMediaStoreRow() throws Exception {
    MediaStoreProvider.install(RuntimeEnvironment.getApplication());
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    File original = new File(RuntimeEnvironment.getApplication().getCacheDir(), "original.png");
    try (FileOutputStream out = new FileOutputStream(original)) {
      Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    // Mapping the same file twice returns the same row instead of adding a second one; the first
    // row gets id 1.
    Uri row = ImageStore.INSTANCE.toMediaUri(resolver, Uri.fromFile(original));
    Uri again = ImageStore.INSTANCE.toMediaUri(resolver, Uri.fromFile(original));
    // An 8x6 PNG is overwritten with a 64x48 bitmap, and the row URI comes back as the result.
    Uri written = ImageStore.INSTANCE.writeImageToUri(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), row, new ExifAttributes());

    assertEquals("content://media/external/images/media/1", row.toString());
    assertEquals(row, again);
    assertEquals(row, written);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // Only the bounds are decoded, which gives the new width without loading any pixels.
    BitmapFactory.decodeFile(original.getPath(), bounds);
    // The resolver's type for the row picks the format: PNG, as the file name says.
    assertEquals("PNG", new String(Files.readAllBytes(original.toPath()), 1, 3, "US-ASCII"));
    assertEquals(64, bounds.outWidth);
  }
}
