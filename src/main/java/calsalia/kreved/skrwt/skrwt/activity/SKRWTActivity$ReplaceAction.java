/*
 * Built by SKRWTActivity.saveImage and run after the storage-permission check. It queues
 * SKRWTActivity$ReplaceRunnable on the GL thread with the target format (null from save,
 * saveAndRevert and saveAndRestart), the already-shown progress dialog and an optional follow-up
 * runnable.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;
import calsalia.kreved.skrwt.skrwt.dialog.ProgressDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class SKRWTActivity$ReplaceAction
  implements Function0<Unit>
{
  final SKRWTActivity activity;
  final ImageFormat source;
  final ProgressDialog callback;
  final Runnable after;
  
  SKRWTActivity$ReplaceAction(SKRWTActivity activity, ImageFormat source, ProgressDialog callback, Runnable after)
  {
    this.activity = activity;
    this.source = source;
    this.callback = callback;
    this.after = after;
  }
  
  public final void execute()
  {
    SKRWTActivity.access$getGlSurface(activity).queueEvent(new SKRWTActivity$ReplaceRunnable(this));
  }
  
  @Override
  public Unit invoke()
  {
    execute();
    return Unit.INSTANCE;
  }
}
