/*
 * A deferred save request that saveToFileAndHandleUri passes to requestStoragePermissions. It
 * carries the options for one save: whether to render for saving, whether to write a sharing copy
 * or a gallery copy, the format, whether a progress dialog must be closed afterwards, and the
 * callback for the resulting Uri. invoke moves the work to the background as SaveToFileStep.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SaveToFileAction extends Lambda<Unit> implements Function0<Unit> {
    final SaveImageActivity activity;

    final boolean saveToFile;

    final boolean forSharing;

    final ImageFormat format;

    final boolean withProgress;

    final SaveImageActivity.UriCallback callback;

    SaveToFileAction(SaveImageActivity activity, boolean saveToFile, boolean forSharing, ImageFormat imageFormat, boolean withProgress, SaveImageActivity.UriCallback uriCallback) {
        super(0);
        this.activity = activity;
        this.saveToFile = saveToFile;
        this.forSharing = forSharing;
        this.format = imageFormat;
        this.withProgress = withProgress;
        this.callback = uriCallback;
    }

    public final void runSave() {
        activity.runOnBackground(new SaveToFileStep(this));
    }

    @Override
    public Unit invoke() {
        runSave();
        return Unit.INSTANCE;
    }
}
