/*
 * Encodes a Bitmap and writes it to a share folder, a pictures folder or a caller-given Uri. When
 * TIFF is requested, each public save method writes through TiffWriter. Otherwise it resolves a
 * Bitmap.CompressFormat and goes through writeTo, which adds EXIF data only for JPEG. File-based
 * saves go through saveBitmapToFile, which names the file, writes it and then notifies the media
 * scanner. A failed TIFF write, a stream that cannot be opened or a FileNotFoundException yields a
 * null Uri.
 */
package calsalia.kreved.skrwt.skrwt.util

import calsalia.kreved.skrwt.skrwt.SKRWTApplication
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat
import calsalia.kreved.skrwt.skrwt.exif2.TiffWriter
import calsalia.kreved.skrwt.skrwt.contentUriForFile
import calsalia.kreved.skrwt.skrwt.providerFilesDir
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.exifinterface.media.ExifInterfaceFork
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageSaver {

    /**
     * This quality is used for every save except an explicitly chosen Jpg in saveBitmapToFile, and
     * for all raster output of saveToUri.
     */
    val jpegQuality = 98

    private fun toShareFileName(filename: String): String =
        "${filename.lowercase()}_for_share.ext"

    /**
     * An explicit format wins. With none, or with Tiff, which has no branch here, the name string
     * is mapped by ViewUtilsKt.compressFormatFor.
     */
    private fun toCompressFormat(format: ImageFormat?, formatName: String?): Bitmap.CompressFormat =
        when(format) {
            ImageFormat.Jpg -> Bitmap.CompressFormat.JPEG
            ImageFormat.Png -> Bitmap.CompressFormat.PNG
            ImageFormat.Webp -> Bitmap.CompressFormat.WEBP
            else -> ViewUtilsKt.compressFormatFor(formatName)
        }

    /**
     * A directory set in AboutPrefs takes priority, and dirname is then ignored. Otherwise dirname
     * is placed under the public Pictures folder if external storage is mounted or not removable.
     * When neither holds, the result is null, which saveToPictures turns into a null Uri.
     */
    private fun getPicturesDirectory(dirname: String): File? {
        val aboutPrefs = AboutPrefs.instance
        var file: File? = null

        if (aboutPrefs.directory.isNotEmpty()) {
            file = File(aboutPrefs.directory)
        } else if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            val externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            file = File(externalStoragePublicDirectory, dirname)
        }

        // Only a chosen directory is handed to makeIfNotExists; a null result skips it.
        file?.let { ViewUtilsKt.makeIfNotExists(it) }
        return file
    }

    /**
     * MMM gives an abbreviated month name in the default locale, so file names vary with the
     * device language.
     */
    fun getTimestamp(): String =
        SimpleDateFormat("yyyy-MMM-dd_HH-mm-ss", Locale.getDefault()).format(Date(System.currentTimeMillis()))

    private fun resolveOutputFile(
        dir: File,
        name: String?,
        format: Bitmap.CompressFormat): File {
        // Without a name, the extension comes from the enum name, e.g. CompressFormat.WEBP gives
        // "<timestamp>.webp". A given name is used unchanged, extension included.
        val fileName = name ?: "${getTimestamp()}.${format.name.lowercase()}"

        return File(dir, fileName)
    }

    private fun saveBitmapToFile(
        bitmap: Bitmap,
        formatName: String?,
        dir: File,
        outputName: String?,
        imageFormat: ImageFormat?,
        exif: ExifAttributes): File? {

        val compressFormat = toCompressFormat(imageFormat, formatName)
        val outputFile = resolveOutputFile(dir, outputName, compressFormat)

        // Only FileNotFoundException is caught; other I/O errors raised by writeTo propagate to
        // the caller.
        try {
            // An explicitly chosen JPEG is saved at full quality
            val quality = if (imageFormat === ImageFormat.Jpg) {
                100
            } else {
                jpegQuality
            }

            FileOutputStream(outputFile).use {
                writeTo(
                    bitmap,
                    exif,
                    it,
                    compressFormat,
                    quality
                )
            }

            // The scanner is notified only after use has closed the stream, so it sees the
            // complete file.
            notifyMediaScanner(Uri.fromFile(outputFile))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }

        return outputFile
    }

    /**
     * A null Uri is ignored. API 19 and later request a scan of this one item, while older
     * versions broadcast a media-mounted event for it instead.
     */
    fun notifyMediaScanner(uri: Uri?) {
        uri?.let {
            val application = SKRWTApplication.instance

            val intent = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        uri
                )
                else -> Intent(Intent.ACTION_MEDIA_MOUNTED, uri)
            }

            application.sendBroadcast(intent)
        }
    }

    fun saveForSharing(
        bm: Bitmap,
        formatName: String?,
        _filename: String,
        useTiff: Boolean,
        exif: ExifAttributes): Uri? {
        val app = SKRWTApplication.instance
        // Share copies are written under providerFilesDir, which is handed to makeIfNotExists
        // first.
        val dir = app.providerFilesDir
        ViewUtilsKt.makeIfNotExists(dir)

        val outputFileName = toShareFileName(_filename)

        // The TIFF branch returns the plain file Uri only when writeImage reports success, and
        // returns null if the stream cannot be opened.
        if (useTiff) {
            val uri = Uri.fromFile(File(dir, outputFileName))

            val ok = app.contentResolver.openOutputStream(uri)?.let {
                TiffWriter.instance.writeImage(bm, it, exif)
            } ?: false

            return uri.takeIf {
                ok
            }
        }

        // Passing null as the ImageFormat makes the format come from formatName and the quality
        // from jpegQuality.
        val outputFile = saveBitmapToFile(
            bm,
            formatName,
            dir,
            outputFileName,
            null,
            exif
        )
        // Non-TIFF shares are returned as the Uri from contentUriForFile, unlike the file Uri of
        // the TIFF branch.
        return outputFile?.let { app.contentUriForFile(it) }
    }

    fun saveToPictures(
        bm: Bitmap,
        formatName: String?,
        dirname: String,
        useTiff: Boolean,
        exif: ExifAttributes,
        imageFormat: ImageFormat?): Uri? {

        val dir = getPicturesDirectory(dirname)

        if (dir != null) {
            // && binds tighter than ||. TIFF is used when useTiff is set and no format was chosen,
            // or when Tiff was chosen explicitly; an explicit non-TIFF format overrides useTiff.
            if (useTiff && imageFormat == null || imageFormat == ImageFormat.Tiff) {
                val outputFileName = "${getTimestamp()}.tiff"
                val uri = Uri.fromFile(File(dir, outputFileName))

                val ok = SKRWTApplication.instance.contentResolver.openOutputStream(uri)?.let {
                    TiffWriter.instance.writeImage(bm, it, exif)
                } ?: false

                return uri.takeIf {
                    ok
                }
            }

            val file = saveBitmapToFile(
                bm,
                formatName,
                dir,
                null,
                imageFormat,
                exif
            )

            // Raster saves return a file Uri, and a FileNotFoundException inside saveBitmapToFile
            // gives null.
            return file?.let { Uri.fromFile(it) }
        }

        return null
    }

    fun saveToUri(
        bm: Bitmap,
        formatName: String?,
        uri: Uri,
        useTiff: Boolean,
        exif: ExifAttributes,
        imageFormat: ImageFormat?): Uri? {

        // use closes the stream after either branch, and also accepts a null stream from
        // openOutputStream.
        SKRWTApplication.instance.contentResolver.openOutputStream(uri).use {
            // This is the same TIFF rule as in saveToPictures; a null stream makes the TIFF result
            // false.
            val ok = if(useTiff && imageFormat == null || imageFormat == ImageFormat.Tiff) {
                it?.let { stream -> TiffWriter.instance.writeImage(bm, stream, exif) } == true
            } else {
                // The format name defaults to formatName but is replaced by the chosen format's
                // mimeType when that is non-null, and is then mapped by compressFormatFor.
                var fmt = formatName
                if (imageFormat != null) {
                    imageFormat.mimeType?.also { fmt = it }
                }

                it?.let {
                    // Unlike saveBitmapToFile, this path always uses jpegQuality, even for an
                    // explicit Jpg.
                    writeTo(
                        bm, exif, it, ViewUtilsKt.compressFormatFor(fmt), jpegQuality
                    )
                }

                notifyMediaScanner(uri)
                true
            }

            if(ok) return uri
        }

        return null
    }

    /**
     * coerceIn throws IllegalArgumentException if min is greater than max.
     */
    fun clamp(value: Float, min: Float, max: Float): Float =
        value.coerceIn(min, max)

    /**
     * Scales so the longer side equals maxSize while keeping the aspect ratio, truncating to whole
     * pixels. For example, 4000x3000 with maxSize 2000 gives a ratio of 2.0 and a 2000x1500
     * result. Null and bitmaps within maxSize on both sides are returned as they are.
     */
    fun Bitmap?.downscale(maxSize: Int): Bitmap? {
        if (this == null) {
            return null
        }

        val height = this.height
        val width = this.width

        if (height > maxSize || width > maxSize) {
            val longer = Math.max(height, width)
            val ratio = (longer / maxSize.toFloat())
            return Bitmap.createScaledBitmap(
                    this, (width / ratio).toInt(),
                    (height / ratio).toInt(), true
            )
        }

        return this
    }

    // JPEG output gets the given EXIF attributes plus the actual size and a normal orientation
    fun writeTo(
        bitmap: Bitmap,
        exif: ExifAttributes,
        outputStream: OutputStream,
        fmt: Bitmap.CompressFormat,
        quality: Int) {
        // JPEG is compressed into memory first so ExifInterfaceFork can read it and then rewrite
        // it with new tags. Other formats are compressed straight to outputStream with no EXIF.
        when (fmt) {
            Bitmap.CompressFormat.JPEG -> {
                val byteStream = ByteArrayOutputStream()
                bitmap.compress(fmt, quality, byteStream)
                val arr = byteStream.toByteArray()
                val inputStream = ByteArrayInputStream(arr)
                val exif2 = ExifInterfaceFork(inputStream)

                // Caller attributes are copied first, so the three tags set below override any
                // same-named values from exif.
                exif.data.keys.forEach { exif2.setAttribute(it, exif.data[it]) }

                exif2.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, bitmap.width.toString())
                exif2.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, bitmap.height.toString())
                exif2.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString() )

                // Reading consumed the byte stream. reset rewinds it to its default mark at the
                // start, so saveJpegAttributes receives the full JPEG again.
                inputStream.reset()
                exif2.saveJpegAttributes(inputStream, outputStream)
            }
            else -> bitmap.compress(fmt, quality, outputStream)
        }
    }
}
