/*
 * A media entry that can be written to a Parcel and rebuilt from one. Its key is ViewUtilsKt.md5
 * of the path for a local item, otherwise the id as text.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt

import android.os.Parcel
import android.os.Parcelable

class MediaItem(val id: Long = 0L,
                var dateTaken: Long = 0L,
                val path: String = "",
                var size: Long = 0L,
                var isLocal: Boolean = false) : Parcelable {

  val key: String
    get() {
      val key: String
      if (this.isLocal) {
        key = ViewUtilsKt.md5(this.path)
      } else {
        key = this.id.toString()
      }

      return key
    }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(this.id)
    parcel.writeLong(this.dateTaken)
    parcel.writeString(this.path)
    parcel.writeLong(this.size)
    // The flag is written as an int, 1 for local and 0 otherwise.
    parcel.writeInt(if (this.isLocal) 1 else 0)
  }

  class MediaItemCreator : Parcelable.Creator<MediaItem> {
    override fun createFromParcel(`in`: Parcel): MediaItem {
      // Fields are read back in the order writeToParcel wrote them: id, dateTaken, path, size,
      // then the flag.
      return MediaItem(`in`.readLong(), `in`.readLong(), `in`.readString()!!, `in`.readLong(), `in`.readInt() != 0)
    }

    override fun newArray(size: Int): Array<MediaItem?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<MediaItem> = MediaItemCreator()
  }
}
