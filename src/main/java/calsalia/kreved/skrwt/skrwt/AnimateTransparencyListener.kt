/*
 * When the alpha animation ends, posts the owning runnable's onFinishAction to the activity's UI
 * thread.
 */
package calsalia.kreved.skrwt.skrwt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class AnimateTransparencyListener(private val outer: AnimateTransparencyRunnable) : AnimatorListenerAdapter() {
  override fun onAnimationEnd (animation: Animator) {
    outer.activity.runOnUiThread(outer.onFinishAction)
  }
}
