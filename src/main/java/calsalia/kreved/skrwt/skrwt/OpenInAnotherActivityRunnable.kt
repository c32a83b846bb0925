/*
 * Queues OpenInAnotherActivityRenderRunnable on the GL surface's event thread, exposing the
 * activity, latch and target class that it reads through its outer reference.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt

import java.util.concurrent.CountDownLatch

class OpenInAnotherActivityRunnable(val activity: EditorActivity, val latch: CountDownLatch, val activityClass: Class<*>) : Runnable {
  override fun run() {
    val renderRunnable = OpenInAnotherActivityRenderRunnable(this)
    activity.findViewById<GLSurfaceViewExt>(R.id.gl_surface).queueEvent(renderRunnable)
  }
}
