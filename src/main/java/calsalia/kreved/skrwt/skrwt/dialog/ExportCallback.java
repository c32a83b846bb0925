package calsalia.kreved.skrwt.skrwt.dialog;

import android.net.Uri;

/**
 * Save requests of an export menu, with the format to write: to the pictures folder, or to a
 * location picked through the system's document picker, whose answer comes back as
 * onDocumentPicked.
 */
public interface ExportCallback {
    void onSaveToGallery(ImageFormat format);

    void onSaveTo(ImageFormat format);

    void onDocumentPicked(Uri uri, ImageFormat format);
}
