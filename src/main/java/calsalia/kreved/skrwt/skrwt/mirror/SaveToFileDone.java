/*
 * The UI-thread end of a save. It dismisses the progress dialog only if the request showed one,
 * then passes the resulting Uri, which is null on failure, to the callback.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import android.net.Uri;

final class SaveToFileDone implements Runnable {
    final SaveToFileStep step;

    final Uri uri;

    SaveToFileDone(SaveToFileStep step, Uri uri) {
        this.step = step;
        this.uri = uri;
    }

    @Override
    public final void run() {
        SaveToFileAction action = step.action;
        if (action.withProgress) {
            action.activity.dismissProgressDialog();
        }
        SaveImageActivity.UriCallback callback = action.callback;
        if (callback != null) {
            callback.onUriReady(uri);
        }
    }
}
