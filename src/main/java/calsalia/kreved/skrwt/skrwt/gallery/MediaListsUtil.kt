/*
 * Reads image data from MediaStore through ContentProviderClient queries. It can turn a Uri into a
 * file path, list images (optionally limited to one bucket), and list albums. Each query acquires
 * a client, reads the cursor, and then closes both, using correctClose for the client. A null
 * client or null cursor gives null or an empty list rather than an exception. getImagesList
 * suspends on the IO dispatcher, while getImagePath and getBuckets run on the caller's thread.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.providerAuthority
import calsalia.kreved.skrwt.skrwt.providerFilesDir
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.isContentUri
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.isFileUri
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaListsUtil {

    /**
     * Calls close() on API 24 and later and release() on older versions.
     */
    fun ContentProviderClient.correctClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            @Suppress("DEPRECATION")
            close()
        else
            release()
    }

    /**
     * File Uris return their path directly. This app's own provider Uris are rewritten onto
     * providerFilesDir. Other content Uris are looked up through the DATA column. Anything else,
     * including null, gives null.
     */
    fun getImagePath(context: Context, uri: Uri?): String? {
        if (uri != null) {
            if (isFileUri(uri))
                return uri.path

            if (isContentUri(uri)) {
                if (uri.authority == context.providerAuthority)
                    // Maps the provider's "/files" prefix onto the real directory. For example,
                    // "/files/a.jpg" becomes providerFilesDir + "/a.jpg". Only the first "/files"
                    // occurrence is replaced.
                    return uri.path?.replaceFirst("/files", context.providerFilesDir.path)
                else {
                    val contentResolver = context.contentResolver
                    // If no client can be acquired for the Uri, the method returns null without
                    // querying.
                    val client = contentResolver.acquireContentProviderClient(uri) ?: return null

                    val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
                    try {
                        client.query(uri, projection, null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                val columnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)

                                // Returning from inside use still closes the cursor, and the
                                // finally block then closes the client.
                                return c.getString(columnIndex)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed query is only printed, and control falls through to the final
                        // null. An empty cursor also ends there.
                        e.printStackTrace()
                    } finally {
                        client.correctClose()
                    }
                }
            }
        }

        return null
    }

    /**
     * Runs on Dispatchers.IO, so a caller on the main thread can await it without blocking.
     */
    suspend fun getImagesList(resolver: ContentResolver, bucketId: Long?): List<MediaItem> = withContext(Dispatchers.IO) {
        val imageList = ArrayList<MediaItem>()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val projection = arrayOf(MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE)

        // With no bucketId, all external images are listed. Otherwise rows are filtered by
        // BUCKET_ID, passed as a string argument.
        val selection = if (bucketId == null) null else MediaStore.Images.Media.BUCKET_ID + "=?"
        val selectionArgs = if (bucketId == null) null else arrayOf(bucketId.toString())
        val client = resolver.acquireContentProviderClient(collection)
        val cur = client?.query(collection, projection, selection, selectionArgs, null)

        if (cur == null) {
            if (client != null) client.correctClose()
            return@withContext imageList
        }

        cur.count
        if (cur.moveToFirst()) {
            val columnId = cur.getColumnIndex(MediaStore.Images.Media._ID)
            cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
            val columnDateModified = cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
            val columnData = cur.getColumnIndex(MediaStore.Images.Media.DATA)
            val columnSize = cur.getColumnIndex(MediaStore.Images.Media.SIZE)

            do {
                // dateTaken is filled from DATE_MODIFIED, and a null DATA path becomes an empty
                // string.
                imageList.add(MediaItem(id = cur.getLong(columnId),
                    dateTaken = cur.getLong(columnDateModified),
                    path = cur.getString(columnData) ?: "",
                    size = cur.getLong(columnSize)))
            } while (cur.moveToNext())
        }

        cur.close()
        client?.correctClose()
        return@withContext imageList
    }

    fun getBuckets(contentResolver: ContentResolver): List<AlbumItem> {
        val bucketList = ArrayList<AlbumItem>()

        val projection = arrayOf(MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID)
        // Because rows come newest first, the first row seen for each album supplies its image id
        // and path.
        val sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC"

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val client = contentResolver.acquireContentProviderClient(collection)
        val cur = client?.query(collection, projection, null, null, sortOrder)

        if (cur == null) {
            if (client != null) client.correctClose()
            return bucketList
        }

        if (cur.moveToFirst()) {
            val bucketNameColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val bucketIdColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val columnData = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            val columnId = cur.getColumnIndex(MediaStore.Images.Media._ID)

            do {
                // Rows with no display name are grouped under "root".
                val bucketName = cur.getString(bucketNameColumn) ?: "root"
                val bucketPath = cur.getString(columnData)
                val bucketId = cur.getLong(bucketIdColumn)
                val imageId = cur.getLong(columnId)

                // Deduplicates by name, not by bucket id. For example, two folders both named
                // Camera in different places become one AlbumItem that carries the first folder's
                // id.
                val alreadyInList = bucketList.any { it.albumName == bucketName }
                if (!alreadyInList) bucketList.add(AlbumItem(bucketName, imageId, bucketPath, bucketId))
            } while (cur.moveToNext())
        }

        cur.close()

        client?.correctClose()

        return bucketList
    }

}
