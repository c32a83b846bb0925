/*
 * Renders the image and reads its EXIF attributes on the GL surface's event thread, waits briefly
 * on the latch, then opens the target activity on the UI thread.
 */
package calsalia.kreved.skrwt.skrwt

import android.content.Intent

import java.util.concurrent.TimeUnit

internal class OpenInAnotherActivityRenderRunnable(private val outer: OpenInAnotherActivityRunnable) : Runnable {
  override fun run() {
    val uri = outer.activity.mRenderer.renderToBitmap(false, false)
    val attrs = outer.activity.mRenderer.exifAttributes
    // give the leaving animation a moment to finish before switching screens
    try {
      // Waits at most 400 ms; a timeout or an interrupt still lets the switch go ahead.
      outer.latch.await(400, TimeUnit.MILLISECONDS)
    } catch (ignore: InterruptedException) {
    }
    outer.activity.runOnUiThread(object : Runnable {
      override fun run() {
        // A null uri means rendering failed, so nothing is opened.
        if (uri != null) {
          outer.activity.mUnsaved = false
          val intent = Intent(outer.activity, outer.activityClass)
          intent.data = uri
          // EXIF data handed to this activity wins over the renderer's attributes.
          if (outer.activity.intent.hasExtra("EXIF_DATA")) {
            intent.putExtra("EXIF_DATA", outer.activity.intent.getSerializableExtra("EXIF_DATA"))
          } else {
            intent.putExtra("EXIF_DATA", attrs)
          }
          intent.putExtra("extra_has_back", true)
          intent.putExtra(EditorActivity.REPLACE_URI, outer.activity.mRenderer.replaceUri)
          outer.activity.startActivity(intent)
          outer.activity.overridePendingTransition(0, 0)
        }
      }
    })
  }
}
