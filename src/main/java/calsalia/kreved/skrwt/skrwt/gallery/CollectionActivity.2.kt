/*
 * Shows the images of one collection in a grid, where the user can sort them, change the column
 * count, preview an image with a long press and open an image in a pager. onCreate reads the
 * column count and sort index from CollectionPrefs and sets up the RecyclerView. If the intent
 * carries a collection item, it loads the images: getImagesList fills mData, sortImagesList orders
 * it in place, and the same list is handed to ImagesAdapter. The sort and columns buttons cycle
 * their value, store it in CollectionPrefs and refresh the views. An OK result from the pager is
 * passed back to this screen's caller.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.PermissionCheckingActivity
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.setDarkThemeIfNeeded
import calsalia.kreved.skrwt.skrwt.utils.dpToPx

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator

import butterknife.ButterKnife
import butterknife.OnClick

import com.chibatching.kotpref.KotprefModel

import kotlinx.android.synthetic.main.activity_collection.*

import java.io.File

class CollectionActivity : PermissionCheckingActivity(), ImagesAdapter.IImageItemClickListener {

    /**
     * Filled only once from getImagesList and afterwards only re-sorted in place; the adapter is
     * given this same list object.
     */
    private val mData: MutableList<ImageDBItem> = mutableListOf()
    private var mColumnsNumber: Int = 0
    /**
     * Set by onItemLongPress and cleared by onItemReleased; while it is set, the recycler's touch
     * listener consumes moves and turns ACTION_UP into a release.
     */
    private var mLongPressStarted: Boolean = false
    private lateinit var mSortMode: SortMode
    private lateinit var collectionItem: CollectionItem
    private lateinit var mAdapter: ImagesAdapter
    /**
     * Kept so that a release can cancel the preview load; it is null when no preview is loading.
     */
    private var mLoaderTask: BitmapLoaderTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDarkThemeIfNeeded(this)
        setContentView(R.layout.activity_collection)
        ButterKnife.bind(this)

        // Keep the preview background colour but make it half transparent
        val color = (image_container.background as ColorDrawable).color
        // Alpha 128 of 255 gives about half opacity and keeps the RGB of the layout colour; the
        // cast requires the background to be a ColorDrawable.
        image_container.setBackgroundColor(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)))

        mColumnsNumber = CollectionPrefs.column_number
        // The stored value is used as an index into SortMode.values(), so it must stay between 0
        // and 3; onSortButtonClick only ever writes an ordinal there.
        mSortMode = SortMode.values()[CollectionPrefs.sort_mode]
        mAdapter = ImagesAdapter(this)

        // While a long-press preview is shown, swallow moves and hide the preview on release
        recycler.setOnTouchListener { _, event ->
            if (mLongPressStarted) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_UP -> {
                        onItemReleased()
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_MOVE -> return@setOnTouchListener true
                }
            }
            false
        }
        recycler.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val manager = PreCachingLayoutManager(this, mColumnsNumber)
        manager.reverseLayout = true
        recycler.layoutManager = manager
        recycler.adapter = mAdapter
        recycler.addItemDecoration(SpaceItemDecorator(dpToPx(this, 1)))

        // Run before any data arrives so that the button labels and the span count match the
        // stored preferences from the start.
        updateWithCurrentColumnsNumber()
        updateWithCurrentSortMode()

        if (intent.hasExtra(COLLECTION_ITEM_KEY)) {
            collectionItem = intent.getParcelableExtra(COLLECTION_ITEM_KEY)
            loadImages()
        }
    }

    private fun loadImages() {
        checkReadWriteRightAndExecute(Runnable {
            // Images are fetched only on the first call; later calls, such as those from the sort
            // button, re-sort the list already held and notify the adapter.
            if (mData.isEmpty()) {
                mData.addAll(getImagesList(this, collectionItem))
            }
            sortImagesList(mData, mSortMode)
            mAdapter.setData(mData)
            mAdapter.notifyDataSetChanged()
        })
    }

    override fun onItemReleased() {
        mLongPressStarted = false
        mLoaderTask?.let {
            mLoaderTask!!.cancel(false)
            mLoaderTask = null
        }
        image_container.alpha = 1.0f
        // The preview fades out over 200 ms, and only when the fade ends is the container hidden
        // and the bitmap dropped from image_overlay.
        image_container.animate().alpha(0.0f).setDuration(200L).setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    image_container.visibility = View.GONE
                    image_overlay.setImageDrawable(null)
                }
    }

    override fun onItemLongPress(imageItem: ImageDBItem) {
        mLongPressStarted = true
        mLoaderTask = BitmapLoaderTask(image_overlay, this, 1024,
                { onBitmapLoaded() })
        // Nothing is shown until the task calls back into onBitmapLoaded.
        mLoaderTask!!.execute(imageItem)
    }

    private fun onBitmapLoaded() {
        image_container.visibility = View.VISIBLE
        // Alpha is reset to 0 before the 200 ms fade-in so the container always starts fully
        // transparent, whatever alpha it was left at.
        image_container.alpha = 0.0f
        image_container.animate().alpha(1.0f).setDuration(200L).setInterpolator(AccelerateInterpolator())
                .withEndAction { image_container.alpha = 1.0f }
    }

    override fun onItemClicked(imageItem: ImageDBItem) {
        Intent(this@CollectionActivity, ImagePagerActivity::class.java).apply{
            putExtra(ImagePagerActivity.KEY_ITEM, imageItem)
            putExtra(ImagePagerActivity.KEY_SORT_ORDER, mSortMode.ordinal)
            putExtra(ImagePagerActivity.KEY_COLLECTION_ITEM, collectionItem)
            if(isForResult()) {
                // Request code 19 is not checked in onActivityResult, so any RESULT_OK that comes
                // back is handled the same way.
                startActivityForResult( this@apply, 19)
            } else {
                startActivity(this)
            }
        }.also {
            overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short)
        }
    }

    @OnClick(R.id.left_button)
    internal fun onLeftButtonClick() {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result is forwarded unchanged to this activity's caller and this screen closes as
        // well; any other result leaves it open.
        if(resultCode == RESULT_OK) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onBackPressed() {
        // Leaving through back or the left button always reports RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        finish()
        overridePendingTransition(R.anim.slide_from_left_short, R.anim.slide_to_right)
    }

    @OnClick(R.id.sort_button)
    internal fun onSortButtonClick() {
        mSortMode = mSortMode.next()
        CollectionPrefs.sort_mode = mSortMode.ordinal
        updateWithCurrentSortMode()
        loadImages()
    }

    @OnClick(R.id.columns_button)
    internal fun onColumnsButtonClick() {
        // Cycles through 1 to 4: for example 3 gives 4, 4 gives 1 and 1 gives 2.
        mColumnsNumber = ( mColumnsNumber % 4 ) + 1
        CollectionPrefs.column_number = mColumnsNumber
        updateWithCurrentColumnsNumber()
    }

    private fun updateWithCurrentColumnsNumber() {
        columns_button.text = getString(R.string.square_symbol).repeat(mColumnsNumber)
        val layoutManager = recycler.layoutManager as GridLayoutManager
        layoutManager.spanCount = mColumnsNumber
        // The adapter is notified after the span count changes so it can react to the new grid.
        mAdapter.onGridChanged()
    }

    private fun updateWithCurrentSortMode() {
        sort_text.setText(mSortMode.text)
        sort_dir.setImageResource(mSortMode.icon)
    }


    object CollectionPrefs : KotprefModel() {
        override val kotprefName: String = "collection_view_prefs"

        /**
         * The column count defaults to 3, which the columns button turns into 4 on its first
         * press.
         */
        var column_number by intPrefVar(3)
        var sort_mode by intPrefVar()
    }

    companion object {

        val COLLECTION_ITEM_KEY = "collection_item"

        /**
         * Only items whose file exists are filled, and only the fields still at zero or below,
         * using File.lastModified and File.length; raw-file items are built from a path alone, so
         * they take their size and date from here.
         */
        private fun fillMissingData(data: List<ImageDBItem>) {
            data.forEach { item ->
                with(File(item.path)) {
                    if(exists()) {
                        if(item.modified <= 0L) {
                            item.modified =  lastModified()
                            logd("Modified: ${item.modified}")
                        }
                        if(item.size <= 0L) {
                            item.size =  length()
                            logd("Size: ${item.size}")
                        }
                    }
                }
            }
        }

        private fun listRawFiles(context: Context, item: CollectionItem): List<File> {
            val resolver = context.contentResolver
            val path = getCollectionPath(item, resolver)
            // A null collection path gives no raw files instead of an error.
            return if(path != null) listRawFiles(path) else emptyList()
        }

        fun getImagesList(context: Context, item: CollectionItem): List<ImageDBItem> {
            val accumulator = mutableListOf<ImageDBItem>()
            // Media-store images of the bucket come first, followed by the raw files found in the
            // collection's folder.
            if(item.hasBucketId) {
                accumulator.addAll(MediaListsUtil.getImagesList(context.contentResolver, item.bucketId).toMutableList())
            }
            accumulator.addAll(listRawFiles(context, item).map { file ->
                ImageDBItem(path = file.absolutePath, processedByUs = true)
            })
            fillMissingData(accumulator)
            return accumulator
        }



        fun listRawFiles(path: String): List<File> {
            val allowedExt = listOf("dng", "tif", "tiff")
            // Keeps non-directory files whose lowercased name ends in dng, tif or tiff; listFiles
            // returns null for a missing or unreadable folder, and that case becomes an empty
            // list.
            return (File(path).listFiles { file ->
                if (file.isDirectory)
                    return@listFiles false
                val name = file.name.toLowerCase()
                allowedExt.any { name.endsWith(it) }
            } ?: arrayOf<File>()).asList()
        }

        fun sortImagesList(data: MutableList<ImageDBItem>, mode: SortMode) {
            when(mode) {
                SortMode.SIZE_ASC -> {
                    // In every mode, lists of zero or one item are left alone, and the other lists
                    // are sorted in place by size or by modified time using a two-argument
                    // comparator.
                    if (data.size > 1) {
                        data.sortWith(Comparator { l, r ->
                            compareValues(r.size, l.size)
                        })
                    }
                }
                SortMode.SIZE_DESC ->     {
                    if (data.size > 1) {
                        data.sortWith(Comparator { l, r ->
                            compareValues(l.size, r.size)
                        })
                    }
                }
                SortMode.DATE_ASC ->       {
                    if (data.size > 1) {
                        data.sortWith(Comparator { l, r ->
                            compareValues(r.modified, l.modified)
                        })
                    }

                }
                SortMode.DATE_DESC ->     {
                    if (data.size > 1) {
                        data.sortWith(Comparator { l, r ->
                            compareValues(l.modified, r.modified)
                        })
                    }
                }
            }

        }

}

    enum class SortMode(val text: Int, val icon: Int) {
        DATE_ASC(R.string.date, R.drawable.xhdpi_gallery_sort_up_icon),
        DATE_DESC(R.string.date, R.drawable.xhdpi_gallery_sort_down_icon),
        SIZE_ASC(R.string.size, R.drawable.xhdpi_gallery_sort_up_icon),
        SIZE_DESC(R.string.size, R.drawable.xhdpi_gallery_sort_down_icon);


        /**
         * Wraps around in declaration order: DATE_ASC, DATE_DESC, SIZE_ASC, SIZE_DESC and then
         * back to DATE_ASC.
         */
        fun next(): SortMode = values()[(ordinal + 1) % values().size]

    }
}
