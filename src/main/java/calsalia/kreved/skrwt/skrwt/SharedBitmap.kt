/*
 * Process-wide holder for the bitmap to export, together with its original size and a RAW flag.
 */
package calsalia.kreved.skrwt.skrwt

import android.graphics.Bitmap

object SharedBitmap {
    // Replacing the bitmap recycles the previous one
    var EXPORT_BITMAP: Bitmap? = null
        set(value) {
            field?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
            field = value
        }
    var ORIG_WIDTH = 0
    var ORIG_HEIGHT = 0
    var RAW: Boolean = false

    /**
     * Goes through the setter, so the held bitmap is recycled as well as dropped.
     */
    fun clear() {
        EXPORT_BITMAP = null
    }
}
