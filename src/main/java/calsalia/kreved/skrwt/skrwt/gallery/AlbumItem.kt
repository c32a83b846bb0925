/*
 * An album entry that can travel in a Bundle or Intent: writeToParcel and CREATOR move its five
 * fields in one fixed order, with hasBucketId stored as an int, 1 for true and 0 for false.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.md5
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class AlbumItem(val albumName: String,
                     val iconId: Long,
                     val iconPath: String?,
                     val bucketId: Long,
                     val hasBucketId: Boolean = true) : Parcelable {
    /**
     * Cache key is the icon id for bucket collections, otherwise the MD5 of iconPath.
     */
    val iconKey: String
        get() = if (hasBucketId) iconId.toString() else md5(iconPath)

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(albumName)
        parcel.writeLong(iconId)
        parcel.writeString(iconPath)
        parcel.writeLong(bucketId)
        parcel.writeInt(if (hasBucketId) 1 else 0)
    }

    companion object {
        // @JvmField exposes CREATOR as the static field that Parcelable requires.
        @JvmField val CREATOR: Parcelable.Creator<AlbumItem> = object : Parcelable.Creator<AlbumItem> {
            // Reads must follow writeToParcel's order exactly; swapping any two calls shifts every
            // later field into the wrong property.
            override fun createFromParcel(parcel: Parcel) = AlbumItem(parcel.readString()!!, parcel.readLong(),
                    parcel.readString(), parcel.readLong(), parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<AlbumItem>(size)
        }
    }
}
