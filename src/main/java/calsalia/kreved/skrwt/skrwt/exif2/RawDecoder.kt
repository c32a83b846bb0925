/*
 * Turns raw image bytes into Android bitmaps or pixel arrays through the LibRaw binding, starting
 * from a File, a content Uri or a byte array. Before a full decode, the file's TIFF Software tag
 * is compared with the app's own writer string, and the result is passed to LibRaw as a flag. Any
 * failure while reading that tag counts as no match.
 */
package calsalia.kreved.skrwt.skrwt.exif2

import calsalia.kreved.skrwt.skrwt.SKRWTApplication
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder
import calsalia.kreved.skrwt.skrwt.tiff.TiffWriter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import java.io.File

import pw.calsalia.skrwt.libraw.LibRaw

object RawDecoder {

  private fun isSKRWTImage(file: File?): Boolean {

    try {
      if (file != null) {
        val fileInfo = RawInfoDecoder.getFileInfo(file.path)
        logd(fileInfo.toString())
        if (fileInfo.software == TiffWriter.SOFTWARE_STRING) {
          return true
        }

      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return false
  }

  fun decodeFile(file: File): Bitmap? {
    val skrwtImage = isSKRWTImage(file)
    return LibRaw.INSTANCE.decodeBitmap(file.readBytes(), skrwtImage)
  }

  fun decodeRaw(arr: ByteArray, halfsize: Boolean = false): IntArray {
    val bitmap = LibRaw.INSTANCE.decodeRawToBitmap(arr, halfsize, false)
    // getPixels copies rows with a stride equal to the width, so the array holds width*height
    // packed ARGB ints in row-major order; a 4x3 bitmap gives 12 entries.
    return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
  }

  fun decodeThumb(arr: ByteArray): Bitmap? {
    return LibRaw.INSTANCE.decodeThumbToBitmap(arr)
  }

  /**
   * Reads through the application's content resolver.
   */
  @JvmStatic
  fun decodeUri(uri: Uri?): Bitmap? {
    val context: Context = SKRWTApplication.instance
    val imagePath = MediaListsUtil.getImagePath(context, uri)
    // Without a file path the Software tag cannot be read, so the bytes are decoded as a non-SKRWT
    // image.
    val isSKRWT = if (imagePath == null) false else isSKRWTImage(File(imagePath))
    var bytes = context.contentResolver.openInputStream(uri).use { it.readBytes() }
    return LibRaw.INSTANCE.decodeBitmap(bytes,isSKRWT)
  }
}
