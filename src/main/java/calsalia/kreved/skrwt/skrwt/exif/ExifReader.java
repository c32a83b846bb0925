/*
 * Copies a fixed set of EXIF tags from an image into a string map and writes such a map back into
 * another image, using Android's ExifInterface. getAttributes (from a path) and parse (from a
 * stream) both fill the map through readAttributes; parse then wraps the map in ExifAttributes.
 * setAttributes writes every entry of a map to the file at a path and saves it. An IOException on
 * a read path is printed, and an empty map is returned.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ExifReader {
    public static final ExifReader INSTANCE = new ExifReader();
    public static final String EXIF_DATA = "EXIF_DATA";
    /**
     * Tag names looked up on every read. Tags an image lacks are skipped, so the map holds only
     * the tags that are present.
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

    public static HashMap<String, String> getAttributes(String srcPath) {

        HashMap<String, String> res = new HashMap<>();

        // A null path returns an empty map without opening any file.
        if (srcPath != null) {
            try {
                readAttributes(new ExifInterface(srcPath), res);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return res;
    }

    /**
     * The same tags read from a stream; a read error gives empty attributes.
     */
    public final ExifAttributes parse(InputStream inputStream) {
        HashMap<String, String> res = new HashMap<>();
        try {
            readAttributes(new ExifInterface(inputStream), res);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ExifAttributes(res);
    }

    /**
     * The intent extra under which the attributes go from one editor to the next.
     */
    public final String getExtraKey() {
        return EXIF_DATA;
    }

    private static void readAttributes(ExifInterface srcImg, HashMap<String, String> res) {
        for (String attr : allAttribures) {
            String value;
            // getAttribute returns null for a tag the image does not carry, so such tags never
            // enter the map as null values.
            if ((value = srcImg.getAttribute(attr)) != null) {
                res.put(attr, value);
            }
        }
    }

    public static void setAttributes(String destPath, HashMap<String, String> exifData) {
        if (destPath != null) {
            try {
                final ExifInterface destImg = new ExifInterface(destPath);
                // exifData must not be null. Each key is passed to setAttribute as it stands, with
                // its value.
                for (String attr : exifData.keySet()) {
                    destImg.setAttribute(attr, exifData.get(attr));
                }
                // setAttribute changes only the in-memory tags; nothing reaches the file until
                // saveAttributes runs.
                destImg.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
