/*
 * Supplies a RecyclerView with a repeating strip of tool icons. The item count is Int.MAX_VALUE,
 * and position modulo the number of Tool values picks the tool. Taps on non-separator items play
 * short feedback, either a TransitionDrawable fade or a brief selected state, and then pass the
 * tool and view to the listener. The Autocrop icon follows mAutoCropOn, which is saved through
 * StateOwner. setAutocropState animates the icon swap before rebinding. virtualItemCount gives a
 * position that maps to the first tool near the middle of the range.
 */
package calsalia.kreved.skrwt.skrwt.controls

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.Tool
import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import state.saver.core.StateOwner
import java.lang.ref.WeakReference

class ToolsAdapter(private val mContext: Context, private val listener: ((Tool, View) -> Unit)?)
    : RecyclerView.Adapter<ToolsAdapter.ToolViewHolder>(), StateOwner {

    private var mAutoCropOn: Boolean by createState(true)
    /**
     * This tracks one pending fade reversal so that a quick re-tap on the same view can cancel it.
     * The view is held weakly so the adapter does not keep it alive.
     */
    private var pendingReset: Runnable? = null
    private var lastView: WeakReference<View>? = null

    inner class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView as ImageView
    }

    /**
     * The huge count makes scrolling appear endless.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.tool_item, parent, false)
        return ToolViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        // With toolCount N, position N + 2 binds the third Tool value, just as position 2 does.
        val tool = Tool.values()[position % toolCount]
        bindIcon(holder.imageView, tool)

        // Holders are recycled, so the old listener is cleared first. Otherwise a separator bound
        // into a former tool holder would still respond to taps.
        holder.itemView.setOnClickListener(null)
        if (tool != Tool.OrangeSeparator && tool != Tool.RedSeparator) {
            holder.itemView.tag = tool
            holder.itemView.setOnClickListener { view ->
                val callback = listener
                if (callback != null) {
                    val imageView = view as ImageView
                    val tappedTool = view.tag as Tool
                    // Autocrop skips the tap animation. Its icon change is driven by setAutocropState.
                    if (tappedTool == Tool.Autocrop) {
                        callback.invoke(tappedTool, view)
                        return@setOnClickListener
                    }

                    val drawable = imageView.drawable
                    if (drawable is TransitionDrawable) {
                        // Each tap restarts the fade, and its reversal is scheduled at 150 + 300 =
                        // 450 ms.
                        val animTime = 150
                        drawable.resetTransition()
                        drawable.startTransition(animTime)

                        // Only a reversal pending on this same view is cancelled. One pending on
                        // another view still runs.
                        lastView?.get()?.let { innerView ->
                            if (innerView == view) {
                                innerView.removeCallbacks(pendingReset)
                            }
                        }

                        pendingReset = Runnable { drawable.reverseTransition(animTime) }
                        view.postDelayed(pendingReset, animTime + 300L)
                        lastView = WeakReference(view)
                    } else {
                        // For icons without a transition, the listed tools flash the selected
                        // state for 400 ms, and any other tool gets no feedback.
                        when (tappedTool) {
                            Tool.Reset, Tool.Vignette,
                            Tool.Mirror, Tool.Rotate90,
                            Tool.Stretch, Tool.Grid,
                            Tool.Lens ->
                                view.run {
                                    isSelected = true
                                    postDelayed({ isSelected = false }, 400)
                                }
                            else -> {}
                        }
                    }
                    // The listener is called after the feedback is set up.
                    callback.invoke(tappedTool, view)
                }
            }
        }
    }

    private fun View.setViewWidth(width: Int) {
        layoutParams.width = width
        requestLayout()
    }

    private fun bindIcon(view: ImageView, tool: Tool) {
        // Full width is applied on every bind, because a recycled holder may still carry a
        // separator's quarter width.
        val toolWidth = mContext.resources.getDimension(R.dimen.tool_item_width).toInt()

        view.setViewWidth(toolWidth)

        // Separators are narrower than regular tool icons
        view.setImageResource(
                when (tool) {
                    Tool.Crop         -> R.drawable.menu_crop
                    Tool.Reset         -> R.drawable.menu_reset
                    Tool.Rotz         -> R.drawable.menu_rotate
                    Tool.Rotx  -> R.drawable.menu_horizontal
                    Tool.Roty  -> R.drawable.menu_vertical
                    Tool.Lens         -> R.drawable.menu_lens
                    Tool.Stretch         -> R.drawable.menu_ratio
                    Tool.Mirror         -> R.drawable.menu_mirror
                    Tool.Rotate90         -> R.drawable.menu_rotate90
                    Tool.Vignette         -> R.drawable.menu_vignette
                    // The Autocrop icon reflects the current state rather than a fixed drawable.
                    Tool.Autocrop         -> limitIcon(mAutoCropOn)
                    Tool.Grid         -> R.drawable.menu_grid
                    Tool.OrangeSeparator -> {
                        // Integer division makes a 100 px width give 25 px.
                        view.setViewWidth(toolWidth / 4)
                        R.drawable.xhdpi_marker_yellow
                    }
                    Tool.Bank         -> R.drawable.menu_bank
                    Tool.RedSeparator -> {
                        view.setViewWidth(toolWidth / 4)
                        R.drawable.xhdpi_marker_red
                    }
                })

        // Cross-fade is turned on for every transition icon except Autocrop, whose transition is
        // built in setAutocropState.
        if (tool != Tool.Autocrop) {
            val drawable = view.drawable
            if (drawable is TransitionDrawable) {
                drawable.isCrossFadeEnabled = true
            }
        }
    }

    private fun limitIcon(autoCrop: Boolean) = if (autoCrop) R.drawable.menu_limit_on else R.drawable.menu_limit_off

    /**
     * The call returns at once if the state is unchanged. With a view, it fades from the old icon
     * to the new one over 400 ms and rebinds at 450 ms, after the fade ends. Without a view, it
     * rebinds immediately. The field is written before any rebind, so bindIcon picks the new icon.
     */
    fun setAutocropState(autoCrop: Boolean, view: View? = null) {
        if (autoCrop == mAutoCropOn) return
        if (view != null) {
            val transitionDrawable = TransitionDrawable(arrayOf(
                    ContextCompat.getDrawable(mContext, limitIcon(mAutoCropOn)),
                    ContextCompat.getDrawable(mContext, limitIcon(autoCrop))))

            transitionDrawable.isCrossFadeEnabled = true
            (view as? ImageView)?.setImageDrawable(transitionDrawable)

            transitionDrawable.startTransition(400)
            view.postDelayed( { notifyDataSetChanged() }, 450)
        }

        mAutoCropOn = autoCrop

        if (view == null) {
            notifyDataSetChanged()
        }
    }

    fun saveInstanceState(outState: Bundle) {
        saveState(outState)
    }

    fun restoreInstanceState(savedInstanceState: Bundle) {
        restoreState(savedInstanceState)
        // This call returns at once because the value equals the just-restored field, so the
        // rebind comes from notifyDataSetChanged.
        setAutocropState(mAutoCropOn)
        notifyDataSetChanged()
    }


    companion object {
        private val toolCount = Tool.values().size
        /**
         * This is the largest multiple of toolCount not above Int.MAX_VALUE / 2, so a position
         * there maps to Tool index 0. For example, if toolCount were 10, 1073741823 − 3 =
         * 1073741820.
         */
        val virtualItemCount = Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % toolCount
    }
}
