/*
 * Checks that ExifRotator turns a given bitmap by the Orientation tag of a separate image file,
 * reached by URI or by path, and hands the same bitmap back when the file can't be read.
 */
package calsalia.kreved.skrwt.skrwt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExifRotatorTest {

  /**
   * Writes a 2x1 JPEG, named after the tag, with only Orientation set; its own pixels are never
   * the ones rotated.
   */
  private static File jpegWithOrientation(int orientation) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), orientation + ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    return file;
  }

  private static Bitmap wide() {
    return Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
  }

  @Test
  public void turnsByTheFilesOrientationTag() throws Exception {
    Bitmap six = ExifRotator.INSTANCE.rotateBitmapFromUri(Uri.fromFile(jpegWithOrientation(6)), wide());
    Bitmap eight = ExifRotator.INSTANCE.rotateBitmapFromPath(jpegWithOrientation(8).getPath(), wide());
    Bitmap three = ExifRotator.INSTANCE.rotateBitmapFromPath(jpegWithOrientation(3).getPath(), wide());
    Bitmap missing = wide();

    // In EXIF, tags 6 and 8 are quarter turns, so they swap the 4x2 bitmap to 2x4, while 3 is a
    // half turn that keeps it 4 wide.
    assertEquals(2, six.getWidth());
    assertEquals(4, six.getHeight());
    assertEquals(2, eight.getWidth());
    assertEquals(4, three.getWidth());
    assertSame(missing, ExifRotator.INSTANCE.rotateBitmapFromPath("/no/such.jpg", missing));
  }
}
