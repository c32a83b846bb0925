/*
 * Holds what RawInfoDecoder reads from one file. Fields keep their defaults when a tag is absent,
 * and exifData keeps selected raw EXIF values by tag.
 */
package calsalia.kreved.skrwt.skrwt.tiff

import java.util.Date

data class RawInfo(
        var height: Int = 0,
        var width: Int = 0,
        var model: String? = null,
        var vendor: String? = null,
        var shutterspeed: String = "",
        var aperture: String = "",
        var iso: String = "",
        var date: Date? = null,
        var orientation: Int = 0,
        var software: String? = null,
        val exifData: MutableMap<TiffTags, Any> = mutableMapOf())
