package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

import f.s;

/**
 * Invoked once storage permission is settled, it queues SaveToFileStep on the background executor.
 * withProgress must match whether showProgress was called. format only matters when saving to
 * Pictures.
 */
final class SaveToFileAction extends f.y.d.j implements f.y.c.a<s> {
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
    public s invoke() {
        runSave();
        return s.a;
    }
}
