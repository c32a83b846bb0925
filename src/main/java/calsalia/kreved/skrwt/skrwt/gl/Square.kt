/*
 * Builds and draws the on-screen quad for one image texture, rebuilding its four vertices from the
 * unit square each time a setting changes. Setters store a field and call updateVertices, which
 * scales the square to the image ratio and applies perspective correction. It then runs one of
 * three pipelines (cropped, autocropped or simple) of stretch, rotation, screen-aspect and mirror
 * steps, and putToVerticesBuffer applies pan and zoom, fills the GL buffer and derives
 * finalBounds. draw reads that buffer with the program made by reinitProgram, so reinitProgram
 * must run before the first draw. Crop mode snapshots the crop fields on entry so cancelCrop can
 * restore them, and onSaveInstanceState and restoreState round-trip the transform fields through a
 * Bundle.
 */
package calsalia.kreved.skrwt.skrwt.gl

import calsalia.kreved.skrwt.skrwt.Bars
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.debug.DebugAutocropOverlay
import calsalia.kreved.skrwt.skrwt.gl.autocrop.Crop
import calsalia.kreved.skrwt.skrwt.gl.autocrop.CropOverlay
import calsalia.kreved.skrwt.skrwt.gl.autocrop.CropRatio
import calsalia.kreved.skrwt.skrwt.gl.autocrop.CropTool
import calsalia.kreved.skrwt.skrwt.gl.utils.BoundsUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil
import calsalia.kreved.skrwt.skrwt.gl.utils.PerspectiveCorrectionUtil
import calsalia.kreved.skrwt.skrwt.gl.utils.VertexArrayUtils

import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Bundle

import java.nio.FloatBuffer

class Square(private var mImageRatio: Double, private val mSurfaceSize: ISizeProvider) {
    /**
     * Cycles 0, 1, 2 through switchMirroring; 1 negates X, 2 negates Y and 0 leaves the quad
     * unflipped.
     */
    var mirrorState = 0
        private set
    /**
     * Set by setRotation as 45 times its argument, so an argument of 0.5 gives 22.5 degrees; it is
     * applied negated about the Z axis.
     */
    private var mRotationDeg: Float = 0.toFloat()
    /**
     * Passed unchanged with mRotationY to PerspectiveCorrectionUtil at the start of every
     * updateVertices.
     */
    private var mRotationX: Float = 0.toFloat()
    private var mRotationY: Float = 0.toFloat()
    private var mAutocropOn: Boolean = false
    private var mCropMode: Boolean = false
    /**
     * True once a crop has been applied; it selects the cropped pipeline in updateVertices and the
     * crop-correction branch in putToVerticesBuffer.
     */
    private var mShowCropped: Boolean = false
    /**
     * While false, the next entry to crop mode starts the crop tool with CropRatio(true, 1f)
     * instead of loading its stored state.
     */
    private var mHadCrop: Boolean = false
    /**
     * These two shadow flags hold the values saved by pushCropParams and written back by
     * popCropParams.
     */
    private var mShadowShowCropped: Boolean = false
    private var mShadowHadCrop: Boolean = false
    /**
     * Number of quarter turns, kept in 0..3 by incRotation90.
     */
    var rotation90: Int = 0
        private set

    private var mProgram: Int = 0

    private var textureBuffer: FloatBuffer? = null
    /**
     * Holds one float per vertex for the aUVZ attribute; it starts as all ones and
     * calculateProperZ hands it to CommonGLUtils with the current vertices.
     */
    private var uvzBuffer: FloatBuffer? = null

