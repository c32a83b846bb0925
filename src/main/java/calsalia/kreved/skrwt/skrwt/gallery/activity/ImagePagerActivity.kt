/*
 * Shows a collection's images in a swipeable pager, opened at one chosen image, and lets the user
 * send that image on to an editing screen. After storage permission is granted, loadItems reads
 * the album and sort order from the intent, sorts and reverses the list, fills items and only then
 * builds the pager. Taps on the pager either turn pages or toggle an overlay whose EXIF fields are
 * refilled each time it opens. The import button slides in a theme-specific transition screen, and
 * then either returns the file URI to the caller or starts the editor; onResume removes that
 * screen on return.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.activity.PermissionActivity
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity
import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem
import calsalia.kreved.skrwt.skrwt.gallery.GalleryPageFragment
import calsalia.kreved.skrwt.skrwt.gallery.MediaItem
import calsalia.kreved.skrwt.skrwt.gallery.clear
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity
import calsalia.kreved.skrwt.skrwt.setDarkThemeIfNeeded
import calsalia.kreved.skrwt.skrwt.currentTheme
import calsalia.kreved.skrwt.skrwt.util.AnimationAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Callers must put the three extras named by itemKey, sortOrderKey and collectionItemKey,
 * otherwise loadItems throws once permission is granted.
 */
class ImagePagerActivity : PermissionActivity() {

    /**
     * Flipped by toggleOverlay and reset to false on any page change; while true, taps only close
     * the overlay and the back and import buttons are not clickable.
     */
    private var overlayVisible = false

    /**
     * Empty until loadItems finishes; its positions are the pager's page indices, so arrows, taps,
     * EXIF lookups and the import all index into it by pager.currentItem.
     */
    private var items: MutableList<MediaItem> = mutableListOf()
    /**
     * Non-null from an import until the next onResume removes it from the container.
     */
    private var transitionView: View? = null
    private val pager: ViewPager by lazy { findViewById(R.id.pager) }
    private val container: RelativeLayout by lazy { findViewById(R.id.container) }
    private val back_button: TextView by lazy { findViewById(R.id.back_button) }
    private val import_button: TextView by lazy { findViewById(R.id.import_button) }
    private val left_arrow: ImageView by lazy { findViewById(R.id.left_arrow) }
    private val right_arrow: ImageView by lazy { findViewById(R.id.right_arrow) }

