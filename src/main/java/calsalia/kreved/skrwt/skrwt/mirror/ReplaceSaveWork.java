/*
 * The background step of the document save. It renders the edited bitmap for saving, reads EXIF
 * from the current image, and writes both to the picked Uri with the activity's MIME type and the
 * chosen format. A non-null result from saveToUri counts as success and calls onImageSaved. The
 * progress dialog is closed on the UI thread either way.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.graphics.Bitmap;
import android.net.Uri;

final class ReplaceSaveWork implements Runnable {
    final ReplaceSaveStep step;

    ReplaceSaveWork(ReplaceSaveStep step) {
        this.step = step;
    }

    @Override
    public final void run() {
        ReplaceSaveAction action = step.action;
        SaveImageActivity activity = action.activity;
        Bitmap bitmap = activity.captureBitmap(true);
        ExifAttributes attrs = SaveImageActivity.resolveImageInfo(action.activity);
        String defaultType = action.activity.getDefaultType();
        ImageSaver imageSaver = ImageSaver.INSTANCE;
        Uri uri = action.uri;
        if (ViewUtilsKt.isNotNull(imageSaver.saveToUri(bitmap, defaultType, uri, action.activity.isTiff(), attrs, action.format))) {
            action.activity.onImageSaved();
        }
        action.activity.runOnUiThread(new ReplaceSaveDone(this));
    }
}
