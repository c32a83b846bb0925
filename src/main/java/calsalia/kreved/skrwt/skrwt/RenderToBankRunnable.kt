package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.dialogs.TheProgressDialog

internal class RenderToBankRunnable(val activity: EditorActivity, val dialog: TheProgressDialog) : Runnable {
  override fun run () {
    // Renders only when there are unsaved changes; both paths dismiss the dialog on the UI thread.
    if (activity.mUnsaved) {
      activity.mRenderer.performBankRendering()
    } else {
      // nothing to render, keep the progress dialog up for a short while anyway
      try {
        Thread.sleep(800)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }
    }
    activity.runOnUiThread(RenderToBankDoneRunnable(this))
  }
}
