/*
 * Parcelable value describing one image: its id, modification time, path, size and raw flag, plus
 * a derived cache key.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.utils.MD5

import kotlin.jvm.JvmField

import nz.zalrilio.paperparcel.PaperParcel
import nz.zalrilio.paperparcel.PaperParcelable

@PaperParcel
class ImageDBItem (var id : Long = 0,
                  var modified : Long = 0,
                  var path : String = "",
                  var size : Long = 0,
                  var raw : Boolean = false) : PaperParcelable  {
    companion object {
        @JvmField val CREATOR = PaperParcelable.Creator(ImageDBItem::class.java)
    }

    /**
     * Raw items key on MD5(path), others on the id as text.
     */
    val cacheId: String
        get() = if (raw) MD5(path) else id.toString()
}
