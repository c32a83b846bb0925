/*
 * Binds gallery MediaItems to grid cells. If a thumbnail is already in the memory cache it is
 * shown at once; otherwise a ThumbnailTask is submitted to a background pool. The holder keeps
 * that task's Future, so a recycled cell cancels its old load before it queues a new one. The
 * view's tag is set to the item being bound. Clicks, long clicks and touch releases go to the
 * OnImageActionListener.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.collection.LruCache
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ImageAdapter(private val listener: OnImageActionListener) : RecyclerView.Adapter<ImageViewHolder>() {

    interface OnImageActionListener {
        fun onImageClick(item: MediaItem)
        fun onImageTouchReleased()
        fun onImageLongClick(item: MediaItem)
    }

    private val items: ArrayList<MediaItem> = ArrayList()
    private val bitmapCache: LruCache<String, Bitmap>
    private companion object {
        // These pools live in the companion object, so all adapter instances share the same
        // four-thread pool and the same single-thread pool.
        private val fixedPool: ExecutorService = Executors.newFixedThreadPool(4)
        private val singlePool: ExecutorService = Executors.newSingleThreadExecutor()
    }

    init {
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // The cache gets a quarter of the heap, in kilobytes. For example, a 256 MB heap is 262144
        // KB, and 262144 / 4 gives 65536 KB.
        val cacheSize = maxMemory / 4

        Log.d("CACHE SIZE", cacheSize.toString())
        // Cache size is measured in kilobytes
        bitmapCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Entries are measured in kilobytes to match cacheSize. For example, a 512x512
            // ARGB_8888 bitmap counts as 1024.
            override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ImageViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_image, viewGroup, false)
        view.isHapticFeedbackEnabled = false
        return ImageViewHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ImageViewHolder, pos: Int) {
        val item = items[pos]

        // by default no 'item' object in view tag here
        holder.imageView.tag = null
        holder.imageView.setImageResource(0)

        // Cancels, with interruption, the load started for this cell's previous item before a new
        // load can be queued.
        holder.loadTask?.let {
            it.cancel(true)
            holder.loadTask = null
        }

        if (item.isLocal) {
            val lowPath = item.path.lowercase()
            holder.labelView.text = if (lowPath.endsWith(".dng")) "RAW" else "TIFF"
        }
        holder.labelView.visibility = if (item.isLocal) View.VISIBLE else View.GONE

        holder.imageView.tag = item
        var memBitmap: Bitmap? = bitmapCache.get(item.key)

        if (memBitmap != null) {
            holder.imageView.setImageBitmap(memBitmap)
        } else {
            // A local item whose mini cache file is not newer than the original goes to the
            // single-thread pool. Every other cache miss uses the four-thread pool.
            val pool = if (item.isLocal && !isCacheOutdated(item)) singlePool else fixedPool

            holder.loadTask = pool.submit(ThumbnailTask(holder.imageView, item, bitmapCache))
        }

        holder.itemView.setOnClickListener { listener.onImageClick(item) }
        holder.itemView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP)
                listener.onImageTouchReleased()

            // Returning false leaves the event unconsumed, so click and long-click handling still
            // run.
            false
        }
        holder.itemView.setOnLongClickListener {
            listener.onImageLongClick(item)

            true
        }
    }

    private fun isCacheOutdated(item: MediaItem): Boolean {
        val cacheFile = ThumbnailCache.getMiniFile(item.key)
        val origFile = File(item.path)
        // File.lastModified returns 0 for a missing file, so a missing cache file gives false
        // here.
        return cacheFile.lastModified() > origFile.lastModified()
    }

    fun notifyItemsCleared() {
        notifyItemRangeChanged(0, itemCount)
    }

    fun setItems(data: MutableList<MediaItem>) {
        items.clear()
        // Does not notify the adapter, so callers must trigger a refresh themselves.
        items.addAll(data)
    }

    override fun getItemCount(): Int = items.size
}
