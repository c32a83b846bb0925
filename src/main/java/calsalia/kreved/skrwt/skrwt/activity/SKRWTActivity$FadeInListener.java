/*
 * Listens to the alpha animation started by SKRWTActivity$FadeInRunnable. When the animation ends,
 * it posts that runnable's completion callback to the activity's UI thread, which is where
 * updateTransparency's busy flags get cleared.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class SKRWTActivity$FadeInListener
  extends AnimatorListenerAdapter
{
  final SKRWTActivity$FadeInRunnable runnable;
  
  SKRWTActivity$FadeInListener(SKRWTActivity$FadeInRunnable runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public void onAnimationEnd(Animator animation)
  {
    SKRWTActivity$FadeInRunnable fadeRunnable = runnable;
    fadeRunnable.activity.runOnUiThread(fadeRunnable.callback);
  }
}
