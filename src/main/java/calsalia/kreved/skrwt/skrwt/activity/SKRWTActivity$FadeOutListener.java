/*
 * Finishes the transition-screen fade started by SKRWTActivity$FadeOutRunnable. It removes the
 * faded view from the root layout and clears the activity's transitionScreen field, so later
 * onRenderComplete calls have nothing to fade.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class SKRWTActivity$FadeOutListener extends AnimatorListenerAdapter
{
  final View view;
  final SKRWTActivity$FadeOutRunnable runnable;
  
  SKRWTActivity$FadeOutListener(View view, SKRWTActivity$FadeOutRunnable runnable)
  {
    this.view = view;
    this.runnable = runnable;
  }
  
  @Override
  public void onAnimationEnd(Animator animation)
  {
    SKRWTActivity.access$getRootLayout(runnable.activity).removeView(view);
    SKRWTActivity.access$setTransitionScreen$p(runnable.activity, null);
  }
}
