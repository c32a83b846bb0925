/*
 * Writes bitmaps into the Android media store and keeps its entries in step. toMediaUri turns file
 * uris into media store content uris, inserting a row when the file is not yet indexed.
 * writeImageToUri encodes the bitmap in the format that fits the uri's MIME type, writing the EXIF
 * attributes along with it. It then stores a small thumbnail for the same image id. Failures are
 * printed rather than thrown: a failed save gives null, and a failed thumbnail step is ignored.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.OutputStream;

public final class ImageStore {
    public static final ImageStore INSTANCE = new ImageStore();

    // Looks the file up in the media store and registers it there if it is not known yet.
    private final Uri findOrInsertImageUri(ContentResolver contentResolver, File file) {
        Integer num;
        String absolutePath = file.getAbsolutePath();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Matches rows whose _data column equals the file's absolute path and reads only the first
        // match's _id.
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    num = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                } else {
                    num = null;
                }
            } catch (Throwable th) {
                // The cursor is closed before the error is rethrown; the success path closes it
                // once below instead.
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
        } else {
            num = null;
        }
        CloseableKt.closeFinally(cursor, null);
        if (num != null) {
            // A known row becomes EXTERNAL_CONTENT_URI plus "/" and its id.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(num.intValue()));
        }
        // A file that is missing on disk is never inserted, so the result is null.
        if (!file.exists()) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data", absolutePath);
        // The new row holds only the path; insert may itself give null.
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    private ImageStore() {
    }

    private final void saveThumbnail(ContentResolver contentResolver, Bitmap bitmap, long imageId, float targetWidth, float targetHeight, int kind) {
        Matrix matrix = new Matrix();
        // Scales the bitmap on each axis separately to the target size, so a 200x100 bitmap at
        // 50x50 uses 0.25 and 0.5, and the aspect ratio is not kept.
        float scaleX = targetWidth / ((float) bitmap.getWidth());
        float scaleY = targetHeight / ((float) bitmap.getHeight());
        matrix.setScale(scaleX, scaleY);
        Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ContentValues contentValues = new ContentValues(4);
        contentValues.put("kind", Integer.valueOf(kind));
        // The long id is cast to int, so ids above Integer.MAX_VALUE would wrap.
        contentValues.put("image_id", Integer.valueOf((int) imageId));
        contentValues.put("height", Integer.valueOf(thumb.getHeight()));
        contentValues.put("width", Integer.valueOf(thumb.getWidth()));
        // The thumbnail row is inserted before its data is written; if writing fails, the row
        // stays.
        Uri thumbUri = contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, contentValues);
        if (thumbUri != null) {
            try {
                OutputStream out = contentResolver.openOutputStream(thumbUri);
                if (out != null) {
                    try {
                        thumb.compress(Bitmap.CompressFormat.JPEG, ImageSaver.INSTANCE.getJpegQuality(), out);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            // Closes the stream with the error attached, then the rethrown error
                            // reaches the catch below, which prints it.
                            CloseableKt.closeFinally(out, th);
                        }
                    }
                    CloseableKt.closeFinally(out, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final Uri toMediaUri(ContentResolver contentResolver, Uri uri) {
        // Content uris pass through unchanged, file uris are resolved, and any other scheme gives
        // null.
        if (ViewUtilsKt.isContentUri(uri)) {
            return uri;
        }
        if (ViewUtilsKt.isFileUri(uri)) {
            return findOrInsertImageUri(contentResolver, new File(uri.getPath()));
        }
        return null;
    }

    public final Uri writeImageToUri(Bitmap bitmap, Uri uri, ExifAttributes exifAttributes) {
        if (uri != null) {
            ContentResolver contentResolver = SKRWTApplication.Companion.getInstance().getContentResolver();
            String type = contentResolver.getType(uri);
            try {
                // The format is chosen from the MIME type reported by the resolver for this uri.
                Bitmap.CompressFormat format = ViewUtilsKt.compressFormatFor(type);
                OutputStream out = contentResolver.openOutputStream(uri);
                // When the resolver gives no stream nothing is written, yet the steps below still
                // run and the uri is still returned.
                if (out != null) {
                    try {
                        ImageSaver imageSaver = ImageSaver.INSTANCE;
                        imageSaver.writeTo(bitmap, exifAttributes, out, format, imageSaver.getJpegQuality());
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(out, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(out, null);
                }
                try {
                    // parseId reads the uri's last path segment as the id and throws if it is not
                    // a number; the catch below absorbs that and any other thumbnail failure.
                    long parseId = ContentUris.parseId(uri);
                    // Kind 1 is MINI_KIND; the result is rescaled to 50x50 and saved as kind 3,
                    // MICRO_KIND.
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, parseId, 1, null);
                    INSTANCE.saveThumbnail(contentResolver, thumbnail, parseId, 50.0f, 50.0f, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return uri;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }
}
