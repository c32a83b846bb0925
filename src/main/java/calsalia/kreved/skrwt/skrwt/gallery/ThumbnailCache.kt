/*
 * Maps an image Uri to a cache id and deletes the raw, mini and micro thumbnail files named from
 * that id. Each file name is a prefix plus the id, inside the directory from getDiskCacheDir, and
 * that directory is resolved again on every call.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.SKRWTApplication
import calsalia.kreved.skrwt.skrwt.util.ImageStore
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.isContentUri
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.isFileUri
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.md5

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.File

/**
 * Thumbnail files on disk, kept in the application's cache directory.
 */
object ThumbnailCache {

    private val context: Context
        get() = SKRWTApplication.instance.applicationContext

    fun clearCache(uri: Uri?) {
        if (uri != null)
            clearCacheItems(getUriCacheId(uri))
    }

    private fun clearCacheItems(id: String) {
        Log.d("CLEAR", id.toString())
        var f = getRawCacheFile(id)
        if (f.exists())
            f.delete()

        f = getMiniFile(id)
        if (f.exists())
            f.delete()

        f = getMicroFile(id)
        if (f.exists())
            f.delete()
    }

    /**
     * Content URIs use their numeric row id. File URIs are first mapped to a media content Uri and
     * use that id, so a file the media store knows clears the same files as its content Uri. Only
     * when the mapping fails do they fall back to an md5 of the last path segment.
     */
    private fun getUriCacheId(uri: Uri): String = when {
        isContentUri(uri) -> ContentUris.parseId(uri).toString()
        isFileUri(uri) -> {
            val content = ImageStore.INSTANCE.toMediaUri(context.contentResolver, uri)
            if (content != null) {
                ContentUris.parseId(content).toString()
            } else md5(uri.lastPathSegment)
        }
        else -> md5(uri.lastPathSegment)
    }

    fun getDiskCacheDir(): File {
        var cachePath: String
        // The external cache is chosen when storage is mounted or built in and the external cache
        // dir exists; otherwise the internal cache dir is used.
        cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
                || !Environment.isExternalStorageRemovable()) {
            if (context.externalCacheDir != null) context.externalCacheDir.path else context.cacheDir.path
        } else {
            context.cacheDir.path
        }
        val cache = File(cachePath + File.separator + ".skrwt_thumbnails")
        if (!cache.exists()) cache.mkdirs()
        return cache
    }

    fun getMicroFile(cacheId: Any): File = File(getDiskCacheDir(), "micro_$cacheId")

    fun getMiniFile(cacheId: Any): File = File(getDiskCacheDir(), "mini_$cacheId")

    fun getRawCacheFile(cacheId: Any): File = File(getDiskCacheDir(), "raw_$cacheId")
}
