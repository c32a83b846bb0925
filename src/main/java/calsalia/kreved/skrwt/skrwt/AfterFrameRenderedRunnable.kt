/*
 * Fades the activity's overlay to transparent over 400 ms with an accelerating curve, handing
 * removal to OverlayFadeOutListener; does nothing without an overlay.
 */
package calsalia.kreved.skrwt.skrwt

import android.view.animation.AccelerateInterpolator

internal class AfterFrameRenderedRunnable (val activity: EditorActivity): Runnable {
  override fun run () {
    activity.mOverlay?.let {
      overlay ->
        overlay.animate()
            .alpha(0f)
            .setListener(OverlayFadeOutListener(overlay, this))
            .setInterpolator(AccelerateInterpolator())
            .setDuration(400)
    }
  }
}
