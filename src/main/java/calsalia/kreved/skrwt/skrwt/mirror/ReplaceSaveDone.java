/*
 * The last UI-thread step of the document save. It closes the progress dialog whether or not the
 * write succeeded.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

final class ReplaceSaveDone implements Runnable {
    final ReplaceSaveWork work;

    ReplaceSaveDone(ReplaceSaveWork work) {
        this.work = work;
    }

    @Override
    public final void run() {
        work.step.action.activity.dismissProgressDialog();
    }
}
