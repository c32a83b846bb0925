/*
 * Runs on the UI thread. It shows the progress dialog, then queues the export on the GL surface's
 * thread and passes the dialog along so that step can dismiss it.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.dialog.ProgressDialog;

final class SKRWTActivity$ExportRunnable
  implements Runnable
{
  final SKRWTActivity$ExportAction action;
  
  SKRWTActivity$ExportRunnable(SKRWTActivity$ExportAction action)
  {
    this.action = action;
  }
  
  @Override
  public final void run()
  {
    ProgressDialog dialog = ProgressDialog.Companion.create();
    dialog.show(action.activity.getSupportFragmentManager(), "progress_dialog_tag");
    SKRWTActivity.access$getGlSurface(action.activity).queueEvent(new SKRWTActivity$ExportUiRunnable(this, dialog));
  }
}
