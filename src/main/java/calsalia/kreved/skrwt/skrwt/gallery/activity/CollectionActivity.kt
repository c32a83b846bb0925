/*
 * Shows the images of one album as a grid and lets the user change the column count and the sort
 * order, both kept in CollectionPrefs. onCreate reads the prefs and sets up the grid. When an
 * album came in the intent, loadImages fills items once through getImagesList, sorts it and hands
 * it to the adapter; later sort changes only re-sort that same list. A long-press shows a large
 * thumbnail over the grid until the finger lifts. A tap opens ImagePagerActivity, whose RESULT_OK
 * is passed back to this screen's caller before this screen closes.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.activity.PermissionActivity
import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem
import calsalia.kreved.skrwt.skrwt.gallery.ImageAdapter
import calsalia.kreved.skrwt.skrwt.gallery.MediaItem
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil
import calsalia.kreved.skrwt.skrwt.gallery.PreCachingLayoutManager
import calsalia.kreved.skrwt.skrwt.gallery.SpacingDecoration
import calsalia.kreved.skrwt.skrwt.gallery.ThumbnailLoadTask
import calsalia.kreved.skrwt.skrwt.gallery.getCollectionPath
import calsalia.kreved.skrwt.skrwt.logDebug
import calsalia.kreved.skrwt.skrwt.setDarkThemeIfNeeded
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.dpToPx

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chibatching.kotpref.KotprefModel

import kotlinx.coroutines.launch

import java.io.File
import java.io.FileFilter
import java.util.Comparator

class CollectionActivity : PermissionActivity(), ImageAdapter.OnImageActionListener {
    private val imageList: RecyclerView by lazy { findViewById(R.id.image_list) }
    private val imageContainer: FrameLayout by lazy { findViewById(R.id.image_container) }
    private val imageOverlay: ImageView by lazy { findViewById(R.id.image_overlay) }
    private lateinit var adapter: ImageAdapter
    /**
     * Set only while a long-press preview loads; it is cancelled and cleared on release.
     */
    private var thumbnailTask: ThumbnailLoadTask? = null
    /**
     * Span count; onColumnsButtonClick keeps it in 1..4, but on start the stored pref is used as
     * it is.
     */
    private var columns: Int = 0
    private lateinit var sortMode: SortMode
    /**
     * Cache of the album's items, loaded once; the adapter gets this same list, and sorting
     * rearranges it in place.
     */
    private val items = arrayListOf<MediaItem>()
    private var collectionItem: AlbumItem? = null
    /**
     * True from a long-press until the finger lifts; the touch listener in onCreate reads it to
     * swallow moves.
     */
    private var longPressActive: Boolean = false

    /**
     * Made visible at zero alpha first, so the 200 ms animation always starts from transparent.
     */
    private fun fadeInImageContainer() {
        imageContainer.visibility = View.VISIBLE
        imageContainer.alpha = 0f
        imageContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { imageContainer.alpha = 1f }
    }

    /**
     * Runs only after storage permission is granted; the coroutine queries the album only when
     * items is empty, so a sort change reuses the loaded list and just re-sorts it before the full
     * adapter refresh.
     */
    private fun loadImages() {
        requestStoragePermissions {
            lifecycleScope.launch {
                if (items.isEmpty()) {
                    val item = collectionItem
                    item?.let { items.addAll(getImagesList(this@CollectionActivity, it)) }
                }
                sortItems(items, sortMode)
                adapter.setItems(items)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A RESULT_OK from the pager is forwarded unchanged to this activity's caller and this
        // screen closes too; other results leave it open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data)
            finish()
        }
    }

    /**
     * Always reports RESULT_CANCELED and plays the slide-right transition, which the left button
     * reuses.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        overridePendingTransition(R.anim.slide_from_left_short, R.anim.slide_to_right)
    }

    fun onColumnsButtonClick(view: View) {
        // Cycles 1, 2, 3, 4 and back to 1: with columns at 4, (4 % 4) + 1 = 1.
        columns = (columns % 4) + 1
        CollectionPrefs.column_number = columns
        applyColumns()
    }

    private fun applyColumns() {
        val squareSymbol = getString(R.string.square_symbol)
        val columnsView = findViewById<TextView>(R.id.columns_button)
        // The label shows one square symbol per column, e.g. three symbols for three columns.
        columnsView.text = squareSymbol.repeat(columns)
        (imageList.layoutManager as GridLayoutManager).spanCount = columns
        adapter.notifyItemsCleared()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDarkThemeIfNeeded(this)
        setContentView(R.layout.activity_collection)

        // Keeps the layout's background color but at alpha 128, so the grid shows through behind
        // the preview; the cast needs a plain color background.
        val color = (imageContainer.background as ColorDrawable).color
        val argb = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))
        imageContainer.setBackgroundColor(argb)

        columns = CollectionPrefs.column_number
        // The stored sort_mode must be a valid ordinal, 0 to 3, or this index throws.
        sortMode = SortMode.values()[CollectionPrefs.sort_mode]
        adapter = ImageAdapter(this)
        // While a preview is shown, moves are swallowed and releasing closes it
        imageList.setOnTouchListener { _, event ->
            if (longPressActive) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP -> {
                        onImageTouchReleased()
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }
        // Right-to-left direction together with reverseLayout lays items out from the bottom, with
        // columns filled from the right.
        imageList.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val layoutManager = PreCachingLayoutManager(this, columns)
        layoutManager.reverseLayout = true
        imageList.layoutManager = layoutManager
        imageList.adapter = adapter
        val spacing = dpToPx(this, 1)
        imageList.addItemDecoration(SpacingDecoration(spacing))
        // applyColumns needs the layout manager set above; applySortMode only updates the labels.
        applyColumns()
        applySortMode()
        // Without a collection_item extra nothing is loaded and the grid stays empty.
        if (intent.hasExtra("collection_item")) {
            collectionItem = intent.getParcelableExtra("collection_item")
            loadImages()
        }
    }

    private fun applySortMode() {
        val sortModeView = findViewById<TextView>(R.id.sort_text)
        sortModeView.setText(sortMode.textRes)
        val sortDirView = findViewById<ImageView>(R.id.sort_dir)
        sortDirView.setImageResource(sortMode.iconRes)
    }

    fun onLeftButtonClick(view: View) {
        onBackPressed()
    }

    fun onSortButtonClick(view: View) {
        // The new mode is saved before loadImages, which re-sorts the cached items.
        sortMode = sortMode.next()
        CollectionPrefs.sort_mode = sortMode.ordinal
        applySortMode()
        loadImages()
    }

    override fun onImageTouchReleased() {
        longPressActive = false
        // cancel(false) does not interrupt work that is already running.
        thumbnailTask?.let {
            it.cancel(false)
            thumbnailTask = null
        }
        // Starts from full alpha so the fade-out is visible; the overlay image is cleared only
        // when the container is hidden at the end.
        imageContainer.alpha = 1f
        imageContainer.animate()
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    imageContainer.visibility = View.GONE
                    imageOverlay.setImageDrawable(null)
                }
    }

    override fun onImageClick(imageItem: MediaItem) {
        val intent = Intent(this, ImagePagerActivity::class.java)
        intent.putExtra(ImagePagerActivity.itemKey, imageItem)
        intent.putExtra(ImagePagerActivity.sortOrderKey, sortMode.ordinal)
        intent.putExtra(ImagePagerActivity.collectionItemKey, collectionItem)
        // When this screen was launched for a result, the pager is too, so its RESULT_OK reaches
        // onActivityResult and is passed up.
        if (isLaunchedForResult) {
            startActivityForResult(intent, 19)
        } else {
            startActivity(intent)
        }
        overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short)
    }

    override fun onImageLongClick(imageItem: MediaItem) {
        longPressActive = true
        // The container fades in only from the task's callback, so nothing shows until the
        // thumbnail task calls it; longPressActive is already set, so moves are swallowed
        // meanwhile.
        thumbnailTask = ThumbnailLoadTask(imageOverlay, this, 1024) { fadeInImageContainer() }
        thumbnailTask?.execute(imageItem)
    }

    /**
     * Stored under collection_view_prefs; the defaults are 3 columns and sort_mode 0, which is
     * DATE_ASC.
     */
    internal object CollectionPrefs : KotprefModel() {
        override val kotprefName = "collection_view_prefs"
        var column_number by intPref(3)
        var sort_mode by intPref(0)
    }

    enum class SortMode(val textRes: Int, val iconRes: Int) {
        DATE_ASC(R.string.date, R.drawable.xhdpi_gallery_sort_up_icon),
        DATE_DESC(R.string.date, R.drawable.xhdpi_gallery_sort_down_icon),
        SIZE_ASC(R.string.size, R.drawable.xhdpi_gallery_sort_up_icon),
        SIZE_DESC(R.string.size, R.drawable.xhdpi_gallery_sort_down_icon);

        /**
         * Wraps around: SIZE_DESC has ordinal 3, and (3 + 1) % 4 = 0 gives DATE_ASC.
         */
        fun next(): SortMode = values()[(ordinal + 1) % values().size]
    }

    companion object {
        /**
         * Touches only files that exist on disk: a non-positive dateTaken becomes the file's
         * last-modified time in milliseconds, a non-positive size becomes its length, and isLocal
         * is set from the extension, so a MediaStore JPEG ends up false.
         */
        private fun fillFileInfo(list: MutableList<MediaItem>) {
            val rawExtensions = listOf("dng", "tif", "tiff")
            list.forEach { item ->
                val file = File(item.path)
                if (file.exists()) {
                    if (item.dateTaken <= 0L) {
                        item.dateTaken = file.lastModified()
                        logDebug("Modified: ${item.dateTaken}")
                    }
                    if (item.size <= 0L) {
                        item.size = file.length()
                        logDebug("Size: ${item.size}")
                    }
                    // This match ignores case, like ExtensionFileFilter, which lowercases
                    // the name first, so "IMG.DNG" is matched in both places.
                    item.isLocal = rawExtensions.any { item.path.endsWith(it, ignoreCase = true) }
                }
            }
        }

        private fun listRawFiles(context: Context, item: AlbumItem): List<File> {
            val resolver = context.contentResolver
            val path = item.getCollectionPath(resolver)
            // A null folder path from getCollectionPath yields no raw files.
            return if (path != null) listImages(path) else emptyList()
        }

        suspend fun getImagesList(context: Context, item: AlbumItem): List<MediaItem> {
            return ArrayList<MediaItem>().apply {
                // MediaStore items come first (albums with a bucket id), then raw files found in
                // the album folder or, without a bucket id, in the RAW directory.
                if (item.hasBucketId) {
                    addAll(MediaListsUtil.getImagesList(context.contentResolver, item.bucketId).toMutableList())
                }
                // Paths already added from MediaStore, so a raw file found in both places appears
                // once, as its MediaStore entry.
                val listed = map { it.path }.toSet()
                addAll(listRawFiles(context, item).filter { it.absolutePath !in listed }.map { file ->
                    MediaItem(path = file.absolutePath, isLocal = true)
                })
                // Runs over both groups, filling in the dates and sizes the comparators sort by.
                fillFileInfo(this)
            }
        }

        fun listImages(path: String): List<File> {
            val rawExtensions = listOf("dng", "tif", "tiff")
            // listFiles returns null when the path is not a readable directory; that case gives an
            // empty list.
            return (File(path).listFiles(ExtensionFileFilter(rawExtensions)) ?: emptyArray()).toList()
        }

        fun sortItems(data: MutableList<MediaItem>, mode: SortMode) {
            // Lists of zero or one item are left alone; sortWith is stable, so items with equal
            // keys keep their relative order.
            if (data.size > 1) {
                when (mode) {
                    SortMode.DATE_ASC -> data.sortWith(DateDescComparator())
                    SortMode.DATE_DESC -> data.sortWith(DateAscComparator())
                    SortMode.SIZE_ASC -> data.sortWith(SizeDescComparator())
                    SortMode.SIZE_DESC -> data.sortWith(SizeAscComparator())
                }
            }
        }

        class ExtensionFileFilter(private val extensions: List<String>) : FileFilter {
            override fun accept(file: File): Boolean {
                // Directories are rejected even when named like an image, e.g. a folder called
                // x.dng; for files, "A.TIF" lowercases to "a.tif" and matches "tif".
                return if (file.isDirectory) {
                    false;
                } else {
                    val fName = file.name.lowercase()
                    extensions.any { fName.endsWith(it) }
                }
            }
        }

        class SizeAscComparator : Comparator<MediaItem> {
            override fun compare(o: MediaItem, o1: MediaItem): Int {
                // compareValues orders the Long sizes ascending; the Desc variants swap the
                // arguments to reverse the order.
                return compareValues(o.size, o1.size);
            }
        }

        class SizeDescComparator : Comparator<MediaItem> {
            override fun compare(o: MediaItem, o1: MediaItem): Int {
                return compareValues(o1.size, o.size);
            }
        }

        class DateAscComparator : Comparator<MediaItem> {
            override fun compare(o: MediaItem, o1: MediaItem): Int {
                // Orders by dateTaken, which fillFileInfo may have filled from the file's
                // modification time.
                return compareValues(o.dateTaken, o1.dateTaken);
            }
        }

        class DateDescComparator : Comparator<MediaItem> {
            override fun compare(o: MediaItem, o1: MediaItem): Int {
                return compareValues(o1.dateTaken, o.dateTaken);
            }
        }

    }

}
