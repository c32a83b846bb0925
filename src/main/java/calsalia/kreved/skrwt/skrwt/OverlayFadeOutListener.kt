/*
 * After the overlay's fade-out ends, detaches it from the root layout and clears mOverlay, so a
 * later AfterFrameRenderedRunnable finds no overlay and does nothing.
 */
package calsalia.kreved.skrwt.skrwt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout

internal class OverlayFadeOutListener(private val overlay: View, private val outer: AfterFrameRenderedRunnable) : AnimatorListenerAdapter() {
  override fun onAnimationEnd (animation: Animator?) {
    val rootView = outer.activity.findViewById<RelativeLayout>(R.id.root_view)
    rootView.removeView(overlay)
    outer.activity.mOverlay = null
  }
}
