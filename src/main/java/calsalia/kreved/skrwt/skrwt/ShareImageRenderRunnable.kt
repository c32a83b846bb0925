/*
 * Renders the image for sharing on the GL thread and, on the UI thread, sends it either to
 * Instagram or to a generic share chooser.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.utils.IntentHelper

import android.content.Intent

class ShareImageRenderRunnable(private val outer: ShareImageRunnable) : Runnable {
  override fun run() {
    val uri = outer.activity.mRenderer.renderToBitmap(sharing = true)
    // If rendering yields no uri, nothing is shown to the user.
    if (uri != null) {
      outer.activity.runOnUiThread(object : Runnable {
        override fun run() {
          if (outer.toInstagram) {
            IntentHelper.of(outer.activity).openInInstagram(uri)
          } else {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            outer.activity.startActivity(Intent.createChooser(intent, "Open in"))
          }
        }
      })
    }
  }
}
