/*
 * Fades a view's alpha to a target value over 200 ms with accelerate-decelerate easing, then runs
 * a callback through SKRWTActivity$FadeInListener. SKRWTActivity.animateAlpha posts this runnable
 * to the UI thread.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

final class SKRWTActivity$FadeInRunnable
  implements Runnable
{
  final SKRWTActivity activity;
  final View view;
  final float alpha;
  final Runnable callback;
  
  SKRWTActivity$FadeInRunnable(SKRWTActivity activity, View view, float alpha, Runnable callback)
  {
    this.activity = activity;
    this.view = view;
    this.alpha = alpha;
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    view.animate().alpha(alpha).setDuration(200L).setInterpolator(new AccelerateDecelerateInterpolator())
        .setListener(new SKRWTActivity$FadeInListener(this));
  }
}
