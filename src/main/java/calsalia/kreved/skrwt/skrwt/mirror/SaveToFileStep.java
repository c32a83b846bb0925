/*
 * The background half of a save. It renders the bitmap, picks the EXIF, records it in the
 * activity, chooses a MIME type and writes the image through ImageSaver. It then passes the Uri to
 * the UI thread through SaveToFileDone. The Uri may be null, and only a non-null one calls
 * onImageSaved.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

final class SaveToFileStep implements Runnable {
    final SaveToFileAction action;

    SaveToFileStep(SaveToFileAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        SaveImageActivity activity = action.activity;
        // saveToFile doubles as captureBitmap's forSaving flag, so a hand-off renders with it set
        // to false.
        Bitmap bitmap = activity.captureBitmap(action.saveToFile);
        Intent intent = action.activity.getIntent();
        ExifReader parser = ExifReader.INSTANCE;
        // EXIF passed in the intent by the previous editor takes precedence over what is read from
        // the current file; openActivity puts it there before switching screens.
        ExifAttributes attrs = intent.hasExtra(parser.getExtraKey()) ? (ExifAttributes)action.activity.getIntent().getParcelableExtra(parser.getExtraKey()) : SaveImageActivity.resolveImageInfo(action.activity);
        // Stored so openActivity can forward the same EXIF to the next editor.
        SaveImageActivity.setImageInfo(action.activity, attrs);
        String defaultType = action.activity.getDefaultType();
        Uri uri;
        // With saveToFile false the save is a hand-off to another screen. forSharing and format
        // are ignored, a sharing copy is written, and the bitmap stays in BitmapHolder rather than
        // being recycled. Its raw flag mirrors isTiff().
        if (action.saveToFile) {
            if (action.forSharing) {
                ImageSaver imageSaver = ImageSaver.INSTANCE;
                uri = imageSaver.saveForSharing(bitmap, defaultType, action.activity.getFileBaseName(), action.activity.isTiff(), attrs);
            } else {
                ImageSaver imageSaver = ImageSaver.INSTANCE;
                uri = imageSaver.saveToPictures(bitmap, defaultType, action.activity.getFileBaseName(), action.activity.isTiff(), attrs, action.format);
            }
        } else {
            ImageSaver imageSaver = ImageSaver.INSTANCE;
            uri = imageSaver.saveForSharing(bitmap, defaultType, action.activity.getFileBaseName(), action.activity.isTiff(), attrs);
            BitmapHolder bitmapHolder = BitmapHolder.INSTANCE;
            bitmapHolder.setBitmap(bitmap);
            bitmapHolder.setRaw(action.activity.isTiff());
        }
        Log.d("SAVED TO", String.valueOf(uri));
        // Only a written file counts as saved. The callback still runs with null, so callers can
        // show a failure.
        if (uri != null) {
            action.activity.onImageSaved();
        }
        action.activity.runOnUiThread(new SaveToFileDone(this, uri));
    }
}
