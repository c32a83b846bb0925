/*
 * Queues ShareImageRenderRunnable on the GL surface's event thread; toInstagram selects where the
 * rendered image goes.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt

class ShareImageRunnable(val activity: EditorActivity, val toInstagram: Boolean) : Runnable {
  override fun run() {
    activity.findViewById<GLSurfaceViewExt>(R.id.gl_surface).queueEvent(ShareImageRenderRunnable(this))
  }
}
