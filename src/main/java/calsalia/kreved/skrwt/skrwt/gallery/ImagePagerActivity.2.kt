/*
 * Shows the images of one collection in a swipeable pager, with a tap-toggled EXIF overlay and an
 * import button that passes the current image to an editor. init reads the collection, starting
 * image and sort order from the intent and fills mData, and initPager builds the adapter and
 * gesture handling over that list. Taps near the edges step pages, and other taps flip mShowExif,
 * which drives loadExifData and the overlay fade; any page change resets it. Non-raw files are
 * read with ExifInterface and raw ones with RawInfoDecoder, and a background task fills in the
 * resolution when EXIF lacks one.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.CURRENT_EDITOR
import calsalia.kreved.skrwt.skrwt.EditorActivity
import calsalia.kreved.skrwt.skrwt.PermissionCheckingActivity
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.setDarkThemeIfNeeded
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWActivity
import calsalia.kreved.skrwt.skrwt.tiff.RawInfo
import calsalia.kreved.skrwt.skrwt.tiff.RawInfoDecoder
import calsalia.kreved.skrwt.skrwt.utils.MyAnimationListenerAdapter

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.OnClick

import com.crashlytics.android.Crashlytics

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImagePagerActivity : PermissionCheckingActivity() {

    /**
     * Transition screen added by onImportClick; it is kept so onResume can remove it when the user
     * comes back.
     */
    private var mOverlay: View? = null
    /**
     * True while the EXIF overlay is meant to be visible; pagerClicked toggles it and
     * onPageSelected clears it.
     */
    private var mShowExif = false
    /**
     * Backing list for the pager adapter, the arrows and the tap bounds; it is filled once in
     * init.
     */
    private var mData: MutableList<ImageDBItem> = mutableListOf()

    companion object {
        // All three extras are required: init throws IllegalStateException if any is absent.
        val KEY_ITEM = "item"
        val KEY_COLLECTION_ITEM = "collection_item"
        val KEY_SORT_ORDER = "sort_order"
    }

    private fun init() {
        if (!intent.hasExtra(KEY_COLLECTION_ITEM)) throw IllegalStateException("Parameter \"KEY_COLLECTION_ITEM\" should be passed to activity!")
        if (!intent.hasExtra(KEY_ITEM)) throw IllegalStateException("Parameter \"KEY_ITEM\" should be passed to activity!")
        if (!intent.hasExtra(KEY_SORT_ORDER)) throw IllegalStateException("Parameter \"KEY_SORT_ORDER\" should be passed to activity!")

        val initialItem = intent.getParcelableExtra<ImageDBItem>(KEY_ITEM)

        // The sort extra is an ordinal into SortMode, so it must be a valid index; 0 is the
        // default.
        val sortOrder = CollectionActivity.SortMode.values()[intent.getIntExtra(KEY_SORT_ORDER, 0)]
        Log.d("SORT MODE", sortOrder.toString())

        val collectionItem = intent.getParcelableExtra<CollectionItem>(KEY_COLLECTION_ITEM)
        val images = CollectionActivity.getImagesList(this, collectionItem)
        CollectionActivity.sortImagesList(images, sortOrder)
        // The pager shows the list in the reverse of the order sortImagesList produces.
        images.reverse()
        mData.addAll(images)


        initPager(initialItem)
    }

    private fun initPager(initialItem: ImageDBItem) {
        // The start page is matched by path, not by object identity, because the item arrives as a
        // parcel.
        val initialIndex = mData.indexOfFirst { it.path == initialItem.path }

        findViewById<ViewPager>(R.id.pager).adapter = ImagesPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).currentItem = initialIndex
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateArrowsWithPosition(position)
                // A new page has different EXIF, so an open overlay is closed instead of showing
                // stale values.
                if (mShowExif) {
                    mShowExif = false
                    updateWithCurrentExifOverlayState()
                }
            }
        })
        updateArrowsWithPosition(initialIndex)

        val gestureDetector = GestureDetectorCompat(this, PagerTapListener())
        findViewById<ViewPager>(R.id.pager).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Returning false leaves the event unconsumed, so the ViewPager still handles swipes
            // after the detector sees it.
            false
        }
    }

    private fun loadExifData() {
        // Always reads the image on the current page, so the overlay describes what is shown.
        val image = mData[findViewById<ViewPager>(R.id.pager).currentItem]
        val filePath = image.path
        listOf(findViewById<TextView>(R.id.vendor), findViewById<TextView>(R.id.model),
                findViewById<TextView>(R.id.shutterspeed), findViewById<TextView>(R.id.aperture),
                findViewById<TextView>(R.id.iso), findViewById<TextView>(R.id.resolution),
                findViewById<TextView>(R.id.date), findViewById<TextView>(R.id.time),
                findViewById<TextView>(R.id.file_size), findViewById<TextView>(R.id.filename_view)).forEach {
            it.clear()
        }

        // Bytes are divided by 1024 twice; for example, 5,242,880 bytes shows as "5.00 MB".
        findViewById<TextView>(R.id.file_size).text = String.format("%.2f MB", image.size.toFloat() / 1024 / 1024)
        findViewById<TextView>(R.id.filename_view).text = File(image.path).name

        // Any exception from decoding or parsing is logged to Crashlytics, leaving the fields that
        // were already set.
        try {
            if (image.raw) {
                setExifDataRaw(RawInfoDecoder.getFileInfo(filePath))
            } else {
                setExifDataNotRaw(filePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }
    }

    private fun setExifDataNotRaw(filePath: String) {
        val ei = ExifInterface(filePath)
        findViewById<TextView>(R.id.vendor).text = ei.getAttribute(ExifInterface.TAG_MAKE)
        findViewById<TextView>(R.id.model).text = ei.getAttribute(ExifInterface.TAG_MODEL)

        ei.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.let {
            try {
                val exposureFloat = it.toFloat()
                // Long exposures are shown as whole seconds and short ones as a reciprocal: "2.0"
                // gives "2/1" and "0.004" gives 1/0.004 = 250, so "1/250". A value of exactly 1
                // takes the else branch and shows "1/1".
                if (exposureFloat > 1) {
                    findViewById<TextView>(R.id.shutterspeed).text = String.format("%d/1", exposureFloat.toInt())
                } else {
                    findViewById<TextView>(R.id.shutterspeed).text = String.format("1/%d", (1 / exposureFloat).toInt())
                }
            } catch (e: NumberFormatException) {
            }
        }

        ei.getAttribute(ExifInterface.TAG_F_NUMBER)?.let {
            try {
                // One decimal place, so "2.8" shows as 2.8 and "4" as 4.0.
                findViewById<TextView>(R.id.aperture).text = String.format("%.1f", it.toFloat())
            } catch (e: NumberFormatException) {
            }
        }

        findViewById<TextView>(R.id.iso).text = ei.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)

        val width = ei.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
        val height = ei.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)

        if (width != null && height != null && width.toInt() > 0 && height.toInt() > 0) {
            // The size is set only when both dimensions are positive, so a missing size or one of
            // 0 falls through to the check below.
            findViewById<TextView>(R.id.resolution).text = width + "x" + height
        }

        // No usable size in EXIF: decode the image bounds in the background
        val resolution = findViewById<TextView>(R.id.resolution).text
        if (resolution == null || resolution.isBlank()) {
            // SizeDecodingTask runs off the main thread and writes the resolution only if the user
            // is still on this image.
            SizeDecodingTask().execute(filePath)
        }

        val strDate = ei.getAttribute(ExifInterface.TAG_DATETIME)
        // EXIF stores the date as text, which setExifDateStr parses before formatting.
        setExifDateStr(strDate)
    }

    private fun setExifDataRaw(info: RawInfo) {
        logd(info)
        findViewById<TextView>(R.id.model).text = info.model
        findViewById<TextView>(R.id.vendor).text = info.vendor
        findViewById<TextView>(R.id.shutterspeed).text = info.shutterspeed
        findViewById<TextView>(R.id.aperture).text = info.aperture
        findViewById<TextView>(R.id.iso).text = info.iso
        // Raw files always get a resolution string, even when the decoder leaves width or height
        // at zero.
        findViewById<TextView>(R.id.resolution).text = "${info.width}x${info.height}"

        // The date and time fields are set only when the decoder produced a date.
        info.date?.let(this::setExifDate)
    }

    private fun setExifDate(exifDate: Date) {
        val locale = Locale.getDefault()
        // The spaced separators are only for display; parsing uses a different pattern in
        // setExifDateStr.
        val stringDateFormat = SimpleDateFormat("yyyy - MM - dd", locale)
        val timeDateFormat = SimpleDateFormat("HH:mm", locale)
        findViewById<TextView>(R.id.date).text = stringDateFormat.format(exifDate)
        findViewById<TextView>(R.id.time).text = timeDateFormat.format(exifDate)
    }

    private fun setExifDateStr(exifDate: String?) {
        if (exifDate != null && exifDate.isNotEmpty()) {
            // Matches the EXIF "yyyy:MM:dd HH:mm:ss" layout; text in any other shape throws
            // ParseException, which is printed and leaves the date blank.
            val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
            try {
                setExifDate(format.parse(exifDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    private fun updateArrowsWithPosition(position: Int) {
        // The first page hides the left arrow and the last page hides the right one; with a single
        // image both are hidden.
        findViewById<ImageView>(R.id.left_arrow).visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.right_arrow).visibility = if (position == mData.size - 1) View.INVISIBLE else View.VISIBLE
    }

    private fun updateWithCurrentExifOverlayState() {
        // The data is loaded before the fade-in starts, so the overlay is filled when it appears.
        if (mShowExif) {
            loadExifData()
        }

        if (mShowExif) {
            findViewById<View>(R.id.overlay).visibility = View.VISIBLE
            findViewById<View>(R.id.overlay).alpha = 0f
            // Fades in over 200 ms from fully transparent; the hide branch fades out over 200 ms
            // without changing visibility.
            findViewById<View>(R.id.overlay).animate().alpha(1f).setDuration(200)
        } else {
            findViewById<View>(R.id.overlay).alpha = 1f
            findViewById<View>(R.id.overlay).animate().alpha(0f).setDuration(200)
        }

        // While the overlay is shown, the back and import buttons stop taking clicks.
        findViewById<TextView>(R.id.back_button).isClickable = !mShowExif
        findViewById<TextView>(R.id.import_button).isClickable = !mShowExif
    }

    @OnClick(R.id.back_button)
    fun onBackClick() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // The back button, the swipe-down fling and the system back all end here with a cancelled
        // result and a slide-out animation.
        setResult(PermissionCheckingActivity.RESULT_CANCELED)
        finish()
        overridePendingTransition(R.anim.slide_from_left_short, R.anim.slide_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated layout uses it.
        setDarkThemeIfNeeded(this)
        setContentView(R.layout.activity_image_pager)
        // Binding wires the back and import buttons to onBackClick and onImportClick.
        ButterKnife.bind(this)

        // init is passed to checkReadWriteRightAndExecute rather than called directly, so loading
        // the images depends on that call.
        checkReadWriteRightAndExecute(this::init)
    }

    @OnClick(R.id.import_button)
    fun onImportClick() {
        val currentItemIndex = findViewById<ViewPager>(R.id.pager).currentItem
        // Guards against an index outside mData.
        if (currentItemIndex < mData.size) {
            val filePath = mData[currentItemIndex].path
            val uri = Uri.fromFile(File(filePath))
            val editorClass = CURRENT_EDITOR.activityClass
            // The transition screen is chosen to match the editor activity class in
            // CURRENT_EDITOR; any class other than the two listed gets the default screen.
            val overlayRes = when (editorClass) {
                 MRRWActivity::class.java -> R.layout.transition_screen_mrrw
                 FourPointActivity::class.java -> R.layout.transition_screen_4pnts
                else -> R.layout.transition_screen_skrwt
            }

            mOverlay = layoutInflater.inflate(overlayRes, null)
            mOverlay!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
            findViewById<RelativeLayout>(R.id.root_view).addView(mOverlay)
            val anim = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in)
            anim.setAnimationListener(object : MyAnimationListenerAdapter() {
                override fun onAnimationEnd(animation: Animation) {
                    // The next step waits for the slide-in animation to end: the image URI is
                    // either returned to the caller or opened in EditorActivity.
                    if (isForResult()) {
                        val intent = Intent()
                        intent.data = uri
                        setResult(RESULT_OK, intent)
                        finish()
                    } else {
                        val intent = Intent(this@ImagePagerActivity, EditorActivity::class.java)
                        intent.data = uri
                        startActivity(intent)
                    }
                    overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)
                }
            })
            mOverlay!!.startAnimation(anim)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removes the transition screen left from an import, so the pager is visible again after
        // returning from the editor.
        mOverlay?.let {
            findViewById<RelativeLayout>(R.id.root_view).removeView(mOverlay)
            mOverlay = null
        }
    }

    /**
     * FragmentStatePagerAdapter builds one fragment per image from mData on demand.
     */
    private inner class ImagesPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): ImagePagerFragment {
            return ImagePagerFragment.getInstance(mData[position])
        }

        override fun getCount() = mData.size

    }

    private inner class PagerTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // While the overlay is shown, edge taps do not change pages; every tap just closes it.
            if (!mShowExif) {
                val margin = resources.getDimensionPixelSize(R.dimen.pager_margin)
                // Taps within the pager_margin strip at either edge step one page without
                // animation; with a width of 1080 and a margin of 100, x = 50 goes back and x =
                // 1000 goes forward. Other taps toggle the overlay.
                if (e.x < margin && findViewById<ViewPager>(R.id.pager).currentItem > 0) {
                    findViewById<ViewPager>(R.id.pager).setCurrentItem(findViewById<ViewPager>(R.id.pager).currentItem - 1, false)
                    return true
                }
                if (e.x > findViewById<ViewPager>(R.id.pager).width - margin && findViewById<ViewPager>(R.id.pager).currentItem < mData.size - 1) {
                    findViewById<ViewPager>(R.id.pager).setCurrentItem(findViewById<ViewPager>(R.id.pager).currentItem + 1, false)
                    return true
                }
            }
            pagerClicked()
            return true
        }

        // A mostly vertical swipe down closes the pager
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val xDiff = Math.abs(e1.x - e2.x)
            val yDiff = e2.y - e1.y
            // Distances are in pixels: from (100, 100) to (120, 350) gives xDiff 20 and yDiff 250,
            // which closes the activity. A swipe upward gives a negative yDiff and is ignored.
            if (yDiff >= 200 && xDiff < 50) {
                onBackPressed()
            }
            return true
        }
    }

    private inner class SizeDecodingTask : AsyncTask<String, Void, String?>() {

        /**
         * Remembers which image was decoded, so onPostExecute can drop the result if the page has
         * changed.
         */
        private var mPath: String? = null

        override fun doInBackground(vararg params: String): String? {
            mPath = params.getOrNull(0)

            params.getOrNull(0)?.let {
                var o: BitmapFactory.Options? = BitmapFactory.Options()
                // inJustDecodeBounds reads only the dimensions into outWidth and outHeight without
                // allocating pixel memory.
                o!!.inJustDecodeBounds = true
                try {
                    FileInputStream(File(it)).use { stream -> BitmapFactory.decodeStream(stream, null, o) }
                    return "${o.outWidth}x${o.outHeight}"
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        override fun onPostExecute(size: String?) {
            // Discards the size if the user has moved to another image while decoding ran.
            if (mData.getOrNull(findViewById<ViewPager>(R.id.pager).currentItem)?.path != mPath) return
            findViewById<TextView>(R.id.resolution).text = size
        }
    }

    /**
     * Toggles the EXIF overlay.
     */
    fun pagerClicked() {
        mShowExif = !mShowExif
        updateWithCurrentExifOverlayState()
    }
}
