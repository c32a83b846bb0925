/*
 * Shows a progress dialog, then queues the render on the GL surface's thread;
 * PerformReplacingRenderRunnable gets that same dialog and dismisses it when rendering finishes.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.dialogs.TheProgressDialog
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt

class PerformReplacingRunnable(val activity: EditorActivity): Runnable {
  override fun run () {
    val dialog = TheProgressDialog.getRandomDialog()
    dialog.show(activity.supportFragmentManager, EditorActivity.PROGRESS_DIALOG_TAG)
    val renderRunnable = PerformReplacingRenderRunnable(this, dialog)
    activity.findViewById<GLSurfaceViewExt>(R.id.gl_surface).queueEvent(renderRunnable)
  }
}
