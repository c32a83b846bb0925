/*
 * Draws a photo as a textured quad whose four corners the user can drag, scale or rotate, over a
 * fixed frame taken from the image's first placement, and renders the result to a bitmap. A
 * background executor decodes the image and hands it to the GL thread, which uploads it and, on
 * the first load, calls reset to lay out the quad and seed the history. Gesture methods edit a
 * working copy of the corners in mTempVerts and commit it to mFinalVerts only while the quad stays
 * convex. onDrawFrame applies the view zoom and pan into mScaledVerts and draws the background,
 * image, outside corners, corner overlay and grid. Vertex arrays hold four x,y pairs in the order
 * bottom-left, bottom-right, top-left, top-right, while selected-corner arrays use top-left,
 * top-right, bottom-left, bottom-right.
 */
package calsalia.kreved.skrwt.skrwt.four_point

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.SharedBitmap
import calsalia.kreved.skrwt.skrwt.ThemeUtils
import calsalia.kreved.skrwt.skrwt.four_point.overlay.ActiveCornerOverlay
import calsalia.kreved.skrwt.skrwt.gl.Bounds
import calsalia.kreved.skrwt.skrwt.gl.Size
import calsalia.kreved.skrwt.skrwt.gl.utils.BitmapLoader
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil
import calsalia.kreved.skrwt.skrwt.gl.utils.VertexArrayUtils
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.mrrw.GridShowingState
import calsalia.kreved.skrwt.skrwt.mrrw.IRenderHandler
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWGrid
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWRenderer
import calsalia.kreved.skrwt.skrwt.tiff.LibRawProxy
import calsalia.kreved.skrwt.skrwt.utils.CommonUtils
import calsalia.kreved.skrwt.skrwt.utils.ExifUtil
import calsalia.kreved.skrwt.skrwt.utils.MemoryLimits
import calsalia.kreved.skrwt.skrwt.utils.MyGLUtils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.Log

import java.nio.FloatBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * GLSurfaceView.Renderer callbacks run on the GL thread; the public gesture and state methods
 * mutate the same vertex arrays, and image loading adds a third thread through mExecutorService.
 */
class FourPointRenderer(val mSurface: FourPointSurface) : GLSurfaceView.Renderer {

    private val context: Context get() = mSurface.context
    private val height: Int get() = mSurface.height
    private val width: Int get() = mSurface.width
    internal var mShowGrid: Boolean = false

    private var mBackgroundRectangle: BackgroundRectangle? = null
    private lateinit var mGrid: MRRWGrid
    private var mOutsideCorners: OutsideCorners? = null
    private var mOverlay: ActiveCornerOverlay? = null
    /**
     * Vertical offset in normalized device units that centers content between the two bars. With
     * bottomBar 200, topBar 100 and height 2000 it is 0.05, which is 50 px upward, since 2 units
     * span the full height.
     */
    private val centerShift: Float
        get() {
            return (bottomBar - topBar).toFloat() / mSurface.height
        }

    /**
     * Set to false in loadTextures and back to true in handleLoadedBitmap; onDrawFrame draws
     * nothing while it is false.
     */
    private var mTextureLoaded: Boolean = false
    private var mUseStaticBitmap: Boolean = false
    var raw_image: Boolean = false
    /**
     * Pixel size of the source file, which may exceed the uploaded texture. It decides tiling in
     * shouldDrawTiles and the upscale target of an export.
     */
    private var mFileHeight: Int = 0
    private var mFileWidth: Int = 0
    /**
     * Pixel size of the bitmap actually uploaded to mTexture, after it was limited to
     * mMaxTextureSize.
     */
    private var mGLHeight: Int = 0
    private var mGLWidth: Int = 0
    /**
     * Active flags in vertex order, rebuilt from the provider's selection by
     * updateLocalActiveCorners.
     */
    private val mGLActiveCornersArray: BooleanArray
    /**
     * Decides whether the next loaded texture triggers reset. It is saved with the state, so a
     * restored session keeps its restored vertices instead of being laid out again.
     */
    private var mInitialized: Boolean = false
    private var mImageUri: Uri? = null
    /**
     * Committed corner positions in normalized device units, before zoom and pan. These are what
     * history stores and what an export renders.
     */
    private val mFinalVerts: FloatArray
    /**
     * Bounds of the quad right after reset. The quad's corners move against this frame, and the
     * frame becomes the output area in renderToFile.
     */
    private val mImageFrame: Bounds
    private var mHistory: HistoryQueue
    private var mProgram = -1
    /**
     * Placeholder until onSurfaceCreated queries the device limit, which happens before
     * loadTextures reads it.
     */
    private var mMaxTextureSize = 4096
    private var mTexture = -1
    private var mFileTexture = -1
    private var mSelectedCornersProvider: ISelectedCornersProvider? = null
    /**
     * True when either file side exceeds the texture limit. renderToFile then reads the image back
     * in four higher-resolution tiles.
     */
    private val shouldDrawTiles: Boolean
        get() = mFileHeight > mMaxTextureSize || mFileWidth > mMaxTextureSize
    private val mExecutorService: ExecutorService
    private var mRenderHandler: IRenderHandler? = null
    /**
     * Holds four x,y vertices in the layout that drawQuad feeds to aPosition.
     */
    private val verticesBuffer: FloatBuffer = BufferUtils.allocateFloats(2 * 4)
    /**
     * Scratch target filled by prepareTransfomedVerts for the tile passes of drawFourTiles.
     */
    private var transformedBuffer: FloatBuffer = BufferUtils.allocateFloats(2 * 4)
    /**
     * Texture coordinates in vertex order; they are written once by initBuffers and never change.
     */
    private val textureBuffer: FloatBuffer = BufferUtils.allocateFloats(2 * 4)
    /**
     * One value per vertex for the aUVZ attribute. It is recomputed from the quad shape whenever
     * corners move, and all four values are 1 for an undistorted rectangle.
     */
    private val uvzBuffer: FloatBuffer = BufferUtils.allocateFloats(4)
    var isShowOriginal: Boolean = false
        set(showOriginal) {
            field = showOriginal
            requestRender()
        }
    var isUnsaved: Boolean = false
        private set
    /**
     * Packed copies of only the active corners, so one Matrix.mapPoints call can transform them
     * together.
     */
    private val mScaleArray: FloatArray
    /**
     * Working copy that gestures edit. It is copied to mFinalVerts only after isConvex accepts it.
     */
    private val mTempVerts: FloatArray
    /**
     * The quad after view zoom and pan, or after the export mapping. It is also handed to the
     * outside-corners and overlay drawers.
     */
    private val mScaledVerts: FloatArray
    private var mScale = FourPointSurface.ZOOM_DEFAULT
    private val mWhiteBackgroundColor: Int
    private val mRedBackgroundColor: Int
    /**
     * Covers the whole viewport, from -1 to 1 on both axes; the grid receives it together with the
     * bar heights.
     */
    private val mGridBounds: Bounds
    private val mFrameColor: FloatArray
    private val mScaledImageFrame: Bounds
    private var mFourPointActivity: FourPointActivity? = null
    /**
     * View pan in normalized device units, added after mScale in calculatePrescaledVertices.
     */
    var dx: Float = 0.toFloat()
        private set
    var dy: Float = 0.toFloat()
        private set

