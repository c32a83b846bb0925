/*
 * Fades the activity's current transition screen to alpha 0 over 400 ms, and its listener removes
 * the screen afterwards. With no transition screen present it does nothing.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

final class SKRWTActivity$FadeOutRunnable
  implements Runnable
{
  final SKRWTActivity activity;
  
  SKRWTActivity$FadeOutRunnable(SKRWTActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    View view = SKRWTActivity.access$getTransitionScreen$p(activity);
    if (view != null) {
      view.animate().alpha(0.0F).setListener(new SKRWTActivity$FadeOutListener(view, this))
          .setInterpolator(new AccelerateInterpolator()).setDuration(400L);
    }
  }
}
