/*
 * A GridLayoutManager that asks RecyclerView to lay out one extra screen height of rows beyond the
 * visible area, so upcoming cells are bound before they scroll into view.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PreCachingLayoutManager(context: Context, span: Int) : GridLayoutManager(context, span) {

    companion object {
        private const val DEFAULT_HEIGHT = 2000
    }

    private var screenHeight = -1

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        val display = wm.defaultDisplay
        display.getMetrics(displayMetrics)
        // Read once at construction, so a later rotation does not change it.
        screenHeight = displayMetrics.heightPixels
    }

    override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
        super.getExtraLayoutSpace(state)
        // Falls back to 2000 pixels when the display did not report a positive height.
        return if (screenHeight > 0) screenHeight else DEFAULT_HEIGHT
    }
}
