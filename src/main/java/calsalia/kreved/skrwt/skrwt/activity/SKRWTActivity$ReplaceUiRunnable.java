/*
 * Finishes a save on the UI thread. It dismisses the progress dialog, clears the unsaved flag when
 * a URI came back, then runs the follow-up.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import android.net.Uri;

final class SKRWTActivity$ReplaceUiRunnable
  implements Runnable
{
  final SKRWTActivity$ReplaceRunnable runnable;
  final Uri uri;
  
  SKRWTActivity$ReplaceUiRunnable(SKRWTActivity$ReplaceRunnable runnable, Uri uri)
  {
    this.runnable = runnable;
    this.uri = uri;
  }
  
  @Override
  public final void run()
  {
    runnable.action.callback.dismissAllowingStateLoss();
    if (uri != null) {
      SKRWTActivity.access$setMUnsaved(runnable.action.activity, false);
    }
    SKRWTActivity$ReplaceAction action = runnable.action;
    Runnable after = action.after;
    // The follow-up runs whether or not the render produced a URI, so saveAndRevert still reverts
    // and saveAndRestart still restarts.
    if (after != null) {
      action.activity.runOnUiThread(after);
    }
  }
}
