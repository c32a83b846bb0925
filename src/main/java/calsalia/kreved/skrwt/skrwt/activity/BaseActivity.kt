package calsalia.kreved.skrwt.skrwt.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat

/**
 * Base of the editors: storage permission before work, and "save as" through the system's
 * document picker, whose answer comes back as onDocumentPicked.
 */
abstract class BaseActivity : PermissionActivity() {
    private var pickedFormat: ImageFormat? = null

    /** MIME type of the image as loaded; the editors tell it. */
    abstract fun getDefaultType(): String?

    fun openSaveDialog(format: ImageFormat) {
        pickedFormat = format
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(format.mimeType)
        startActivityForResult(intent, SAVE_DOCUMENT_REQUEST)
    }

    open fun onDocumentPicked(uri: Uri, format: ImageFormat) {}

    /** The format asked for stays across a recreation while the picker is open. */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(KEY_PICKED_FORMAT, pickedFormat)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        pickedFormat = savedInstanceState.getSerializable(KEY_PICKED_FORMAT) as ImageFormat?
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val format = pickedFormat
        if (requestCode == SAVE_DOCUMENT_REQUEST && resultCode == Activity.RESULT_OK && uri != null && format != null) {
            onDocumentPicked(uri, format)
        }
    }

    companion object {
        private const val SAVE_DOCUMENT_REQUEST = 4321
        private const val KEY_PICKED_FORMAT = "picked_format"
    }
}
