/*
 * Runs a GL photo editor screen: tapping an item in the horizontal tool strip selects a Tool, then
 * the ruler or crop bar edits it while the tool strip slides away. Ruler moves are applied live to
 * the renderer or Square through setCurrentValue and kept in mCurrentValue. The right button
 * commits that value into mToolValues, and the left button reverts to the stored value. Edge
 * swipes trigger the same two buttons after a short indicator animation. Image loading waits for a
 * permission check in onPostResume, and onResume adds a transition overlay that is removed after
 * the next rendered frame or when the tutorial is dismissed. mToolValues and mUnsaved, together
 * with the adapter, crop bar and surface state, go through the saved instance state.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.controls.CropBarManager
import calsalia.kreved.skrwt.skrwt.controls.InfiniteRecycleAdapter
import calsalia.kreved.skrwt.skrwt.controls.RulerView
import calsalia.kreved.skrwt.skrwt.controls.SeekBarChangeListener
import calsalia.kreved.skrwt.skrwt.debug.DebugValues
import calsalia.kreved.skrwt.skrwt.dialogs.BackButtonAlertDialog
import calsalia.kreved.skrwt.skrwt.dialogs.NewIntentUnsavedDialog
import calsalia.kreved.skrwt.skrwt.dialogs.ReadyDialog
import calsalia.kreved.skrwt.skrwt.dialogs.ReplaceFailedDialog
import calsalia.kreved.skrwt.skrwt.dialogs.ReplaceWarningDialog
import calsalia.kreved.skrwt.skrwt.dialogs.ResetDialog
import calsalia.kreved.skrwt.skrwt.dialogs.TheProgressDialog
import calsalia.kreved.skrwt.skrwt.dialogs.WhereToImportDialog
import calsalia.kreved.skrwt.skrwt.four_point.ShowTutorialDialog
import calsalia.kreved.skrwt.skrwt.gallery.CollectionsListActivity
import calsalia.kreved.skrwt.skrwt.gl.GLRendererExt
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt
import calsalia.kreved.skrwt.skrwt.gl.Square
import calsalia.kreved.skrwt.skrwt.gl.TwoFingerDetector.TwoFingerType
import calsalia.kreved.skrwt.skrwt.gl.autocrop.CropRatio
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWActivity
import calsalia.kreved.skrwt.skrwt.utils.IntentHelper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.SeekBar

import java.util.HashMap
import java.util.concurrent.CountDownLatch

import kotlinx.android.synthetic.main.editor_screen.*

class EditorActivity : PermissionCheckingActivity(), InfiniteRecycleAdapter.OnItemSelectedListener, CropBarManager.CropRatioChangedListener, GLSurfaceViewExt.IEditor, GLSurfaceViewExt.ISwipeHandler, RulerView.IRulerListener, IToolProvider, GLRendererExt.ITransparencyHandler, IWhereToImportHandler, ShowTutorialDialog.IShowTutorialDialogHandler {

    // Last ruler value applied live, with its sign already flipped when the perspective direction
    // is switched; onRightButtonClicked copies it into mToolValues and updateWithCurrentState
    // reapplies it.
    private var mCurrentValue: Float = 0f
    internal lateinit var mRenderer: GLRendererExt
    private lateinit var mAdapter: InfiniteRecycleAdapter
    private var mTool: Tool? = null
    // Committed normalized value for each Tool, indexed by ordinal; zeroed by
    // resetAllSeekbarValues and replaced wholesale by the array restored under KEY_VALUES.
    private var mToolValues: FloatArray
    // Ruler length for each Tool ordinal; only the six ruler tools get a value in
    // resetAllSeekbarValues, and every other entry stays 0.
    private val mToolMaxValues = IntArray(Tool.values().size)
    // Current transparency state of the top bar; it changes only when its fade animation finishes.
    private var mTopTransparent: Boolean = false
    private var mBottomTransparent: Boolean = false
    // While a fade for a bar is running, its in-progress flag makes onTransparencyUpdated ignore
    // new requests for that bar.
    private var mBottomTransparencyInProgress: Boolean = false
    private var mTopTransparencyInProgress: Boolean = false
    // Set by postHideGrid when a grid hide is scheduled; while it is set, selecting Grid again
    // re-posts the hide.
    internal var mHideInProgress: Boolean = false
    // Set by a committed edit and cleared by fullReset; onNewIntent checks it to choose between a
    // warning dialog and a direct restart.
    internal var mUnsaved: Boolean = false
    // True unless the launching intent carries "extra_has_back"; decides whether the left button
    // imports a new image or asks before going back.
    private var mNoBackButton = true
    // Set by checkRotationAndMirrorParams from the quarter-turn count: one flag swaps Rotx and
    // Roty, the other negates the ruler value. Both are cleared each time a ruler tool is
    // selected.
    private var mNeedSwitchPerspectiveTool: Boolean = false
    private var mNeedSwitchPerspectiveDirection: Boolean = false

    // While true, the left and right buttons act as import/back and export; while false they
    // cancel or confirm the active tool.
    private var mToolsShowing = true

    private lateinit var mHandler: Handler
    // One shared instance, so postHideGrid can remove a pending hide before posting a new one.
    private val mHideGridRunnable = HideGridRunnable(this)

    private lateinit var crop_barManager: CropBarManager

    // Transition overlay added to root_view. While it is non-null, afterFrameRendered posts its
    // removal work.
    internal var mOverlay: View? = null

    // Sized to the number of Tool values so every ordinal has a slot.
    init {
        mToolValues = FloatArray(Tool.values().size)
    }

    // Shows the new autocrop state as text: a 300 ms fade-in, then a 300 ms fade-out after a 200
    // ms delay, about 800 ms in all. The view is then set to GONE.
    private fun animateAutocropText() {
        val square = square!!
        autocrop_text.text = getString(if (square.isAutocropOn) R.string.autocrop_on else R.string.autocrop_off)
        autocrop_text.alpha = 0f
        autocrop_text.visibility = View.VISIBLE
        val fadeIn = ObjectAnimator.ofFloat(autocrop_text, "alpha", 0f, 1f)
        fadeIn.duration = 300
        val fadeOut = ObjectAnimator.ofFloat(autocrop_text, "alpha", 1f, 0f)
        fadeOut.duration = 300
        fadeOut.startDelay = 200
        val set = AnimatorSet()
        set.playSequentially(fadeIn, fadeOut)
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                autocrop_text.visibility = View.GONE
            }
        })
        set.start()
    }

    private fun animateTransparency(v: View, alpha: Float, onFinishAction: Runnable) {
        // runOnUiThread runs the animation at once on the UI thread and posts it from any other
        // thread, so the transparency callback can arrive from any thread.
        runOnUiThread(AnimateTransparencyRunnable(this, v, alpha, onFinishAction))
    }

    private fun checkIntentForData() {
        // The EXIF map is handed to the renderer before setImage. Only a cast is done, so the
        // extra must hold a map with String keys and String values.
        if (intent.hasExtra("EXIF_DATA")) {
            val exifData = intent.getSerializableExtra("EXIF_DATA") as HashMap<String, String>
            mRenderer.setExifFromIntent(exifData)
        }
        val intentUri = intent.data
        // The intent's data URI wins; the EXTRA_STREAM of an ACTION_SEND intent is used only when
        // there is no data URI.
        if (intentUri != null) {
            mRenderer.setImage(intentUri)
        } else if (intent.action == Intent.ACTION_SEND) {
            val extras = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (extras != null) {
                val imageUri = extras
                mRenderer.setImage(imageUri)
            }
        }
        // Always called, so the renderer gets null when REPLACE_URI is absent.
        mRenderer.setReplaceUri(intent.getParcelableExtra(REPLACE_URI))
    }

    // Maps the image's quarter turns onto the perspective tools, reading mTool before any swap.
    // For example, with rotation90 = 1, choosing Rotx switches the tool to Roty, and choosing Roty
    // switches it to Rotx and also negates the value. With 2 the axis stays and only the direction
    // flips. With 3 the axes swap and Rotx negates. With 0, or any other value, nothing changes.
    private fun checkRotationAndMirrorParams() {
        val square = square!!
        when (square.rotation90) {
            1 -> {
                mNeedSwitchPerspectiveTool = true
                if (mTool == Tool.Roty) mNeedSwitchPerspectiveDirection = true
            }
            2 -> mNeedSwitchPerspectiveDirection = true
            3 -> {
                mNeedSwitchPerspectiveTool = true
                if (mTool == Tool.Rotx) mNeedSwitchPerspectiveDirection = true
            }
        }
    }

    // Null while no Square exists.
    private fun getGrid() = square?.grid

    // Read from the renderer on every access; it is null until the renderer has one, and most
    // callers dereference it with !!.
    internal val square: Square?
        get() = mRenderer.square

    private fun hideLensButtons() {
        lens_correction_buttons.visibility = View.GONE
    }

    private fun initDebugViews() {
        updateDebugSliderText()
        // Each debug slider maps its progress onto 0..1 in DebugValues, then invalidates the
        // effect and vertices so the next frame shows the change.
        debug_slider1.setOnSeekBarChangeListener(object : SeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                DebugValues.debugValue1 = progress.toFloat() / seekBar.max
                updateDebugSliderText()
                mRenderer.invalidateEffect()
                square!!.updateVertices()
                requestRender()
            }
        })
        debug_slider2.setOnSeekBarChangeListener(object : SeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                DebugValues.debugValue2 = progress.toFloat() / seekBar.max
                updateDebugSliderText()
                mRenderer.invalidateEffect()
                square!!.updateVertices()
                requestRender()
            }
        })
    }

    private fun initGL() {
        // Must run after setContentView. It fills the lateinit mRenderer that most other methods
        // use.
        mRenderer = gl_surface.renderer
        mRenderer.resetEffects()
        mRenderer.setTransparencyHandler(this)
        gl_surface.setEditor(this)
        gl_surface.setSwipe_handler(this)
    }

    private fun initLeftButton() {
        // The flag is recomputed from the intent, so a restarted activity takes it from the new
        // intent.
        mNoBackButton = true
        if (intent != null && intent.hasExtra("extra_has_back")) {
            mNoBackButton = false
        }
        if (mNoBackButton) {
            val drawable = ContextCompat.getDrawable(this, R.drawable.xhdpi_btn_new_image_icon)
            left_button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
            left_button.text = null
        } else {
            left_button.setCompoundDrawables(null, null, null, null)
            left_button.setText(R.string.back)
        }
    }

    private fun initViews() {
        // Indicators start invisible and are only shown by the swipe animations.
        left_edge_indicator.alpha = 0f
        right_edge_indicator.alpha = 0f

        // onItemSelected indexes Tool.values() with the adapter's position, so the adapter must
        // report positions within that range.
        val horizontalLayoutManagaer = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.layoutManager = horizontalLayoutManagaer
        mAdapter = InfiniteRecycleAdapter(this, this)
        recycler.adapter = mAdapter
        horizontalLayoutManagaer.scrollToPosition(mAdapter.MIDDLE)

        ruler.setListener(this)
        ruler.visibility = View.GONE

        crop_bar.visibility = View.GONE
        // The manager wraps the crop bar and reports ratio changes back through
        // onCropRatioChanged.
        crop_barManager = CropBarManager(crop_bar)
        crop_barManager.setListener(this)

        lens_correction_buttons.visibility = View.GONE
        val color = ContextCompat.getColor(this, R.color.lightGrey)
        left_lens.setBackgroundColor(color)

        // Fills mToolMaxValues before any ruler can read it.
        resetAllSeekbarValues()
    }

    // Defaults to true, so the tutorial appears until setDontShowTutorialAlert stores false.
    private fun needToShowTutorialAlert() = getSharedPreferences(SKRWT_PREFS, Context.MODE_PRIVATE).getBoolean(SKRWT_TUTORIAL_KEY, true)

    // commitAllowingStateLoss lets the dialog open even after the state has been saved; such a
    // dialog may not be restored with the activity.
    private fun openDialogAllowingStateLoss(dialogFragment: DialogFragment) = supportFragmentManager.beginTransaction().add(dialogFragment, null).commitAllowingStateLoss()

    private fun openReadyDialog() = openDialogAllowingStateLoss(ReadyDialog())

    // Removes any pending hide first, so repeated Grid taps restart a single 1500 ms countdown
    // instead of stacking hides.
    private fun postHideGrid() {
        mHandler.removeCallbacks(mHideGridRunnable)
        mHandler.postDelayed(mHideGridRunnable, 1500)
        mHideInProgress = true
    }

    // Scale, ruler values, crop bar and crop state are reset before the merge. The progress dialog
    // carries PROGRESS_DIALOG_TAG so onResume can dismiss a leftover one. The merge itself runs on
    // the GL thread through queueEvent.
    private fun renderToBank() {
        gl_surface.resetScaleValue()
        resetAllSeekbarValues()
        crop_barManager.reset()
        square!!.resetCropState()
        val progressDialog = TheProgressDialog.getDialogWithTitle(getString(R.string.merging))
        progressDialog.show(supportFragmentManager, PROGRESS_DIALOG_TAG)
        gl_surface.queueEvent(RenderToBankRunnable(this, progressDialog))
    }

    private fun requestBarsHeights() {
        // post delays the read until after layout, when skrwt_text has a measured height.
        skrwt_text.post(object : Runnable {
            override fun run() {
                Bars.setTopBarHeight(skrwt_text.height)
                requestRender()
            }
        })
        // The listener stays registered, so every layout pass compares the height and only updates
        // the vertices and re-renders when the bottom bar height changed.
        bottom_layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val bottomBarHeight = bottom_layout.height
                if (Bars.getBottomBarHeight() != bottomBarHeight) {
                    Bars.setBottomBarHeight(bottomBarHeight)
                    val square = mRenderer.square
                    square?.updateVertices()
                    requestRender()
                }
            }
        })
    }

    internal fun requestRender() {
        gl_surface.requestRender()
    }

    // Ruler lengths per tool: Rotz gets 45 and the other five get 20. All committed values return
    // to 0.
    private fun resetAllSeekbarValues() {
        mToolMaxValues[Tool.Rotx.ordinal] = 20
        mToolMaxValues[Tool.Roty.ordinal] = 20
        mToolMaxValues[Tool.Rotz.ordinal] = 45
        mToolMaxValues[Tool.Vignette.ordinal] = 20
        mToolMaxValues[Tool.Lens.ordinal] = 20
        mToolMaxValues[Tool.Stretch.ordinal] = 20
        mToolValues.indices.forEach { mToolValues[it] = 0f }
    }

    private fun resetAllValues() {
        // Unlike fullReset, this keeps the bank and the unsaved flag. It turns autocrop back on in
        // both the Square and the adapter so they agree.
        gl_surface.resetScaleValue()
        resetAllSeekbarValues()
        mRenderer.resetEffects()
        square!!.resetCropBox()
        square!!.resetAllTransforms()
        square!!.isAutocropOn = true
        mAdapter.setAutocropOn(true)
    }

    // Cancel and confirm icons shown while a tool is active.
    private fun setButtonValues() {
        val cancel = ContextCompat.getDrawable(this, R.drawable.xhdpi_btn_cancel_icon)
        left_button.setCompoundDrawablesWithIntrinsicBounds(null, cancel, null, null)
        left_button.text = null
        right_button.setImageResource(R.drawable.xhdpi_btn_confirm_icon)
    }

    private fun setClickListeners() {

        // The title opens the about screen, and each lens button goes to lensClick with the
        // clicked view.
        skrwt_text.setOnClickListener(boundMethod(this, EditorActivity::onTitleClicked))

        listOf(lens1, lens2, lens3, lens4).forEach {
            it.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            lensClick(v)
                        }
                    }
            )
        }

        right_button.setOnClickListener(boundMethod(this, EditorActivity::onRightButtonClicked))
        left_button.setOnClickListener(boundMethod(this, EditorActivity::onLeftButtonClicked))
    }

    // Turns one ruler position into the parameter each tool expects. For example, 0.25 gives 0.5
    // for rotation, 0.75 for vignette or lens, and 0.75 for stretch; -0.5 gives -1, 0 and 1.5.
    // When mTool is null or a non-ruler tool, nothing is applied.
    private fun setCurrentValue(newPosition: Float) {
        val changeValue = newPosition + 0.5f
        val stretchValue = 1 - newPosition
        val rotateValue = newPosition * 2
        when (mTool) {
            Tool.Rotx -> square!!.setRotationX(rotateValue)
            Tool.Roty -> square!!.setRotationY(rotateValue)
            Tool.Rotz -> square!!.rotation = rotateValue
            Tool.Vignette -> mRenderer.vignette = changeValue
            Tool.Lens -> mRenderer.setLensCorrection(changeValue)
            Tool.Stretch -> square!!.setStretchValue(stretchValue)
            else -> return
        }
    }

    // Restores the idle icons: import or Back on the left, depending on mNoBackButton, and export
    // on the right.
    private fun setDefaultButtonValues() {
        if (mNoBackButton) {
            val addNew = ContextCompat.getDrawable(this, R.drawable.xhdpi_btn_new_image_icon)
            left_button.setCompoundDrawablesWithIntrinsicBounds(null, addNew, null, null)
            left_button.text = null
        } else {
            left_button.setCompoundDrawables(null, null, null, null)
            left_button.setText(R.string.back)
        }
        right_button.setImageResource(R.drawable.xhdpi_btn_export_icon)
    }

    // apply writes the preference asynchronously.
    private fun setDontShowTutorialAlert() {
        getSharedPreferences(SKRWT_PREFS, Context.MODE_PRIVATE).edit().putBoolean(SKRWT_TUTORIAL_KEY, false).apply()
    }

    // clickedId is an index 0..3 into lensIds. The matching button is highlighted and the
    // algorithm is set; any other value darkens all four and leaves the algorithm unchanged.
    private fun setLensCorrectionAlgorithm(clickedId: Int) {
        val lensIds = intArrayOf(R.id.left_lens, R.id.middle1_lens, R.id.middle2_lens, R.id.right_lens)
        lensIds.indices.forEach {
            val lens = findViewById<View>(lensIds[it])
            if (it == clickedId) {
                lens.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGrey))
                mRenderer.setLensCorrectionAlgorithm(it)
            } else {
                lens.setBackgroundColor(ContextCompat.getColor(this, R.color.darkGrey))
            }

        }
    }

    private fun shareImage(toInstagram: Boolean) {
        // The share only runs after the read/write permission check.
        checkReadWriteRightAndExecute(ShareImageRunnable(this, toInstagram))
    }

    private fun showLensButtons() {
        lens_correction_buttons.visibility = View.VISIBLE
    }

    internal fun showReplaceFailedDialog() {
        val replaceFailedDialog = ReplaceFailedDialog()
        replaceFailedDialog.show(supportFragmentManager, null)
    }

    private fun showResetDialog() {
        val resetDialog = ResetDialog()
        resetDialog.show(supportFragmentManager, null)
    }

    private fun updateDebugSliderText() {
        // Shows each slider's progress as a fraction of its max, to three decimals.
        debug_text1.text = String.format("%.3f", debug_slider1.progress.toFloat() / debug_slider1.max)
        debug_text2.text = String.format("%.3f", debug_slider2.progress.toFloat() / debug_slider2.max)
    }

    // The progress dialog is shown before the permission check. A null r means save only, with no
    // follow-up action.
    private fun writeToFileAndPerformAction(r: Runnable?) {
        val dialog = TheProgressDialog.getRandomDialog()
        dialog.show(supportFragmentManager, PROGRESS_DIALOG_TAG)
        checkReadWriteRightAndExecute(WriteToFileRunnable(this, dialog, r))
    }

    // Only posts UI work while a transition overlay is present, so frames rendered later cost
    // nothing here.
    override fun afterFrameRendered() {
        if (mOverlay != null) {
            runOnUiThread(AfterFrameRenderedRunnable(this))
        }
    }

    // Also clears the renderer's bank and marks the image as saved.
    fun fullReset() {
        resetAllValues()
        mRenderer.resetBank()
        requestRender()
        mUnsaved = false
    }

    override fun getCurrentTool(): Tool? {
        return mTool
    }

    // translationYBy moves the strip down by its own height, off-screen; showTools brings it back
    // to 0.
    fun hideTools() {
        mToolsShowing = false
        setButtonValues()
        recycler.animate().translationYBy(recycler.height.toFloat()).setDuration(200).interpolator = AccelerateInterpolator()
    }

    // True only for the six ruler tools; Crop, the one-shot actions and null give false.
    override fun isEditing() = mTool.let {
        when (it) {
            Tool.Rotx, Tool.Roty, Tool.Rotz, Tool.Vignette, Tool.Lens, Tool.Stretch -> true
            else -> false
        }
    }

    fun isUsingBank(): Boolean = mRenderer.isUsingBank

    // The clicked view's index in the list becomes the algorithm id: lens1 is 0 and lens4 is 3.
    fun lensClick(view: View) {
        listOf(lens1, lens2, lens3, lens4).forEachIndexed { id, value ->
            if (value === view) {
                value.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGrey))
                mRenderer.setLensCorrectionAlgorithm(id)
            } else {
                value.setBackgroundColor(ContextCompat.getColor(this, R.color.darkGrey))
            }
        }
        requestRender()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for GALLERY_REQUEST that carries a URI opens a new editor. The
        // extra makes that editor show Back instead of import.
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST && data != null) {
            val uri = data.data
            if (uri != null) {
                Log.d("IMAGE URI", uri.toString())
                val intent = Intent(this, CURRENT_EDITOR.activityClass)
                intent.putExtra("extra_has_back", true)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    // Never calls super; leaving the screen is left to the dialog.
    override fun onBackPressed() {
        val backButtonAlertDialog = BackButtonAlertDialog()
        backButtonAlertDialog.show(supportFragmentManager, null)
    }

    // setContentView must come first for the synthetic view properties. The adapter, crop bar
    // manager and renderer are created before any tool selection can use them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editor_screen)
        setClickListeners()
        initLeftButton()
        initViews()
        initGL()
        initDebugViews()
        mHandler = Handler()

        if (needToShowTutorialAlert()) {
            // The status bar is hidden before the tutorial dialog opens.
            hideStatusBar()
            ShowTutorialDialog.create("skrwt").show(supportFragmentManager, null)
        }
    }

    override fun onCropRatioChanged(cropRatio: CropRatio) {
        // Pan and zoom are reset before the new ratio is set.
        gl_surface.resetScaleValue()
        square!!.resetPanAndZoom()
        square!!.cropRatio = cropRatio
        requestRender()
    }

    override fun onEditorTypeChosen() {
        val defaultEditorChooserIntent = Intent(this, CollectionsListActivity::class.java)
        startActivityForResult(defaultEditorChooserIntent, GALLERY_REQUEST)
        overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty)

    }

    fun onImportButtonClicked() {
        WhereToImportDialog.showNew(this)
    }

    override fun onItemSelected(position: Int) {
        // Taps are ignored until an image has produced a Square.
        if (square == null) {
            return
        }
        // Every selection first hides the ruler, crop bar and lens buttons; the chosen tool then
        // shows what it needs.
        ruler.visibility = View.GONE
        crop_bar.visibility = View.GONE
        hideLensButtons()
        val item = Tool.values()[position]
        if (item == Tool.Crop) {
            // Saves the crop bar state so a cancel can restore it through popState. Crop uses
            // two-finger scale and drag instead of the ruler.
            crop_barManager.pushState()
            mTool = item
            crop_bar.visibility = View.VISIBLE
            gl_surface.resetScaleValue()
            gl_surface.setTwoFingerDetectionType(TwoFingerType.ScaleAndDrag)
            square!!.resetPanAndZoom()
            square!!.isCropMode = true
            requestRender()
            hideTools()
            return
        }
        // One-shot actions run right away and leave no active tool.
        when (item) {
            Tool.Autocrop -> {
                val square1 = square!!
                square1.switchFillViewport()
                gl_surface.resetScaleValue()
                square1.resetPanAndZoom()
                mAdapter.setAutocropOn(square!!.isAutocropOn)
                animateAutocropText()
            }
            Tool.Rotate90 -> square!!.incRotation90()
            Tool.Mirror -> square!!.switchMirroring()
            Tool.Grid -> {
                getGrid()?.switchState()
                // A newly shown grid, or one with a hide already pending, is forced visible and
                // gets a fresh 1500 ms hide.
                if (!square!!.isShowGrid || mHideInProgress) {
                    square!!.isShowGrid = true
                    postHideGrid()
                }
            }
            // Reset and Bank return early, so mTool and the tool strip stay as they were.
            Tool.Reset -> {
                showResetDialog()
                return
            }
            Tool.Bank -> {
                renderToBank()
                return
            }
            else -> {
            }
        }
        when (item) {
            Tool.Autocrop, Tool.Rotate90, Tool.Mirror, Tool.Grid -> {
                mTool = null
                requestRender()
            }
            else -> {
                // Ruler tools clear the perspective flags first, so flags from an earlier
                // selection do not carry over.
                mNeedSwitchPerspectiveDirection = false
                mNeedSwitchPerspectiveTool = false
                mTool = item
                when (mTool) {
                    Tool.Rotx, Tool.Roty -> {
                        checkRotationAndMirrorParams()
                        // After a swap, the ruler length and stored value come from the swapped
                        // tool's slot.
                        if (mNeedSwitchPerspectiveTool) {
                            mTool = if (mTool == Tool.Rotx) Tool.Roty else Tool.Rotx
                        }
                        // Inside this branch mTool is Rotx or Roty, so the suffix is always null.
                        ruler.setSuffix(if (mTool == Tool.Rotz) getString(R.string.degree_sign) else null)
                        ruler.setLength(mToolMaxValues[mTool!!.ordinal])
                        var currentValue = mToolValues[mTool!!.ordinal]
                        // With the direction switched, a stored 0.3 is shown on the ruler as -0.3;
                        // onPositionChanged negates it back.
                        if (mNeedSwitchPerspectiveDirection) currentValue = -currentValue
                        ruler.setPositionNormalized(currentValue)
                        gl_surface.setTwoFingerDetectionType(TwoFingerType.ScaleOnly)
                    }
                    Tool.Rotz, Tool.Vignette, Tool.Lens, Tool.Stretch -> {
                        ruler.setSuffix(if (mTool == Tool.Rotz) getString(R.string.degree_sign) else null)
                        ruler.setLength(mToolMaxValues[mTool!!.ordinal])
                        var currentValue = mToolValues[mTool!!.ordinal]
                        if (mNeedSwitchPerspectiveDirection) currentValue = -currentValue
                        ruler.setPositionNormalized(currentValue)
                        gl_surface.setTwoFingerDetectionType(TwoFingerType.ScaleOnly)
                    }
                    else -> {
                    }
                }
                ruler.visibility = View.VISIBLE
                if (mTool == Tool.Lens) {
                    showLensButtons()
                }
                hideTools()
                // Enters edit mode after the ruler shows the stored value, then asks for a frame.
                square!!.updateGridWithCurrentState(true)
                mRenderer.enterEditMode()
                requestRender()
            }
        }
    }

    fun onLeftButtonClicked() {
        // With no active tool this is import or back. Otherwise it cancels the tool.
        if (mToolsShowing || mTool == null) {
            if (mNoBackButton) {
                onImportButtonClicked()
            } else {
                val backButtonAlertDialog = BackButtonAlertDialog()
                backButtonAlertDialog.show(supportFragmentManager, null)
            }
            return
        }
        showTools()
        if (mTool == Tool.Crop) {
            // Cancelling a crop drops the pending crop, resets scale and drag offset, and restores
            // the crop bar saved in onItemSelected.
            square!!.cancelCrop()
            gl_surface.resetScaleValue()
            gl_surface.notifyScaleChanged()
            gl_surface.setDxDyUpd(0f, 0f)
            crop_barManager.popState()
        } else {
            // Reapplies the committed value, discarding the live mCurrentValue.
            setCurrentValue(mToolValues[mTool!!.ordinal])
            mRenderer.exitEditMode()
        }
        hideLensButtons()
        mTool = null
        requestRender()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent stores the new intent so a restart or checkIntentForData reads it.
        setIntent(intent)
        if (mUnsaved) {
            NewIntentUnsavedDialog().show(supportFragmentManager, null)
        } else {
            restartWithUpdatedIntent()
        }
    }

    override fun onPause() {
        super.onPause()
        gl_surface.onPause()
    }

    // Has no effect with no active tool. With the direction switched, 0.4 on the ruler is applied
    // as -0.4.
    override fun onPositionChanged(newPosition: Float) {
        mTool?.let {
            var retValue = newPosition
            if (mNeedSwitchPerspectiveDirection) retValue = -newPosition
            mCurrentValue = retValue
            setCurrentValue(retValue)
            requestRender()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The image is only loaded and the surface resumed after the read/write check passes.
        checkReadWriteRightAndExecute(object : Runnable {
            override fun run() {
                checkIntentForData()
                mRenderer.onResume()
                gl_surface.onResume()
                requestRender()
                requestBarsHeights()
            }
        })
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        gl_surface.restoreState(savedInstanceState)
        mAdapter.restoreState(savedInstanceState)
        crop_barManager.restoreState(savedInstanceState)
        // Replaces the array created in init with the saved one.
        mToolValues = savedInstanceState.getFloatArray(KEY_VALUES)
        mUnsaved = savedInstanceState.getBoolean(KEY_UNSAVED)
        // The key belongs to the renderer; setting it here also updates the lens button highlight.
        val lensAlgorithm = savedInstanceState.getInt(GLRendererExt.KEY_RENDERER_ALGO)
        setLensCorrectionAlgorithm(lensAlgorithm)
    }

    override fun onResume() {
        // A progress dialog left from before, such as the merge or save dialog, is dismissed when
        // the screen comes back.
        val frag = supportFragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG)
        if (frag != null) {
            (frag as? DialogFragment)?.dismissAllowingStateLoss()
        }
        super.onResume()

        // Any previous overlay is removed before a new one is inflated, so only one is attached at
        // a time.
        if (mOverlay != null) {
            root_view.removeView(mOverlay)
            mOverlay = null
        }

        mOverlay = layoutInflater.inflate(R.layout.transition_screen_skrwt, null)
        mOverlay!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        root_view.addView(mOverlay)
    }

    fun onRightButtonClicked() {
        // With no active tool this opens the export dialog. Otherwise it commits the tool.
        if (mToolsShowing || mTool == null) {
            openReadyDialog()
            return
        }

        showTools()
        if (mTool == Tool.Crop) {
            // Applying a manual crop turns the autocrop item off.
            mAdapter.setAutocropOn(false)
            val square = square!!
            square.applyCrop()
            gl_surface.resetScaleValue()
            requestRender()
        } else {
            // Commits the live value; a later cancel reverts to this value.
            mToolValues[mTool!!.ordinal] = mCurrentValue
            mRenderer.exitEditMode()
        }
        hideLensButtons()
        mUnsaved = true
        mTool = null
        requestRender()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each component writes its own keys before super saves the view hierarchy.
        gl_surface.onSaveInstanceState(outState)
        mAdapter.onSaveInstanceState(outState)
        crop_barManager.onSaveInstanceState(outState)
        outState.putFloatArray(KEY_VALUES, mToolValues)
        outState.putBoolean(KEY_UNSAVED, mUnsaved)

        super.onSaveInstanceState(outState)
    }

    override fun onSwipeFromLeftEdge() {
        // Swipes are ignored in crop mode, where drags move the crop. The indicator slides in over
        // 100 ms and fades out over 200 ms after a 200 ms delay, and the action runs when the
        // animation ends.
        if (square!!.isCropMode) return
        left_edge_indicator.apply {
            this.setImageResource(if (isEditing()) R.drawable.xhdpi_edge_flag_cancel_icon else R.drawable.xhdpi_edge_flag_import_icon)
            alpha = 1f
            val fadeToLeft = ObjectAnimator.ofFloat(left_edge_indicator, "x", -left_edge_indicator.width.toFloat(), 0f)
            fadeToLeft.duration = 100
            val fadeOut = ObjectAnimator.ofFloat(left_edge_indicator, "alpha", 1f, 0f)
            fadeOut.duration = 200
            fadeOut.startDelay = 200
            val set = AnimatorSet()
            set.playSequentially(fadeToLeft, fadeOut)
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onSwipeFromLeftEdgeInternal()
                }
            })
            set.start()
        }
    }

    fun onSwipeFromLeftEdgeInternal() {
        // Cancels when a ruler tool is active and imports when no tool is active; with Crop active
        // nothing happens.
        if (isEditing()) {
            onLeftButtonClicked()
        } else if (mTool == null) {
            onImportButtonClicked()
        }
    }

    override fun onSwipeFromRightEdge() {
        // The indicator slides in from its own width to the right of its resting x, then fades;
        // the confirm or export action runs when the animation ends.
        if (square!!.isCropMode) return
        right_edge_indicator.apply {
            alpha = 1f
            val initial = x
            val moveRightOn = ObjectAnimator.ofFloat(right_edge_indicator, "x", initial + right_edge_indicator.width, initial)
            moveRightOn.duration = 100
            val fadeOut = ObjectAnimator.ofFloat(right_edge_indicator, "alpha", 1f, 0f)
            fadeOut.duration = 200
            fadeOut.startDelay = 100
            val set = AnimatorSet()
            set.playSequentially(moveRightOn, fadeOut)
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onSwipeFromRightEdgeInternal()
                }
            })
            set.start()
        }
    }

    fun onSwipeFromRightEdgeInternal() {
        // Confirms when a ruler tool is active and opens the export dialog when no tool is active;
        // with Crop active nothing happens.
        if (isEditing()) {
            onRightButtonClicked()
        } else if (mTool == null) {
            openReadyDialog()
        }
    }

    fun onTitleClicked() {
        startActivity(Intent(this, AboutActivity::class.java))
        overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty)
    }

    override fun onTransparencyUpdated(isTopTransparent: Boolean, isBottomTransparent: Boolean) {
        // Each bar fades only on a real change of state. For example, if top is opaque and the
        // callback says transparent, skrwt_text fades to ALPHA_TRANSPARENT and mTopTransparent
        // flips to true only when the fade finishes; repeated calls during the fade are ignored.
        if (!mTopTransparencyInProgress) {
            if (!mTopTransparent && isTopTransparent) {
                mTopTransparencyInProgress = true
                animateTransparency(skrwt_text, ALPHA_TRANSPARENT, object : Runnable {
                    override fun run() {
                        mTopTransparent = true
                        mTopTransparencyInProgress = false
                    }
                })
            } else if (mTopTransparent && !isTopTransparent) {
                mTopTransparencyInProgress = true
                animateTransparency(skrwt_text, 1.0f, object : Runnable {
                    override fun run() {
                        mTopTransparent = false
                        mTopTransparencyInProgress = false
                    }
                })
            }
        }
        if (!mBottomTransparencyInProgress) {
            if (!mBottomTransparent && isBottomTransparent) {
                mBottomTransparencyInProgress = true
                animateTransparency(bottom_layout, ALPHA_TRANSPARENT, object : Runnable {
                    override fun run() {
                        mBottomTransparent = true
                        mBottomTransparencyInProgress = false
                    }
                })
            } else if (mBottomTransparent && !isBottomTransparent) {
                mBottomTransparencyInProgress = true
                animateTransparency(bottom_layout, 1.0f, object : Runnable {
                    override fun run() {
                        mBottomTransparent = false
                        mBottomTransparencyInProgress = false
                    }
                })
            }
        }
    }

    override fun onTutorialDialogDismissed(show: Boolean, dontShowFlag: Boolean) {
        // The transition overlay is removed when the tutorial closes, whether or not a frame has
        // rendered.
        if (mOverlay != null) {
            root_view.removeView(mOverlay)
            mOverlay = null
        }

        if (dontShowFlag) {
            setDontShowTutorialAlert()
        }
        if (show) {
            IntentHelper.of(this).openSKRWTTutorial()
        }
    }

    fun openImageIn() {
        shareImage(false)
    }

    // MRRWActivity gets its own overlay layout; any other class gets the other one. The
    // single-count latch is handed to both the animation listener and the runnable that starts the
    // next screen.
    fun openInAnotherActivity(activityClass: Class<*>) {
        if (activityClass == MRRWActivity::class.java) {
            mOverlay = layoutInflater.inflate(R.layout.transition_screen_mrrw, null)
        } else {
            mOverlay = layoutInflater.inflate(R.layout.transition_screen_4pnts, null)
        }
        mOverlay!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        root_view.addView(mOverlay)

        val anim = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in)
        val latch = CountDownLatch(1)
        val listener = LatchAnimationListener(latch)
        anim.setAnimationListener(listener)
        mOverlay!!.startAnimation(anim)
        checkReadWriteRightAndExecute(OpenInAnotherActivityRunnable(this, latch, activityClass))
    }

    fun performReplacing() {
        checkReadWriteRightAndExecute(PerformReplacingRunnable(this))
    }

    fun replaceImage() {
        val replaceDialog = ReplaceWarningDialog()
        replaceDialog.show(supportFragmentManager, null)
    }

    // Resets the edits but keeps the bank and the unsaved flag.
    fun resetToBank() {
        resetAllValues()
        requestRender()
    }

    fun restartWithUpdatedIntent() {
        // finish comes before startActivity, so the intent stored by onNewIntent starts a fresh
        // instance.
        finish()
        startActivity(intent)
    }

    fun saveAndReset() {
        // The reset runs only as the follow-up action given to the save.
        writeToFileAndPerformAction(object : Runnable {
            override fun run() {
                fullReset()
            }
        })
    }

    fun saveAndRestartWithUpdatedIntent() {
        writeToFileAndPerformAction(object : Runnable {
            override fun run() {
                restartWithUpdatedIntent()
            }
        })
    }

    fun saveToCameraRoll() {
        // Saves with no follow-up action.
        writeToFileAndPerformAction(null)
    }

    fun sendToInstagram() {
        shareImage(true)
    }

    fun showTools() {
        // Scale and tap is restored as the two-finger mode for the idle screen.
        gl_surface.setTwoFingerDetectionType(TwoFingerType.ScaleAndTap)
        mToolsShowing = true
        setDefaultButtonValues()
        recycler.animate().translationY(0f).setDuration(200).interpolator = AccelerateInterpolator()
    }

    override fun updateWithCurrentState() {
        // Reapplies the live, uncommitted value.
        setCurrentValue(mCurrentValue)
    }

    override fun updateWithInitialState() {
        // Needs an active tool; it reapplies the last committed value.
        setCurrentValue(mToolValues[mTool!!.ordinal])
    }

    companion object {

        @JvmField
        val REPLACE_URI = "replace_uri"
        /**
         * Alpha that the top and bottom bars fade to when the renderer reports them transparent.
         */
        val ALPHA_TRANSPARENT = 0.35f
        /**
         * Request code checked in onActivityResult for the gallery pick.
         */
        val GALLERY_REQUEST = 234
        val PROGRESS_DIALOG_TAG = "progress_dialog_tag"
        val KEY_VALUES = "values"
        val KEY_UNSAVED = "unsaved"
        /**
         * Preference file and key that hold whether the tutorial should still be shown.
         */
        private val SKRWT_PREFS = "skrwt_prefs"
        private val SKRWT_TUTORIAL_KEY = "skrwt_tutorial_shown"
    }
}
