package calsalia.kreved.skrwt.skrwt;

import android.graphics.Bitmap;

/**
 * Single shared slot for the working bitmap plus its size and whether it came from a RAW, which
 * setBitmap does not update.
 */
public final class BitmapHolder {

  private static Bitmap bitmap;
  private static int bitmapHeight;
  private static int bitmapWidth;
  private static boolean raw;

  public static final BitmapHolder INSTANCE = new BitmapHolder();

  private BitmapHolder() {
  }

  public final void clearBitmap() {
    setBitmap(null);
  }

  public final Bitmap getBitmap() {
    return bitmap;
  }

  public final int getBitmapHeight() {
    return bitmapHeight;
  }

  public final int getBitmapWidth() {
    return bitmapWidth;
  }

  public final boolean isRaw() {
    return raw;
  }

  // Recycles the previously held bitmap before replacing it
  public final void setBitmap(Bitmap newBitmap) {
    Bitmap oldBitmap = bitmap;
    if (oldBitmap != null && !oldBitmap.isRecycled()) {
      oldBitmap.recycle();
    }
    bitmap = newBitmap;
  }

  public final void setBitmapHeight(int i) {
    bitmapHeight = i;
  }

  public final void setBitmapWidth(int i) {
    bitmapWidth = i;
  }

  public final void setRaw(boolean value) {
    raw = value;
  }
}
