/*
 * Draws a guide grid over a cropped region of a GL surface in one of four modes, which switchState
 * cycles through; the Symmetry mode is handed to MRRWSymmetryGrid. updateCropBounds clamps the
 * crop to the top and bottom bars and fills three preallocated float buffers: evenly spaced thin
 * lines in sparse and dense versions, and four bold bars at the thirds. draw renders them with the
 * program from reinitProgram, first as a faint pass in mAuxColor with an offset passed to vShift,
 * then as the main pass in the current color. The type and color survive recreation through
 * onSaveInstanceState and restoreState.
 */
package calsalia.kreved.skrwt.skrwt.mrrw

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.gl.Bounds
import calsalia.kreved.skrwt.skrwt.gl.Size
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil
import android.opengl.GLES20
import android.os.Bundle
import java.nio.FloatBuffer

/**
 * mSurfaceSize must be set, here or through updateWithSize, before updateCropBounds or draw,
 * because both dereference it with !!.
 */
class MRRWGrid(private var mSurfaceSize: Size?, private var mGridType: MRRWGrid.GridType = MRRWGrid.GridType.NoGrid) {
    /**
     * init replaces these values through updateColorArray, and drawGrid overwrites the alpha on
     * every pass.
     */
    private val mColor = floatArrayOf(1.0f, 0.0f, 0.0f, 0.5f)
    /**
     * Shadow color, black; drawGrid changes only its alpha.
     */
    private val mAuxColor = floatArrayOf(0f, 0f, 0f, 0.0f)
    private var mNoSymmetry = false
    /**
     * Crop region in vertex coordinates after clamping to the bars. It is kept so that Symmetry
     * mode can be refreshed when it is entered.
     */
    private val mCropBounds = Bounds()
    private val mTempBounds = Bounds()

    private var mProgram: Int = 0

    private var mGridColor = GridColor.White
    private var mAlpha = 1.0f

    private val mDenseBuffer: FloatBuffer
    private val mSparseBuffer: FloatBuffer
    private val mBoldsBuffer: FloatBuffer

    private val mSymmetryGrid: MRRWSymmetryGrid

    init {
        updateColorArray()

        // Each thin-line step writes 8 floats: one horizontal and one vertical segment, each made
        // of two 2D vertices. For example, 17 dense steps take 136 floats, which is 68 vertices or
        // 34 lines.
        mDenseBuffer = BufferUtils.allocateFloats(DENSE_NUMBER * 8)
        mSparseBuffer = BufferUtils.allocateFloats(SPARSE_NUMBER * 8)
        // 48 floats hold 24 two-float vertices drawn as triangles: four bars of 6 vertices each.
        mBoldsBuffer = BufferUtils.allocateFloats(48)

        mSymmetryGrid = MRRWSymmetryGrid(mSurfaceSize)
    }

    enum class GridType {
        Sparse, Dense, Symmetry, NoGrid
    }

    enum class GridColor {
        White, Red, Black
    }

