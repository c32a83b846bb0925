/*
 * Builds tiny DNG files byte by byte and checks what the decoders return. RawDecoder should give
 * the full raw pixel array, a half-size bitmap and the embedded preview. A TIFF written by
 * TiffWriter should be read back as its own pixels at half size. Junk bytes should give null from
 * LibRaw and no software name.
 */
package pw.calsalia.skrwt.libraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder;
import calsalia.kreved.skrwt.skrwt.exif2.TiffWriter;
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibRawTest {

  /** A minimal DNG: IFD0 a 16x12 RGB preview of (200, 100, 50), its SubIFD a 32x24 16-bit RGGB image. */
  private static byte[] dng() {
    // Each IFD takes 2 bytes for its count, 12 per entry and 4 for the next-IFD offset: ifd1 =
    // 8+2+132+4 = 146, bits = 146+2+96+4 = 248, preview = 254, raw = 254+576 = 830. These entry
    // counts must match the ones written at 93 and 105.
    int ifd0 = 8, ifd1 = ifd0 + 2 + 11 * 12 + 4, bits = ifd1 + 2 + 8 * 12 + 4, preview = bits + 6;
    int raw = preview + 16 * 12 * 3;
    ByteBuffer b = ByteBuffer.allocate(raw + 32 * 24 * 2).order(ByteOrder.LITTLE_ENDIAN);
    // "II" marks little-endian byte order, 42 is the TIFF magic number, then the IFD0 offset and
    // IFD0's entry count.
    b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0).putShort((short) 11);
    entry(b, 254, 4, 1, 1); // NewSubfileType: reduced resolution
    entry(b, 256, 4, 1, 16);
    entry(b, 257, 4, 1, 12);
    // Three SHORTs need 6 bytes and do not fit the 4-byte value field, so this entry holds the
    // offset of the three 8s written at 114.
    entry(b, 258, 3, 3, bits); // 8, 8, 8
    entry(b, 259, 3, 1, 1); // uncompressed
    entry(b, 262, 3, 1, 2); // RGB
    entry(b, 273, 4, 1, preview);
    entry(b, 277, 3, 1, 3);
    entry(b, 279, 4, 1, 16 * 12 * 3);
    entry(b, 330, 4, 1, ifd1); // SubIFDs
    // Four BYTEs fit in the value field; little-endian 0x0401 is stored as 01 04 00 00.
    entry(b, 50706, 1, 4, 0x0401); // DNGVersion 1.4.0.0
    // A next-IFD offset of 0 ends IFD0's chain; the SubIFD's entry count of 8 follows directly, at
    // offset 146.
    b.putInt(0).putShort((short) 8);
    entry(b, 256, 4, 1, 32);
    entry(b, 257, 4, 1, 24);
    entry(b, 258, 3, 1, 16);
    entry(b, 262, 3, 1, 32803); // CFA
    entry(b, 273, 4, 1, raw);
    entry(b, 279, 4, 1, 32 * 24 * 2);
    // Two SHORTs packed little-endian: 0x00020002 gives 2 and 2.
    entry(b, 33421, 3, 2, 0x00020002); // CFARepeatPatternDim 2x2
    // Stored as bytes 00 01 01 02, which are the colour indexes for R, G, G, B.
    entry(b, 33422, 1, 4, 0x02010100); // CFAPattern R G G B
    // Ends the SubIFD's chain; the three 8s then land exactly at offset bits = 248.
    b.putInt(0).putShort((short) 8).putShort((short) 8).putShort((short) 8);
    for (int i = 0; i < 16 * 12; i++) {
      b.put((byte) 200).put((byte) 100).put((byte) 50);
    }
    for (int i = 0; i < 32 * 24; i++) {
      // A gradient where the pixel at x = i%32, y = i/32 is 1000+50x+30y; the largest value,
      // 1000+1550+690 = 3240, fits in a signed short.
      b.putShort((short) (1000 + 50 * (i % 32) + 30 * (i / 32)));
    }
    return b.array();
  }

  /** A minimal LinearRaw DNG: an 80x60 16-bit RGB image, which LibRaw itself does not halve. */
  private static byte[] linearDng() {
    // One IFD of 10 entries: bits = 8+2+120+4 = 134, so the 16-bit samples start at 140 and take
    // 80*60*6 = 28800 bytes.
    int ifd0 = 8, bits = ifd0 + 2 + 10 * 12 + 4, raw = bits + 6;
    ByteBuffer b = ByteBuffer.allocate(raw + 80 * 60 * 6).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0).putShort((short) 10);
    entry(b, 254, 4, 1, 0);
    entry(b, 256, 4, 1, 80);
    entry(b, 257, 4, 1, 60);
    entry(b, 258, 3, 3, bits); // 16, 16, 16
    entry(b, 259, 3, 1, 1);
    entry(b, 262, 3, 1, 34892); // LinearRaw
    entry(b, 273, 4, 1, raw);
    entry(b, 277, 3, 1, 3);
    entry(b, 279, 4, 1, 80 * 60 * 6);
    entry(b, 50706, 1, 4, 0x0401);
    b.putInt(0).putShort((short) 16).putShort((short) 16).putShort((short) 16);
    for (int i = 0; i < 80 * 60 * 3; i++) {
      // 240 samples make one row of 80 RGB pixels, so the value rises along each row. The multiply
      // runs before the divide: the sample at i%240 = 239 is 4000+23900/3 = 11966.
      b.putShort((short) (4000 + 100 * (i % 240) / 3));
    }
    return b.array();
  }

  /**
   * Writes one 12-byte TIFF entry: tag, type (1 BYTE, 3 SHORT, 4 LONG), count, and a 4-byte value
   * or offset.
   */
  private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
    b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
  }

  @Test
  public void decodesARawFileAtFullAndHalfSizeAndItsPreview() throws Exception {
    byte[] dng = dng();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.dng");
    Files.write(file.toPath(), dng);

    // One int per pixel of the 32x24 CFA image, so 768 values.
    int[] full = RawDecoder.INSTANCE.decodeRaw(dng, false);
    // decodeUri reads from a file, which is why the bytes were written to the cache dir first.
    // 16x12 is half of 32x24, and is also the preview's size.
    Bitmap half = RawDecoder.decodeUri(Uri.fromFile(file));
    Bitmap preview = RawDecoder.INSTANCE.decodeThumb(dng);

    assertEquals(32 * 24, full.length);
    assertEquals(16, half.getWidth());
    assertEquals(12, half.getHeight());
    assertEquals(16, preview.getWidth());
    // The colour every preview pixel was filled with at 116.
    assertEquals(Color.rgb(200, 100, 50), preview.getPixel(5, 5));

    // A LinearRaw DNG is halved too.
    Files.write(file.toPath(), linearDng());
    half = RawDecoder.decodeUri(Uri.fromFile(file));
    // 80x60 halved gives 40x30.
    assertEquals(40, half.getWidth());
    assertEquals(30, half.getHeight());
  }

  @Test
  public void decodesTheAppsOwnTiffAsItsPixels() throws Exception {
    // createBitmap leaves every pixel that is not set at 0, transparent black.
    Bitmap edited = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    edited.setPixel(0, 0, Color.rgb(10, 20, 30));
    edited.setPixel(2, 0, Color.rgb(40, 50, 60));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TiffWriter.instance.writeImage(edited, out, new ExifAttributes());
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "edited.tiff");
    Files.write(file.toPath(), out.toByteArray());

    Bitmap half = RawDecoder.INSTANCE.decodeFile(file);

    // The Software tag that TiffWriter writes is the value RawInfoDecoder reports for the file.
    assertEquals(TiffWriter.instance.getSoftwareName(), RawInfoDecoder.Companion.getFileInfo(file.getPath()).getSoftware());
    assertEquals(2, half.getWidth());
    assertEquals(1, half.getHeight());
    // Output pixels (0,0) and (1,0) equal source pixels (0,0) and (2,0). So halving keeps the
    // top-left pixel of each 2x2 block: averaging it with the three zero pixels could not give
    // (10, 20, 30).
    assertEquals(Color.rgb(10, 20, 30), half.getPixel(0, 0));
    assertEquals(Color.rgb(40, 50, 60), half.getPixel(1, 0));
  }

  @Test
  public void brokenDataGivesNoBitmapAndNoInfo() throws Exception {
    // ASCII text without the "II" or "MM" TIFF header.
    byte[] broken = "not a raw file".getBytes("US-ASCII");
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.dng");
    Files.write(file.toPath(), broken);

    assertNull(LibRaw.INSTANCE.decodeBitmap(broken, false));
    // Null is expected for both values of the flag.
    assertNull(LibRaw.INSTANCE.decodeBitmap(broken, true));
    assertNull(LibRaw.INSTANCE.decodeThumbToBitmap(broken));
    // getFileInfo still returns an object for broken data; only its software is null.
    assertNull(RawInfoDecoder.Companion.getFileInfo(file.getPath()).getSoftware());
  }
}
