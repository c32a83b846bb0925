package calsalia.kreved.skrwt.skrwt.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs after the permission check. export chooses between opening and sharing the result.
 */
final class SKRWTActivity$SaveImageAction
  implements Function0<Unit>
{
  final SKRWTActivity activity;
  final boolean export;
  
  SKRWTActivity$SaveImageAction(SKRWTActivity activity, boolean export)
  {
    this.activity = activity;
    this.export = export;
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
