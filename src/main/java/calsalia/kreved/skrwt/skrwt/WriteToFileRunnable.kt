/*
 * Starts saving from the editor by queuing RenderToBitmapRunnable on the GL surface, which renders
 * there and then reports back through this object's activity, dialog and follow-up runnable.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.dialogs.TheProgressDialog
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt

internal class WriteToFileRunnable(val activity: EditorActivity, val dialog: TheProgressDialog, val r: Runnable?) : Runnable {
    override fun run() {
        (activity.findViewById<GLSurfaceViewExt>(R.id.gl_surface))
                .queueEvent(RenderToBitmapRunnable(this@WriteToFileRunnable))
    }

}
