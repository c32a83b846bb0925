/*
 * Converts ARGB pixels to an uncompressed big-endian RGB TIFF with one IFD and one strip,
 * optionally copying make, model, date and EXIF from a file read by RawInfoDecoder.
 * writeBitmapToFile gets the pixels, the IntArray writeImage packs them into three bytes each, and
 * the ByteArray writeImage lays out the file. That method computes every offset first, then writes
 * the header, entries, out-of-line values and pixels, so the write order and sizes must match that
 * arithmetic.
 */
package calsalia.kreved.skrwt.skrwt.tiff

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale

class TiffWriter {

    /**
     * Gives the EXIF sub-IFD size as writeExifData writes it: 2 for the count, 12 per entry, 4 for
     * the next-IFD link and 8 per Rational. Three entries with two Rationals give 2 + 36 + 4 + 16
     * = 58. Null or empty gives 0.
     */
    private fun getExifDataSize(data: Map<TiffTags, Any?>?): Int {
        if (data.isNullOrEmpty()) return 0
        var size = 2 + data.size * 12 + 4

        val rationalData = data
                .filterValues { it is Rational }
                .mapValues { it.value as Rational }

        size += rationalData.size * 8

        return size
    }

    /**
     * Appends spaces until the string plus NUL is at least 6 bytes and even. The value then never
     * fits the 4-byte inline field, which matters because an offset is always written, and the
     * next offset stays even. "Sony" becomes "Sony ", 6 bytes with NUL; "Canon" is unchanged.
     */
    private fun padToOddLength(str: String): String {

        var pcount = str.length + 1

        val strBuilder = StringBuilder(str)
        while (pcount < 6) {
            strBuilder.append(" ")
            pcount++
        }

        if (pcount % 2 == 1) {
            strBuilder.append(" ")
        }

        return strBuilder.toString()
    }

    /**
     * Writes each char's low byte plus a NUL, so it emits exactly getAsciiLength(str) bytes.
     */
    private fun writeASCII(raf: RandomAccessFile, str: String) {
        raf.writeBytes(str)
        raf.writeByte(0)
    }

    /**
     * Writes the EXIF sub-IFD at the current position: the count, the entries sorted by tag id, a
     * zero link, then the Rational pairs. A value other than Rational or Int throws after part of
     * the sub-IFD is written.
     */
    private fun writeExifData(raf: RandomAccessFile, data: Map<TiffTags, Any?>?) {
        if (data == null) {
            return
        }

        // Rationals start after the count, entries and link; the n-th Rational entry points n * 8
        // bytes further on, and the second pass writes them in the same sorted order.
        val rationalStart = raf.filePointer.toInt() + 2 + data.size * 12 + 4
        var index = 0
        raf.writeChar(data.size)

        data.toSortedMap { a, b -> a.id - b.id }
                .forEach { tag, value ->
                    when (value) {
                        is Rational -> {
                            writeTag(raf, tag, TiffTypes.RATIONAL, 1, rationalStart + index * 8)
                            index++
                        }
                        is Int -> {
                            // A SHORT sits in the first two bytes of the big-endian value field: 3
                            // becomes 0x00030000, written as 00 03 00 00.
                            writeTag(raf, tag, TiffTypes.SHORT, 1, value.toInt() shl 16)
                        }
                        else -> {
                            throw IllegalStateException("Something went wrong when saving exif!")
                        }
                    }
                }


        raf.writeInt(0)
        data
                .toSortedMap { a, b -> a.id - b.id }
                .forEach { _, value ->
                    if (value is Rational) {
                        raf.writeInt(value.numerator)
                        raf.writeInt(value.denominator)
                    }
                }
    }

