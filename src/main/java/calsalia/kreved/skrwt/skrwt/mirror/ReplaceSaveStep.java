/*
 * Runs on the UI thread to show the saving progress dialog. It then hands the actual write to the
 * activity's background runner as ReplaceSaveWork, so the dialog is up before the work begins.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.R;

import kotlin.jvm.internal.Intrinsics;

final class ReplaceSaveStep implements Runnable {
    final ReplaceSaveAction action;

    ReplaceSaveStep(ReplaceSaveAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        SaveImageActivity activity = action.activity;
        String string = activity.getString(R.string.saving);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.saving)");
        activity.showProgress(string);
        action.activity.runOnBackground(new ReplaceSaveWork(this));
    }
}
