package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.utils.MD5
import kotlin.jvm.JvmField
import nz.zalrilio.paperparcel.PaperParcel
import nz.zalrilio.paperparcel.PaperParcelable

@PaperParcel
data class CollectionItem(val albumName: String,
                          val iconId: Long,
                          val iconPath: String,
                          val bucketId: Long,
                          val hasBucketId: Boolean = true) : PaperParcelable {
    /**
     * Cache key is the icon id for bucket collections, otherwise the MD5 of iconPath.
     */
    val cacheId: String
        get() = if (hasBucketId) iconId.toString() else iconPath.MD5()

    companion object {
        // @JvmField exposes CREATOR as the static field that Parcelable requires.
        @JvmField val CREATOR: PaperParcelable.Creator<CollectionItem>
                = PaperParcelable.Creator(CollectionItem::class.java)
    }
}
