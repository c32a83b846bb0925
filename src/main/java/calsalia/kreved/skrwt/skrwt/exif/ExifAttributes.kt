/*
 * Wraps a string-to-string map of EXIF tag values so it can travel in a Parcel. The whole map is
 * written and read back as one serializable object, so writeToParcel and the Parcel constructor
 * must stay in step on that single field.
 */
package calsalia.kreved.skrwt.skrwt.exif

import android.os.Parcel
import android.os.Parcelable

data class ExifAttributes(
    val data: HashMap<String, String> = HashMap()) : Parcelable {

    /**
     * Reads the map back as one serialized object, the counterpart of writeToParcel.
     */
    constructor(source: Parcel) : this(
            source.readSerializable() as HashMap<String, String>
    )

    val isEmpty get() = data.isEmpty()

    fun put(key: String, value: String) = data.put(key, value)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeSerializable(data)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExifAttributes> = object : Parcelable.Creator<ExifAttributes> {
            override fun createFromParcel(source: Parcel) = ExifAttributes(source)

            override fun newArray(size: Int) = arrayOfNulls<ExifAttributes?>(size)
        }
    }
}
