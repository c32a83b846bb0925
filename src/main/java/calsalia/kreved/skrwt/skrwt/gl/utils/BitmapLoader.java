/*
 * Decodes images from content URIs or drawable resources into Bitmaps, shrinking them by a
 * power-of-two inSampleSize to fit a size cap or the memory limit from MemoryLimits, and rescales
 * a bitmap to a texture size. Each decode first reads only the bounds (inJustDecodeBounds) and
 * then opens a fresh stream for the real decode, because the first read has used up its stream. On
 * a read failure the methods print the error and return 0, 1 or null, depending on the method.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import calsalia.kreved.skrwt.skrwt.utils.MemoryLimits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    public static final int MAX_WIDTH = 4096;

    /**
     * Estimates 4 bytes per pixel from the bounds alone. For example, 4000x3000 gives 48,000,000.
     */
    public static int getBitmapSizeInBytes(Context context, Uri uri) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inJustDecodeBounds = true;
        int sz = 0;

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, o);
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            sz = width_tmp * height_tmp * 4;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sz;
    }

    private static int getInSampleSize(Context context, @DrawableRes int resId, int maxImageSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, o);
        int sc = 1;

        // scaling by degree of 2
        while (o.outWidth / sc >= maxImageSize && o.outHeight / sc >= maxImageSize)
            sc *= 2;

        return sc;
    }

    private static int getInSampleSize(Context context, Uri uri, int maxImageSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, o);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            // Falls back to no subsampling when the stream cannot be read.
            return 1;
        }
        int sc = 1;

        // scaling by degree of 2
        while (o.outWidth / sc > maxImageSize || o.outHeight / sc > maxImageSize)
            sc *= 2;

        return sc;
    }

    public static void getOriginalBitmapSizes(Context context, Uri uri, int[] sizes) {
        if (uri != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            o.inJustDecodeBounds = true;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, o);
                sizes[0] = o.outWidth;
                sizes[1] = o.outHeight;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap loadBigBitmap(Context context, Uri uri) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        int limit = MemoryLimits.getBitmapLimit(context);
        int size = getBitmapSizeInBytes(context, uri);
        Log.d("BITMAP", String.format("LOADING size: %d mem: %d", size, limit));
        Bitmap bitmap;
        int l = 1;
        // Each doubling of the sample size cuts the pixel count by four. For example, 100 MB
        // against a 30 MB limit becomes 25 MB with l = 2.
        while (size > limit) {
            l *= 2;
            size /= 4;
        }
        Log.d("BITMAP SCALE", String.valueOf(l));
        o.inScaled = false;
        o.inSampleSize = l;
        // Opens a new stream because getBitmapSizeInBytes consumed and closed its own.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, o);
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, @DrawableRes int resId) {
        return loadBitmap(context, resId, MAX_WIDTH);
    }

    public static Bitmap loadBitmap(Context context, @DrawableRes int resId, int maxImageSize) {
        int sc = getInSampleSize(context, resId, maxImageSize);
        // create options
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = sc;
        // finally decode bitmap
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        return loadBitmap(context, uri, MAX_WIDTH);
    }

    public static Bitmap loadBitmap(Context context, Uri uri, int maxImageSize) {
        Bitmap bitmap;
        int sc = getInSampleSize(context, uri, maxImageSize);
        // create options
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = sc;
        // finally decode bitmap
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Scales so the longer side matches the larger texture dimension. If the resulting
     * 4-byte-per-pixel size reaches the memory limit, both sides are also divided by k = sqrt(size
     * / (0.98 * limit)), so the area lands near 98% of the limit. For example, size 200 against
     * limit 100 gives k ≈ 1.43 and an area of about 98. The same bitmap is returned if the sizes
     * already match or if an OutOfMemoryError is caught.
     */
    public static Bitmap scaleBitmapUp(Context context, Bitmap bitmap, int maxTexWidth, int maxTexHeight) {
        int limit = MemoryLimits.getBitmapLimit(context);
        int currentWidth = Math.max(bitmap.getHeight(), bitmap.getWidth());
        int desiredWidth = Math.max(maxTexHeight, maxTexWidth);
        if (currentWidth != desiredWidth) {
            float scl = ((float) desiredWidth) / currentWidth;
            int width = (int) (bitmap.getWidth() * scl);
            int height = (int) (bitmap.getHeight() * scl);
            int size = width * height * 4;
            Log.d("BITMAP", String.format("%d vs %d", size, limit));
            if (size < limit) {
                try {
                    Log.d("BITMAP", "Try to sup");
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                // size1 < limit * 0.98
                // size1 / (limit * 0.98) < k^2
                float k = (float)Math.sqrt(size / ((float)limit * 0.98f));
                try {
                    Log.d("BITMAP", "Try to sup");
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (((float) width) / k), (int) (((float) height) / k), true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
