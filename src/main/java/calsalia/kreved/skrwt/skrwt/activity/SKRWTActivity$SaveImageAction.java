/*
 * Wraps exportImage's request as a Kotlin Function0 for requestStoragePermissions. Invoking it
 * queues SKRWTActivity$SaveImageRunnable on the GL surface's thread, which renders the image and
 * passes its URI on for viewing or sharing.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs after the permission check. openInViewer chooses between opening and sharing the result.
 */
final class SKRWTActivity$SaveImageAction
  implements Function0<Unit>
{
  final SKRWTActivity activity;
  final boolean openInViewer;
  
  SKRWTActivity$SaveImageAction(SKRWTActivity activity, boolean openInViewer)
  {
    this.activity = activity;
    this.openInViewer = openInViewer;
  }
  
  public final void execute()
  {
    SKRWTActivity.access$getGlSurface(activity).queueEvent(new SKRWTActivity$SaveImageRunnable(this));
  }
  
  @Override
  public Unit invoke()
  {
    execute();
    return Unit.INSTANCE;
  }
}
