/*
 * Checks BitmapLoader with the heap size forced to 1 MB. A 400x300 PNG is written to the cache
 * directory, then loaded once under the memory limit and once sampled to a 100-pixel bound. A Uri
 * naming a file that was never written must give null.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.net.Uri;

import calsalia.kreved.skrwt.skrwt.util.MemoryLimits;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

  @Test
  public void loadsWithinTheMemoryLimitAndSamplesDownToTheRequestedSize() throws Exception {
    // A 1 MB large-memory class: 0.35 MB for loads, 0.25 MB while editing.
    ShadowSystemProperties.override("dalvik.vm.heapsize", "1m");
    // Encodes a blank 400x300 ARGB_8888 bitmap as a PNG at quality 100, so both loads have a real
    // file Uri to decode.
    File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Uri uri = Uri.fromFile(png);

    Bitmap withinMemory = BitmapLoader.INSTANCE.loadWithinMemory(uri);
    Bitmap sampled = BitmapLoader.INSTANCE.loadSampled(uri, 100);

    // The normal limit truncates 1048576 * 0.35 to 367001, and the editing limit is exactly
    // 262144.
    assertEquals((int) (1048576 * 0.35f), MemoryLimits.INSTANCE.getNormalLimit());
    assertEquals(1048576 / 4, MemoryLimits.INSTANCE.getEditingLimit());
    // 400x300x4 = 480000 bytes > 367001: sample size 2.
    assertEquals(200, withinMemory.getWidth());
    assertEquals(150, withinMemory.getHeight());
    // Halved until neither side exceeds 100: 400/4 = 100, 300/4 = 75.
    assertEquals(100, sampled.getWidth());
    assertEquals(75, sampled.getHeight());
    // A file that was never written gives null, not an exception.
    assertNull(BitmapLoader.INSTANCE.loadSampled(Uri.fromFile(new File(png.getParent(), "missing.png")), 100));
  }
}