    /**
     * Listed in the same order as the vertices array, with V reversed, so the two bottom vertices
     * sample v = 1 and the two top ones v = 0.
     */
    private val textureVertices = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f)


    /**
     * Crop rectangle in pixels after pan and zoom; putToVerticesBuffer resets it from mCropBounds
     * or the crop size before every transform, so the scaling never compounds.
     */
    private val mScaledCropBounds = Bounds()
    /**
     * Crop rectangle in pixels before pan and zoom.
     */
    private val mCropBounds = Bounds()
    /**
     * Pixel rectangle passed to the crop tool while panning in crop mode: the scaled crop when one
     * is shown or autocrop is on, otherwise the quad's bounding box.
     */
    val finalBounds = Bounds()

    val grid: Grid

    /**
     * Holds the vertices draw sends to aPosition; transformedBuffer holds the matrix-mapped copy
     * used when draw gets a matrix.
     */
    private var verticesBuffer: FloatBuffer = BufferUtils.allocateFloats(vertices.size)
    private var transformedBuffer: FloatBuffer = BufferUtils.allocateFloats(vertices.size)
    /**
     * Working copy that every pipeline step edits in place before it is copied into
     * verticesBuffer.
     */
    private val mRotatedVertices = FloatArray(vertices.size)
    /**
     * One scratch matrix reused by each rotation step, so every step must finish with it before
     * the next one resets it.
     */
    private val mRotMat = FloatArray(16)
    /**
     * Pan offsets in normalized device units, where 2 spans the whole surface; onPan turns pixel
     * deltas into these units.
     */
    var dx: Float = 0.toFloat()
    var dy: Float = 0.toFloat()
    /**
     * Zoom factor, with 1 meaning none; panning by one finger is allowed only above
     * PAN_ZOOM_THRESHOLD.
     */
    private var mScale: Float = 0.toFloat()
    /**
     * Holds scale, dx and dy in that order, written by pushScaleParams and read by popScaleParams.
     */
    private val mShadowScaleStorage = FloatArray(3)

    /**
     * Copy of rotation90 taken when a crop is applied, so the crop pipeline can turn the quad back
     * to the orientation the crop was drawn in.
     */
    private var mRot90OnCrop: Int = 0
    /**
     * Above 1 it widens X by this value; at or below 1 it stretches Y by its reciprocal, so 1
     * leaves the quad unchanged.
     */
    private var mStretchValue: Float = 0.toFloat()

    private var mAutocropOverlay: DebugAutocropOverlay
    /**
     * Crop centre and size in normalized device units; a width or height of 2 covers the whole
     * surface.
     */
    private var mCropPoint: FloatPoint
    private var mCropWidth = 2f
    private var mCropHeight = 2f
    private val mCropTool = CropTool(mSurfaceSize)

    /**
     * Tracked through the same stretch, rotation, aspect and mirror steps as the vertices so the
     * autocrop overlay knows where the window centre ends up.
     */
    private val mAutocropPoint = FloatPoint(0f, 0f)
    /**
     * Reset from mCropPoint at the start of each cropped pass, so its rotations and flips never
     * pile up across calls.
     */
    private val mRotatedCropPoint = FloatPoint(0f, 0f)
    private val mCropOverlay: CropOverlay
    private val mBoundsPainter: BoundsPainter
    /**
     * Snapshot of the crop centre, size and bounds taken by pushCropParams.
     */
    private val mShadowCropPoint = FloatPoint(0f, 0f)
    private var mShadowCropWidth = 2f
    private var mShadowCropHeight = 2f
    private val mShadowCropBounds = FloatArray(4)

    val isCropMode: Boolean
        get() = mCropMode

    /**
     * The grid and the autocrop overlay are built before updateVertices because it reaches both,
     * and initializeBuffers creates uvzBuffer before calculateProperZ needs it.
     */
    init {
        grid = Grid(mSurfaceSize)
        mScale = 1.0f
        mStretchValue = 1.0f

        mCropPoint = FloatPoint(0f, 0f)

        mAutocropOverlay = DebugAutocropOverlay(mImageRatio, mSurfaceSize)

        initializeBuffers()
        updateVertices()
        resetCropBox()
        mCropOverlay = CropOverlay(mSurfaceSize)
        mBoundsPainter = BoundsPainter(mSurfaceSize)
        mCropTool.resetDarkenBox()
    }

    /**
     * Turns the quad by the quarter turns recorded at crop time: -90 times mRot90OnCrop for the
     * preview pass and the opposite angle for the undo pass. With mRot90OnCrop of 1, the preview
     * turns -90 degrees and the undo turns +90.
     */
    private fun applyCropRotation(rotated: FloatArray, preview: Boolean) {
        var degrees = (-90 * mRot90OnCrop).toFloat()
        if (!preview) {
            degrees = -degrees
        }
        Matrix.setIdentityM(mRotMat, 0)
        Matrix.rotateM(mRotMat, 0, degrees, 0f, 0f, 1f)
        for (i in 0..(rotated.size / VERT_SIZE - 1)) {
            Matrix.multiplyMV(rotated, i * VERT_SIZE, mRotMat, 0, rotated, i * VERT_SIZE)
            rotated[VERT_SIZE * i + 3] = 1f // restore w component
        }
    }

    /**
     * Flips the vertices and both tracked points together, so the points stay at the same place on
     * the image.
     */
    private fun applyMirror(rotated: FloatArray) {
        if (mirrorState == 1) {
            VertexArrayUtils.scaleOnX(rotated, VERT_SIZE, -1f)
            mAutocropPoint.x *= -1f
            mRotatedCropPoint.x *= -1f
        } else if (mirrorState == 2) {
            VertexArrayUtils.scaleOnY(rotated, VERT_SIZE, -1f)
            mAutocropPoint.y *= -1f
            mRotatedCropPoint.y *= -1f
        }
    }


    /**
     * Rotates the vertices and mAutocropPoint by the same negated angle; mRotatedCropPoint is left
     * alone here and is only set later in the cropped pipeline.
     */
    private fun applyRotation(rotated: FloatArray) {
        val radians = Math.toRadians((-mRotationDeg).toDouble()).toFloat()
        mAutocropPoint.rotate(radians)
        Matrix.setIdentityM(mRotMat, 0)
        Matrix.rotateM(mRotMat, 0, -mRotationDeg, 0f, 0f, 1f)
        for (i in 0..(rotated.size / VERT_SIZE - 1)) {
            Matrix.multiplyMV(rotated, i * VERT_SIZE, mRotMat, 0, rotated, i * VERT_SIZE)
            rotated[VERT_SIZE * i + 3] = 1f // restore w component
        }
    }

    /**
     * Applies the current quarter turns to the vertices and to both tracked points.
     */
    private fun applyRotation90(rotated: FloatArray) {
        val degrees = (-90 * rotation90).toFloat()
        val radians = Math.toRadians(degrees.toDouble()).toFloat()
        mAutocropPoint.rotate(radians)
        mRotatedCropPoint.rotate(radians)
        Matrix.setIdentityM(mRotMat, 0)
        Matrix.rotateM(mRotMat, 0, degrees, 0f, 0f, 1f)
        for (i in 0..(rotated.size / VERT_SIZE - 1)) {
            Matrix.multiplyMV(rotated, i * VERT_SIZE, mRotMat, 0, rotated, i * VERT_SIZE)
            rotated[VERT_SIZE * i + 3] = 1f // restore w component
        }
    }


    /**
     * Compensates for the surface shape. For example, a ratio of 0.5 halves the Y extent and a
     * ratio of 2 halves the X extent, with mAutocropPoint scaled to match.
     */
    private fun applyScreenAspectRatio(rotated: FloatArray) {
        val ratio = mSurfaceSize.aspectRatio()
        if (ratio < 1) {
            VertexArrayUtils.scaleOnY(rotated, VERT_SIZE, ratio)
            mAutocropPoint.y *= ratio
        } else {
            VertexArrayUtils.scaleOnX(rotated, VERT_SIZE, 1 / ratio)
            mAutocropPoint.x /= ratio
        }
    }

    /**
     * A stretch value of 2 doubles the X extent and a value of 0.5 also doubles the Y extent,
     * since Y is scaled by 1 / 0.5.
     */
    private fun applyStretch(rotated: FloatArray) {
        if (mStretchValue > 1) {
            VertexArrayUtils.scaleOnX(rotated, VERT_SIZE, mStretchValue)
            mAutocropPoint.x *= mStretchValue
        } else {
            VertexArrayUtils.scaleOnY(rotated, VERT_SIZE, 1 / mStretchValue)
            mAutocropPoint.y /= mStretchValue
        }
    }

    /**
     * Converts the crop tool's darkened box from pixels to normalized units. On a 1080-wide
     * surface, a box centred at 540 that is 540 wide gives x = 0 and mCropWidth = 1.
     */
    private fun calculateCropBounds() {
        val width = mCropTool.darkenBounds.width
        val height = mCropTool.darkenBounds.height
        val centerX = mCropTool.darkenBounds.centerX
        val centerY = mCropTool.darkenBounds.centerY

        val x = (centerX / mSurfaceSize.width) * 2 - 1
        val y = (centerY / mSurfaceSize.height) * 2 - 1

        mCropPoint.x = x
        mCropPoint.y = y

        mCropWidth = (width / mSurfaceSize.width) * 2
        mCropHeight = (height / mSurfaceSize.height) * 2

        // The centre is flipped back so it is stored unmirrored, and applyMirror flips it again
        // during the cropped pass.
        when (mirrorState) {
            1 -> mCropPoint.x *= -1f
            2 -> mCropPoint.y *= -1f
            else -> {
            }
        }
        // Records the orientation the crop was drawn in, for applyCropRotation and isCropRotated.
        mRot90OnCrop = rotation90

        BoundsUtils.updateWithWidthAndHeight(mCropBounds, mCropWidth, mCropHeight, mSurfaceSize)
    }

    /**
     * The vertices and uvzBuffer are handed to CommonGLUtils; draw then feeds uvzBuffer to the
     * aUVZ attribute.
     */
    private fun calculateProperZ(buf: FloatArray) {
        CommonGLUtils.calculateDistortionFixValues(buf, VERT_SIZE, uvzBuffer)
    }

    /**
     * A zoom about the surface centre maps pixel p to p * scale + offset. With scale 2, dx 0 and a
     * width of 1000, dxPix = -500, so the centre pixel 500 stays at 500. The crop tool and
     * mScaledCropBounds get the same mapping.
     */
    private fun calculateScaledBounds() {
        val dxPix = (dx + 1 - mScale) * mSurfaceSize.width / 2
        val dyPix = (dy + 1 - mScale) * mSurfaceSize.height / 2

        mCropTool.calculateScaledBounds(mScale, dxPix, dyPix)

        mScaledCropBounds.left = mScaledCropBounds.left * mScale + dxPix
        mScaledCropBounds.right = mScaledCropBounds.right * mScale + dxPix

        mScaledCropBounds.bottom = mScaledCropBounds.bottom * mScale + dyPix
        mScaledCropBounds.top = mScaledCropBounds.top * mScale + dyPix
    }

    /**
     * Rebuilds the scaled crop rectangle from the crop size, swapping width and height through the
     * surface aspect ratio when the crop lies across the current orientation.
     */
    private fun correctVerticesCropped(buf: FloatArray, toBank: Boolean) {
        if (!isCropRotated) {
            BoundsUtils.updateWithWidthAndHeight(mScaledCropBounds, mCropWidth, mCropHeight, mSurfaceSize)
        } else {
            val width = mCropHeight / mSurfaceSize.aspectRatio()
            val height = mCropWidth * mSurfaceSize.aspectRatio()
            BoundsUtils.updateWithWidthAndHeight(mScaledCropBounds, width, height, mSurfaceSize)
        }

        if (!toBank) {
            // If the crop is taller than the space between the bars, both the rectangle and the
            // vertices shrink about the screen centre. With a height of 2000, barSum 400 and a
            // crop 1800 tall, the factor is 1600 / 1800 * 0.99 = 0.88.
            if (mScaledCropBounds.height > mSurfaceSize.height - Bars.barSum) {
                val correctionFactor = (mSurfaceSize.height - Bars.barSum) / mScaledCropBounds.height * 0.99f
                mScaledCropBounds.translate(-mSurfaceSize.width / 2, -mSurfaceSize.height / 2)
                mScaledCropBounds.scaleTo(correctionFactor)
                mScaledCropBounds.translate(mSurfaceSize.width / 2, mSurfaceSize.height / 2)
                VertexArrayUtils.scaleOnXY(buf, VERT_SIZE, correctionFactor)
            }

            // The pixel shift and the normalized shift describe the same distance, so the crop and
            // the quad stay aligned.
            mScaledCropBounds.translate(0f, yShiftPx)

            VertexArrayUtils.moveOnY(buf, VERT_SIZE, yShift)
        }
    }

    /**
     * Always acts on mRotatedVertices. It first caps the half-height at the fraction left free by
     * the bars, then adds a margin and the bar shift. With a height of 2000 and bars of 200 and
     * 200, a quad spanning -1..1 is scaled by 0.8 and then by 0.98 to a half-height of 0.784.
     */
    private fun correctVerticesPosition() {
        var verticesScaleFactor = factor
        val currentFactor = (VertexArrayUtils.getDY(mRotatedVertices, VERT_SIZE) / 2).toFloat()
        if (currentFactor > verticesScaleFactor) {
            verticesScaleFactor /= currentFactor
            VertexArrayUtils.scaleOnXY(mRotatedVertices, VERT_SIZE, verticesScaleFactor)
        }
        // Cropped or crop-editing views get a wider margin than the plain view.
        if (!mShowCropped && !mCropMode) {
            val scaleFactor = 0.98f
            VertexArrayUtils.scaleOnXY(mRotatedVertices, VERT_SIZE, scaleFactor)
        } else {
            val scaleFactor = 0.92f
            VertexArrayUtils.scaleOnXY(mRotatedVertices, VERT_SIZE, scaleFactor)
        }
        VertexArrayUtils.moveOnY(mRotatedVertices, VERT_SIZE, yShift)
    }

    private fun disapplyScreenAspectRatio(rotated: FloatArray) {
        val ratio = mSurfaceSize.aspectRatio()
        if (ratio < 1) {
            VertexArrayUtils.scaleOnY(rotated, VERT_SIZE, 1 / ratio)
            mAutocropPoint.y *= ratio
        } else {
            VertexArrayUtils.scaleOnX(rotated, VERT_SIZE, ratio)
            mAutocropPoint.x /= ratio
        }
    }

    /**
     * Fraction of the surface height not covered by the top and bottom bars.
     */
    private val factor: Float
        get() {
            val barSum = Bars.bottomBarHeight + Bars.topBarHeight
            return (mSurfaceSize.height - barSum) / mSurfaceSize.height.toFloat()
        }

    /**
     * Normalized units span 2 per surface height, so this equals yShiftPx in pixels. With bars of
     * 300 at the bottom and 100 at the top on a height of 2000, it is 0.1, or 100 px.
     */
    private val yShift: Float
        get() = (Bars.bottomBarHeight - Bars.topBarHeight).toFloat() / mSurfaceSize.height

    private val yShiftPx: Float
        get() = (Bars.bottomBarHeight - Bars.topBarHeight).toFloat() / 2


    /**
     * Copies the unit square and shrinks its shorter side so the long side stays at 2. An image
     * ratio of 0.75 gives X from -0.75 to 0.75.
     */
    private fun initWithScaledVertices(newVertices: FloatArray) {
        System.arraycopy(Square.vertices, 0, newVertices, 0, Square.vertices.size)
        // scale to correct value
        val imageRatio = mImageRatio.toFloat()
        if (imageRatio < 1) {
            VertexArrayUtils.scaleOnX(newVertices, VERT_SIZE, imageRatio)
        } else {
            VertexArrayUtils.scaleOnY(newVertices, VERT_SIZE, 1 / imageRatio)
        }
    }

    /**
     * Runs once from init with the unit square, while scale is 1 and dx and dy are 0.
     */
    private fun initializeBuffers() {
        putToVerticesBuffer(vertices, false)

        textureBuffer = BufferUtils.allocateFloats(textureVertices.size)
        with(textureBuffer!!) {
            put(textureVertices)
            // Rewound so GL reads the texture coordinates from the first element.
            position(0)
        }

        uvzBuffer = BufferUtils.allocateFloats(4)
        BufferUtils.putAllToBuffer(uvzBuffer, 1f, 1f, 1f, 1f)
        uvzBuffer!!.position(0)
    }

    /**
     * An odd total of quarter turns means the crop's width and height trade places. For example, 1
     * + 0 gives true and 1 + 1 gives false.
     */
    private val isCropRotated: Boolean
        get() = (rotation90 + mRot90OnCrop) % 2 == 1

    private val isRotated: Boolean
        get() = rotation90 % 2 == 1

    private fun moveToFitCenter(rotated: FloatArray) {
        val centerX = VertexArrayUtils.getCX(rotated, VERT_SIZE)
        val centerY = VertexArrayUtils.getCY(rotated, VERT_SIZE)
        VertexArrayUtils.moveOnXY(rotated, VERT_SIZE, -centerX, -centerY)
    }

    /**
     * Scales uniformly so the larger extent becomes 2, then recentres. A quad 1.5 wide and 1 tall
     * is scaled by 4/3.
     */
    private fun normalizeToFitScreen(rotated: FloatArray) {
        val dy = VertexArrayUtils.getDY(rotated, VERT_SIZE)
        val dx = VertexArrayUtils.getDX(rotated, VERT_SIZE)

        val maxSize = Math.max(dx.toDouble(), dy.toDouble()).toFloat()
        VertexArrayUtils.scaleOnXY(rotated, VERT_SIZE, 1 / maxSize * 2f)
        moveToFitCenter(rotated)
    }

    /**
     * Restores the snapshot taken by pushCropParams.
     */
    private fun popCropParams() {
        mCropPoint.x = mShadowCropPoint.x
        mCropPoint.y = mShadowCropPoint.y

        mCropWidth = mShadowCropWidth
        mCropHeight = mShadowCropHeight

        mShowCropped = mShadowShowCropped

        // The raw array is copied first, and updateFromArray then brings the Bounds fields into
        // line with it.
        System.arraycopy(mShadowCropBounds, 0, mCropBounds.array, 0, 4)
        mCropBounds.updateFromArray()

        mHadCrop = mShadowHadCrop
    }

    /**
     * Produces pixel bounds in both branches; the quad branch converts the vertex bounding box
     * from normalized units with scaleUpWithSize.
     */
    private fun prepareFinalBounds() {
        if ((mAutocropOn || mShowCropped) && !mCropMode) {
            finalBounds.updateWithBounds(mScaledCropBounds)
        } else {
            VertexArrayUtils.getBounds(finalBounds, mRotatedVertices, VERT_SIZE)
            finalBounds.scaleUpWithSize(mSurfaceSize)
        }
    }

    /**
     * Taken on entering crop mode so cancelCrop can undo any edits.
     */
    private fun pushCropParams() {
        mShadowCropPoint.x = mCropPoint.x
        mShadowCropPoint.y = mCropPoint.y

        mShadowCropWidth = mCropWidth
        mShadowCropHeight = mCropHeight

        mShadowShowCropped = mShowCropped

        System.arraycopy(mCropBounds.array, 0, mShadowCropBounds, 0, 4)

        mShadowHadCrop = mHadCrop
    }

    /**
     * Shares the instance lock with draw and updateVerticesWithInitialState, so a buffer refill
     * never interleaves with them. The crop bounds come first because the cropped correction may
     * also scale buf, and the uvz values are computed before pan and zoom are applied to buf.
     */
    @Synchronized
    private fun putToVerticesBuffer(buf: FloatArray, toBank: Boolean) {
        if (mShowCropped) {
            correctVerticesCropped(buf, toBank)
        } else {
            mScaledCropBounds.updateWithBounds(mCropBounds)
        }
        // Moves mScaledCropBounds and the crop tool's data into zoomed and panned pixels, using
        // the same offsets later applied to the vertices.
        calculateScaledBounds()

        calculateProperZ(buf)

        VertexArrayUtils.scaleOnXY(buf, VERT_SIZE, mScale)
        VertexArrayUtils.moveOnXY(buf, VERT_SIZE, dx, dy)

        // Clear, put and rewind leave the buffer positioned at zero for glVertexAttribPointer.
        verticesBuffer.clear()
        verticesBuffer.put(buf)
        verticesBuffer.position(0)

        prepareFinalBounds()
    }

    /**
     * Moves the crop centre to the origin, then zooms so the whole crop fits the screen. A crop 1
     * wide and 0.5 tall gives min(2, 4) = 2.
     */
    private fun scaleToFitCropRect(verts: FloatArray) {
        val delta = if (isCropRotated) {
            Math.min(2 / (mCropWidth * mSurfaceSize.aspectRatio()), 2 / (mCropHeight / mSurfaceSize.aspectRatio()))
        } else {
            Math.min(2 / mCropWidth, 2 / mCropHeight)
        }
        VertexArrayUtils.moveOnXY(verts, VERT_SIZE, -mRotatedCropPoint.x, -mRotatedCropPoint.y)
        VertexArrayUtils.scaleOnXY(verts, VERT_SIZE, delta)
    }

    /**
     * calculateCropBounds reads the darkened box, so it must run before setCropMode(false) resets
     * that box. mShowCropped is set before then so the update inside setCropMode runs the cropped
     * pipeline.
     */
    fun applyCrop() {
        mAutocropOn = false
        resetPanAndZoom()
        calculateCropBounds()
        mShowCropped = true
        setCropMode(false)

        updateGridWithCurrentState(true)
    }

    /**
     * Pan and zoom are at least partly reset by applyCrop and by updateVertices with toBank set.
     */
    fun canPan(): Boolean {
        return mScale > PAN_ZOOM_THRESHOLD
    }

    /**
     * Unlike leaving crop mode through setCropMode(false), this restores the snapshot and does not
     * store the crop tool's state.
     */
    fun cancelCrop() {
        mCropMode = false
        popCropParams()
        mCropTool.resetDarkenBox()
        updateVertices()
    }

    /**
     * Uniform and attribute locations are looked up on every call. When toBank is true, the
     * framebuffer already bound is kept, and the grid and overlays are not drawn.
     */
    @Synchronized
    fun draw(texture: Int, toBank: Boolean, m: android.graphics.Matrix? = null) {
        if (!toBank) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        GLES20.glUseProgram(mProgram)

        GLES20.glDisable(GLES20.GL_BLEND)
        val glAttribPosition = GLES20.glGetAttribLocation(mProgram, "aPosition")
        val glUniformTexture = GLES20.glGetUniformLocation(mProgram, "uTexture")
        val glAttribTexPosition = GLES20.glGetAttribLocation(mProgram, "aTexPosition")

        val glBounds = GLES20.glGetUniformLocation(mProgram, "uBounds")

        // uBounds receives the crop tool's scaled data and uCropBounds the scaled crop rectangle
        // in pixels.
        GLES20.glUniform1fv(glBounds, mCropTool.scaledData.size, mCropTool.scaledData, 0)

        val glCropBounds = GLES20.glGetUniformLocation(mProgram, "uCropBounds")

        GLES20.glUniform1fv(glCropBounds, mScaledCropBounds.array.size, mScaledCropBounds.array, 0)

        val glUVZ = GLES20.glGetAttribLocation(mProgram, "aUVZ")

        // One float per vertex, matching the four entries of uvzBuffer.
        GLES20.glVertexAttribPointer(glUVZ, 1, GLES20.GL_FLOAT, false, 0, uvzBuffer)
        GLES20.glEnableVertexAttribArray(glUVZ)

        GLES20.glVertexAttribPointer(
                glAttribTexPosition, UV_SIZE, GLES20.GL_FLOAT, false,
                0, textureBuffer)
        GLES20.glEnableVertexAttribArray(glAttribTexPosition)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(glUniformTexture, 0)

        // With a matrix, a mapped copy of the vertices is drawn instead and verticesBuffer is left
        // untouched.
        if (m == null)
            GLES20.glVertexAttribPointer(
                    glAttribPosition, VERT_SIZE, GLES20.GL_FLOAT, false,
                    0, verticesBuffer)
        else {
            prepareTransfomedVerts(m)
            GLES20.glVertexAttribPointer(
                    glAttribPosition, VERT_SIZE, GLES20.GL_FLOAT, false,
                    0, transformedBuffer)
        }
        GLES20.glEnableVertexAttribArray(glAttribPosition)

        // The colour buffer is cleared before the quad's four vertices are drawn as a triangle
        // strip.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)


        // In crop mode the crop overlay replaces the grid and the debug autocrop overlay.
        if (!toBank) {
            if (!mCropMode) {
                grid.draw()

                if (!mAutocropOn && !mShowCropped && DEBUG_AUTOCROP) {
                    mAutocropOverlay.draw()
                }
            } else {
                mCropOverlay.draw(mCropTool.scaledData, verticesBuffer)
            }
        }
    }

    /**
     * In the quad branch, the normalized width-to-height ratio is multiplied by the surface aspect
     * ratio. A quad spanning 2 by 1 on a surface ratio of 0.5 gives 1.0.
     */
    fun getActualRatio(): Float {
        return if (mShowCropped || mAutocropOn) {
            mScaledCropBounds.ratio
        } else {
            val minX = VertexArrayUtils.getMinX(mRotatedVertices, VERT_SIZE)
            val maxX = VertexArrayUtils.getMaxX(mRotatedVertices, VERT_SIZE)
            val minY = VertexArrayUtils.getMinY(mRotatedVertices, VERT_SIZE)
            val maxY = VertexArrayUtils.getMaxY(mRotatedVertices, VERT_SIZE)
            (maxX - minX) / (maxY - minY) * mSurfaceSize.aspectRatio()
        }
    }

    /**
     * Converts the drawn quad's lowest Y to pixels as (1 + y) / 2 * height and returns the higher
     * of that and the crop bottom. For example, y = -0.8 on a height of 2000 gives 200.
     */
    fun getBottomLimit(): Float {
        val rotMinY = (1 + VertexArrayUtils.getMinY(verticesBuffer, VERT_SIZE)) / 2 * mSurfaceSize.height
        return Math.max(rotMinY, mScaledCropBounds.bottom)
    }

    /**
     * Mirror of getBottomLimit: the lower of the quad's top edge and the crop top.
     */
    fun getTopLimit(): Float {
        val rotMaxY = (1 + VertexArrayUtils.getMaxY(verticesBuffer, VERT_SIZE)) / 2 * mSurfaceSize.height
        return Math.min(rotMaxY, mScaledCropBounds.top)
    }

    /**
     * Wraps from 3 back to 0 and rebuilds the vertices.
     */
    fun incRotation90() {
        rotation90 = (rotation90 + 1) % 4
        mAutocropOverlay.setRotated(isRotated)
        updateVertices()
    }

    val isAutocropOn: Boolean
        get() = mAutocropOn

    val isDraggingCropWindow: Boolean
        get() = mCropTool.isDraggingCropWindow

    val isShowGrid: Boolean
        get() = grid.willShowGrid()

    /**
     * In crop mode the crop tool gets the drag first, unless a scale gesture is running. Otherwise
     * the image pans, but only when zoomed past the threshold or while scaling. The vertices are
     * rebuilt in every case.
     */
    fun onPan(x: Float, y: Float, scaleInProgress: Boolean) {
        var consumed = false
        if (mCropMode) {
            mCropTool.updateQuadBounds(finalBounds)
            if (!scaleInProgress) {
                consumed = mCropTool.handlePan(x, y, 1, mScale)
            }
        }

        if (!consumed) {
            if (canPan() || scaleInProgress) {
                // A drag of 100 px on a surface 1000 wide lowers dx by 0.2; X is subtracted and Y
                // added.
                dx -= (x / mSurfaceSize.width) * 2
                dy += (y / mSurfaceSize.height) * 2
            }
        }
        updateVertices()
    }

    /**
     * The marker key is what restoreState checks for, and the keys must stay the same in both
     * methods.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("square_marker", true)
        outState.putFloat("square_f1", mRotationDeg)
        outState.putFloat("square_f2", mRotationX)
        outState.putFloat("square_f3", mRotationY)
        outState.putFloat("square_f4", mScale)
        outState.putFloat("square_f5", dx)
        outState.putFloat("square_f6", dy)
        outState.putFloat("square_f7", mStretchValue)
        outState.putFloat("square_f8", mCropWidth)
        outState.putFloat("square_f9", mCropHeight)

        outState.putFloat("square_f10", mCropPoint.x)
        outState.putFloat("square_f11", mCropPoint.y)

        outState.putInt("square_i1", rotation90)
        outState.putInt("square_i2", mirrorState)
        outState.putInt("square_i3", mRot90OnCrop)

        outState.putBoolean("square_b1", mAutocropOn)

        outState.putBoolean("square_b2", mShowCropped)
        outState.putFloatArray("square_crop_bounds", mCropBounds.array)

        grid.onSaveInstanceState(outState)
    }

    fun onTouchEnded() {
        mCropTool.handleTouchEnded()
    }

    /**
     * Touches outside crop mode are ignored here.
     */
    fun onTouchStarted(x: Float, y: Float) {
        if (mCropMode) {
            mCropTool.handleTouchStarted(x, y)
        }
    }

    /**
     * Passes a two-finger count to the crop tool, and always rebuilds the vertices, even outside
     * crop mode.
     */
    fun onTwoFingerDrag(x: Float, y: Float) {
        if (mCropMode) {
            mCropTool.updateQuadBounds(finalBounds)
            mCropTool.handlePan(x, y, 2, mScale)
        }
        updateVertices()
    }

    /**
     * Restores the values without calling updateVertices, so callers must rebuild the vertices
     * themselves.
     */
    fun popScaleParams() {
        mScale = mShadowScaleStorage[0]
        dx = mShadowScaleStorage[1]
        dy = mShadowScaleStorage[2]
    }

    /**
     * Takes X and Y of each of the four vertices from verticesBuffer, maps them through the
     * Android matrix, and writes them back with z = 0 and w = 1. A new array is allocated on every
     * call.
     */
    fun prepareTransfomedVerts(m: android.graphics.Matrix) {
        val v = FloatArray(verticesBuffer.capacity())
        (0..3).forEach {
            v[2 * it] = verticesBuffer.get(VERT_SIZE * it)
            v[2 * it + 1] = verticesBuffer.get(VERT_SIZE * it + 1)
        }
        m.mapPoints(v, 0, v, 0, 8)

        with(transformedBuffer) {
            clear()

            (0..3).forEach {
                put(v[2 * it])
                put(v[2 * it + 1])
                put(0f)
                put(1f)
            }

            position(0)
        }
    }

    fun pushScaleParams() {
        mShadowScaleStorage[0] = mScale
        mShadowScaleStorage[1] = dx
        mShadowScaleStorage[2] = dy
    }

    /**
     * Creates the quad program and the programs of the grid, crop overlay and bounds painter; it
     * needs a current GL context.
     */
    fun reinitProgram() {
        mProgram = GLProgramUtil.initializeProgram(
                R.raw.texture_vertex, R.raw.texture_fragment)
        grid.reinitProgram()
        mCropOverlay.reinitPrograms()
        mBoundsPainter.reinitProgram()
    }

    /**
     * Clears geometry, pan and mirror settings but leaves crop and autocrop state as they are.
     */
    fun resetAllTransforms() {
        mRotationDeg = 0f
        mRotationX = 0f
        mRotationY = 0f
        mScale = 1f
        dx = 0f
        dy = 0f
        rotation90 = 0
        mStretchValue = 1f
        mAutocropOverlay.setRotated(false)
        mirrorState = 0
        updateVertices()
    }

    /**
     * Restores a full-surface crop in both the raw and scaled bounds, and replaces mCropPoint with
     * a new object.
     */
    fun resetCropBox() {
        mCropPoint = FloatPoint(0f, 0f)
        mCropWidth = 2f
        mCropHeight = 2f
        mShowCropped = false

        BoundsUtils.updateWithWidthAndHeight(mCropBounds, mCropWidth, mCropHeight, mSurfaceSize)
        BoundsUtils.updateWithWidthAndHeight(mScaledCropBounds, mCropWidth, mCropHeight, mSurfaceSize)
    }

    /**
     * Makes the next entry to crop mode start from the default ratio.
     */
    fun resetCropState() {
        mHadCrop = false
    }

    fun resetPanAndZoom() {
        dx = 0f
        dy = 0f
        mScale = 1f
        updateVertices()
    }

    /**
     * Does nothing if the marker is absent, and does not rebuild the vertices, so the caller must
     * do that afterwards.
     */
    fun restoreState(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey("square_marker")) {
            mRotationDeg = savedInstanceState.getFloat("square_f1")
            mRotationX = savedInstanceState.getFloat("square_f2")
            mRotationY = savedInstanceState.getFloat("square_f3")
            mScale = savedInstanceState.getFloat("square_f4")
            dx = savedInstanceState.getFloat("square_f5")
            dy = savedInstanceState.getFloat("square_f6")
            mStretchValue = savedInstanceState.getFloat("square_f7")
            mCropWidth = savedInstanceState.getFloat("square_f8")
            mCropHeight = savedInstanceState.getFloat("square_f9")

            mCropPoint.x = savedInstanceState.getFloat("square_f10")
            mCropPoint.y = savedInstanceState.getFloat("square_f11")

            rotation90 = savedInstanceState.getInt("square_i1")
            mirrorState = savedInstanceState.getInt("square_i2")
            mRot90OnCrop = savedInstanceState.getInt("square_i3")

            mAutocropOn = savedInstanceState.getBoolean("square_b1")

            mShowCropped = savedInstanceState.getBoolean("square_b2")

            val array = mCropBounds.array
            val floatArray = savedInstanceState.getFloatArray("square_crop_bounds")
            // The crop bounds are copied only when present, using the saved array's own length.
            if (floatArray != null) {
                System.arraycopy(floatArray, 0, array, 0, floatArray.size)
                mCropBounds.updateFromArray()
            }

            grid.restoreState(savedInstanceState)
        }
    }

    /**
     * Stretches the quad non-uniformly so the crop or the quad fills the surface. A crop 500 wide
     * on a surface 1000 wide doubles X. Passing toBank skips the bar correction.
     */
    fun scaleFullscreen() {
        if (mShowCropped || mAutocropOn) {
            val ratioX = mScaledCropBounds.width / mSurfaceSize.width
            val ratioY = mScaledCropBounds.height / mSurfaceSize.height
            VertexArrayUtils.scaleOnX(mRotatedVertices, VERT_SIZE, 1 / ratioX)
            VertexArrayUtils.scaleOnY(mRotatedVertices, VERT_SIZE, 1 / ratioY)

            putToVerticesBuffer(mRotatedVertices, true)
        } else {
            val dy = (VertexArrayUtils.getDY(mRotatedVertices, VERT_SIZE) / 2).toFloat()
            val dx = (VertexArrayUtils.getDX(mRotatedVertices, VERT_SIZE) / 2).toFloat()
            VertexArrayUtils.scaleOnX(mRotatedVertices, VERT_SIZE, 1 / dx)
            VertexArrayUtils.scaleOnY(mRotatedVertices, VERT_SIZE, 1 / dy)

            putToVerticesBuffer(mRotatedVertices, true)
        }
    }

    /**
     * Any manual crop box is discarded when autocrop is switched either way.
     */
    fun setAutocropOn(autocropOn: Boolean) {
        mAutocropOn = autocropOn
        resetCropBox()
        updateVertices()
    }

    /**
     * On entry, the current crop is saved and a full-surface crop is shown before the tool is set
     * up. On exit, the tool's state is stored for the next entry and its darkened box is cleared.
     */
    fun setCropMode(cropMode: Boolean) {
        mCropMode = cropMode
        if (mCropMode) {
            pushCropParams()
            resetCropBox()
            updateVertices()
            if (!mHadCrop) {
                setCropRatio(CropRatio(true, 1f))
                mHadCrop = true
            } else {
                mCropTool.load()
                updateVertices()
            }
        } else {
            mCropTool.store()
            mCropTool.resetDarkenBox()
            updateVertices()
        }
    }

    /**
     * A fixed ratio gets bounds from Crop.calculateBounds over the current quad; a free ratio
     * starts from the quad itself.
     */
    fun setCropRatio(cropRatio: CropRatio) {
        mCropTool.setCropRatio(cropRatio)
        if (!cropRatio.isFreeRatio) {
            val bounds = Crop.calculateBounds(mRotatedVertices, VERT_SIZE, cropRatio.ratio, mSurfaceSize)
            mCropTool.updateWithBounds(bounds)
        } else {
            mCropTool.updateWithFreeRatio(mRotatedVertices, VERT_SIZE)
        }
        updateVertices()
    }

    /**
     * The overlay is rebuilt because it takes the image ratio only when constructed.
     */
    fun setImageRatio(imageRatio: Double) {
        mImageRatio = imageRatio
        mAutocropOverlay = DebugAutocropOverlay(mImageRatio, mSurfaceSize)
        updateVertices()
    }

    /**
     * The argument is scaled by 45 degrees.
     */
    fun setRotation(rot: Float) {
        mRotationDeg = 45 * rot
        updateVertices()
    }

    fun setRotationX(rot: Float) {
        mRotationX = rot
        updateVertices()
    }

    fun setRotationY(rot: Float) {
        mRotationY = rot
        updateVertices()
    }

    fun setScale(scale: Float) {
        mScale = scale
        updateVertices()
    }

    fun setShowGrid(showGrid: Boolean) {
        grid.setShowGrid(showGrid)
        updateGridWithCurrentState()
    }

    fun setStretchValue(stretchValue: Float) {
        mStretchValue = stretchValue
        updateVertices()
    }

    fun switchFillViewport() {
        setAutocropOn(!mAutocropOn)
    }

    /**
     * Cycles through none, X flip and Y flip.
     */
    fun switchMirroring() {
        mirrorState = (mirrorState + 1) % MIRROR_STATES
        updateVertices()
    }

    fun switchShowGrid() {
        setShowGrid(!isShowGrid)
    }

    /**
     * Sets the scaled crop to the full given pixel size and copies it into the crop tool's scaled
     * darken bounds.
     */
    fun updateCropBounds(width: Float, height: Float) {
        mScaledCropBounds.left = 0f
        mScaledCropBounds.right = width
        mScaledCropBounds.bottom = 0f
        mScaledCropBounds.top = height

        mCropTool.scaledDarkenBounds.updateWithBounds(mScaledCropBounds)
    }

    /**
     * Skipped when the grid is hidden unless forced, as applyCrop does.
     */
    @JvmOverloads fun updateGridWithCurrentState(forceUpdate: Boolean = false) {
        if (isShowGrid || forceUpdate) {
            grid.setAlpha(1f)
            grid.setGridCroppingQuad(mRotatedVertices, VERT_SIZE)
            grid.updateCropBounds(mScaledCropBounds)
        }
    }

    /**
     * With toBank set, pan and zoom are overwritten, not just bypassed, and the bar shifts are
     * skipped.
     */
    @JvmOverloads fun updateVertices(toBank: Boolean = false) {
        if (toBank) {
            dx = 0f
            dy = 0f
            mScale = 1f
        }
        // Every call starts again from the unit square, so the transforms never accumulate between
        // calls.
        initWithScaledVertices(mRotatedVertices)

        PerspectiveCorrectionUtil.correctPerspectiveVSCO(mRotatedVertices, VERT_SIZE, mRotationX, mRotationY, mAutocropPoint)

        // A shown crop takes priority; autocrop applies only outside crop mode.
        if (mShowCropped) {
            updateVerticesCropped(mRotatedVertices)
        } else if (mAutocropOn && !mCropMode) {
            updateVerticesAutocropped(mRotatedVertices, toBank)
        } else {
            updateVerticesSimple(mRotatedVertices, toBank)
        }
        // Flips the quad vertically for toBank output.
        if (toBank) {
            VertexArrayUtils.scaleOnY(mRotatedVertices, VERT_SIZE, -1f)
        }
        putToVerticesBuffer(mRotatedVertices, toBank)
        updateGridWithCurrentState()
    }

    /**
     * After the common transforms, the overlay fits a rectangle inside the transformed quad and
     * rewrites both the vertices and mCropBounds from it.
     */
    private fun updateVerticesAutocropped(rotated: FloatArray, toBank: Boolean) {
        mAutocropOverlay.setAspectRatio(mImageRatio.toFloat())
        mAutocropOverlay.setRotated(isRotated)

        applyStretch(rotated)
        applyRotation(rotated)
        applyRotation90(rotated)
        applyScreenAspectRatio(rotated)

        applyMirror(rotated)
        mAutocropOverlay.setBoundingQuad(rotated, VERT_SIZE)
        mAutocropOverlay.setCropWindowCenter(mAutocropPoint.x * mSurfaceSize.width, mAutocropPoint.y * mSurfaceSize.height)
        mAutocropOverlay.improveAndApplyRectangle()

        mAutocropOverlay.applyToVertices(rotated, VERT_SIZE)
        mAutocropOverlay.applyToCropBounds(mCropBounds)

        // The same bar shift is applied in normalized units to the vertices and in pixels to the
        // crop bounds.
        if (!toBank) {
            VertexArrayUtils.moveOnY(rotated, VERT_SIZE, yShift)
            mCropBounds.top = mCropBounds.top + yShiftPx
            mCropBounds.bottom = mCropBounds.bottom + yShiftPx
        }
    }

    /**
     * Runs in two phases. It first turns the quad into the orientation the crop was drawn in, fits
     * it and zooms onto the crop. It then undoes the aspect scaling and crop rotation and applies
     * the current quarter turns and aspect scaling.
     */
    private fun updateVerticesCropped(rotated: FloatArray) {
        applyStretch(rotated)
        applyRotation(rotated)

        // Copied before the crop rotation so the point turns together with the quad.
        mRotatedCropPoint.x = mCropPoint.x
        mRotatedCropPoint.y = mCropPoint.y

        applyCropRotation(rotated, true)

        applyScreenAspectRatio(rotated)
        applyMirror(rotated)
        normalizeToFitScreen(rotated)
        correctVerticesPosition()
        scaleToFitCropRect(rotated)

        disapplyScreenAspectRatio(rotated)
        applyCropRotation(rotated, false)
        applyRotation90(rotated)
        applyScreenAspectRatio(rotated)
    }

    /**
     * With toBank set, the bar cap, margin and shift of correctVerticesPosition are skipped.
     */
    private fun updateVerticesSimple(rotated: FloatArray, toBank: Boolean) {
        applyStretch(rotated)
        applyRotation(rotated)
        applyRotation90(rotated)
        applyScreenAspectRatio(rotated)

        applyMirror(rotated)
        normalizeToFitScreen(rotated)

        if (!toBank) {
            correctVerticesPosition()
        }
    }

    /**
     * Builds a reset view that ignores stretch, free rotation, perspective, pan, zoom and crop. It
     * fills verticesBuffer directly, so finalBounds and the crop tool's data are not updated.
     */
    @Synchronized fun updateVerticesWithInitialState() {
        initWithScaledVertices(mRotatedVertices)
        applyRotation90(mRotatedVertices)
        applyScreenAspectRatio(mRotatedVertices)
        applyMirror(mRotatedVertices)
        normalizeToFitScreen(mRotatedVertices)
        correctVerticesPosition()
        calculateProperZ(mRotatedVertices)

        verticesBuffer.clear()
        verticesBuffer.put(mRotatedVertices)
        verticesBuffer.position(0)

        grid.setGridCroppingQuad(mRotatedVertices, VERT_SIZE)

        mScaledCropBounds.left = 0f
        mScaledCropBounds.right = mSurfaceSize.width
        mScaledCropBounds.bottom = 0f
        mScaledCropBounds.top = mSurfaceSize.height
    }

    companion object {

        private val DEBUG_AUTOCROP = false
        /**
         * Four floats per vertex (X, Y, Z, W) and two per texture coordinate.
         */
        val VERT_SIZE = 4
        val UV_SIZE = 2
        val PAN_ZOOM_THRESHOLD = 1.02f
        val MIRROR_STATES = 3

        /**
         * This order gives two triangles under GL_TRIANGLE_STRIP, and every pipeline copies it
         * before editing.
         */
        val vertices = floatArrayOf(
                //X, Y, Z, W
                -1f, -1f, 0f, 1f, // LEFT BOTTOM
                1f, -1f, 0f, 1f, // RIGHT BOTTOM
                -1f, 1f, 0f, 1f, // LEFT TOP
                1f, 1f, 0f, 1f)// RIGHT TOP
    }
}
