/*
 * Finds the folder of a MediaStore image bucket by reading one image's file path in it and
 * returning the parent directory, or null when the query gives no cursor or no row.
 */
@file:JvmName("MediaListsUtilKt")

package calsalia.kreved.skrwt.skrwt.gallery

import android.content.ContentResolver
import android.provider.MediaStore.Images
import android.provider.MediaStore.Images.ImageColumns

import java.io.File

fun ContentResolver.getBucketPath(bucket_id: Long): String? {
    return query(Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(ImageColumns.DATA),
            "bucket_id=?", arrayOf(bucket_id.toString()), null)?.let { cursor ->
        cursor.use {
            val indexData = it.getColumnIndex(Images.Media.DATA)
            if (it.moveToFirst()) {
                val data = it.getString(indexData)
                return File(data).parent
            } else {
               return null
            }
        }
    }
}
