/*
 * Makes a row of TextView children act as a crop-ratio selector, using each child's index as its
 * tag and as the key into the ratio and label arrays. The selected index and the orientation flip
 * are delegated state, so saveState and restoreState carry them through a Bundle. show() records a
 * snapshot that cancel() rolls back to, and reset() returns to index 0 unflipped. Clicks report
 * the current CropRatio to the callback set with setOnRatioSelected.
 */
package calsalia.kreved.skrwt.skrwt.controls

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.gl.crop.CropRatio
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.childAt
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.colorFor
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.forEachIndexed
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import state.saver.core.StateOwner

class CropBar(private val mCropBar: LinearLayout) : View.OnClickListener, StateOwner {
    private var onSelectionChanged: ((CropRatio) -> Unit)? = null

    /**
     * This snapshot for cancel() lives outside the saved state, so it does not survive a Bundle
     * round trip.
     */
    private var rememberedSwitched: Boolean = false
    private var rememberedSelected: Int = 0

    private var mSwitched: Boolean by createState(false)
    private var mSelected: Int by createState(0)

    private val context: Context = mCropBar.context
    val activeColor: Int = colorFor(context, R.color.yellowDark)
    val inactiveColor: Int = colorFor(context, R.color.white)

    /**
     * Each value is indexed by child position, so the row must have no more than six children and
     * the label arrays must line up with it. Index 0 and 1 both hold 1.
     */
    private val ratios = floatArrayOf(1f, 1f, 2f / 3, .75f, .80f, .5625f)

    private val originalLabels: Array<String> get() = context.resources.getStringArray(R.array.cropbar_original)
    private val switchedLabels: Array<String> get() = context.resources.getStringArray(R.array.cropbar_switched)

    /**
     * Tapping the already selected child flips orientation, except at index 0 and 1, whose ratio
     * of 1 would not change. Every tap notifies the listener, even one that changes nothing.
     */
    override fun onClick(v: View) {
        if (mSelected == v.tag as Int) {
            if (mSelected != 0 && mSelected != 1) {
                toggleSwitched()
            }
        } else {
            mSelected = v.tag as Int
            updateColors()
        }
        notifySelectionChanged()
    }

    /**
     * Only child 0 is colored here. The other children keep their layout color until updateColors
     * runs.
     */
    init {
        forEachIndexed(mCropBar) { index, view ->
            view.tag = index
            view.setOnClickListener(this)
        }
        mSelected = 0
        (childAt(mCropBar, 0) as TextView).setTextColor(activeColor)
    }

    private fun notifySelectionChanged() {
        onSelectionChanged?.invoke(currentParams)
    }

    val currentParams: CropRatio
        get() {
            // Flipping inverts the ratio. For example, index 3 is 0.75, and switched it becomes 1
            // / 0.75 ≈ 1.333.
            val ratio = ratios[mSelected].let { if (mSwitched) 1 / it else it }
            // The first argument is true only for index 0.
            return CropRatio(mSelected == 0, ratio)
        }

    private fun toggleSwitched() {
        mSwitched = !mSwitched
        refresh()
    }

    /**
     * This only relabels the children. Highlight colors are handled separately by updateColors.
     */
    fun refresh() {
        val labels = if (mSwitched) switchedLabels else originalLabels
        forEachIndexed(mCropBar) { index, view -> (view as TextView).text = labels[index] }
    }

    fun setOnRatioSelected(function: ((CropRatio) -> Unit)?) {
        onSelectionChanged = function
    }

    fun show() {
        rememberedSwitched = mSwitched
        rememberedSelected = mSelected
    }

    /**
     * Resetting updates the views but does not notify the listener.
     */
    fun reset() {
        mSwitched = false
        mSelected = 0
        updateColors()
        refresh()
    }

    /**
     * Restores the last show() snapshot. Before any show() call this is index 0,
     * unflipped.
     */
    fun cancel() {
        mSwitched = rememberedSwitched
        mSelected = rememberedSelected
        updateColors()
        refresh()
    }

    private fun updateColors() {
        forEachIndexed(mCropBar) { index, view ->
            (view as TextView).setTextColor(
                    if (index == mSelected) activeColor else inactiveColor)
        }
    }

    fun saveInstanceState(outState: Bundle) {
        saveState(outState)
    }

    /**
     * Restored values change without touching the views, so labels and colors are reapplied
     * afterwards.
     */
    fun restoreInstanceState(savedInstanceState: Bundle) {
        restoreState(savedInstanceState)
        refresh()
        updateColors()
    }
}
