/*
 * Runs on the GL thread, because ExportRunnable queues it with queueEvent. It exports the rendered
 * image to the chosen URI in the chosen format, then dismisses the progress dialog.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.dialog.ProgressDialog;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;

final class SKRWTActivity$ExportUiRunnable
  implements Runnable
{
  final SKRWTActivity$ExportRunnable runnable;
  final ProgressDialog progress;
  
  SKRWTActivity$ExportUiRunnable(SKRWTActivity$ExportRunnable runnable, ProgressDialog progress)
  {
    this.runnable = runnable;
    this.progress = progress;
  }
  
  @Override
  public final void run()
  {
    ImageRenderer renderer = SKRWTActivity.access$getRenderer(runnable.action.activity);
    SKRWTActivity$ExportAction action = runnable.action;
    // Only a successful export clears the unsaved flag. On failure the flag stays set, but the
    // dialog below is still dismissed.
    if (renderer.exportTo(action.uri, action.callback)) {
      SKRWTActivity.access$setMUnsaved(runnable.action.activity, false);
    }
    progress.dismissAllowingStateLoss();
  }
}