    val imageUri: Uri?
        get() = mImageUri

    private val mHandler = Handler()
    private val mHideGridRunnable: Runnable
    internal var mGridShowingState: GridShowingState

    init {
        // Null when the surface is hosted elsewhere, in which case onDrawFrame skips the
        // bottom-bar transparency update.
        mFourPointActivity = context as? FourPointActivity

        // A single worker, so successive loadTextures calls decode one after another.
        mExecutorService = Executors.newSingleThreadExecutor()
        mTempVerts = FloatArray(8)
        mScaledVerts = FloatArray(8)
        mFinalVerts = FloatArray(8)
        mScaleArray = FloatArray(8)
        mGLActiveCornersArray = booleanArrayOf(false, false, false, false)
        mImageFrame = Bounds()
        mHistory = HistoryQueue(1000)
        mScaledImageFrame = Bounds()

        mGridBounds = Bounds(-1f, 1f, -1f, 1f)

        initBuffers()

        mWhiteBackgroundColor = Color.WHITE
        mRedBackgroundColor = ThemeUtils.getColor(context, R.attr.color_light)

        mFrameColor = FloatArray(4)
        // Converts the packed color int into four floats for the uFrameColor uniform.
        CommonGLUtils.putColorToArray(
                ContextCompat.getColor(context, R.color.fourPointsYellow), mFrameColor)

        // Fades the grid out. ObjectAnimator drives the "GridAlpha" property through setGridAlpha,
        // and each step requests a render.
        mHideGridRunnable = object : Runnable {
            override fun run() {
                val alphaAnim = ObjectAnimator.ofFloat(this@FourPointRenderer, "GridAlpha", 1.0f, 0.0f)
                alphaAnim.duration = GRID_ANIM_LEN.toLong()
                alphaAnim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Only completes the hide if no fade-in began in the meantime;
                        // onFingerDown would have switched the state to ShowingInProgress.
                        if (mGridShowingState == GridShowingState.HidingInProgress) {
                            mGridShowingState = GridShowingState.Hidden
                            mShowGrid = false
                        }
                    }
                })
                mGridShowingState = GridShowingState.HidingInProgress
                alphaAnim.start()
            }
        }
        mGridShowingState = GridShowingState.Hidden
    }

    /**
     * Applies view zoom about the origin, then the pan, to a copy of verts, and applies the same
     * transform to the frame. Scale comes first so the pan is not multiplied: with mScale 2 and dx
     * 0.1, x 0.5 becomes 1.1.
     */
    private fun calculatePrescaledVertices(verts: FloatArray) {
        System.arraycopy(verts, 0, mScaledVerts, 0, 8)
        // then scale:
        VertexArrayUtils.scaleOnXY(mScaledVerts, 2, mScale)
        // then move:
        VertexArrayUtils.moveOnXY(mScaledVerts, 2, dx, dy)

        // and reprocess uv values:
        CommonGLUtils.calculateDistortionFixValues(mScaledVerts, 2, uvzBuffer)

        verticesBuffer.clear()
        verticesBuffer.put(mScaledVerts)
        verticesBuffer.position(0)

        mScaledImageFrame.updateWithBounds(mImageFrame)
        mScaledImageFrame.scaleTo(mScale)
        mScaledImageFrame.translate(dx, dy)
    }

    private fun clear() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    private fun copyFromScaleArray() {

        // Unpacks the front of mScaleArray into the active corners of mTempVerts, in GL order.
        // copyToScaleArray packs them the same way, so mGLActiveCornersArray must not change
        // between the two calls.
        var j = 0
        for (i in 0..3) {
            if (mGLActiveCornersArray[i]) {
                mTempVerts[i * 2] = mScaleArray[j * 2]
                mTempVerts[i * 2 + 1] = mScaleArray[j * 2 + 1]
                j++
            }
        }
    }

    /**
     * Packs the active corners of mFinalVerts into the front of mScaleArray in vertex order. If
     * only bottom-right and top-right are active, bottom-right lands in slots 0 to 1 and top-right
     * in slots 2 to 3.
     */
    private fun copyToScaleArray() {
        var j = 0
        for (i in 0..3) {
            if (mGLActiveCornersArray[i]) {
                mScaleArray[j * 2] = mFinalVerts[i * 2]
                mScaleArray[j * 2 + 1] = mFinalVerts[i * 2 + 1]
                j++
            }
        }
    }

    /**
     * Draws the quad into the bound framebuffer and reads it back as a bitmap of width by height,
     * or of up to twice that when the file is larger than the texture limit.
     */
    private fun drawFourTiles(width: Int, height: Int): Bitmap {
        SharedBitmap.clear()
        var result: Bitmap? = null

        if (shouldDrawTiles) {
            // Upscale factor, capped at 2. The larger of long-side and short-side ratios of file
            // to target is used. A file of 8000x6000 and target of 4000x3000 gives 2; a file of
            // 5000x3000 with the same target gives about 1.25.
            val resFactor = min(2f, max(max(mFileWidth, mFileHeight).toFloat() / max(width, height), min(mFileWidth, mFileHeight).toFloat() / min(width, height)))
            logd("Result factor $resFactor")
            // Each pass scales the quad by resFactor and shifts it by k units so that one quarter
            // fills its own corner of the viewport. For resFactor 1.5, k is 0.5, and each quarter
            // occupies w2 = 0.75*width pixels.
            val k = resFactor - 1
            val h2 = (height * resFactor * 0.5).toInt()
            val w2 = (width * resFactor * 0.5).toInt()

            var matrix = Matrix()
            matrix.setScale(resFactor, resFactor)
            // Shifted left and down, so the read region is the top-right w2 by h2 block of the
            // framebuffer.
            matrix.postTranslate(-k, -k)
            drawQuad(width.toFloat(), height.toFloat(), matrix)
            GLES20.glFlush()

            val array1 = MyGLUtils.readPixels(w2, h2, width - w2, height - h2)

            matrix = Matrix()
            matrix.setScale(resFactor, resFactor)
            // Shifted right and down, so the read region is the top-left block.
            matrix.postTranslate(k, -k)
            drawQuad(width.toFloat(), height.toFloat(), matrix)
            GLES20.glFlush()

            val array2 = MyGLUtils.readPixels(w2, h2, 0, height - h2)

            matrix = Matrix()
            matrix.setScale(resFactor, resFactor)
            // Shifted left and up, so the read region is the bottom-right block.
            matrix.postTranslate(-k, k)
            drawQuad(width.toFloat(), height.toFloat(), matrix)
            GLES20.glFlush()

            val array3 = MyGLUtils.readPixels(w2, h2, width - w2, 0)


            matrix = Matrix()
            matrix.setScale(resFactor, resFactor)
            // Shifted right and up, so the read region is the bottom-left block.
            matrix.postTranslate(k, k)
            drawQuad(width.toFloat(), height.toFloat(), matrix)
            GLES20.glFlush()

            val array4 = MyGLUtils.readPixels(w2, h2)

            // Tiles are passed as top-left, top-right, bottom-left, bottom-right framebuffer
            // blocks, giving a bitmap of 2*w2 by 2*h2 pixels.
            val concat = MyGLUtils.concatFourTiles(h2, w2, array2, array1, array4, array3)
            val tempBitmap = Bitmap.createBitmap(concat, w2 * 2, h2 * 2, Bitmap.Config.ARGB_8888)
            result = tempBitmap
        }

        // The untransformed quad is drawn in both cases, but its pixels are read only when tiling
        // is off.
        drawQuad(width.toFloat(), height.toFloat())

        if (!shouldDrawTiles) {
            val array1 = MyGLUtils.readPixels(width, height)
            val tempBitmap = Bitmap.createBitmap(array1, width, height, Bitmap.Config.ARGB_8888)
            result = tempBitmap
        }

        return result!!
    }

    /**
     * Draws the textured quad with the current verticesBuffer and uvzBuffer, or with a copy mapped
     * through matrix. Alpha blending is enabled, and frame bounds, target size and frame color are
     * passed as uniforms.
     */
    private fun drawQuad(width: Float, height: Float, matrix: Matrix? = null) {
        GLES20.glUseProgram(mProgram)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val tex = GLES20.glGetUniformLocation(mProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture)
        GLES20.glUniform1i(tex, 0)


        val bounds = GLES20.glGetUniformLocation(mProgram, "uBounds")

        // Frame bounds come from mScaledImageFrame, so callers must refresh it first, as
        // calculatePrescaledVertices and updateVerticesForRenderingToFile do.
        GLES20.glUniform1fv(bounds, 4, mScaledImageFrame.array, 0)

        val heightLocation = GLES20.glGetUniformLocation(mProgram, "uHeight")
        GLES20.glUniform1f(heightLocation, height)

        val widthLocation = GLES20.glGetUniformLocation(mProgram, "uWidth")
        GLES20.glUniform1f(widthLocation, width)

        val colorLocation = GLES20.glGetUniformLocation(mProgram, "uFrameColor")
        GLES20.glUniform4fv(colorLocation, 1, mFrameColor, 0)

        val posAttr = GLES20.glGetAttribLocation(mProgram, "aPosition")
        if (matrix == null) {
            GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer)
        } else {
            prepareTransfomedVerts(matrix)
            GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 0, transformedBuffer)
        }
        GLES20.glEnableVertexAttribArray(posAttr)

        val texPosAttr = GLES20.glGetAttribLocation(mProgram, "aTexPosition")
        GLES20.glVertexAttribPointer(texPosAttr, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glEnableVertexAttribArray(texPosAttr)

        val uvzAttr = GLES20.glGetAttribLocation(mProgram, "aUVZ")
        // One float per vertex, unlike the two-component position and texture attributes.
        GLES20.glVertexAttribPointer(uvzAttr, 1, GLES20.GL_FLOAT, false, 0, uvzBuffer)
        GLES20.glEnableVertexAttribArray(uvzAttr)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun generateTextures() {
        // mTexture receives the decoded image; mFileTexture is the render target that renderToFile
        // attaches to its framebuffer.
        val res = CommonGLUtils.generateNTextures(2)
        mTexture = res[0]

        mFileTexture = res[1]
    }

    private fun getActiveCornersNumber(corners: BooleanArray): Int {
        var result = 0
        for (i in corners.indices) {
            if (corners[i]) {
                result++
            }
        }

        return result
    }

    /**
     * Mean x of the first n packed points in mScaleArray. onScale only calls it with n of at least
     * 2, so there is no division by zero.
     */
    private fun getCX(n: Int): Float {
        var result = 0f
        for (i in 0..n - 1) {
            result += mScaleArray[i * 2]
        }
        return result / n
    }

    private fun getCY(n: Int): Float {
        var result = 0f
        for (i in 0..n - 1) {
            result += mScaleArray[i * 2 + 1]
        }
        return result / n
    }

    /**
     * Runs on the executor thread. A null bitmap only ends the loading state, so frames resume
     * with no new upload; otherwise the upload and reset are queued onto the GL thread, which owns
     * the texture.
     */
    private fun handleLoadedBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            mTextureLoaded = true
            return
        }

        mSurface.queueEvent {
            mGLWidth = bitmap.width
            mGLHeight = bitmap.height
            // The bitmap is recycled right after the upload, so nothing else may keep using it.
            MyGLUtils.loadBitmapToGL(bitmap, mTexture)
            bitmap.recycle()
            mTextureLoaded = true

            // Only the first texture for an image lays out the quad and starts history; later
            // loads keep the user's edits.
            if (!mInitialized) {
                reset()
                mInitialized = true
            }
            requestRender()
        }
    }

    private fun initBuffers() {

        textureBuffer.clear()
        // Texture coordinates in vertex order. Bottom-left samples (0,1) and top-left samples
        // (0,0), so texture row 0 is drawn at the top of the quad.
        BufferUtils.putAllToBuffer(textureBuffer, 0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f)
        textureBuffer.position(0)
    }

    private fun loadTempVerts() {
        System.arraycopy(mFinalVerts, 0, mTempVerts, 0, 8)
    }

    /**
     * Picks a source on the worker thread: a shared export bitmap when static mode is on and one
     * is available, else the image URI, else a bundled drawable. Each result is limited to
     * mMaxTextureSize and then passed to handleLoadedBitmap.
     */
    private fun loadTextures() {

        mTextureLoaded = false

        //in other thread:
        mExecutorService.submit(Runnable {
            var bitmap: Bitmap? = null
            if (mUseStaticBitmap && SharedBitmap.EXPORT_BITMAP != null) {
                val tempBitmap = SharedBitmap.EXPORT_BITMAP
                if (tempBitmap != null && !tempBitmap.isRecycled) {
                    bitmap = CommonUtils.scaleBitmapWithMaxSize(tempBitmap, mMaxTextureSize)

                    // The shared bitmap may already be downscaled, so the original file size is
                    // taken from SharedBitmap, where a preview renderToFile stored it.
                    mFileWidth = SharedBitmap.ORIG_WIDTH
                    mFileHeight = SharedBitmap.ORIG_HEIGHT
                    raw_image = SharedBitmap.RAW
                    handleLoadedBitmap(bitmap)
                    return@Runnable
                }
            }

            val imageUri = mImageUri
            if (imageUri != null) {

                val resolution = IntArray(2)
                BitmapLoader.getOriginalBitmapSizes(context, imageUri, resolution)
                mFileWidth = resolution[0]
                mFileHeight = resolution[1]

                var isRaw = false
                // Sizes of zero or less are taken to mean a regular decoder cannot read the file,
                // so the raw decoder is tried instead.
                if (mFileWidth > 0 && mFileHeight > 0) {
                    bitmap = BitmapLoader.loadBigBitmap(context, imageUri)
                } else {
                    bitmap = LibRawProxy.decodeRawToBitmap(context, imageUri)

                    if (bitmap != null) {
                        isRaw = true
                        raw_image = true
                        // For raw input the file size is recorded as twice the decoded size on
                        // each side.
                        mFileHeight = bitmap.height * 2
                        mFileWidth = bitmap.width * 2
                        logd("raw resolution: $mFileWidth x $mFileHeight")
                    }
                }

                if (bitmap != null) {
                    bitmap = CommonUtils.scaleBitmapWithMaxSize(bitmap, mMaxTextureSize)
                    // EXIF orientation is applied only to regular decodes.
                    if (!isRaw) {
                        bitmap = ExifUtil.rotateBitmap(context, imageUri, bitmap)
                    }
                }
            } else {
                bitmap = BitmapLoader.loadBitmap(context, R.drawable.test_image_to_use, mMaxTextureSize)
                mFileWidth = bitmap!!.width
                mFileHeight = bitmap.height
            }

            handleLoadedBitmap(bitmap)
        })
    }

    /**
     * Offsets corner 0 (bottom-left) of the working copy; the three moves below handle corners 1
     * to 3 the same way.
     */
    private fun moveBottomLeft(dx: Float, dy: Float) {
        mTempVerts[0] += dx
        mTempVerts[1] += dy
    }

    private fun moveBottomRight(dx: Float, dy: Float) {
        mTempVerts[2] += dx
        mTempVerts[3] += dy
    }

    private fun moveTopLeft(dx: Float, dy: Float) {
        mTempVerts[4] += dx
        mTempVerts[5] += dy
    }

    private fun moveTopRight(dx: Float, dy: Float) {
        mTempVerts[6] += dx
        mTempVerts[7] += dy
    }

    /**
     * Copies the four vertices out of verticesBuffer by absolute index, so its position is not
     * disturbed, and maps them through matrix.
     */
    private fun prepareTransfomedVerts(matrix: Matrix) {
        val verts = FloatArray(8)
        for (i in verts.indices) {
            verts[i] = verticesBuffer.get(i)
        }

        matrix.mapPoints(verts, 0, verts, 0, 4)
        transformedBuffer.clear()
        transformedBuffer.put(verts)
        transformedBuffer.position(0)
    }

    private fun requestRender() {
        mSurface.requestRender()
    }

    private fun restoreWithHistoryItem(item: HistoryItem) {
        System.arraycopy(item.mData, 0, mFinalVerts, 0, 8)
        updateWithNewVertices()
    }

    private fun updateFinalVerts() {
        System.arraycopy(mTempVerts, 0, mFinalVerts, 0, 8)
    }

    /**
     * Reorders the provider's top-left, top-right, bottom-left, bottom-right flags into vertex
     * order: bottom-left, bottom-right, top-left, top-right.
     */
    private fun updateLocalActiveCorners(selectedCorners: BooleanArray) {

        mGLActiveCornersArray[0] = selectedCorners[2]

        mGLActiveCornersArray[1] = selectedCorners[3]

        mGLActiveCornersArray[2] = selectedCorners[0]

        mGLActiveCornersArray[3] = selectedCorners[1]

    }

    /**
     * Puts the committed quad into export space. It removes the on-screen center shift and scales
     * so the image frame spans the full viewport, with Y negated. A frame 1.2 units wide gets x
     * scaled by about 1.67.
     */
    private fun updateVerticesForRenderingToFile() {
        System.arraycopy(mFinalVerts, 0, mScaledVerts, 0, 8)
        VertexArrayUtils.moveOnY(mScaledVerts, 2, -1f * centerShift)
        VertexArrayUtils.scaleOnY(mScaledVerts, 2, -2 / mImageFrame.height)
        VertexArrayUtils.scaleOnX(mScaledVerts, 2, 2 / mImageFrame.width)

        CommonGLUtils.calculateDistortionFixValues(mScaledVerts, 2, uvzBuffer)

        verticesBuffer.clear()
        verticesBuffer.put(mScaledVerts)
        verticesBuffer.position(0)

        // Frame bounds are widened past the viewport, so the viewport lies wholly inside them
        // during export.
        mScaledImageFrame.left = -2f
        mScaledImageFrame.right = 2f
        mScaledImageFrame.bottom = -2f
        mScaledImageFrame.top = 2f
    }

    /**
     * Recomputes the aUVZ values from the committed corners. onDrawFrame recomputes them again
     * from the zoomed copy.
     */
    private fun updateWithNewVertices() {

        CommonGLUtils.calculateDistortionFixValues(mFinalVerts, 2, uvzBuffer)

        requestRender()

    }

    fun addToHistory() {
        mHistory.add(HistoryItem(mFinalVerts))
    }

    /**
     * Fits the bitmap's aspect inside the surface, then shrinks it to fit between the bars if it
     * is too tall, and shifts it by centerShift. For a 1080x1920 surface (0.5625) and a 4000x3000
     * bitmap (1.33), ratio is about 0.42, so Y is scaled by 0.42.
     */
    fun calculateInitialVertexPositions() {

        System.arraycopy(MRRWRenderer.vertsFullscreen, 0, mTempVerts, 0, 8)

        val surfaceRatio = mSurface.width.toFloat() / mSurface.height

        val bitmapRatio = mGLWidth.toFloat() / mGLHeight

        val ratio = surfaceRatio / bitmapRatio

        if (ratio < 1) {
            VertexArrayUtils.scaleOnY(mTempVerts, 2, ratio)
        } else {
            VertexArrayUtils.scaleOnX(mTempVerts, 2, 1 / ratio)
        }

        val currentHeight = VertexArrayUtils.getDY(mTempVerts, 2)

        // Available height in normalized units. With height 2000 and bars of 100 and 200 it is
        // 1.7.
        val maxHeight = 2 * ((mSurface.height - topBar - bottomBar).toFloat() / mSurface.height)

        if (currentHeight > maxHeight) {
            VertexArrayUtils.scaleOnXY(mTempVerts, 2, maxHeight / currentHeight)
        }

        VertexArrayUtils.moveOnY(mTempVerts, 2, centerShift)

        updateFinalVerts()

        verticesBuffer.clear()
        verticesBuffer.put(mTempVerts)
        verticesBuffer.position(0)

        uvzBuffer.clear()
        // All ones, because the quad starts as an undistorted rectangle.
        BufferUtils.putAllToBuffer(uvzBuffer,
                1.0f,
                1.0f,
                1.0f,
                1.0f)
        uvzBuffer.position(0)

    }

    fun hasActiveCorners(): Boolean {
        val activeCorners = mSelectedCornersProvider!!.selectedCorners
        return getActiveCornersNumber(activeCorners) > 0
    }

    /**
     * Walks the corners around the outline (bottom-left, bottom-right, top-right, top-left) and
     * takes the cross product at each corner. The quad counts as convex only if all four share one
     * sign, with a zero product grouped with the negative ones. It tests mTempVerts, the candidate
     * that has not been committed yet.
     */
    fun isConvex(): Boolean {

        var sign = 0
        val tempArray = intArrayOf(0, 1, 3, 2)

        for (i in 0..3) {
            val i1 = tempArray[i]
            val i2 = tempArray[(i + 1) % 4]
            val i3 = tempArray[(i + 2) % 4]
            val x1 = mTempVerts[i3 * 2] - mTempVerts[i2 * 2]
            val y1 = mTempVerts[i3 * 2 + 1] - mTempVerts[i2 * 2 + 1]
            val x2 = mTempVerts[i1 * 2] - mTempVerts[i2 * 2]
            val y2 = mTempVerts[i1 * 2 + 1] - mTempVerts[i2 * 2 + 1]
            val z = x1 * y2 - y1 * x2
            if (i == 0) {
                sign = if (z > 0) 1 else 0
            } else if (sign != if (z > 0) 1 else 0) {
                return false
            }
        }
        return true
    }

    override fun onDrawFrame(gl: GL10) {
        if (!mTextureLoaded) {
            return
        }

        // The first history entry is the layout made by reset. If history is empty, verticesBuffer
        // keeps its previous contents.
        if (isShowOriginal) {
            if (mHistory.size() > 0) {
                val data = mHistory[0].mData
                calculatePrescaledVertices(data)
            }
        } else {
            calculatePrescaledVertices(mFinalVerts)
        }

        if (null != mFourPointActivity) {
            // Converts normalized y to pixels from the bottom as (y+1)*height/2, so y -1 gives 0.
            // The bar becomes transparent when the frame or the lowest vertex dips below its
            // height.
            val bottom = (mScaledImageFrame.bottom + 1) * height / 2
            val top = (VertexArrayUtils.getMinY(verticesBuffer, 2) + 1) * height / 2
            mFourPointActivity!!.setBottomBarTransparent(bottom < bottomBar || top < bottomBar)
        }

        // Viewport and default framebuffer are reset on every frame, because renderToFile leaves
        // its own framebuffer and viewport in place.
        GLES20.glViewport(0, 0, width, height)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        CommonGLUtils.setClearColorInt(mRedBackgroundColor)
        clear()

        // The layers are drawn in order — background, image, outside corners, overlay, grid — and
        // each one paints over the previous.
        mBackgroundRectangle!!.updateWithBounds(mScaledImageFrame)
        mBackgroundRectangle!!.draw()

        drawQuad(width.toFloat(), height.toFloat())

        mOutsideCorners!!.updateWithBoundsAndQuad(mScaledImageFrame, mScaledVerts, width.toFloat() / height.toFloat())
        mOutsideCorners!!.draw()

        val activeCorners = mSelectedCornersProvider!!.selectedCorners
        updateLocalActiveCorners(activeCorners)
        mOverlay!!.updateActiveState(mGLActiveCornersArray)
        mOverlay!!.updatePositions(mScaledVerts, width, height)
        mOverlay!!.draw()

        if (mGrid.willBeShown() && mShowGrid) {
            mGrid.updateCropBounds(mGridBounds, bottomBar, topBar)
            mGrid.draw()
        }

        if (null != mRenderHandler) {
            mRenderHandler!!.onDrawFrame()
        }
    }

    /**
     * Cancels any pending hide and fades the grid in over GRID_ANIM_LEN ms, unless it is already
     * fully visible.
     */
    fun onFingerDown() {
        mHandler.removeCallbacks(mHideGridRunnable)
        if (mGridShowingState != GridShowingState.Visible) {
            mShowGrid = true
            val alphaAnim = ObjectAnimator.ofFloat(this, "GridAlpha", 0.0f, 1.0f)
            alphaAnim.duration = GRID_ANIM_LEN.toLong()
            alphaAnim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mGridShowingState = GridShowingState.Visible
                }
            })
            mGridShowingState = GridShowingState.ShowingInProgress
            alphaAnim.start()
        }
    }

    /**
     * Schedules the fade-out GRID_HIDE_DELAY ms after the last finger lifts; any earlier schedule
     * is dropped first.
     */
    fun onFingerUp() {
        mHandler.removeCallbacks(mHideGridRunnable)
        mHandler.postDelayed(mHideGridRunnable, GRID_HIDE_DELAY.toLong())
    }

    /**
     * Must mirror the keys written by onSaveState. Missing vertex or frame arrays leave the
     * current values as they are.
     */
    fun onRestoreState(state: Bundle) {
        mImageUri = state.getParcelable(KEY_IMAGE_URI)
        isUnsaved = state.getBoolean(KEY_UNSAVED)
        mInitialized = state.getBoolean(KEY_INITIALIZED)
        mScale = state.getFloat(KEY_REND_SCALE)
        dx = state.getFloat(KEY_REND_DX)
        dy = state.getFloat(KEY_REND_DY)
        val verticesArray = state.getFloatArray(KEY_FINAL_VERTS)
        if (null != verticesArray) {
            System.arraycopy(verticesArray, 0, mFinalVerts, 0, 8)
        }
        val boundsArray = state.getFloatArray(KEY_IMAGE_FRAME)
        if (null != boundsArray) {
            System.arraycopy(boundsArray, 0, mImageFrame.array, 0, 4)
            mImageFrame.updateFromArray()
        }
        mHistory = state.getParcelable(KEY_HISTORY)
    }

    fun onSaveState(state: Bundle) {
        state.putParcelable(KEY_IMAGE_URI, mImageUri)
        state.putBoolean(KEY_UNSAVED, isUnsaved)
        state.putBoolean(KEY_INITIALIZED, mInitialized)
        state.putFloat(KEY_REND_SCALE, mScale)
        state.putFloat(KEY_REND_DX, dx)
        state.putFloat(KEY_REND_DY, dy)
        state.putFloatArray(KEY_FINAL_VERTS, mFinalVerts)
        state.putFloatArray(KEY_IMAGE_FRAME, mImageFrame.array)
        state.putParcelable(KEY_HISTORY, mHistory)
    }


    @JvmOverloads
    fun onScale(rot: Float, factor: Float = 1.0f, corners: BooleanArray = mSelectedCornersProvider!!.selectedCorners) {
        val activeCornersNumber = getActiveCornersNumber(corners)
        if (activeCornersNumber <= 1) {
            return
        }

        updateLocalActiveCorners(corners)
        copyToScaleArray()

        val cx = getCX(activeCornersNumber)
        val cy = getCY(activeCornersNumber)
        val matrix = Matrix()
        matrix.setScale(factor, factor)

        // The rotation is wrapped in an aspect correction: x is stretched to pixel proportions,
        // rotated, then compressed back, so rotation is not skewed on a non-square surface. The
        // composed matrix is A⁻¹·R·S·A.
        if (CornerUtils.isAllSelected(corners)) {
            val aspect = width.toFloat() / height.toFloat()
            matrix.postRotate(rot)
            matrix.preScale(aspect, 1.0f)
            matrix.postScale(1 / aspect, 1.0f)
        }

        // These two translations make the transform act about the centroid (cx, cy) instead of the
        // origin.
        matrix.preTranslate(-cx, -cy)
        matrix.postTranslate(cx, cy)

        matrix.mapPoints(mScaleArray, 0, mScaleArray, 0, activeCornersNumber)

        // Starts from the committed corners so that unselected corners stay put, then overwrites
        // the selected ones with their transformed positions.
        loadTempVerts()
        copyFromScaleArray()

        if (isConvex()) {
            updateFinalVerts()
            updateWithNewVertices()
            isUnsaved = true
        }
    }

    fun onScroll(dx: Float, dy: Float, fingers: Int) {
        val corners = mSelectedCornersProvider!!.selectedCorners

        onScroll(dx, dy, corners, fingers)
    }

    /**
     * Moves each selected corner by (dx, dy) in normalized units. With two fingers and only one
     * edge selected, the call is ignored.
     */
    fun onScroll(dx: Float, dy: Float, corners: BooleanArray, fingers: Int) {
        if (fingers == 2 && (CornerUtils.isTopOnlySelected(corners) || CornerUtils.isBottomOnlySelected(corners)
                        || CornerUtils.isLeftOnlySelected(corners) || CornerUtils.isRightOnlySelected(corners))) {
            return
        }

        loadTempVerts()

        if (corners[0]) {
            moveTopLeft(dx, dy)
            isUnsaved = true
        }

        if (corners[1]) {
            moveTopRight(dx, dy)
            isUnsaved = true
        }

        if (corners[2]) {
            moveBottomLeft(dx, dy)
            isUnsaved = true
        }

        if (corners[3]) {
            moveBottomRight(dx, dy)
            isUnsaved = true
        }

        // A move that would make the quad non-convex is dropped; the committed corners stay
        // unchanged.
        if (isConvex()) {
            updateFinalVerts()
            updateWithNewVertices()
        }

    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        clear()
    }

    /**
     * Creates all GL objects, which need a current context, and then starts loading.
     * mMaxTextureSize is therefore known before decoding begins.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        mMaxTextureSize = CommonGLUtils.getMaxTextureSize()
        mProgram = GLProgramUtil.initializeProgram("shaders/4point/texture.vert", "shaders/4point/texture.frag")
        mOverlay = ActiveCornerOverlay(ContextCompat.getColor(context, R.color.fourPointsYellow))
        mOverlay!!.initProgram()

        mBackgroundRectangle = BackgroundRectangle()
        mOutsideCorners = OutsideCorners(ContextCompat.getColor(context, R.color.fourPointsDarkRed))

        mGrid = MRRWGrid(Size(width, height), MRRWGrid.GridType.Dense)
        mGrid.reinitProgram()
        mGrid.setNoSymmetry(true)

        CommonGLUtils.setClearColorInt(mRedBackgroundColor)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        clear()

        GLES20.glDisable(GLES20.GL_DEPTH_TEST)

        generateTextures()

        loadTextures()
    }

    /**
     * Renders the committed quad into an offscreen texture framebuffer and returns it as a bitmap.
     * For previews (export false) the size is capped by a memory limit; for exports a non-tiled
     * result is upscaled to the file size.
     */
    fun renderToFile(export: Boolean): Bitmap {
        var finalWidth = mGLWidth
        var finalHeight = mGLHeight

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, MyGLUtils.newFramebuffer())

        MyGLUtils.setTextureParams(mFileTexture)

        if (!export) {
            val sizeLimit = MemoryLimits.getSmallerBitmapLimit(context)
            // Bytes needed at 4 per pixel. For 4000x3000, 48,000,000 bytes against a limit of
            // 12,000,000 gives a ratio of 4, so each side is divided by its square root, 2, giving
            // 2000x1500.
            val textureSize = mGLWidth * mGLHeight * 4

            if (textureSize > sizeLimit) {
                val scaleFactor = sqrt((textureSize.toDouble() / sizeLimit.toDouble()))
                Log.d("SCALED TO FIT MEM", (scaleFactor).toString())
                finalWidth = (mGLWidth / scaleFactor).toInt()
                finalHeight = (mGLHeight / scaleFactor).toInt()
            }
        }

        // Sizes the target texture to the final output size; it is given height first, then width.
        MyGLUtils.setGLTextureSize(finalHeight, finalWidth)
        MyGLUtils.setFramebufferTexture(mFileTexture)

        GLES20.glViewport(0, 0, finalWidth, finalHeight)

        updateVerticesForRenderingToFile()

        // Areas outside the quad come out white in the output.
        CommonGLUtils.setClearColorInt(mWhiteBackgroundColor)

        clear()

        var bitmap = drawFourTiles(finalWidth, finalHeight)

        if (mFileHeight > 0 && mFileWidth > 0 && export && !shouldDrawTiles)
            bitmap = BitmapLoader.scaleBitmapUp(context, bitmap, mFileWidth, mFileHeight)

        if (!export) {
            // Stores the source size for a later loadTextures that reads the shared bitmap.
            SharedBitmap.ORIG_WIDTH = mFileWidth
            SharedBitmap.ORIG_HEIGHT = mFileHeight
        }

        return bitmap
    }

    /**
     * Restore everything to the original position and zoom

     */
    fun reset() {
        // After zeroing the view transform, history is cleared and seeded with the fresh layout.
        // That seed is the entry stepBack never removes and the one that isShowOriginal shows.
        dx = 0.0f
        dy = 0.0f
        mScale = FourPointSurface.ZOOM_DEFAULT
        mSurface.resetScale()

        mHistory.clear()

        calculateInitialVertexPositions()
        addToHistory()

        // The frame is taken from the initial quad and stays fixed while the corners are edited.
        VertexArrayUtils.getBounds(mImageFrame, mFinalVerts, 2)

        requestRender()
        isUnsaved = false
    }

    /**
     * Setter for the "GridAlpha" property animated by onFingerDown and mHideGridRunnable.
     */
    fun setGridAlpha(value: Float) {
        mGrid.setAlpha(value)
        requestRender()
    }

    fun setImageUri(imageUri: Uri?) {
        // A different image clears mInitialized so the next load lays out the quad anew; passing
        // the same URI keeps the current edits.
        if (!objectsEquals(imageUri, mImageUri)) {
            mInitialized = false
        }

        mImageUri = imageUri
    }

    fun setRenderHandler(renderHandler: IRenderHandler) {
        this.mRenderHandler = renderHandler
    }

    fun setSaved() {
        isUnsaved = false
    }

    fun setScale(scale: Float) {
        mScale = scale
        requestRender()
    }

    fun setSelectedCornersProvider(selectedCornersProvider: ISelectedCornersProvider) {
        mSelectedCornersProvider = selectedCornersProvider
    }

    /**
     * Move the image in the frame by some amount of pixels

     * @param dx dx in pixels
     * @param dy dy in pixels
     */
    fun setShift(dx: Float, dy: Float) {
        // Converts pixels to normalized units: 2*dx/width, with y negated because screen y grows
        // downward. For a width of 1080, a 540 px drag moves 1.0 units.
        val w = width.toFloat()
        val h = height.toFloat()
        this.dx += 2 * (dx / w)
        this.dy -= 2 * (dy / h)
        requestRender()
    }

    /**
     * Sets the pan as absolute normalized offsets and does not request a render.
     */
    fun setShiftAnim(dx: Float, dy: Float) {
        this.dx = dx
        this.dy = dy
    }

    fun setUseStaticBitmap(useStaticBitmap: Boolean) {
        this.mUseStaticBitmap = useStaticBitmap
    }

    /**
     * Keeps at least the initial entry; each call drops the newest state and restores the one
     * before it. Once only the initial entry is left, the image counts as saved.
     */
    fun stepBack() {
        if (mHistory.size() > 1) {
            mHistory.removeLast()
            restoreWithHistoryItem(mHistory.last)
        }
        if (mHistory.size() <= 1) {
            isUnsaved = false
        }
    }

    fun switchGrid() {

        // Shows the grid at full alpha immediately, changes the grid's own state, and schedules
        // the usual delayed fade-out.
        mShowGrid = true

        mGridShowingState = GridShowingState.Visible
        mGrid.setAlpha(1.0f)

        mGrid.switchState()
        requestRender()

        mHandler.removeCallbacks(mHideGridRunnable)
        mHandler.postDelayed(mHideGridRunnable, GRID_HIDE_DELAY.toLong())
    }

    companion object {

        /**
         * Bar heights in pixels, shared by every renderer; they feed centerShift, the fit height
         * and the grid bounds.
         */
        @JvmField
        var bottomBar: Int = 0
        @JvmField
        var topBar: Int = 0

        val KEY_IMAGE_URI = "image_uri"
        val KEY_UNSAVED = "unsaved"
        val KEY_INITIALIZED = "initialized"
        val KEY_REND_SCALE = "rend_scale"
        val KEY_REND_DX = "rend_dx"
        val KEY_REND_DY = "rend_dy"
        val KEY_FINAL_VERTS = "final_verts"
        val KEY_IMAGE_FRAME = "image_frame"
        val KEY_HISTORY = "history"

        val GRID_HIDE_DELAY = 700
        val GRID_ANIM_LEN = 200

        /**
         * Null-safe equality used by setImageUri: two nulls are equal, and null never equals a
         * non-null value.
         */
        fun objectsEquals(a: Any?, b: Any?): Boolean {
            return if (a == null) b == null else a == b
        }
    }
}
