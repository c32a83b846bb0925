/*
 * Backs a RecyclerView list of photo collections that can show an optional Google Photos block (an
 * entry row at position 0 and a header at 1), then the album rows, then an albums header as the
 * last position. setData builds three structures: an id order list, a visibility list aligned
 * index by index with it, and an id-to-item map. In normal mode only visible albums are listed; in
 * sort mode every album is listed with an eye toggle, and drag moves swap entries in both lists.
 * pushOrder snapshots order and visibility so that popOrder can restore them, and thumbnails load
 * on a shared four-thread pool.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections
import java.util.concurrent.Executors

class CollectionsListAdapter(val hasGooglePhotos: Boolean, val itemClickListener: (CollectionItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ITouchHelperAdapter {

    companion object {
        val VIEW_TYPE_ITEM = 0
        var VIEW_TYPE_HEADER = 1
        var VIEW_TYPE_CUSTOM = 2
    }

    private var mDataOrder: MutableList<Long>? = null
    private var mDataVisibility: MutableList<Boolean>? = null
    private var mDataMap: MutableMap<Long, CollectionItem>? = null
    /**
     * Snapshot copies made by pushOrder; they stay null until pushOrder runs and are cleared again
     * by popOrder.
     */
    private var mShadowOrder: MutableList<Long>? = null
    private var mShadowVisibility: MutableList<Boolean>? = null
    private var mSortMode = false
    private val mExecutorService = Executors.newFixedThreadPool(4);

    var googlePhotosHandler: (() -> Unit)? = null
        set(value) {field = value}
    /**
     * Returns the adapter's own list, not a copy, so callers see later moves and toggles.
     */
    val dataOrder: List<Long>?
        get() {
            return mDataOrder
        }
    val dataVisibility: List<Boolean>?
        get() {
            return mDataVisibility
        }

    /**
     * A full refresh is needed because the item count, the row backgrounds and the eye controls
     * all depend on this flag.
     */
    fun setSortMode(sortMode: Boolean) {
        mSortMode = sortMode
        notifyDataSetChanged()
    }

    /**
     * Read once from the preferences when the adapter is built; later changes come only from the
     * eye toggle in onBindViewHolder.
     */
    private var googlePhotosVisible : Boolean = CollectionListPrefs.google_photos_visible

    /**
     * Linear search by id; it falls back to 0 when the id is absent.
     */
    private fun getIndexById(id: Long): Int {
        mDataOrder!!.indices.forEach { i -> if (mDataOrder!![i] == id) return i }
        return 0
    }

    /**
     * In normal mode the position counts only visible entries. For example, with visibility [true,
     * false, true], position 1 skips index 1 and returns the item at index 2. It returns null when
     * the position is past the last visible entry.
     */
    private fun getVisibleItem(position: Int): CollectionItem?
    {
        if (mSortMode)
            return mDataMap!!.get(mDataOrder!!.get(position))
        var index : Int = -1
        mDataOrder!!.indices.forEach { ii ->
            if (mDataVisibility!!.get(ii))
            {
                ++index
                if (index == position)
                    return mDataMap!!.get(mDataOrder!!.get(ii))
            }
        }
        return null
    }

    private fun getVisibleItemsNumber(): Int
    {
        if (mSortMode)
            return mDataOrder!!.size
        return mDataVisibility?.fold(0) { res, i -> if (i) res + 1 else res} ?: 0
    }

    /**
     * Sort mode uses a solid colour from the theme's color_dark attribute; otherwise the drawable
     * that bottom_button_style resolves to is used.
     */
    fun setViewBackground(v: View)
    {
        val theme = v.context.theme
        if (mSortMode)
        {
            val value = TypedValue()
            theme.resolveAttribute(R.attr.color_dark, value, true)
            v.setBackgroundColor(value.data)
        }
        else {
            val value = TypedValue()
            theme.resolveAttribute(R.attr.bottom_button_style, value, true)
            v.background = ContextCompat.getDrawable(v.context, value.resourceId)
        }
    }

    override fun getItemCount(): Int {
        var res = 0
        // The Google Photos rows also appear in sort mode when hidden, which keeps their eye
        // toggle reachable. Example: with Google Photos shown and 2 of 3 albums visible, the count
        // is 2 + 2 + 1 = 5.
        if (hasGooglePhotos && (googlePhotosVisible || mSortMode))
            res += 2
        if (mDataOrder != null)
            res += getVisibleItemsNumber() + 1 // 1 == header
        return res
    }

    override fun getItemViewType(position: Int): Int {
        var pos = position
        if (hasGooglePhotos && (googlePhotosVisible || mSortMode)) {
            if (pos == 0)
                return VIEW_TYPE_CUSTOM
            if (pos == 1)
                return VIEW_TYPE_HEADER
            pos -= 2
        }
        // After the two-row offset, the index just past the last album is the albums header.
        if (pos == getVisibleItemsNumber())
            return VIEW_TYPE_HEADER
        return VIEW_TYPE_ITEM
    }

    @DrawableRes
    private fun resolveEyeResource(view: View): Int {
        val theme = view.context.theme
        val value = TypedValue()
        theme.resolveAttribute(R.attr.eye_invisible_icon, value, true)
        return value.resourceId
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var pos = position
        // Holders are recycled, so any listener from an earlier binding is dropped before this row
        // is bound.
        holder.itemView.setOnClickListener(null)
        if (hasGooglePhotos && (googlePhotosVisible || mSortMode)) {
            if (pos == 1) { // header
                (holder.itemView as TextView).setText(R.string.google_photos)
                return
            }
            if (pos == 0) {
                setViewBackground(holder.itemView)
                (holder as CustomCollectionViewHolder).text.setText(R.string.pick_from_google_photos)
                val icon = holder.icon
                icon.setImageDrawable(GooglePhotosHelper.getGooglePhotosIcon())
                val padding = icon.getResources().getDimension(R.dimen.google_photos_icon_padding).toInt()
                icon.setPadding(padding, padding, padding, padding)

                val eye = holder.eye
                eye.setImageResource(if (googlePhotosVisible) R.drawable.xhdpi_gallery_visible_icon else R.drawable.xhdpi_gallery_not_visible_icon)
                holder.updateWithSortMode(mSortMode)
                if (!mSortMode)
                    holder.itemView.setOnClickListener { v -> googlePhotosHandler?.invoke() }
                else
                    eye.setOnClickListener { v ->
                        googlePhotosVisible = !googlePhotosVisible
                        eye.setImageResource(if (googlePhotosVisible) R.drawable.xhdpi_gallery_visible_icon else R.drawable.xhdpi_gallery_not_visible_icon)
                        CollectionListPrefs.google_photos_visible = googlePhotosVisible
                    }
                return
            }
            pos -= 2
        }

        if (pos == getVisibleItemsNumber()) // header
        {
            (holder.itemView as TextView).setText(R.string.albums)
            return
        } else {
            setViewBackground(holder.itemView)
            val vh = holder as CollectionsListViewHolder
            val item: CollectionItem? = getVisibleItem(pos)
            if (item != null) {
                vh.text.text = item.albumName
                // Clears the recycled image and padding before the asynchronous load, so the row
                // does not show another album's thumbnail.
                vh.icon.setImageResource(0)
                vh.icon.setPadding(0, 0, 0, 0)
                // The tag records which item this view was last bound to.
                vh.icon.tag = item
                mExecutorService.submit(ImageSmallLoaderTask(vh.icon, item))

                vh.updateWithSortMode(mSortMode)
                var eye = vh.eye
                eye.setImageResource(if (mDataVisibility!!.get(pos)) R.drawable.xhdpi_gallery_visible_icon else resolveEyeResource(vh.itemView))
                if (mSortMode) {
                    // The id is captured instead of the position, because a later move can change
                    // the index. getIndexById finds the current index when the eye is clicked.
                    val v = mDataOrder!!.get(pos);
                    vh.eye.setOnClickListener (View.OnClickListener { eye ->
                        val index = getIndexById(v)
                        val new_value = !mDataVisibility!!.get(index)
                        (eye as ImageView).setImageResource(if (new_value) R.drawable.xhdpi_gallery_visible_icon else resolveEyeResource(vh.itemView))
                        mDataVisibility!!.set(index, new_value)
                    })
                } else
                    vh.itemView.setOnClickListener() { v -> itemClickListener.invoke(item) }
            }
        }
    }

    /**
     * Returns null for any view type other than the three constants.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        if (viewType == VIEW_TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.collection_header_item, parent, false)
            return HeaderViewHolder(itemView)
        }
        if (viewType == VIEW_TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.collection_list_item, parent, false)
            itemView.setHapticFeedbackEnabled(false)
            return CollectionsListViewHolder(itemView)
        }
        if (viewType == VIEW_TYPE_CUSTOM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.collection_list_item, parent, false)
            itemView.setHapticFeedbackEnabled(false)
            return CustomCollectionViewHolder(itemView)
        }
        return null
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        var fromIndex = fromPosition
        var toIndex = toPosition
        // The offset of 2 matches the Google Photos rows, which sort mode shows whenever
        // hasGooglePhotos is set.
        if (hasGooglePhotos)
        {
            fromIndex = fromPosition - 2
            toIndex = toPosition - 2
        }
        // Both lists are swapped together so that each id keeps its visibility flag.
        Collections.swap(mDataOrder!!, fromIndex, toIndex)
        Collections.swap(mDataVisibility!!, fromIndex, toIndex)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Restores the lists saved by the last pushOrder, using copies so the snapshot is not changed
     * afterwards. The shadows are cleared, so a second call only refreshes. The item map is left
     * as it is.
     */
    public fun popOrder() {
        if (mShadowOrder != null) {
            mDataOrder = ArrayList(mShadowOrder!!)
            mShadowOrder = null
        }
        if (mShadowVisibility != null) {
            mDataVisibility = ArrayList(mShadowVisibility!!)
            mShadowVisibility = null;
        }
        notifyDataSetChanged()
    }

    /**
     * Lists that are still null are not saved, and any earlier snapshot of them is kept.
     */
    public fun pushOrder() {
        if (mDataOrder != null) {
            mShadowOrder = ArrayList(mDataOrder!!)
        }
        if (mDataVisibility != null) {
            mShadowVisibility = ArrayList(mDataVisibility!!)
        }
    }

    fun setData(data: List<CollectionItem>) {
        // The saved order and visibility lists are read together and used in parallel by index.
        val order = CollectionListPrefs.orderList
        val visibility = CollectionListPrefs.visibilityList

        mDataOrder = ArrayList()
        mDataVisibility = ArrayList()
        mDataMap = mutableMapOf()

        // With no saved layout, albums keep the order of data and all of them are visible.
        if (order == null || visibility == null) {
            data.forEach {
                mDataOrder!!.add(it.bucketId)
                mDataVisibility!!.add(true)
                mDataMap!!.put(it.bucketId, it)
            }
            return
        }

        // mutableMapOf keeps insertion order, so albums left over after the saved order are
        // appended in the order they have in data. Example: saved order [5, 3] with visibility
        // [false, true] and data ids [3, 7, 5] gives order [5, 3, 7] and visibility [false, true,
        // true].
        val dataMap: MutableMap<Long, CollectionItem> = mutableMapOf()
        data.forEach { dataMap[it.bucketId] = it }
        order.indices.forEach { i ->
            val id = order.get(i)
            // remove both looks up the id and marks it as used. Saved ids that are no longer in
            // data are dropped, and a repeated saved id is added only once.
            dataMap.remove(id)?.let {
                mDataOrder!!.add(id)
                mDataVisibility!!.add(visibility.get(i))
                mDataMap!!.put(id, it)
            }
        }
        // items not present in the saved order are appended as visible
        dataMap.forEach { (id, item) ->
            mDataOrder!!.add(id)
            mDataVisibility!!.add(true)
            mDataMap!!.put(id, item)
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Used for the Google Photos entry row. It reuses the album layout and its text, icon and eye
     * views.
     */
    inner class CustomCollectionViewHolder(view: View): CollectionsListViewHolder(view) {
    }
}
