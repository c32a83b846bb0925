/*
 * Runs after the storage-permission check in SKRWTActivity.openEditor. It queues
 * SKRWTActivity$OpenEditorRunnable on the GL thread, carrying the latch for the slide-in animation
 * and the editor activity class to launch.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class SKRWTActivity$OpenEditorAction
  implements Function0<Unit>
{
  final SKRWTActivity activity;
  final CountDownLatch latch;
  final Class<?> activityClass;
  
  SKRWTActivity$OpenEditorAction(SKRWTActivity activity, CountDownLatch latch, Class<?> activityClass)
  {
    this.activity = activity;
    this.latch = latch;
    this.activityClass = activityClass;
  }
  
  public final void execute()
  {
    SKRWTActivity.access$getGlSurface(activity).queueEvent(new SKRWTActivity$OpenEditorRunnable(this));
  }
  
  @Override
  public Unit invoke()
  {
    execute();
    return Unit.INSTANCE;
  }
}
