/*
 * Renders the image on the GL thread, then on the UI thread dismisses the progress dialog and
 * shows the replace-failed dialog for a null uri or clears mUnsaved.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.dialogs.TheProgressDialog

internal class PerformReplacingRenderRunnable(private val outer: PerformReplacingRunnable, private val dialog: TheProgressDialog) : Runnable {
  override fun run () {
    val uri = outer.activity.mRenderer.renderToBitmap(true, false)
    outer.activity.runOnUiThread(object : Runnable {
      override fun run () {
        dialog.dismissAllowingStateLoss()
        if (uri == null) {
          outer.activity.showReplaceFailedDialog()
        } else {
          outer.activity.mUnsaved = false
        }
      }
    })
  }
}
