/*
 * Loads a bounded-size thumbnail for a media item off the main thread and sets it on an ImageView
 * that is held only weakly. Local items use a cache file keyed by the item key. A cache file newer
 * than the source is decoded directly; otherwise the source is decoded by RawDecoder, scaled down
 * when it is larger than mSize, and written back as JPEG. Other items are loaded by BitmapLoader
 * with mSize and then rotated by ExifRotator for their path.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.util.ExifRotator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ThumbnailLoadTask @JvmOverloads constructor(
        imageView: ImageView,
        private val mContext: Context,
        private val mSize: Int,
        private val callback: (() -> Unit)? = null)
    : AsyncTask<MediaItem, Void, Bitmap?>() {

    private val imageViewReference = WeakReference<ImageView>(imageView)

    private fun loadRawImageWithCaching(item: MediaItem): Bitmap? {
        val rawFile = File(item.path)
        val rawCacheFile = ThumbnailCache.getRawCacheFile(item.key)
        // A missing cache file reports lastModified as 0, so it never wins and the source is
        // decoded, and equal times also force a decode.
        if (rawCacheFile.lastModified() > rawFile.lastModified()) {
            return BitmapFactory.decodeFile(rawCacheFile.path)
        } else {
            val bitmap = RawDecoder.decodeFile(rawFile)
            return if (bitmap != null) {
                logd("loaded raw: ${bitmap.width}x${bitmap.height}")
                // Only downscaled bitmaps are written to the cache
                if (bitmap.height > mSize || bitmap.width > mSize) {
                    // The factor comes from the longer side, so that side becomes mSize: 4000x3000
                    // with mSize 512 gives f 7.8125 and a 512x384 result.
                    val f = bitmap.width.coerceAtLeast(bitmap.height).toFloat() / mSize
                    val b = Bitmap.createScaledBitmap(bitmap,
                            (bitmap.width / f).toInt(), (bitmap.height / f).toInt(), false)
                    FileOutputStream(rawCacheFile).use {
                        b.compress(Bitmap.CompressFormat.JPEG, 85, it)
                    }
                    b
                } else {
                    // The bitmap already fits, so nothing is cached and the next call decodes the
                    // source again.
                    bitmap
                }
            } else {
                null
            }
        }
    }

    // Decode image in background.
    override fun doInBackground(vararg params: MediaItem): Bitmap? {
        return if (params.isEmpty()) null
        else {
            val item = params.first()
            if (item.isLocal) {
                loadRawImageWithCaching(item)
            } else {
                val uri = Uri.fromFile(File(item.path))
                BitmapLoader.INSTANCE.loadSampled(uri, mSize)
                        ?.let { ExifRotator.INSTANCE.rotateBitmapFromPath(item.path, it) }
            }
        }
    }

    // Once complete, see if ImageView is still around and set bitmap.
    override fun onPostExecute(bitmap: Bitmap?) {
        // On a failed decode or after cancellation, nothing is set and the callback is skipped,
        // but the callback still runs if the view has already been collected.
        if (bitmap != null && !isCancelled) {
            imageViewReference.get()?.setImageBitmap(bitmap)
            callback?.invoke()
        }
    }
}
