/*
 * Decodes images from content uris and app resources into Bitmaps while keeping their pixel memory
 * near the limit from MemoryLimits. Each loader first decodes only the bounds through
 * decodeAndClose to learn the size. It turns that size into a power-of-two inSampleSize, then
 * decodes again with it through decodeWithBestApi. When the file is not found, the error is
 * printed and the caller gets null, a 0 by 0 size or a sample of 1. scaleDownBitmap resizes a
 * bitmap that is already decoded and shrinks it further when the result would pass the limit.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;
import calsalia.kreved.skrwt.skrwt.util.MemoryLimits;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class BitmapLoader {
   public static final BitmapLoader INSTANCE = new BitmapLoader();

   private BitmapLoader() {
   }

   /**
    * Decodes the uri's stream with the caller's options and closes the stream again, whatever the
    * decode gives. Errors opening the stream reach the caller.
    */
   private static Bitmap decodeAndClose(Uri uri, BitmapFactory.Options options) {
      InputStream stream = ViewUtilsKt.openInputStream(uri);
      try {
         return BitmapFactory.decodeStream(stream, null, options);
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private final Bitmap decodeWithBestApi(Uri uri, BitmapFactory.Options options) {
      // Devices at API 28 or newer take the first branch; both branches return null when the file
      // is not found.
      return Build.VERSION.SDK_INT >= 28 ? this.decodeStreamApi28(uri, options) : this.decodeStreamLegacy(uri, options);
   }

   private final Bitmap decodeStreamApi28(Uri uri, BitmapFactory.Options options) {
      Bitmap bitmap = null;

      try {
         // the Kotlin helper throws without declaring it; this lets the catch below compile
         if (false) {
            throw (IOException) null;
         }
         bitmap = decodeAndClose(uri, options);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return bitmap;
   }

   private final Bitmap decodeStreamLegacy(Uri uri, BitmapFactory.Options options) {
      Bitmap bitmap = null;

      try {
         // the Kotlin helper throws without declaring it; this lets the catch below compile
         if (false) {
            throw (IOException) null;
         }
         bitmap = decodeAndClose(uri, options);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return bitmap;
   }

   /**
    * Gives the bytes a full-size decode would need, or 0 when the file is not found.
    */
   private final int estimateMemorySize(Uri uri) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inJustDecodeBounds = true;

      int memorySize;
      try {
         // the Kotlin helper throws without declaring it; this lets the catch below compile
         if (false) {
            throw (FileNotFoundException) null;
         }
         decodeAndClose(uri, options);
         // Four bytes per pixel, so a 4000 by 3000 image gives 48,000,000.
         memorySize = options.outWidth * options.outHeight * 4;
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         memorySize = 0;
      }

      return memorySize;
   }

   /**
    * Returns the first power of two at which either side, divided by it, drops below reqSize. For
    * a 4000 by 3000 resource and reqSize 1000 it tries 1, 2 and 4, and stops at 4 because 3000 / 4
    * = 750.
    */
   private final int calculateResourceSampleSize(int res, int reqSize) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(SKRWTApplication.Companion.getContext().getResources(), res, options);

      int sampleSize;
      for(sampleSize = 1; options.outWidth / sampleSize >= reqSize && options.outHeight / sampleSize >= reqSize; sampleSize *= 2) {
      }

      return sampleSize;
   }

   private final int calculateSampleSize(Uri uri, int reqSize) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inJustDecodeBounds = true;

      try {
         // the Kotlin helper throws without declaring it; this lets the catch below compile
         if (false) {
            throw (FileNotFoundException) null;
         }
         decodeAndClose(uri, options);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         // A missing or unreadable uri falls back to decoding at full size.
         return 1;
      } catch (NullPointerException e) {
         e.printStackTrace();
         return 1;
      }

      int sampleSize;
      // Doubles until neither side is larger than reqSize. For 4096 by 2048 and reqSize 1024 it
      // stops at 4, giving 1024 by 512.
      for(sampleSize = 1; options.outWidth / sampleSize > reqSize || options.outHeight / sampleSize > reqSize; sampleSize *= 2) {
      }

      return sampleSize;
   }

   public static Bitmap loadSampledDefault(BitmapLoader loader, Uri image, int height, int mask, Object marker) {
      // When bit 2 of mask is set, the requested size is 4096 and height is ignored; marker is
      // never read.
      return loader.loadSampled(image, (mask & 2) != 0 ? 4096 : height);
   }

   public final BitmapSize readBounds(Uri image) {
      // Starts at 0 by 0, which is what the caller gets back if the file is not found.
      BitmapSize size = new BitmapSize(0, 0, 3, null);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;

      try {
         options.inJustDecodeBounds = true;
         // the Kotlin helper throws without declaring it; this lets the catch below compile
         if (false) {
            throw (FileNotFoundException) null;
         }
         decodeAndClose(image, options);
         size.setWidth(options.outWidth);
         size.setHeight(options.outHeight);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }

      return size;
   }

   public final Bitmap loadWithinMemory(Uri image) {
      int scale = 1;
      BitmapFactory.Options options = new BitmapFactory.Options();
      int mem = MemoryLimits.INSTANCE.getNormalLimit();
      int memory = this.estimateMemorySize(image);
      Object[] args = new Object[]{memory, mem};
      String message = String.format("LOADING size: %d mem: %d", Arrays.copyOf(args, args.length));
      Log.d("BITMAP", message);

      // Each halving of both sides divides the pixel memory by four. For example, 64 MB against a
      // 16 MB limit stops after one step at scale 2, because 16 MB is not larger than the limit.
      // An estimate of 0 keeps scale 1.
      while(memory > mem) {
         memory /= 4;
         scale *= 2;
      }

      Log.d("BITMAP SCALE", String.valueOf(scale));
      options.inScaled = false;
      options.inSampleSize = scale;

      try {
         // keeps the catch below compilable, as the window's decode path declares no checked exception
         if (false) {
            throw (FileNotFoundException) null;
         }
         return this.decodeWithBestApi(image, options);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         return null;
      }
   }

   public final Bitmap loadResource(int res, int reqSize) {
      int scale = this.calculateResourceSampleSize(res, reqSize);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inSampleSize = scale;
      Bitmap bitmap = BitmapFactory.decodeResource(SKRWTApplication.Companion.getContext().getResources(), res, options);
      return bitmap;
   }

   /**
    * Samples so the longer side is at most reqSize, then decodes; returns null on
    * FileNotFoundException or NullPointerException.
    */
   public final Bitmap loadSampled(Uri image, int reqSize) {
      int scale = this.calculateSampleSize(image, reqSize);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inSampleSize = scale;

      try {
         // keeps the catch below compilable, as the decode path declares no checked exception
         if (false) {
            throw (FileNotFoundException) null;
         }
         return this.decodeWithBestApi(image, options);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (NullPointerException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Scales so the longer side equals the larger of width and height, which can enlarge the bitmap
    * as well as shrink it. The input is returned unchanged when the longer sides already match or
    * when scaling runs out of memory.
    */
   public final Bitmap scaleDownBitmap(Bitmap bitmap, int width, int height) {
      int mem = MemoryLimits.INSTANCE.getNormalLimit();
      int m = Math.max(bitmap.getHeight(), bitmap.getWidth());
      int n = Math.max(height, width);
      int resizedHeight;
      int resizedWidth;
      if (m != n) {
         float ratio = (float)n / (float)m;
         resizedWidth = (int)((float)bitmap.getWidth() * ratio);
         resizedHeight = (int)((float)bitmap.getHeight() * ratio);
         int bmpSize = resizedWidth * resizedHeight * 4;
         Object[] args = new Object[]{bmpSize, mem};
         String message = String.format("%d vs %d", Arrays.copyOf(args, args.length));
         Log.d("BITMAP", message);
         if (bmpSize >= mem) {
            // Dividing each side by the square root of the size ratio brings the area to about 98%
            // of the limit. For example, 2000 by 1500 is 12,000,000 bytes; against a 10,000,000
            // limit the ratio is about 1.107, which gives 1807 by 1355, or 9,793,940 bytes.
            float memRatio = (float)Math.sqrt((double)((float)bmpSize / (0.98F * (float)mem)));

            try {
               Log.d("BITMAP", "Try to sup");
               Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)((float)resizedWidth / memRatio), (int)((float)resizedHeight / memRatio), true);
               return scaled;
            } catch (OutOfMemoryError e) {
               e.printStackTrace();
            }
         } else {
            try {
               Log.d("BITMAP", "Try to sup");
               Bitmap scaled = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
               return scaled;
            } catch (OutOfMemoryError e) {
               e.printStackTrace();
            }
         }
      }

      return bitmap;
   }
}
