/*
 * Fades the GL surface's grid from opaque to transparent over 300 ms, after which HideGridListener
 * switches the grid off.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt

import android.animation.ObjectAnimator

class HideGridRunnable(val activity: EditorActivity) : Runnable {

  override fun run() {
    // ObjectAnimator finds the setter for "GridAlpha" on the view by name.
    val animation = ObjectAnimator.ofFloat(activity.findViewById<GLSurfaceViewExt>(R.id.gl_surface), "GridAlpha", 1f, 0f)
    animation.duration = 300
    animation.addListener(HideGridListener(this))
    animation.start()
  }
}
