/*
 * Reads the EXIF orientation of an image, from a content uri or a file path, and returns the
 * bitmap turned and mirrored to match. Both public entry points read the tag and then share
 * rotateBitmap, which maps each orientation value to a Matrix. A new bitmap is made only for
 * orientation values 2 to 8. Read errors give back the input bitmap unchanged.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ExifRotator {
    public static final ExifRotator INSTANCE = new ExifRotator();

    private final int readOrientationFromStream(InputStream inputStream) throws IOException {
        // A missing Orientation tag reads as 1, which rotateBitmap treats as "leave as is".
        return new ExifInterface(inputStream).getAttributeInt("Orientation", 1);
    }

    private ExifRotator() {
    }

    private final int readOrientationFromPath(String path) throws IOException {
        return new ExifInterface(path).getAttributeInt("Orientation", 1);
    }

    public final Bitmap rotateBitmapFromUri(Uri uri, Bitmap bitmap) {
        Integer num;
        // A null uri or bitmap gives null without opening any stream.
        if (bitmap == null || uri == null) {
            return null;
        }
        try {
            InputStream stream = SKRWTApplication.Companion.getInstance().getContentResolver().openInputStream(uri);
            if (stream != null) {
                try {
                    // The stream is closed in the finally block even when reading the EXIF data
                    // throws.
                    num = Integer.valueOf(INSTANCE.readOrientationFromStream(stream));
                } finally {
                    stream.close();
                }
            } else {
                num = null;
            }
            if (num != null) {
                return rotateBitmap(num.intValue(), bitmap);
            }
            // Reached when the resolver gives no stream; the caller then gets null rather than its
            // bitmap.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    public final Bitmap rotateBitmapFromPath(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            return rotateBitmap(INSTANCE.readOrientationFromPath(path), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    // Applies the EXIF orientation to the bitmap; the source bitmap is recycled when a new one is made.
    private final Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        // Each orientation value picks a transform: 6 is a 90 degree turn, 3 is 180, 8 is -90, and
        // 2, 4, 5 and 7 add a horizontal mirror. For example, a 4000x3000 bitmap tagged 6 comes
        // back 3000x4000.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case 3:
                matrix.setRotate(180.0f);
                break;
            case 4:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 5:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 6:
                matrix.setRotate(90.0f);
                break;
            case 7:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 8:
                matrix.setRotate(-90.0f);
                break;
            default:
                // Values 1, 0 or anything unknown need no change, so the same object is returned
                // and nothing is recycled.
                return bitmap;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // After this line the passed-in bitmap can no longer be drawn; callers must use only
            // the returned one.
            bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return bitmap;
        }
    }
}
