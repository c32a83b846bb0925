/*
 * Binds gallery images to grid cells, first from an in-memory LRU cache and otherwise by
 * submitting an ImageLoaderTask. Raw items whose mini cache file is older than the source go to a
 * single-thread executor, so only one such load runs at a time. All other loads share a
 * four-thread pool. Click, long-press and touch-release events go to the listener.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.utils.context

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.util.LruCache
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImagesAdapter(val mListener: IImageItemClickListener) : RecyclerView.Adapter<ImageItem>() {
    private val mData = mutableListOf<ImageDBItem>()
    private val mExecutorService: ExecutorService = Executors.newFixedThreadPool(4)
    private val rawExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val mMemoryCache: LruCache<String, Bitmap>

    init {
        // Capacity is in KB to match sizeOf: a 256 MB heap gives 262144 KB, so the cache holds
        // 65536 KB of bitmaps.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 4
        Log.d("CACHE SIZE", cacheSize.toString())
        mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String?, bitmap: Bitmap?): Int {
                return (bitmap?.byteCount ?: 0) / 1024
            }
        }

    }

    /**
     * True when the mini cache file is newer than the image; a missing cache file has lastModified
     * 0 and gives false.
     */
    private fun rawCached(context: Context, item: ImageDBItem): Boolean {
        val miniCacheFile = FileCache.getMiniCacheFile(context, item.cacheId)
        return miniCacheFile.lastModified() > File(item.path).lastModified()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ImageItem, position: Int) {
        val imageDBItem = mData[position]

        // Clears the recycled cell and cancels its earlier load with interruption before anything
        // for the new item is set.
        holder.image.tag = null
        holder.image.setImageResource(0)
        holder.mFuture?.cancel(true)
        holder.mFuture = null
        if (imageDBItem.raw) {
            // Case-insensitive: a raw item ending in .dng is labelled RAW, and any other raw item
            // is labelled TIFF.
            if (imageDBItem.path.toLowerCase().endsWith(".dng")) {
                holder.raw_label.text = "RAW"
            } else {
                holder.raw_label.text = "TIFF"
            }

        }
        holder.raw_label.visibility = if (imageDBItem.raw) View.VISIBLE else View.GONE
        // The tag is set before the load is submitted, so the view already names this item when
        // the task runs.
        holder.image.tag = imageDBItem

        val bitmap = mMemoryCache[imageDBItem.cacheId]
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap)
        } else {
            val executorService = if (imageDBItem.raw && !rawCached(holder.context, imageDBItem))
                rawExecutorService
            else
                mExecutorService

            holder.mFuture = executorService.submit(ImageLoaderTask(holder.image, imageDBItem, mMemoryCache))
        }

        holder.itemView.setOnClickListener {
            mListener.onItemClicked(imageDBItem)
        }
        holder.itemView.setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                mListener.onItemReleased()
            }
            // Returning false leaves the event unconsumed, so click and long-press still fire.
            false
        }

        holder.itemView.setOnLongClickListener {
            mListener.onItemLongPress(imageDBItem)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageItem {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_item, parent, false)
        view.isHapticFeedbackEnabled = false
        return ImageItem(view)
    }


    fun onGridChanged() {
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Replaces the list without notifying the RecyclerView; callers must trigger a refresh
     * afterwards.
     */
    fun setData(data: List<ImageDBItem>) {
        mData.clear()
        mData.addAll(data)
    }

    interface IImageItemClickListener {
        fun onItemClicked(imageItem: ImageDBItem)
        fun onItemLongPress(imageItem: ImageDBItem)
        fun onItemReleased()
    }


}
