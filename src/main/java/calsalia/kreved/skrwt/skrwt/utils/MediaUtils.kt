/*
 * Writes an edited bitmap back to a media-store image and refreshes its micro thumbnail, and maps
 * file or content URIs to media-store content URIs. updateImage compresses the bitmap into the
 * URI's output stream, then reads the stored mini thumbnail and passes it to storeThumbnail, which
 * scales it and inserts a micro thumbnail row. getContentUri returns content URIs as they are and
 * resolves file URIs through getContentUriForFile.
 */
package calsalia.kreved.skrwt.skrwt.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore

import java.io.File

object MediaUtils {
    private fun getContentUriForFile(cr: ContentResolver, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath

        // Finds the image row whose DATA column equals the absolute path, fetching only _ID.
        val cursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf(filePath),
                null)

        cursor?.use {
            if (cursor.moveToFirst()) {
                val id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID))
                // The first matching row wins; its id is appended to the external images URI.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
            }
        }

        // With no matching row, a row is inserted only if the file exists, and insert's result is
        // returned.
        return if (imageFile.exists()) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATA, filePath)
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            null
        }
    }

    private fun storeThumbnail(
            cr: ContentResolver,
            source: Bitmap,
            id: Long,
            width: Float,
            height: Float,
            kind: Int) {
        // For a 512x384 source and 50x50 target this gives about 0.098 and 0.130.
        val scaleX = width / source.width
        val scaleY = height / source.height

        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY)

        val bitmap = Bitmap.createBitmap(source, 0, 0,
                source.width,
                source.height, matrix, true)

        val values = ContentValues(4)

        values.put(MediaStore.Images.Thumbnails.KIND, kind)
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id.toInt())

        values.put(MediaStore.Images.Thumbnails.HEIGHT, bitmap.height)
        values.put(MediaStore.Images.Thumbnails.WIDTH, bitmap.width)

        // The new row's URI receives the JPEG bytes; write errors are only printed.
        val url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)

        url?.let {
            try {
                val thumbOS = cr.openOutputStream(it)
                thumbOS?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, CommonUtils.COMPRESSION_QUALITY, thumbOS) }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun getContentUri(cr: ContentResolver, uri: Uri?): Uri? {
        return when {
            isContentUri(uri) -> uri
            isFileUri(uri) -> getContentUriForFile(cr, File(uri!!.path))
            else -> null
        }
    }

    fun updateImage(context: Context, source: Bitmap, uri: Uri?): Uri? {
        if (uri == null)
            return null

        val cr = context.contentResolver
        // The MIME type picks the compression format through compressFormat.
        val type = cr.getType(uri)

        try {
            val outputStream = cr.openOutputStream(uri)
            outputStream?.use { source.compress(compressFormat(type), CommonUtils.COMPRESSION_QUALITY, it) }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failed write returns null, so the thumbnail step is skipped.
            return null
        }

        try {
            // parseId reads the numeric id at the end of the URI.
            val id = ContentUris.parseId(uri)
            val thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            storeThumbnail(cr, thumbBitmap, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND)
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        return uri
    }
}
