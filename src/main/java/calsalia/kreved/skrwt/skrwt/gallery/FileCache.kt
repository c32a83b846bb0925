package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.utils.MD5
import calsalia.kreved.skrwt.skrwt.utils.MediaUtils
import calsalia.kreved.skrwt.skrwt.utils.isContentUri
import calsalia.kreved.skrwt.skrwt.utils.isFileUri

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.File

object FileCache {

    fun clearCacheItems(context: Context, item: ImageDBItem) = clearCacheItems(context, item.cacheId)

    fun clearCacheItems(context: Context, uri: Uri?) {
        if (uri != null)
            clearCacheItems(context, getUriCacheId(context, uri))
    }

    /**
     * Deletes the raw, mini and micro variants stored under one id. Variants that do not exist are
     * skipped.
     */
    private fun clearCacheItems(context: Context, id: String) {
        Log.d("CLEAR", id.toString())
        var f = getRawCacheFile(context, id)
        if (f.exists())
            f.delete()

        f = getMiniCacheFile(context, id)
        if (f.exists())
            f.delete()

        f = getMicroCacheFile(context, id)
        if (f.exists())
            f.delete()
    }

    /**
     * Content URIs use their row id. File URIs are mapped to a content row id when one resolves,
     * so both forms of the same image share cache names. Otherwise the MD5 of the last path
     * segment is used.
     */
    private fun getUriCacheId(context: Context, uri: Uri): String = when {
        uri.isContentUri -> ContentUris.parseId(uri).toString()
        uri.isFileUri -> {
            val content = MediaUtils.getContentUri(context.contentResolver, uri)
            if (content != null) {
                ContentUris.parseId(content).toString()
            } else MD5(uri.lastPathSegment)
        }
        else -> MD5(uri.lastPathSegment)
    }

    /**
     * External cache is used when storage is mounted or not removable and the directory is
     * available. Otherwise internal cache is used. The directory is created on every call if
     * missing.
     */
    fun getDiskCacheDir(context: Context): File {
        var cachePath: String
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

    /**
     * Names carry a size prefix, e.g. id "42" gives "micro_42".
     */
    fun getMicroCacheFile(context: Context, cacheId: Any): File = File(FileCache.getDiskCacheDir(context), "micro_$cacheId")

    fun getMiniCacheFile(context: Context, cacheId: Any): File = File(FileCache.getDiskCacheDir(context), "mini_$cacheId")

    fun getRawCacheFile(context: Context, cacheId: Any): File = File(FileCache.getDiskCacheDir(context), "raw_$cacheId")
}
