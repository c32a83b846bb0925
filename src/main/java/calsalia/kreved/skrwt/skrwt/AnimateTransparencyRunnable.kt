/*
 * Animates a view's alpha to the given target over 200 ms with an ease-in-out curve, then runs
 * onFinishAction on the UI thread through AnimateTransparencyListener.
 */
package calsalia.kreved.skrwt.skrwt

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

internal class AnimateTransparencyRunnable(val activity: EditorActivity,
                                           private val v: View,
                                           private val alpha: Float,
                                           val onFinishAction: Runnable) : Runnable {
  override fun run () {
    v.animate()
        .alpha(alpha)
        .setDuration(200).setInterpolator(AccelerateDecelerateInterpolator())
        .setListener(AnimateTransparencyListener(this))
  }
}