    /**
     * Before loading finishes, items is empty and currentItem 0 is not below its size, so an early
     * import press does nothing.
     */
    fun startTransition() {
        val fragment = pager.currentItem
        if (fragment >= items.size) return

        val uri = Uri.fromFile(File(items[fragment].path))
        val skrwtClass = currentTheme.activityClass
        // For example, a theme whose activity class is MRRWActivity gets the mirror transition
        // layout, and any class other than the two listed gets the default one.
        val layoutId = when (skrwtClass) {
            MRRWActivity::class.java -> R.layout.transition_screen_mrrw
            FourPointActivity::class.java -> R.layout.transition_screen_4pnts
            else -> R.layout.transition_screen_skrwt
        }

        // Inflated without a parent, so the layout params are set here to fill the container.
        transitionView = layoutInflater.inflate(layoutId, null).apply {
           layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }.also {
            container.addView(it)
        }

        val animation = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in).apply {
            setAnimationListener(object : AnimationAdapter() {
                override fun onAnimationEnd(animation: Animation) {
                    // A caller waiting for a result gets the file URI and the pager closes;
                    // otherwise the editor starts and this activity stays underneath, which is why
                    // onResume clears the transition view.
                    if (isLaunchedForResult) {
                        val resultIntent = Intent().apply {
                            data = uri
                        }
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        val intent = Intent(this@ImagePagerActivity, skrwtClass).apply {
                            data = uri
                        }
                        startActivity(intent)
                    }
                    overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)
                }
            })
        }
        // The non-null assertion holds because transitionView was assigned just above.
        transitionView!!.startAnimation(animation)
    }

    fun toggleOverlay() {
        overlayVisible = !overlayVisible
        updateOverlay()
    }

    /**
     * Opening refills the EXIF fields before the fade-in so they match the current page. Closing
     * only fades alpha to 0 and leaves the overlay VISIBLE.
     */
    private fun updateOverlay() {
        if (overlayVisible) {
            updateExifViews()

            findViewById<View>(R.id.overlay).apply {
                visibility = View.VISIBLE
                alpha = 0f
                animate()
                        .alpha(1f)
            }
        }
        else {
            findViewById<View>(R.id.overlay).apply {
                alpha = 1f
                animate()
                        .alpha(0f)
            }
        }

        findViewById<View>(R.id.overlay).animate()
                .setDuration(200)

        back_button.apply {
            isClickable = !overlayVisible
        }
        import_button.apply {
            isClickable = !overlayVisible
        }
    }

    /**
     * RESULT_CANCELED tells a caller waiting for a result that no image was chosen; the back
     * button and a downward fling also go through here.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        overridePendingTransition(R.anim.slide_from_left_short, R.anim.slide_to_right)
    }

    /**
     * Runs in lifecycleScope after permission. Each missing extra throws IllegalStateException.
     * The sort extra is an ordinal into SortMode.values(), so 1 selects the second constant and an
     * index past the end throws.
     */
    suspend fun loadItems() {
        if (!intent.hasExtra(COLLECTION_ITEM_KEY)) {
            throw IllegalStateException("Parameter \"KEY_COLLECTION_ITEM\" should be passed to activity!")
        }
        if (!intent.hasExtra(ITEM_KEY)) {
            throw IllegalStateException("Parameter \"KEY_ITEM\" should be passed to activity!")
        }
        if (!intent.hasExtra(SORT_ORDER_KEY)) {
            throw IllegalStateException("Parameter \"KEY_SORT_ORDER\" should be passed to activity!")
        }
        val item = intent.getParcelableExtra<MediaItem>(ITEM_KEY)!!
        val sortOrderIndex = intent.getIntExtra(SORT_ORDER_KEY, 0)
        val sortMode = CollectionActivity.SortMode.values()[sortOrderIndex]
        Log.d("SORT MODE", sortMode.toString())
        val collectionItem = intent.getParcelableExtra<AlbumItem>(COLLECTION_ITEM_KEY)!!
        val loaded = CollectionActivity.getImagesList(this, collectionItem).toMutableList()
        CollectionActivity.sortItems(loaded, sortMode)
        // The pager shows items in the reverse of the order CollectionActivity.sortItems leaves them.
        loaded.reverse()
        items.addAll(loaded)
        setupPager(item)
    }

    private fun setupPager(item: MediaItem) {
        // Matched by path, because the item from the intent is a new parceled object and not one
        // of the loaded instances.
        val index = items.indexOfFirst { it.path == item.path }
        // The adapter has to be set before currentItem, or the page index has no pages to apply
        // to.
        pager.adapter = PagerAdapter(supportFragmentManager)
        pager.currentItem = index
        // On each page change, the fragment's indicator and the arrows are updated, and an open
        // overlay is closed so it never shows the previous image's EXIF data.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                val f = (pager.adapter as? PagerAdapter)?.getFragment(i)
                (f as? GalleryPageFragment)?.showIndicatorIfNeeded()
                updateArrows(i)
                if (overlayVisible) {
                    overlayVisible = false
                    updateOverlay()
                }
            }
        })
        // The listener fires only on later changes, so the arrows for the starting page are set
        // here.
        updateArrows(index)
        val gestureListener = GestureListener()
        val gestureDetector = GestureDetectorCompat(this, gestureListener)
        pager.setOnTouchListener(TouchListener(gestureDetector))
    }

    /**
     * With 5 items, position 0 hides the left arrow and position 4 hides the right one; with a
     * single item, both are hidden.
     */
    private fun updateArrows(position: Int) {
        left_arrow.apply {
            visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        }
        right_arrow.apply {
            visibility = if (position == items.size - 1) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * The buttons are wired at once, but items load only inside the permission callback, and a
     * coroutine is launched because loadItems is a suspend function.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDarkThemeIfNeeded(this)
        setContentView(R.layout.activity_image_pager)
        back_button.apply {
            setOnClickListener {
                onBackPressed()
            }
        }
        import_button.apply {
            setOnClickListener {
                startTransition()
            }
        }
        requestStoragePermissions {
            lifecycleScope.launch {
                loadItems()
            }
        }
    }

    /**
     * Coming back from the editor removes the leftover transition screen so the pager is visible
     * again.
     */
    override fun onResume() {
        super.onResume()
        if (transitionView != null) {
            container.removeView(transitionView)
            transitionView = null
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (!overlayVisible) {
                // taps on the side margins page left or right, elsewhere they toggle the overlay
                val margin = resources.getDimensionPixelSize(R.dimen.pager_margin)
                // With a margin of 48 px and a pager 1080 px wide, a tap at x = 20 goes back and a
                // tap at x = 1050 goes forward, unless the pager is already at that end, in which
                // case the tap toggles the overlay.
                return if (e.x < margin && pager.currentItem > 0) {
                    pager.setCurrentItem(pager.currentItem - 1, false)
                    true
                } else if (e.x > pager.width - margin && pager.currentItem < items.size - 1) {
                    pager.setCurrentItem(pager.currentItem + 1, false)
                    true
                } else {
                    toggleOverlay()
                    true
                }
            } else {
                // While the overlay is shown, any tap only hides it and never turns a page.
                toggleOverlay()
            }
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // a mostly vertical swipe down closes the pager
            val deltaX = Math.abs(e1.x - e2.x)
            // A fling 250 px down with 30 px of sideways drift closes the pager; 250 px down with
            // 60 px of drift does not. The fling counts as handled either way.
            if (e2.y - e1.y >= 200 && deltaX < 50) {
                onBackPressed()
                return true
            }
            return true
        }
    }

    /**
     * Returning false lets the ViewPager still get every event for its own swiping, while the
     * detector only watches the same stream.
     */
    private class TouchListener(private val gestureDetector: GestureDetectorCompat) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            return false
        }
    }

    /**
     * Page count follows items, and each page's fragment is built from the item at that position.
     */
    private inner class PagerAdapter(fm: FragmentManager) : CachedFragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): GalleryPageFragment {
            return GalleryPageFragment.Companion.newInstance(items[position])
        }
    }

    /**
     * All ten fields are cleared first so the previous image's values don't stay where this image
     * lacks a tag. Size is in MiB: 3,145,728 bytes gives "3.00 mb". Any exception while reading
     * EXIF is logged and recorded, and fields set before the failure keep their values.
     */
    private fun updateExifViews() {
        val item = items[pager.currentItem]
        val imagePath = item.path
        listOf(
                findViewById<TextView>(R.id.vendor),
                findViewById<TextView>(R.id.model),
                findViewById<TextView>(R.id.shutterspeed),
                findViewById<TextView>(R.id.aperture),
                findViewById<TextView>(R.id.iso),
                findViewById<TextView>(R.id.resolution),
                findViewById<TextView>(R.id.date),
                findViewById<TextView>(R.id.time),
                findViewById<TextView>(R.id.file_size),
                findViewById<TextView>(R.id.filename_view)
        ).forEach {
            it.clear()
        }
        val sizeMb = item.size / (1024f * 1024f)
        findViewById<TextView>(R.id.file_size).text = "%.2f mb".format(sizeMb)
        findViewById<TextView>(R.id.filename_view).text = File(item.path).name
        try {
            readExifData(imagePath)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun readExifData(imagePath: String) {
        val exif = ExifInterface(imagePath)
        findViewById<TextView>(R.id.vendor_model).text = "${exif.getAttribute("Make")} ${exif.getAttribute("Model")}"
        exif.getAttribute("ExposureTime")?.let {
            try {
                val time = it.toFloat()
                // An ExposureTime of 0.004 shows as 1/250, and 2 shows as 2/1; a value of exactly
                // 1 goes to the second branch and shows as 1/1.
                if (time > 1) findViewById<TextView>(R.id.shutterspeed).text = String.format("%d/1", time.toInt())
                else findViewById<TextView>(R.id.shutterspeed).text = String.format("1/%d", Math.round(1f / time))
            }
            // an unparsable value leaves the field empty
            catch(e: NumberFormatException) {}
        }
        exif.getAttribute("FNumber")?.let {
            try {
                val fNumber = it.toFloat()
                // An FNumber of 2.8 shows as 2.8, and 4 shows as 4.0.
                findViewById<TextView>(R.id.aperture).text = String.format("%.1f", fNumber)
            }
            // an unparsable value leaves the field empty
            catch(e: NumberFormatException) {}
        }
        findViewById<TextView>(R.id.iso).text = exif.getAttribute("ISOSpeedRatings")
        val width = exif.getAttribute("ImageWidth")
        val height = exif.getAttribute("ImageLength")
        // EXIF dimensions are used only when both tags are present and positive; otherwise the
        // field stays cleared.
        if (width != null && height != null && width.toInt() > 0 && height.toInt() > 0) {
            findViewById<TextView>(R.id.resolution).text = getString(R.string.dimensions_with_x, width, height)
        }
        // Because updateExifViews cleared the field, blank here means EXIF gave no usable size.
        if (findViewById<TextView>(R.id.resolution).text.isNullOrBlank()) {
            // no size in EXIF, read it from the image bounds instead
            ResolutionTask().execute(imagePath)
        }
        setDateFromExif(exif.getAttribute("DateTime"))
    }

    /**
     * Date and time go to separate fields, as year - month - day with spaces around the dashes and
     * as 24-hour hours:minutes in the default locale.
     */
    private fun setDateViews(date : Date) {
        val locale = Locale.getDefault()
        val dateFormat = SimpleDateFormat("yyyy - MM - dd", locale)
        val timeFormat = SimpleDateFormat("HH:mm", locale)
        findViewById<TextView>(R.id.date).text = dateFormat.format(date)
        findViewById<TextView>(R.id.time).text = timeFormat.format(date)
    }

    /**
     * EXIF DateTime uses colons in the date part as well as the time part. A missing, empty or
     * unparsable value leaves the date and time fields cleared.
     */
    private fun setDateFromExif(exifDate: String?) {
        if (!exifDate.isNullOrEmpty()) {
            val locale = Locale.getDefault()
            val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", locale)
            try {
                val date = dateFormat.parse(exifDate)
                setDateViews(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Decodes only the image header off the main thread to get its width and height.
     */
    private inner class ResolutionTask : AsyncTask<String, Void, String?>() {
        /**
         * Remembers which image the task measured, so onPostExecute can drop the result if the
         * user has paged to another image meanwhile.
         */
        private var mPath: String? = null

        override fun doInBackground(vararg params: String): String? {
            val path = params.getOrNull(0)
            mPath = path
            if (path != null) {
                val options = BitmapFactory.Options()
                // Bounds-only decoding fills outWidth and outHeight without loading the pixels.
                options.inJustDecodeBounds = true
                try {
                    FileInputStream(File(path)).use { imageStream ->
                        BitmapFactory.decodeStream(imageStream, null, options)
                    }
                    return "${options.outWidth}x${options.outHeight}"
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            if (items.getOrNull(pager.currentItem)?.path != mPath) return
            findViewById<TextView>(R.id.resolution).text = result
        }
    }

    /**
     * The keys stay private, and the read-only getters let other screens name the same extras when
     * they build the intent.
     */
    companion object {
        private const val ITEM_KEY = "item"
        private const val SORT_ORDER_KEY = "sort_order"
        private const val COLLECTION_ITEM_KEY = "collection_item"

        val itemKey: String
            get() = ITEM_KEY

        val sortOrderKey: String
            get() = SORT_ORDER_KEY

        val collectionItemKey: String
            get() = COLLECTION_ITEM_KEY
    }
}
