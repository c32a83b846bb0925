package calsalia.kreved.skrwt.skrwt.gl.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;

public class ExifHelper {
    public static final String EXIF_DATA = "EXIF_DATA";
    /**
     * Only these tags are copied. Any other tag in the source is dropped.
     */
    private static final String[] allAttribures = new String[]{
            "FNumber", "DateTime", "ExposureTime",
            "Flash", "FocalLength",
            "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
            "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
            "GPSProcessingMethod", "GPSTimeStamp",
            "ImageLength", "ImageWidth",
            "ISOSpeedRatings", "Make", "Model", "Orientation", "WhiteBalance"
    };

    /**
     * Never returns null. A null path or a read error gives an empty map, and tags missing from
     * the file are omitted.
     */
    public static HashMap<String, String> getAttributes(String srcPath) {

        HashMap<String, String> res = new HashMap<>();

        if (srcPath != null) {
            try {
                final ExifInterface srcImg = new ExifInterface(srcPath);
                for (String attr : allAttribures) {
                    String value;
                    if ((value = srcImg.getAttribute(attr)) != null) {
                        res.put(attr, value);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return res;
    }

    /**
     * A null destPath does nothing. Otherwise exifData must be non-null, and IO errors are only
     * logged.
     */
    public static void setAttributes(String destPath, HashMap<String, String> exifData) {
        if (destPath != null) {
            try {
                final ExifInterface destImg = new ExifInterface(destPath);
                for (String attr : exifData.keySet()) {
                    destImg.setAttribute(attr, exifData.get(attr));
                }
                // All tags are written to the file in one save after the loop.
                destImg.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