    /**
     * A failed read of the source is printed, and the file is then written without copied
     * metadata.
     */
    private fun writeImage(data: ByteArray, width: Int, height: Int, path: String, exifSource: String?) {

        val fileInfo: RawInfo? = if (exifSource != null) {
            try {
                RawInfoDecoder.getFileInfo(exifSource)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }else {
            null
        }

        val exportVendor = fileInfo?.vendor?.let { padToOddLength(it) }
        val exportModel = fileInfo?.model?.let { padToOddLength(it) }

        val exportDate: String? = fileInfo?.date?.let { SimpleDateFormat(RawInfoDecoder.dateFormat, Locale.US).format(it) }
        val exportExif = fileInfo?.exifData?.isNotEmpty() == true

        RandomAccessFile(path, "rw").use { raf ->
                    var tagCount = 10 + 5

                    // 15 entries are always written and each optional field adds one; these
                    // conditions must mirror the conditional writeTag calls below.
                    if (exportVendor != null) tagCount++
                    if (exportModel != null) tagCount++
                    if (exportDate != null) tagCount++
                    if (exportExif) tagCount++

                    // Header (8 bytes), tag count, tags and next IFD offset come first
                    val resolutionOffset = 8 + 2 + tagCount * 12 + 4
                    val bitsPerSampleOffset = resolutionOffset + 16
                    val softwareOffset = bitsPerSampleOffset + 6
                    val vendorOffset = softwareOffset + getAsciiLength(SOFTWARE_STRING)
                    val modelOffset = vendorOffset + getAsciiLength(exportVendor)
                    val dateOffset = modelOffset + getAsciiLength(exportModel)
                    val exifOffset = dateOffset + getAsciiLength(exportDate)
                    // With no optional fields, tagCount is 15 and resolution sits at 8 + 2 + 180 +
                    // 4 = 194. Bits per sample follow at 210, software at 216, and everything
                    // after it at 222, since absent parts add 0.
                    val imageDataOffset = exifOffset + getExifDataSize(fileInfo?.exifData)

                    // "MM" marks big-endian order, which is how RandomAccessFile writes numbers;
                    // 42 is the TIFF magic number.
                    raf.writeByte('M'.toInt())
                    raf.writeByte('M'.toInt())
                    raf.writeChar(42)
                    raf.writeInt(8) // Offset to (first) IFD

                    raf.writeChar(tagCount) // Number of tags in IFD0

                    // Entries go out in ascending tag id order, as TIFF requires; a new tag
                    // belongs at its sorted place and must also be counted in tagCount.
                    writeTag(raf, TiffTags.NEW_SUBFILE_TYPE, TiffTypes.LONG, 1, 0) // 1 = reduced resolution version

                    writeTag(raf, TiffTags.IMAGE_WIDTH, TiffTypes.LONG, 1, width)
                    writeTag(raf, TiffTags.IMAGE_LENGTH, TiffTypes.LONG, 1, height)
                    // Three SHORTs take 6 bytes, too many for the value field, so an offset is
                    // stored instead.
                    writeTag(raf, TiffTags.BITS_PER_SAMPLE, TiffTypes.SHORT, 3, bitsPerSampleOffset)
                    writeTag(raf, TiffTags.COMPRESSION, TiffTypes.SHORT, 1, 1 shl 16) // No compression?
                    writeTag(raf, TiffTags.PHOTO_INTERP, TiffTypes.SHORT, 1, 2 shl 16) // RGB Color?

                    if (exportVendor != null) writeTag(raf, TiffTags.Make, TiffTypes.ASCII, getAsciiLength(exportVendor), vendorOffset)
                    if (exportModel != null) writeTag(raf, TiffTags.Model, TiffTypes.ASCII, getAsciiLength(exportModel), modelOffset)

                    writeTag(raf, TiffTags.STRIP_OFFSETS, TiffTypes.LONG, 1, imageDataOffset) // imageDataOffset
                    writeTag(raf, TiffTags.SAMPLES_PER_PIXEL, TiffTypes.SHORT, 1, 3 shl 16) // Three samples for each pixel (R, G, B)
                    writeTag(raf, TiffTags.ROWS_PER_STRIP, TiffTypes.LONG, 1, height)
                    // Assumes data holds exactly width * height * 3 bytes, as the IntArray
                    // overload produces.
                    writeTag(raf, TiffTags.STRIP_BYTE_COUNT, TiffTypes.LONG, 1, width * height * 3) // Three bytes for each pixel

                    writeTag(raf, TiffTags.X_RESOLUTION, TiffTypes.RATIONAL, 1, resolutionOffset)
                    writeTag(raf, TiffTags.Y_RESOLUTION, TiffTypes.RATIONAL, 1, resolutionOffset + 8)

                    writeTag(raf, TiffTags.RESOLUTION_UNIT, TiffTypes.SHORT, 1, 1 shl 16) // No absolute unit
                    writeTag(raf, TiffTags.SOFTWARE, TiffTypes.ASCII, 6, softwareOffset)
                    if (exportDate != null) writeTag(raf, TiffTags.DATE_TIME, TiffTypes.ASCII, getAsciiLength(exportDate), dateOffset)
                    if (exportExif) writeTag(raf, TiffTags.ExifIFD, TiffTypes.LONG, 1, exifOffset)
                    // Inline value 0x01040000: DNG version 1.4.0.0
                    writeTag(raf, TiffTags.DNGVersion, TiffTypes.BYTE, 4, 0x01040000)


                    raf.writeInt(0) // No IFDs after the current one

                    // X and Y resolution values (1/1 each)
                    raf.writeInt(1)
                    raf.writeInt(1)
                    raf.writeInt(1)
                    raf.writeInt(1)

                    raf.writeChar(8) // Bits per sample
                    raf.writeChar(8)
                    raf.writeChar(8)

                    writeASCII(raf, SOFTWARE_STRING)
                    if (exportVendor != null) writeASCII(raf, exportVendor)
                    if (exportModel != null) writeASCII(raf, exportModel)
                    if (exportDate != null) writeASCII(raf, exportDate)

                    if (exportExif) writeExifData(raf, fileInfo?.exifData)


                    raf.write(data)
                }
    }

    /**
     * Writes one 12-byte IFD entry: a 2-byte tag id, a 2-byte type code (the ordinal), a 4-byte
     * count and 4 bytes of value or offset.
     */
    private fun writeTag(raf: RandomAccessFile, id: TiffTags, type: TiffTypes, count: Int, value: Int) {
        raf.writeChar(id.id)
        raf.writeChar(type.ordinal)
        raf.writeInt(count)
        raf.writeInt(value)
    }

    /**
     * Counts bytes including the NUL; null gives 0, so an absent field adds nothing to the
     * offsets.
     */
    fun getAsciiLength(asciiLength: String?): Int {
        if (asciiLength == null) {
            return 0
        }

        return asciiLength.length + 1
    }

    /**
     * Drops alpha and keeps R, G, B in that order: 0xFF336699 becomes 0x33, 0x66, 0x99.
     */
    fun writeImage(data: IntArray, width: Int, height: Int, path: String, exifSource: String?) {
        val baos = ByteArrayOutputStream()

        for (aData in data) {
            baos.write(aData shr 16 and 0xFF)
            baos.write(aData shr 8 and 0xFF)
            baos.write(aData and 0xFF)
        }

        val rawData = baos.toByteArray()


        writeImage(rawData, width, height, path, exifSource)
    }

    companion object {

        val SOFTWARE_STRING = "SKRWT"

        /**
         * Reads pixels row by row with stride equal to width. Any failure while writing is printed
         * and returns false, while exceptions from getPixels propagate.
         */
        fun writeBitmapToFile(bitmap: Bitmap, path: String, exifSource: String?): Boolean {
            val sizeY = bitmap.height
            val sizeX = bitmap.width
            val pixels = IntArray(sizeX * sizeY)
            bitmap.getPixels(pixels, 0, sizeX, 0, 0, sizeX, sizeY)
            try {
                TiffWriter().writeImage(pixels, sizeX, sizeY, path, exifSource);
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }
    }
}
