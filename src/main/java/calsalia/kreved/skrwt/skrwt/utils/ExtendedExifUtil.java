package calsalia.kreved.skrwt.skrwt.utils;

import android.content.Context;
import android.net.Uri;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExtendedExifUtil {

    /**
     * Returns the EXIF orientation tag value. It falls back to 1 when the stream is null, the tag
     * is missing or reading fails.
     */
    public static int getExifOrientation(Context context, Uri uri) throws IOException {
        ExifInterface exifInterface = new ExifInterface();
        // Errors opening the URI are not caught here and reach the caller as IOException.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream != null) {
            try {
                exifInterface.readExif(inputStream, 63);
                Integer orientation = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                if (orientation != null) {
                    return orientation;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // default: normal (unrotated) orientation
        return 1;
    }
}