    /**
     * col is changed in place, so the alpha written here stays in mColor or mAuxColor after the
     * call. Thin lines get 0.4 and bold bars 0.7 of mAlpha times alpha; with alpha 0.5 in the
     * shadow pass, that is 0.2 and 0.35.
     */
    private fun drawGrid(col: FloatArray, alpha: Float, x: Float, y: Float) {
        val color = col
        color[3] = mAlpha * 0.4f * alpha
        val colorHandle = GLES20.glGetUniformLocation(mProgram, "vColor")
        GLES20.glUniform4fv(colorHandle, 1, color, 0)

        val xyshift = GLES20.glGetUniformLocation(mProgram, "vShift")
        GLES20.glUniform2f(xyshift, x, y)

        // The same attribute is pointed at the bold buffer further down, so each glDrawArrays uses
        // whichever buffer was bound just before it.
        var positionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition")

        if (mGridType == GridType.Sparse) {
            GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, 0, mSparseBuffer)
            GLES20.glEnableVertexAttribArray(positionHandle)
            // capacity / 2 is the vertex count, since each vertex has two floats.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, mSparseBuffer.capacity() / 2)
        } else if (mGridType == GridType.Dense) {
            GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, 0, mDenseBuffer)
            GLES20.glEnableVertexAttribArray(positionHandle)
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, mDenseBuffer.capacity() / 2)
        }

        color[3] = mAlpha * 0.7f * alpha
        GLES20.glUniform4fv(colorHandle, 1, color, 0)
        GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, 0, mBoldsBuffer)
        GLES20.glEnableVertexAttribArray(positionHandle)
        // Bold bars are drawn for both Sparse and Dense.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 24)
    }

    private fun generateGridVertices(bounds: Bounds) {
        // Works on mTempBounds so that findMinBounds leaves mCropBounds as updateCropBounds set
        // it.
        mTempBounds.updateWithBounds(bounds)
        mTempBounds.findMinBounds(-1.0f, 1.0f, -1.0f, 1.0f)
        generateVerticesScaled(SPARSE_NUMBER, mSparseBuffer, mTempBounds)
        generateVerticesScaled(DENSE_NUMBER, mDenseBuffer, mTempBounds)
        generateScaledBoldsBuffer(mTempBounds)
    }

    private fun generateScaledBoldsBuffer(b: Bounds) {
        // GRID_BOLD_SIZE is divided by the surface size in pixels. On a 1080-wide surface,
        // halfBoldX is 6 / 1080 * 0.5 ≈ 0.0028, so a vertical bar is about 0.0056 wide.
        val halfBoldX = GRID_BOLD_SIZE / mSurfaceSize!!.width * 0.5f
        val halfBoldY = GRID_BOLD_SIZE / mSurfaceSize!!.height * 0.5f

        mBoldsBuffer.clear()

        var width = b.width / 3.0f
        var height = b.height / 3.0f

        // i = 1 and i = 2 place one horizontal and one vertical bar at each third of the bounds;
        // with bounds -1..1, that is at -1/3 and 1/3.
        for (i in 1..2) {
            val x = b.left + i * width
            val y = b.bottom + i * height
            BufferUtils.addRectangleToBuffer(mBoldsBuffer, b.left, b.right, y - halfBoldY, y + halfBoldY)
            BufferUtils.addRectangleToBuffer(mBoldsBuffer, x - halfBoldX, x + halfBoldX, b.bottom, b.top)
        }

        // Rewinds so GL reads from the first float.
        mBoldsBuffer.position(0)
    }

    private fun generateVerticesScaled(verticlesNumber: Int, buffer: FloatBuffer, bounds: Bounds) {
        buffer.position(0)
        // Dividing by n + 1 keeps lines off the edges. For Sparse with bounds -1..1, the step is
        // 2/9, so lines run from -7/9 to 7/9.
        val denseWidth = bounds.width / (verticlesNumber + 1)
        val denseHeight = bounds.height / (verticlesNumber + 1)
        for (i in 1..verticlesNumber) {
            val x = bounds.left + i * denseWidth
            val y = bounds.bottom + i * denseHeight
            BufferUtils.putAllToBuffer(buffer, bounds.left, y, bounds.right, y, x, bounds.bottom, x, bounds.top)
        }
        buffer.position(0)
    }

    private fun setNextColor() {
        // Wraps around: White to Red, Red to Black, Black back to White.
        val next = (mGridColor.ordinal + 1) % GridColor.values().size
        mGridColor = GridColor.values()[next]
        updateColorArray()
    }

    private fun updateColorArray() {
        when (mGridColor) {
            MRRWGrid.GridColor.White -> {
                mColor[0] = 1f
                mColor[1] = 1f
                mColor[2] = 1f
                mColor[3] = 1f
            }
            MRRWGrid.GridColor.Red -> {
                mColor[0] = 0.6796875f
                mColor[1] = 0.19921875f
                mColor[2] = 0.04296875f
                mColor[3] = 1f
            }
            MRRWGrid.GridColor.Black -> {
                mColor[0] = 0f
                mColor[1] = 0f
                mColor[2] = 0f
                mColor[3] = 1f
            }
        }
    }

    private fun updateSymmetry() {
        if (mGridType == GridType.Symmetry) {
            mSymmetryGrid.updateWithCropParams(mCropBounds)
        }
    }

    fun draw() {
        // Symmetry drawing is left entirely to mSymmetryGrid, and NoGrid draws nothing.
        if (mGridType == GridType.Symmetry) {
            mSymmetryGrid.draw()
        } else if (mGridType != GridType.NoGrid) {
            GLES20.glUseProgram(mProgram)
            // Blending is needed because every pass sets color[3] below 1 unless mAlpha is large.
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            var width = 1.5f / mSurfaceSize!!.width
            var height = -1.5f / mSurfaceSize!!.height
            // The shadow pass runs first so the main grid is blended over it. The shift is 1.5
            // divided by the surface size with y negated, for example (0.0014, -0.00075) on a 1080
            // by 2000 surface.
            drawGrid(mAuxColor, 0.5f, width, height)
            drawGrid(mColor, 1.0f, 0.0f, 0.0f)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(KEY_GRID_TYPE, mGridType)
        outState.putSerializable(KEY_GRID_COLOR, mGridColor)
    }

    /**
     * Needs a current GL context; mProgram stays 0 until this runs.
     */
    fun reinitProgram() {
        mProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.mrrw_grid_fragment)
        mSymmetryGrid.reinitProgram()
    }

    fun restoreState(savedInstanceState: Bundle) {
        // Both keys must be present, as written by onSaveInstanceState. A missing key yields null,
        // and the cast to a non-null type then throws.
        mGridType = savedInstanceState.getSerializable(KEY_GRID_TYPE) as GridType
        mGridColor = savedInstanceState.getSerializable(KEY_GRID_COLOR) as GridColor
        updateColorArray()
    }

    fun setAlpha(value: Float) {
        mAlpha = value
        mSymmetryGrid.setAlpha(value)
    }

    fun setNoSymmetry(noSymmetry: Boolean) {
        mNoSymmetry = noSymmetry
    }

    /**
     * Starting from NoGrid with White, the cycle is Dense, Sparse, Dense (Red), Sparse, Dense
     * (Black), Sparse, Symmetry (White), NoGrid. The color changes only when leaving Sparse, and
     * mNoSymmetry turns the Symmetry step into NoGrid.
     */
    fun switchState() {
        when (mGridType) {
            GridType.Sparse -> {
                if (mGridColor == GridColor.Black) {
                    if (mNoSymmetry) {
                        mGridType = GridType.NoGrid
                    } else {
                        mGridType = GridType.Symmetry
                        // Symmetry is refreshed with the current crop on entry, because
                        // updateSymmetry does nothing while another type is active.
                        updateSymmetry()
                    }
                } else {
                    mGridType = GridType.Dense
                }
                setNextColor()
            }
            GridType.Dense -> {
                mGridType = GridType.Sparse
            }
            GridType.Symmetry -> {
                mGridType = GridType.NoGrid
            }
            GridType.NoGrid -> {
                mGridType = GridType.Dense
            }
        }
    }

    @JvmOverloads
    fun updateCropBounds(bounds: Bounds, bottomBar: Float, topBar: Float = 0.0f) {
        mCropBounds.updateWithBounds(bounds)
        // Bar heights in pixels become limits in -1..1 coordinates. On a 2000-pixel-high surface,
        // a 100-pixel top bar gives a top of 0.9, and a 200-pixel bottom bar gives a bottom of
        // -0.8.
        var newGridHeight = 1.0f - (topBar / mSurfaceSize!!.height) * 2
        var newBottomHeight = (bottomBar / mSurfaceSize!!.height) * 2 - 1

        // The crop can only shrink to clear the bars; it never grows.
        mCropBounds.bottom = Math.max(mCropBounds.bottom, newBottomHeight)
        mCropBounds.top = Math.min(mCropBounds.top, newGridHeight)

        generateGridVertices(mCropBounds)

        updateSymmetry()
    }

    fun updateWithSize(surfaceSize: Size) {
        mSurfaceSize = surfaceSize

        // The grid's own vertices are not rebuilt here; they change on the next updateCropBounds.
        mSymmetryGrid.updateWithSize(surfaceSize)
    }

    fun willBeShown(): Boolean {
        return mGridType != GridType.NoGrid
    }

    companion object {
        /**
         * Floats per vertex for glVertexAttribPointer. The buffer sizes and the capacity / 2 draw
         * counts also assume 2.
         */
        internal var COORDS_PER_VERTEX = 2

        var GRID_BOLD_SIZE = 6.0f
            private set

        var DENSE_NUMBER = 17
            private set
        var SPARSE_NUMBER = 8
            private set

        /**
         * Bundle keys shared by onSaveInstanceState and restoreState.
         */
        var KEY_GRID_COLOR = "grid_color"
            private set
        var KEY_GRID_TYPE = "grid_type"
            private set
    }
}
