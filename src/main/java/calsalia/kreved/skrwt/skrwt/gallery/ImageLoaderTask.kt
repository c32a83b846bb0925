/*
 * Builds a thumbnail for one gallery item on a worker thread and posts it to an ImageView. run()
 * reuses the cached JPEG when it is newer than the source. Otherwise it decodes the source (raw
 * files through LibRawProxy, others through BitmapLoader), shrinks and rotates it, and writes it
 * to the cache file and the memory LruCache. Either way the bitmap goes to handleResult, which
 * applies it on the main thread.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.gl.utils.BitmapLoader
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.tiff.LibRawProxy
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder
import calsalia.kreved.skrwt.skrwt.utils.ExifUtil
import calsalia.kreved.skrwt.skrwt.utils.mainThread

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.util.LruCache
import android.util.Log
import android.widget.ImageView

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ImageLoaderTask(imageView: ImageView, private val item: ImageDBItem, private val memoryCache: LruCache<String, Bitmap>) : Runnable {

    private val mContext: Context = imageView.context

    /**
     * Weak, so a queued task does not keep a discarded view alive; once the view is collected,
     * handleResult does nothing.
     */
    private val mImageView: WeakReference<ImageView> = WeakReference(imageView)

    private fun handleResult(b: Bitmap?) = mainThread {
        mImageView.get()?.let {
            image ->
            b?.let {
                // The tag check skips recycled views that now show another item, so a late load
                // cannot paint the wrong cell.
                if (item == image.tag) {
                    image.setImageBitmap(b)
                    image.alpha = 0f
                    image.animate().alpha(1f).setDuration(300)
                }
            }
        }
    }

    override fun run() {
        if (!Thread.currentThread().isInterrupted) {
            val cacheFile = FileCache.getMiniCacheFile(mContext, item.cacheId)
            val file = File(item.path)
            // A missing cache file reports 0 from lastModified, so it always falls through to
            // regeneration.
            if (cacheFile.lastModified() > file.lastModified()) {
                val b: Bitmap? = BitmapLoader.loadBitmap(mContext, Uri.fromFile(cacheFile))
                handleResult(b)
            } else {
                var b: Bitmap? = null
                if (item.raw) {
                    val data = file.readBytes()
                    var width = 0
                    var fromEmbeddedThumb = false
                    // The embedded preview is tried first; only when it yields null is a half-size
                    // decode of the whole raw file used.
                    b = LibRawProxy.decodeRawThumbnailToBitmap(data)
                    if (b == null) {
                        b = LibRawProxy.decodeHalfRawToBitmap(file)
                    } else {
                        fromEmbeddedThumb = true;
                    }
                    b?.apply {
                        var height = this.height
                        width = this.width

                        var maxSize = 512
                        if (width > maxSize || height > maxSize) {

                            // Scales the longer side to 512 and keeps the aspect ratio: 4000 x
                            // 3000 gives div 7.8125 and a 512 x 384 bitmap.
                            val div = Math.max(width, height).toFloat() / maxSize
                            b = Bitmap.createScaledBitmap(this, (width / div).toInt(),
                                    (height / div).toInt(), true)
                        }
                        logd("raw thumbnail resolution: $width x $height")

                        @Suppress("UNUSED_VALUE")
                        if (fromEmbeddedThumb) {
                            val o = RawInfoDecoder.getFileInfo(item.path)
                            b = ExifUtil.rotateBitmap(o.orientation, b)
                        }
                    }
                } else {
                    b = BitmapLoader.loadBitmap(mContext, Uri.fromFile(file), 512)
                    b = ExifUtil.rotateBitmap(item.path, b)
                }
                try {
                    b?.let { bitmap ->
                        FileOutputStream(cacheFile).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                        }
                    }
                    Log.d("THUMBNAIL GENERATED", cacheFile.toString())

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                b?.let {
                    // Only freshly generated bitmaps go into the memory cache; the disk-cache
                    // branch above does not add them.
                    memoryCache.put(item.cacheId, b)
                }
                handleResult(b)
            }
        }
    }

}
