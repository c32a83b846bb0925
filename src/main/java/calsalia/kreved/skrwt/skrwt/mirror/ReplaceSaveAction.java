/*
 * A no-argument callback that saves the edited image into a picked document. onDocumentPicked
 * stores it as the pending action, and refresh() invokes it. invoke moves to the UI thread through
 * ReplaceSaveStep, which then starts the background write.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReplaceSaveAction extends Lambda<Unit> implements Function0<Unit> {
    final SaveImageActivity activity;

    final Uri uri;

    final ImageFormat format;

    ReplaceSaveAction(SaveImageActivity activity, Uri uri, ImageFormat imageFormat) {
        super(0);
        this.activity = activity;
        this.uri = uri;
        this.format = imageFormat;
    }

    public final void runSave() {
        activity.runOnUiThread(new ReplaceSaveStep(this));
    }

    @Override
    public Unit invoke() {
        runSave();
        return Unit.INSTANCE;
    }
}
