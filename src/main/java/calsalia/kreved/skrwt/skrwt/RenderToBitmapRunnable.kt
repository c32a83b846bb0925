/*
 * Final step of saving: renders the image to a bitmap through the editor's renderer, then on the
 * UI thread dismisses the progress dialog and runs the follow-up action.
 */
package calsalia.kreved.skrwt.skrwt

import android.net.Uri

internal class RenderToBitmapRunnable(private val outer: WriteToFileRunnable) : Runnable {
    override fun run() {
        val uri: Uri? = outer.activity.mRenderer.renderToBitmap()
        outer.activity.runOnUiThread {
            outer.dialog.dismissAllowingStateLoss()
            // Unsaved is cleared only when rendering returned a uri; the dialog closes and the
            // follow-up runs either way.
            if (uri != null) {
                outer.activity.mUnsaved = false
            }
            if (outer.r != null) {
                outer.activity.runOnUiThread(outer.r)
            }
        }
    }

}
