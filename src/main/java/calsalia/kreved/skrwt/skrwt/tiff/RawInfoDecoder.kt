/*
 * Reads basic photo metadata from a TIFF-structured file into a RawInfo. The info getter first
 * checks the byte-order signature. It then walks the IFD chain that starts at the offset after the
 * header, then each SubIFD chain, then the EXIF IFD. handleTag records those later offsets while
 * the earlier IFDs are parsed, so this order matters. processIFD decodes the fixed-size entries
 * and hands each one to handleTag, which fills the result. Helpers that read data stored elsewhere
 * go through pushPointer, so the shared file pointer returns to the entry loop afterwards.
 */
package calsalia.kreved.skrwt.skrwt.tiff

import calsalia.kreved.skrwt.skrwt.logd

import com.crashlytics.android.Crashlytics

import java.io.Closeable
import java.io.RandomAccessFile
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class RawInfoDecoder(path: String) : Closeable {

    companion object {

        /**
         * EXIF date-time layout; callers can read it, but only this class can change it.
         */
        var dateFormat = "yyyy:MM:dd HH:mm:ss"
            private set

        /**
         * Opens the file, decodes it once and closes it again, even when reading throws.
         */
        fun getFileInfo(path: String): RawInfo {
            RawInfoDecoder(path).use {
                return it.info
            }
        }
    }

    /**
     * Set by readSignature, and every multi-byte read below depends on it, so the signature must
     * be read before anything else.
     */
    private var littleEndian: Boolean = true
    private val file = RandomAccessFile(path, "r")
    /**
     * Filled by handleTag from the SubIFDs tag and walked after the main chain.
     */
    private val subIFDs = mutableListOf<Int>()
    /**
     * Stays 0 when no EXIF IFD pointer was seen.
     */
    private var exifIFD: Int = 0

    /**
     * Each access rereads the whole file from offset 0 into a fresh RawInfo. Any exception, such
     * as a bad signature or an oversized count, is logged, and the fields filled so far are still
     * returned.
     */
    private val info: RawInfo
        get() {
            val res = RawInfo()
            try {
                file.seek(0)

                readSignature()
                val firstIFD = readInt()
                processIFDChain(firstIFD, res)
                subIFDs.forEach {
                    processIFDChain(it, res)
                }

                // processIFD reads nothing while exifIFD is 0, and the EXIF IFD's next-IFD link is
                // not followed.
                processIFD(exifIFD, res)
            } catch(e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
            }
            return res
        }

    private fun handleTag(tiff_tag: TiffTag, info: RawInfo) {
        // Tags that TiffTags does not know are skipped.
        val tag = TiffTags.tagForId(tiff_tag.tag_id) ?: return
        val count = tiff_tag.count
        val value = tiff_tag.value
        when (tag) {
            TiffTags.ExifIFD -> {
                exifIFD = value
            }
            TiffTags.SubIFDs -> {
                // Only the last SubIFDs tag seen is kept.
                subIFDs.clear()
                // SubIFDs are processed after the main IFD chain
                if (count == 1) {
                    // With one entry, the 4-byte value field holds the offset itself. With more,
                    // it points to an array of 4-byte offsets.
                    subIFDs.add(value)
                } else {
                    subIFDs.addAll(readLongArray(value, count))
                }
            }
            TiffTags.ExposureTime -> {
                val rational = readRational(value)
                info.exifData[tag] = rational
                info.shutterspeed = rational.asExposure
            }
            TiffTags.Model -> {
                info.model = readString(value, count)
            }
            TiffTags.Make -> {
                info.vendor = readString(value, count)
            }
            TiffTags.FNumber -> {
                // NUM:DEN
                val rational = readRational(value)
                info.exifData[tag] = rational
                info.aperture = rational.asAperture
            }
            TiffTags.ApertureValue -> {
                // NUM:DEN
                val rational = readRational(value)
                info.exifData[tag] = rational
            }
            TiffTags.ISOSpeedRatings -> {
                info.exifData[tag] = value
                info.iso = value.toString()
            }
            TiffTags.IMAGE_WIDTH -> {
                // Several IFDs may describe images of different sizes, so the largest width is
                // kept; height below works the same way.
                if (value > info.width) {
                    info.width = value
                }
            }
            TiffTags.IMAGE_LENGTH -> {
                if (value > info.height) {
                    info.height = value
                }
            }
            TiffTags.DATE_TIME, TiffTags.DateTimeOriginal -> {
                // Whichever of the two date tags comes first and parses is kept. A failed parse
                // leaves date null, so a later tag can still set it.
                if (info.date == null) {
                    val rawDate = readString(value, count)
                    val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
                    try {
                        info.date = sdf.parse(rawDate)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
            TiffTags.SOFTWARE -> {
                info.software = readString(value, count)
            }
            TiffTags.ORIENTATION -> info.orientation = value
            else -> {
            }
        }
    }

    /**
     * @return offset of the next IFD or 0
     */
    private fun processIFD(offset: Int, res: RawInfo): Int {
        var nextIFDOffset = 0
        if (offset != 0) {
            file.seek(offset.toUInt().toLong())
            // Each entry is 12 bytes: tag id, type, count, and a 4-byte value or offset. The next
            // IFD's offset follows the last entry.
            val records_number = readShort()
            (0..records_number - 1).forEach { i ->
                val tag_id = readShort()
                val field_type = readShort()
                // An all-zero entry means the record count or offset is wrong; returning 0 ends
                // the chain.
                if (tag_id == 0.toShort() && field_type == 0.toShort()) {
                    logd("WRONG RECORDS NUMBER")
                    return 0
                }
                val count = readInt()
                val value = readValue(field_type, count)
                val tag = TiffTag(tag_id, field_type, count, value)
                // Throwing here aborts the whole decode, and the info getter catches it.
                if (count > 1000 * 1000) {
                    // unrealistically large count, something wrong here
                    logd(tag.toString())
                    throw IllegalStateException("Count of $count seems to be unreal")
                }
                handleTag(tag, res)
            }
            nextIFDOffset = readInt()
        }
        return nextIFDOffset
    }

    private fun processIFDChain(firstIFD: Int, res: RawInfo) {
        val visited = mutableSetOf<Int>()
        var offset = firstIFD
        // visited stops a chain whose next-IFD link points back to an offset already read, which
        // would otherwise loop forever.
        while (offset != 0 && visited.add(offset)) {
            offset = processIFD(offset, res)
        }
    }

    /**
     * Runs body at newPointer and then restores the previous position, so an entry's out-of-line
     * data can be read mid-loop without losing the place in the IFD. A null pointer reads at the
     * current position.
     */
    private fun <T> pushPointer(newPointer: Int? = null, body: () -> T): T {
        val prevPointer = file.filePointer
        if (newPointer != null) {
            // Offsets are taken as unsigned 32-bit, so 0x80000000 seeks to 2147483648 instead of a
            // negative position.
            file.seek(newPointer.toUInt().toLong())
        }
        val res = body()
        file.seek(prevPointer)
        return res
    }

    private fun readInt(): Int {
        val b1 = file.read()
        val b2 = file.read()
        val b3 = file.read()
        val b4 = file.read()
        // Bytes 01 02 03 04 give 0x04030201 little-endian and 0x01020304 big-endian.
        return if (littleEndian) {
            (b4 shl 24) or (b3 shl 16) or (b2 shl 8) or b1
        } else {
            (b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4
        }
    }

    private fun readLongArray(offset: Int, count: Int): List<Int> {
        val list = mutableListOf<Int>()
        pushPointer(offset) {
            (0..count - 1).forEach {
                list.add(readInt())
            }
        }
        return list
    }

    private fun readRational(offset: Int): Rational {
        return pushPointer(offset) {
            val numerator = readInt()
            val denominator = readInt()
            Rational(numerator, denominator)
        }
    }

    private fun readShort(): Short {
        val b1 = file.read()
        val b2 = file.read()
        return if (littleEndian) {
            ((b2 shl 8) or b1).toShort()
        } else {
            ((b1 shl 8) or b2).toShort()
        }
    }

    private fun readSignature() {
        // "II" means little-endian and "MM" big-endian. Both bytes are equal, so reading them
        // big-endian gives the same result either way.
        val firstSign = file.readUnsignedShort()
        when (firstSign) {
            0x4D4D -> littleEndian = false
            0x4949 -> littleEndian = true
            else -> throw IllegalStateException("Wrong file signature $firstSign")
        }
        logd("LITTLE ENDIAN: $littleEndian")

        // The magic 42 is read in the byte order just chosen, so it also confirms that order.
        val value42 = readShort()
        if (value42 != 42.toShort()) {
            throw IllegalStateException("Wrong data on the place of 42")
        }
    }

    private fun readString(offset: Int, count: Int): String {
        val sb = StringBuilder()
        // Up to 4 bytes sit inside the value field, which readInt already decoded as a number, and
        // the shifts recover the bytes in file order. For example, little-endian "ab\0" gives
        // 0x00006261, which yields 'a', 'b' and then a skipped zero.
        if (count <= 4) {
            val offsetLength = 4
            (0..count - 1).forEach { i ->
                val bitmask = 0xFF
                val k = if (littleEndian) {
                    offset shr (i * 8) and bitmask
                } else {
                    offset shr ((offsetLength - 1) * 8 - i * 8) and bitmask
                }
                if (k != 0) {
                    sb.append(k.toChar())
                }
            }
        } else {
            // count includes the terminating NUL, so only count - 1 bytes are read, and zero bytes
            // are dropped.
            pushPointer(offset) {
                (0..count - 2).forEach {
                    val ch = file.read()
                    if (ch != 0) {
                        sb.append(ch.toChar())
                    }
                }
            }
        }
        return sb.toString()
    }

    private fun readValue(field_type: Short, count: Int): Int {
        val value: Int
        // A single SHORT sits in the first 2 bytes of the value field. The second read skips the 2
        // padding bytes so that every entry consumes 12 bytes.
        if (field_type == TiffTypes.SHORT.ordinal.toShort() && count == 1) {
            val next = readShort()
            readShort()
            // Masking keeps the value unsigned, so 0xFFFF becomes 65535, not -1.
            value = 0xFFFF and next.toInt()
        } else {
            value = readInt()
        }
        return value
    }

    override fun close() {
        file.close()
    }
}
