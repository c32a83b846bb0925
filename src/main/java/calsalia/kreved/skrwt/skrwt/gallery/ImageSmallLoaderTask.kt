/*
 * Builds a thumbnail of at most 128 px for one gallery item and shows it in an ImageView. run
 * reuses the micro cache JPEG when it is newer than the source file. Otherwise it decodes the
 * source, through BitmapLoader for items with a bucket id or through LibRaw for the rest, then
 * shrinks and rotates it, writes it to the micro cache and passes it to handleResult.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.gl.utils.BitmapLoader
import calsalia.kreved.skrwt.skrwt.tiff.LibRawProxy
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder
import calsalia.kreved.skrwt.skrwt.utils.ExifUtil
import calsalia.kreved.skrwt.skrwt.utils.mainThread

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.ImageView

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

import kotlin.io.readBytes
import kotlin.math.max

class ImageSmallLoaderTask(imageView: ImageView, private val item: CollectionItem) : Runnable {

    private val mContext: Context
    /**
     * Held weakly, so a queued task does not keep the view reachable; the result is dropped if the
     * view has been collected.
     */
    private val mImageView: WeakReference<ImageView>

    init {
        mContext = imageView.context
        mImageView = WeakReference(imageView)
    }


    private fun handleResult(b: Bitmap?) {
        mainThread {
            // Runs on the main thread and skips null bitmaps and views whose tag no longer equals
            // this item, which happens when the cell was rebound while decoding.
            mImageView.get()?.let { imageView ->
                if (b != null && item == imageView.tag) {
                    imageView.setImageBitmap(b)
                    imageView.alpha = 0f
                    imageView.animate().alpha(1f).setDuration(300)
                }
            }
        }
    }

    override fun run() {
        if (Thread.currentThread().isInterrupted) {
            return
        }

        val microCacheFile = FileCache.getMicroCacheFile(mContext, item.cacheId)
        var bitmap: Bitmap? = null

        // lastModified returns 0 for a missing file, so an absent cache file never counts as fresh
        // and is regenerated.
        if (microCacheFile.lastModified() > File(item.iconPath).lastModified()) {
            handleResult(BitmapLoader.loadBitmap(mContext, Uri.fromFile(microCacheFile)))
        } else {
            if (item.hasBucketId) {
                bitmap = BitmapLoader.loadBitmap(mContext, Uri.fromFile(File(item.iconPath)), 128)
                bitmap = ExifUtil.rotateBitmap(item.iconPath, bitmap)
            } else {
                val bytes = File(item.iconPath).readBytes()
                var rotationKnown = false
                bitmap = LibRawProxy.decodeRawThumbnailToBitmap(bytes)
                if (bitmap == null) {
                    bitmap = LibRawProxy.decodeHalfRawToBitmap(File(item.iconPath))
                } else {
                    // Only the embedded thumbnail is rotated below; the half-size decode is used
                    // as decoded.
                    rotationKnown = true
                }

                bitmap?.let { bmp ->
                    val w = bmp.width
                    val h = bmp.height
                    if (w > 128 || h > 128) {
                        val bigSide = max(w, h)
                        // Fits the longer side to 128 px: 4000x3000 gives scale 31.25 and a 128x96
                        // bitmap, while w and h keep the original size for the log.
                        val scale = bigSide / 128f
                        bitmap = Bitmap.createScaledBitmap(bmp, (w / scale).toInt(), (h / scale).toInt(), true)
                    }
                    logd("raw thumbnail resolution: $w x $h")

                    if (rotationKnown) {
                        val fileInfo = RawInfoDecoder.getFileInfo(item.iconPath)
                        bitmap = ExifUtil.rotateBitmap(fileInfo.orientation, bitmap)
                    }
                }

            }
            try {
                // Saved as JPEG at quality 85; a write failure is only printed, and the bitmap is
                // still shown.
                bitmap?.let { bmp -> FileOutputStream(microCacheFile).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
                Log.d("MICRO GENERATED", microCacheFile.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            handleResult(bitmap)
        }

    }



}
