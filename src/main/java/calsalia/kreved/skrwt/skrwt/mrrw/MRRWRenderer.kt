/*
 * Shows one image in a GLSurfaceView and lets the user straighten it by perspective correction,
 * edge stretching, rotation and mirroring. A single background executor decodes the source bitmap,
 * and queueEvent uploads it to a texture on the GL thread. When mNeedToApplyEffect is set,
 * onDrawFrame runs MRRWCorrectionEffect from the main or bank texture into mTempTexture. It then
 * draws that texture with UVs built from the stretch deltas, a rotated UV buffer and mirror
 * uniforms. Gesture callbacks change the shared fields and then call requestRender. renderToBank
 * and renderToFile draw into an offscreen framebuffer and read the pixels back into a Bitmap, in
 * four tiles when the file is larger than the GL texture limit.
 */
package calsalia.kreved.skrwt.skrwt.mrrw

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.SharedBitmap
import calsalia.kreved.skrwt.skrwt.ThemeUtils
import calsalia.kreved.skrwt.skrwt.gl.Bounds
import calsalia.kreved.skrwt.skrwt.gl.Size
import calsalia.kreved.skrwt.skrwt.gl.utils.BitmapLoader
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil
import calsalia.kreved.skrwt.skrwt.gl.utils.VertexArrayUtils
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
import android.graphics.Matrix
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.util.Log

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Acts as both the GL renderer and the stretch gesture listener. Outside edit mode the hosting
 * context must be an MRRWActivity, because init casts it and onDrawFrame reports bar transparency
 * to it.
 */
class MRRWRenderer constructor(internal val mSurfaceView: MRRWGLSurface) : GLSurfaceView.Renderer, StretchGestureDetector.StretchGestureDetectorListener {

    /**
     * Rotation in degrees, clamped to ±45 by onRotate. It is applied only to texture coordinates
     * in prepareRotatedBuffer, so changing it needs no effect re-run.
     */
    private var rotation_angle: Float = 0f
    /**
     * Set when the image came through LibRawProxy or was passed in through SharedBitmap.RAW.
     */
    var raw_image: Boolean = false
    internal var mShowGrid: Boolean = false
    internal var mUseStaticBitmap: Boolean = false
    private var mShowOriginal: Boolean = false

    /**
     * Pan offset in normalized device units: setShift converts pixels to these units and
     * setShiftAnim sets them directly.
     */
    var dx: Float = 0.toFloat()
        private set
    var dy: Float = 0.toFloat()
        private set
    /**
     * Source image; when it is null, generateTextures loads the bundled test drawable instead.
     */
    var imageUri: Uri? = null
    /**
     * File written by saveBankBitmap. It is reloaded into mBankTexture only while isUsingBank is
     * true.
     */
    internal var mBankUri: Uri? = null
    /**
     * onDrawFrame draws nothing until this is true. It is set after the main upload, or after the
     * bank upload when a bank is in use.
     */
    internal var mTextureLoaded: Boolean = false
    /**
     * Size of the bitmap actually uploaded to mMainTexture after scaling to mMaxTextureSize. It is
     * also the render size used by renderToBank and renderToFile.
     */
    internal var mGLWidth: Int = 0
    internal var mGLHeight: Int = 0
    /**
     * Pixel size of the source file; for RAW input it is twice the decoded size. It drives
     * shouldDrawTiles, the aspect used in prepareRotatedBuffer and the upscale in renderToFile.
     */
    internal var mFileWidth: Int = 0
    internal var mFileHeight: Int = 0
    /**
     * Read from GL in onSurfaceCreated before generateTextures runs, because the loaders scale to
     * it.
     */
    internal var mMaxTextureSize: Int = 0
    /**
     * Set by every editing callback and cleared by reset and setSaved.
     */
    var isUnsaved: Boolean = false
        private set
    /**
     * When true, the correction effect reads mBankTexture instead of mMainTexture, so edits build
     * on the last baked result.
     */
    var isUsingBank: Boolean = false
        private set
    /**
     * Accumulated perspective amounts, each clamped to ±PERSP_LIMIT. The sign selects which side
     * of mCorrStretchBoundsDelta receives the value.
     */
    private var mHorCorrection: Float = 0.toFloat()
    private var mVertCorrection: Float = 0.toFloat()
    // mirror mode passed to the shader: 0 means no mirror
    private val intMirrorState: Int
        get() = when (mHorizontalMirrorState) {
            // The horizontal state takes precedence: when it is any mirror mode, the vertical
            // state is ignored. For example, MirrorRight together with MirrorTop gives 2. Vertical
            // modes map to 4 to 6 only when the horizontal state is None.
            HorizontalMirrorState.MirrorLeft -> 1

            HorizontalMirrorState.MirrorRight -> 2

            HorizontalMirrorState.MirrorFull -> 3

            else -> when (mVerticalMirrorState) {
                VerticalMirrorState.MirrorBottom -> 4

                VerticalMirrorState.MirrorTop -> 5

                VerticalMirrorState.MirrorFull -> 6

                else -> 0
            }

        }
    /**
     * Mirror shift, clamped to 0..0.5 by the drag handlers. drawImage multiplies it by mW or mH,
     * so it is measured against the currently visible UV span.
     */
    private var mHorizontalMirrorValue: Float = 0.toFloat()
    private var mVerticalMirrorValue: Float = 0.toFloat()
    /**
     * GL handles are -1 until onSurfaceCreated builds the program and the four textures.
     */
    private var mProgram: Int = -1
    /**
     * Holds the loaded source image as uploaded, without correction. drawOriginalImage samples it
     * directly.
     */
    internal var mMainTexture: Int = -1
    private var mTempTexture: Int = -1
    internal var mBankTexture: Int = -1
    private var mFileTexture: Int = -1
    /**
     * Single thread, so the bank load submitted second in generateTextures starts only after the
     * main load has finished.
     */
    private val mExecutorService = Executors.newSingleThreadExecutor()
    private var mMRRWCorrectionEffect: MRRWCorrectionEffect? = null
    /**
     * Quad positions in normalized device coordinates. They are rewritten each frame by
     * recalculateVertexPositions, or by updateBankVertices for offscreen renders.
     */
    private val vertexBuffer = BufferUtils.allocateFloats(8)
    /**
     * Scratch copy of vertexBuffer mapped through a tile Matrix in prepareTransfomedVerts.
     */
    private var transformedBuffer = BufferUtils.allocateFloats(8)
    /**
     * Starts as the full 0..1 texture rect in the corner order that updateUV keeps. It is rebuilt
     * before every on-screen draw.
     */
    private val uvBuffer = BufferUtils.allocateFloats(8).apply {
        BufferUtils.putAllToBuffer(this,
                1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f)
        position(0)
    }
    /**
     * Viewport width divided by height, set in onSurfaceChanged.
     */
    private var mScreenRatio = 1f
    /**
     * Width divided by height of the uploaded main bitmap. It is not updated when the bank texture
     * is in use.
     */
    internal var mImageRatio = 1f
    /**
     * User stretch per edge in UV units: left and bottom stay at or below zero and top and right
     * at or above, shifted by the correction offsets below.
     */
    private val mImageBoundsDelta = Bounds()
    /**
     * Offsets produced by perspective correction, equal to the correction times
     * STRETCH_PERSP_FACTOR. Left and bottom hold negative corrections; right and top hold positive
     * ones.
     */
    private val mCorrStretchBoundsDelta = Bounds()
    /**
     * Set whenever the correction or its source texture changes, so that the next frame re-runs
     * MRRWCorrectionEffect. Rotation, mirroring and stretching are applied at draw time and do not
     * need it.
     */
    internal var mNeedToApplyEffect = true
    private var mHorizontalMirrorState = HorizontalMirrorState.None
    private var mVerticalMirrorState = VerticalMirrorState.None
    /**
     * Bounds of the final on-screen quad, after zoom, margin and pan. They are used for grid
     * placement and bar transparency.
     */
    private val mGridBounds = Bounds()
    /**
     * User zoom applied after the fit-to-screen bounds are recorded.
     */
    private var mScale = 1f
    private var mRenderHandler: IRenderHandler? = null
    private val mGrid = MRRWGrid(Size(1f, 1f))
    private val rot_buffer = BufferUtils.allocateFloats(8)

    /**
     * Fit-to-screen quad bounds in normalized device coordinates, taken before zoom and pan.
     */
    val imageBounds = Bounds()
    /**
     * Scratch array so that recalculateVertexPositions allocates nothing per frame.
     */
    private val mTempVerts = FloatArray(8)
    /**
     * Centre and size of the visible UV rect from updateUV or updateUVWithOriginal. They are
     * passed to the shader as the mirror centre and the shift scale.
     */
    private var mCX = 0.5f
    private var mCY = 0.5f
    private var mW = 1f
    private var mH = 1f

    /**
     * Null in edit mode. Otherwise it is the host activity, which receives bar transparency and
     * correction values.
     */
    private var mMRRWActivity: MRRWActivity? = null
    /**
     * Tracks the grid fade. The hide runnable checks it so that a fade-out interrupted by a new
     * touch does not hide the grid.
     */
    internal var mGridShowingState = GridShowingState.Hidden

    /**
     * Offset, in normalized device units, that centres the image between the bars. With topBar
     * 200, bottomBar 300 and a height of 2000 it is 0.05, which moves the quad up by 50 px.
     */
    private val centerShift: Float
        get() = (bottomBar - topBar).toFloat() / height

    /**
     * For example, a 6000×4000 file with a 4096 limit is true, so exports are drawn as four
     * enlarged tiles.
     */
    private val shouldDrawTiles: Boolean
        get() = mFileHeight > mMaxTextureSize || mFileWidth > mMaxTextureSize

    /**
     * Set when the drawn image reaches past a bar by more than 3 px. onDrawFrame passes these
     * flags to the activity.
     */
    private var mBottomShouldBeTransparent: Boolean = false
    private var mTopShouldBeTransparent: Boolean = false

    internal val context: Context
        get() = mSurfaceView.context

    init {

        // isInEditMode is true in layout previews, where the context is not the activity, so the
        // cast is skipped there.
        if (!mSurfaceView.isInEditMode) {
            mMRRWActivity = mSurfaceView.context as MRRWActivity
        }
    }

    private val height: Int
        get() = mSurfaceView.height

    private val width: Int
        get() = mSurfaceView.width

    /**
     * Fills with the clear colour set in onSurfaceCreated.
     */
    private fun clear() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Renders mTempTexture into the bound framebuffer and returns it as a Bitmap. Without tiling
     * it reads the viewport once. With tiling it makes four enlarged draws, reads one quarter from
     * each and stitches them into a bitmap up to twice the viewport size. The caller must bind the
     * framebuffer, set the viewport to width×height and load full-quad vertices first.
     */
    private fun drawFourTiles(height: Int, width: Int): Bitmap {
        SharedBitmap.clear()
        var retBitmap: Bitmap? = null
        if (shouldDrawTiles) {
            // The enlargement is the larger of the long-side and short-side ratios, capped at 2.
            // For example, a 6000×4500 file rendered at 4000×3000 gives 1.5, halves of 3000×2250
            // and a final 6000×4500 bitmap.
            val resultCoeff = Math.min(2f, Math.max(Math.max(mFileWidth, mFileHeight).toFloat() / Math.max(width, height), Math.min(mFileWidth, mFileHeight).toFloat() / Math.min(width, height)))
            logd("Result factor $resultCoeff")

            // Each pass scales the quad about the centre by resultCoeff, then moves it by ±shift
            // on each axis so that a different corner area falls inside the viewport.
            val shift = resultCoeff - 1

            val halfHeight = (height * resultCoeff * 0.5).toInt()
            val halfWidth = (width * resultCoeff * 0.5).toInt()

            var m: Matrix
            // draw image
            m = Matrix()
            // The signs of the two translations pick the quarter. The readPixels origin in the
            // same pass must match it, or the stitched tiles end up in the wrong places.
            m.setScale(resultCoeff, resultCoeff)
            m.postTranslate(-shift, -shift)
            drawImage(mTempTexture, m)
            GLES20.glFlush()
            // glFlush before each read makes sure the draw for this pass has been issued before
            // its pixels are read back.
            val pixels1 = MyGLUtils.readPixels(halfWidth, halfHeight,
                    width - halfWidth, height - halfHeight)

            // draw image
            m = Matrix()
            m.setScale(resultCoeff, resultCoeff)
            m.postTranslate(shift, -shift)
            drawImage(mTempTexture, m)
            GLES20.glFlush()
            val pixels2 = MyGLUtils.readPixels(halfWidth, halfHeight,
                    0, height - halfHeight)

            // draw image
            m = Matrix()
            m.setScale(resultCoeff, resultCoeff)
            m.postTranslate(-shift, shift)
            drawImage(mTempTexture, m)
            GLES20.glFlush()
            val pixels3 = MyGLUtils.readPixels(halfWidth, halfHeight,
                    width - halfWidth, 0)

            // draw image
            m = Matrix()
            m.setScale(resultCoeff, resultCoeff)
            m.postTranslate(shift, shift)
            drawImage(mTempTexture, m)
            GLES20.glFlush()
            val pixels4 = MyGLUtils.readPixels(halfWidth, halfHeight)
            // The argument order here is the layout that concatFourTiles expects. Swapping tiles
            // moves quarters around in the result.
            val tiles = MyGLUtils.concatFourTiles(halfHeight,
                    halfWidth, pixels2, pixels1, pixels4, pixels3)
            retBitmap = Bitmap.createBitmap(tiles, halfWidth * 2, halfHeight * 2,
                    Bitmap.Config.ARGB_8888)
        }
        // Draws the unscaled image again. When not tiling, the single read below takes the whole
        // viewport from this draw.
        drawImage(mTempTexture)
        if (!shouldDrawTiles) {
            retBitmap = Bitmap.createBitmap(MyGLUtils.readPixels(width, height),
                    width, height, Bitmap.Config.ARGB_8888)
        }
        // retBitmap is assigned in exactly one of the two branches, depending on shouldDrawTiles.
        return retBitmap!!
    }

    /**
     * Draws one textured quad with the edit program. Mirror mode, mirror shift and centre are
     * uniforms, and texture coordinates come from the rotated UV buffer. With m, positions come
     * from vertexBuffer mapped through m; without it they come from vertexBuffer directly.
     */
    private fun drawImage(tex: Int, m: Matrix? = null) {
        GLES20.glUseProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
        val uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(uTexture, 0)

        // shader mirror state
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uMirror"), intMirrorState)

        // shader mirror shift
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uHShift"), mHorizontalMirrorValue * mW)
        // Scaling by mW and mH keeps the mirror seam at the same relative place when stretching
        // narrows the visible UV span.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uVShift"), mVerticalMirrorValue * mH)

        // shader mirror center
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uCX"), mCX)
        // The mirror centre follows the stretched rect rather than the texture centre.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uCY"), mCY)

        // Rotation is rebuilt on every draw from uvBuffer, so updateUV must run before this method
        // to rotate the current stretch rect.
        prepareRotatedBuffer()
        val aTexCordLocation = GLES20.glGetAttribLocation(mProgram, "aTexPosition")
        GLES20.glVertexAttribPointer(aTexCordLocation, 2, GLES20.GL_FLOAT, false, 0, rot_buffer)
        GLES20.glEnableVertexAttribArray(aTexCordLocation)

        val aPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition")
        // Only drawFourTiles passes a matrix; on-screen and single-pass draws leave it null.
        if (m == null) {
            GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        } else {
            prepareTransfomedVerts(m)
            GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, transformedBuffer)
        }
        GLES20.glEnableVertexAttribArray(aPositionLocation)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Draws the uncorrected source with mirroring off, a centred mirror centre and uvBuffer
     * unrotated. It is used while mShowOriginal is set.
     */
    private fun drawOriginalImage() {
        GLES20.glUseProgram(mProgram)

        GLES20.glDisable(GLES20.GL_BLEND)

        val uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMainTexture)
        GLES20.glUniform1i(uTexture, 0)

        // shader mirror state = off
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uMirror"), 0)

        // shader mirror shift
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uHShift"), 0f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uVShift"), 0f)

        // shader mirror center
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uCX"), 0.5f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uCY"), 0.5f)

        val aTexCordLocation = GLES20.glGetAttribLocation(mProgram, "aTexPosition")
        GLES20.glVertexAttribPointer(aTexCordLocation, 2, GLES20.GL_FLOAT, false, 0, uvBuffer)
        GLES20.glEnableVertexAttribArray(aTexCordLocation)

        val aPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition")
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aPositionLocation)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Creates the four textures, then queues two background loads. The first decodes the main
     * image and uploads it on the GL thread. The second, run only when a bank file is set and
     * isUsingBank is true, uploads the bank image. The textures are created here, before the
     * queued uploads reach the GL thread.
     */
    private fun generateTextures() {
        // The order is fixed: main, temp (effect output), bank, file (export target).
        val textureArray = CommonGLUtils.generateNTextures(4)
        mMainTexture = textureArray[0]
        mTempTexture = textureArray[1]
        mBankTexture = textureArray[2]
        mFileTexture = textureArray[3]

        mExecutorService.submit {
            var bitmap: Bitmap?
            val exportBitmap = SharedBitmap.EXPORT_BITMAP
            // Static mode reuses a bitmap from an earlier renderToFile preview. It restores the
            // file size and RAW flag saved in SharedBitmap, so tiling decisions match the real
            // file.
            if (mUseStaticBitmap && exportBitmap != null && !exportBitmap.isRecycled) {
                bitmap = CommonUtils.scaleBitmapWithMaxSize(exportBitmap, mMaxTextureSize)
                mFileWidth = SharedBitmap.ORIG_WIDTH
                mFileHeight = SharedBitmap.ORIG_HEIGHT
                raw_image = SharedBitmap.RAW
            } else {
                if (imageUri != null) {
                    val sizes = IntArray(2)
                    // When the size lookup yields a non-positive width or height, the image is
                    // treated as RAW below.
                    BitmapLoader.getOriginalBitmapSizes(context, imageUri, sizes)

                    var orientationRequired = true;
                    mFileWidth = sizes[0]
                    mFileHeight = sizes[1]

                    // Both sizes are positive, so this is a format BitmapLoader decodes.
                    if (mFileWidth > 0 && mFileHeight > 0) {
                        // if we can get original sizes, then we can just use BitmapLoader.
                        bitmap = BitmapLoader.loadBigBitmap(context, imageUri!!)
                    } else {
                        // if we cannot get sizes, then that's RAW
                        bitmap = LibRawProxy.decodeRawToBitmap(context, imageUri)

                        // Decoded RAW output skips the EXIF rotation, and its file size is
                        // recorded as double the decoded size.
                        if (bitmap != null) {
                            orientationRequired = false;

                            raw_image = true;

                            // process file dimensions
                            mFileHeight = bitmap.height * 2
                            mFileWidth = bitmap.width * 2


                            logd("raw resolution: " + mFileWidth + " x " + mFileHeight)
                        }
                    }

                    // Scaling comes before rotation, so the rotated bitmap also stays within
                    // mMaxTextureSize.
                    if (bitmap != null) {
                        // process scaling
                        bitmap = CommonUtils.scaleBitmapWithMaxSize(bitmap, mMaxTextureSize)

                        if (orientationRequired) {
                            // process rotation if needed
                            bitmap = ExifUtil.rotateBitmap(context, imageUri, bitmap)
                        }
                    }

                } else {
                    bitmap = BitmapLoader.loadBitmap(context, R.drawable.test_image_to_use, mMaxTextureSize)
                    mFileWidth = bitmap!!.width
                    mFileHeight = bitmap.height
                }
            }
            // Copied to a val so the queued lambda captures a stable reference.
            val finalBitmap = bitmap
            // GL calls must run on the GL thread, so the upload is queued there.
            mSurfaceView.queueEvent {
                if (finalBitmap != null) {
                    // Taken from the uploaded bitmap after scaling and rotation, so a rotated
                    // photo gets the rotated aspect.
                    mImageRatio = finalBitmap.width / finalBitmap.height.toFloat()

                    mGLWidth = finalBitmap.width
                    mGLHeight = finalBitmap.height

                    MyGLUtils.loadBitmapToGL(finalBitmap, mMainTexture)

                    val bitmapToRecycle = finalBitmap
                    bitmapToRecycle.recycle()
                    // With a bank in use, the frame waits for the bank upload. The effect reads
                    // mBankTexture, which holds nothing yet.
                    if (!isUsingBank) {
                        mTextureLoaded = true
                        mNeedToApplyEffect = true
                        requestRender()
                    }
                }
            }
        }

        // Runs after the main load because the executor has one thread. Its upload is queued after
        // the main upload as well.
        mExecutorService.submit {
            if (mBankUri == null || !isUsingBank) {
                // do nothing here, if there is no bitmap for bank
            } else {

                // If the bank file cannot be decoded, rendering is unblocked anyway; with
                // isUsingBank still true, the effect then reads the empty bank texture.
                val bitmap = BitmapLoader.loadBitmap(context, mBankUri)
                if (bitmap != null) {
                    mSurfaceView.queueEvent {
                        MyGLUtils.loadBitmapToGL(bitmap, mBankTexture)
                        val bitmapToRecycle = bitmap
                        bitmapToRecycle.recycle()

                        mTextureLoaded = true
                        mNeedToApplyEffect = true
                        requestRender()
                    }
                } else {
                    mTextureLoaded = true
                }
            }
        }
    }

    /**
     * Routes the drag to the edge that currently appears at the bottom after mirroring, inverting
     * the direction where the mirror flips it. Every branch re-runs the effect, because the net
     * stretch is part of the effect pass flag.
     */
    override fun onStretchBottom(dy: Float) {
        when (mVerticalMirrorState) {
            VerticalMirrorState.None -> moveBottomBound(dy)
            VerticalMirrorState.MirrorBottom -> moveTopBound(dy)
            VerticalMirrorState.MirrorTop -> moveBottomBound(-dy)
            VerticalMirrorState.MirrorFull -> moveTopBound(-dy)
        }

        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    /**
     * With no mirror, a left stretch moves the right UV delta. The mirror modes remap the target
     * edge and the sign.
     */
    override fun onStretchLeft(dx: Float) {
        when (mHorizontalMirrorState) {
            HorizontalMirrorState.None -> moveRightBound(dx)
            HorizontalMirrorState.MirrorLeft -> moveRightBound(-dx)
            HorizontalMirrorState.MirrorRight -> moveLeftBound(dx)
            HorizontalMirrorState.MirrorFull -> moveLeftBound(-dx)
        }

        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    override fun onStretchRight(dx: Float) {
        when (mHorizontalMirrorState) {
            HorizontalMirrorState.None -> moveLeftBound(dx)
            HorizontalMirrorState.MirrorLeft -> moveLeftBound(dx)
            HorizontalMirrorState.MirrorRight -> moveRightBound(-dx)
            HorizontalMirrorState.MirrorFull -> moveRightBound(-dx)
        }

        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    override fun onStretchTop(dy: Float) {
        when (mVerticalMirrorState) {
            VerticalMirrorState.None -> moveTopBound(dy)
            VerticalMirrorState.MirrorBottom -> moveBottomBound(-dy)
            VerticalMirrorState.MirrorTop -> moveTopBound(dy)
            VerticalMirrorState.MirrorFull -> moveBottomBound(-dy)
        }

        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Each move method converts pixels to UV units at half scale, then clamps. For example, dy 100
     * on a 2000 px view adds 0.025. The clamp keeps bottom at or below minus the correction, and
     * by at most MAX_STRETCH.
     */
    private fun moveBottomBound(dy: Float) {
        mImageBoundsDelta.bottom += (dy / height * 0.5).toFloat()
        // The range shifts by mCorrStretchBoundsDelta.bottom. updateUV subtracts both, so the
        // final bottom UV stays between 0 and MAX_STRETCH.
        mImageBoundsDelta.bottom = CommonUtils.clamp(mImageBoundsDelta.bottom, -MAX_STRETCH - mCorrStretchBoundsDelta.bottom, 0 - mCorrStretchBoundsDelta.bottom)
    }

    private fun moveLeftBound(dx: Float) {
        mImageBoundsDelta.left -= (dx / width * 0.5).toFloat()
        // With the correction offset removed as in updateUV, the left UV stays between 0 and
        // MAX_STRETCH.
        mImageBoundsDelta.left = CommonUtils.clamp(mImageBoundsDelta.left, -MAX_STRETCH + mCorrStretchBoundsDelta.right, 0 + mCorrStretchBoundsDelta.right)
    }

    private fun moveRightBound(dx: Float) {
        mImageBoundsDelta.right -= (dx / width * 0.5).toFloat()
        // The right delta minus the left correction stays in 0..MAX_STRETCH, so the right UV stays
        // between 1 - MAX_STRETCH and 1.
        mImageBoundsDelta.right = CommonUtils.clamp(mImageBoundsDelta.right, 0 + mCorrStretchBoundsDelta.left, MAX_STRETCH + mCorrStretchBoundsDelta.left)
    }

    /**
     * The top delta plus the top correction stays in 0..MAX_STRETCH, which keeps the top UV
     * between 1 - MAX_STRETCH and 1.
     */
    private fun moveTopBound(dy: Float) {
        mImageBoundsDelta.top += (dy / height * 0.5).toFloat()
        mImageBoundsDelta.top = CommonUtils.clamp(mImageBoundsDelta.top, 0 - mCorrStretchBoundsDelta.top, MAX_STRETCH - mCorrStretchBoundsDelta.top)
    }

    /**
     * Rotates the UV quad about its centre (0.5, 0.5) into rot_buffer. Reading the composed matrix
     * right to left: move the centre to the origin, scale x by the file aspect so units are
     * square, rotate, undo the scale, and move back. Without the aspect steps, a 4:3 image would
     * shear when rotated.
     */
    private fun prepareRotatedBuffer() {
        val m = Matrix()
        m.setRotate(rotation_angle)
        // The file size is used rather than the GL size. For a 6000×4000 file, sx is 1.5.
        val sx = mFileWidth / mFileHeight.toFloat()
        m.preScale(sx, 1F)
        m.postScale(1F / sx, 1F)
        m.preTranslate(-0.5f, -0.5f)
        m.postTranslate(0.5f, 0.5f)
        // Reads by absolute index, so uvBuffer's position is left untouched.
        val src = FloatArray(uvBuffer.capacity())
        for (i in src.indices) {
            src[i] = uvBuffer.get(i)
        }
        // Maps four points in place. An angle of 0 leaves the UVs unchanged.
        m.mapPoints(src, 0, src, 0, 4)
        rot_buffer.clear()
        rot_buffer.put(src)
        rot_buffer.position(0)
    }

    /**
     * Copies vertexBuffer, maps it through m and stores it in transformedBuffer without touching
     * vertexBuffer.
     */
    private fun prepareTransfomedVerts(m: Matrix) {
        val src = FloatArray(8)
        for (i in src.indices) {
            src[i] = vertexBuffer.get(i)
        }
        m.mapPoints(src, 0, src, 0, 4)
        transformedBuffer.clear()
        transformedBuffer.put(src)
        transformedBuffer.position(0)
    }

    /**
     * Builds the on-screen quad from the full-screen quad. It fits the image aspect, shrinks to
     * fit between the bars, records imageBounds, then applies zoom, a 0.98 margin, pan and the bar
     * centring. The final bounds set the grid rectangle and the two bar transparency flags.
     */
    private fun recalculateVertexPositions() {
        System.arraycopy(vertsFullscreen, 0, mTempVerts, 0, 8)

        // For a 1080×1920 view and a 4:3 image this is 0.5625 / 1.333 ≈ 0.42. Y is scaled by 0.42
        // and the image spans the full width.
        val screenRate = mScreenRatio / mImageRatio
        if (screenRate < 1) {
            VertexArrayUtils.scaleOnY(mTempVerts, 2, screenRate)
        } else {
            VertexArrayUtils.scaleOnX(mTempVerts, 2, 1f / screenRate)
        }

        val currentDy = VertexArrayUtils.getDY(mTempVerts, 2)

        // Available height in normalized device units. With height 1920, topBar 200 and bottomBar
        // 300 it is 1420/1920×2 ≈ 1.48; a taller quad is scaled down uniformly to that height.
        val validDy = ((height - topBar - bottomBar).toFloat() / height) * 2

        if (currentDy > validDy) {
            VertexArrayUtils.scaleOnXY(mTempVerts, 2, validDy / currentDy)
        }

        // Recorded before zoom, pan and margin, so imageBounds describes the fitted image only.
        VertexArrayUtils.getBounds(imageBounds, mTempVerts, 2)

        VertexArrayUtils.scaleOnXY(mTempVerts, 2, mScale)

        VertexArrayUtils.scaleOnXY(mTempVerts, 2, 0.98f)
        VertexArrayUtils.moveOnXY(mTempVerts, 2, dx, dy)
        // centerShift is added last, so it applies at every zoom level.
        VertexArrayUtils.moveOnY(mTempVerts, 2, centerShift)
        vertexBuffer.clear()
        vertexBuffer.put(mTempVerts)
        vertexBuffer.position(0)


        // Taken after every transform, so the grid follows the image exactly as drawn.
        VertexArrayUtils.getBounds(mGridBounds, mTempVerts, 2)


        // Converts the quad's bottom edge to pixels from the bottom of the view. If it lies more
        // than 3 px below the top of the bottom bar, the image runs under the bar.
        mBottomShouldBeTransparent = (1 + mGridBounds.bottom) * 0.5 * height < bottomBar - 3
        mTopShouldBeTransparent = (1 + mGridBounds.top) * 0.5 * height > (height - topBar + 3)
    }

    /**
     * Usable from any thread, since GLSurfaceView.requestRender is thread-safe.
     */
    internal fun requestRender() {
        mSurfaceView.requestRender()
    }

    /**
     * Cancels a pending hide and fades the grid in over 300 ms unless it is already fully visible.
     * A finger down during a fade-out sets ShowingInProgress, so that fade's end listener leaves
     * the grid shown.
     */
    fun onFingerDown() {
        mHandler.removeCallbacks(mHideGridRunnable)
        if (mGridShowingState != GridShowingState.Visible) {
            mShowGrid = true
            // ObjectAnimator drives the property "GridAlpha" by calling setGridAlpha through
            // reflection.
            val hideAnimator = ObjectAnimator.ofFloat(this, "GridAlpha", 0f, 1f)
            hideAnimator.duration = 300
            hideAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mGridShowingState = GridShowingState.Visible
                }
            })
            mGridShowingState = GridShowingState.ShowingInProgress
            hideAnimator.start()
        }
    }

    /**
     * The grid stays up for one second after the last touch before the fade-out starts.
     */
    fun onFingerUp() {
        mHandler.removeCallbacks(mHideGridRunnable)
        mHandler.postDelayed(mHideGridRunnable, 1000L)
    }

    /**
     * The drag in pixels becomes a correction step of -d/width×0.5. The accumulated value goes to
     * the right correction offset when positive, otherwise to the left. For example, a correction
     * of 0.5 gives a right offset of 0.15 and a left offset of 0.
     */
    fun onHorizontalCorrectionValueChanged(d: Float) {
        mHorCorrection += (-d / width * 0.5).toFloat()
        mHorCorrection = CommonUtils.clamp(mHorCorrection, -PERSP_LIMIT, PERSP_LIMIT)
        if (mHorCorrection > 0) {
            mCorrStretchBoundsDelta.right = mHorCorrection * STRETCH_PERSP_FACTOR
            mCorrStretchBoundsDelta.left = 0f
        } else {
            mCorrStretchBoundsDelta.right = 0f
            mCorrStretchBoundsDelta.left = mHorCorrection * STRETCH_PERSP_FACTOR
        }
        // Zero moves re-clamp both horizontal stretch deltas against the new correction offsets,
        // keeping the UV edges in range.
        moveLeftBound(0f)
        moveRightBound(0f)
        // Reports both values to the activity before the effect re-runs on the next frame.
        sendPerspectiveCorrectionUpdate()
        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Changes only the mirror shift uniform, so no effect re-run is flagged. The direction flips
     * when left is false, and the value is clamped to 0..0.5.
     */
    fun onHorizontalDrag(d: Float, left: Boolean) {
        var d = d
        if (!left) d = -d
        // The horizontal shift is measured against the view height.
        mHorizontalMirrorValue += (d / height * 0.5).toFloat()
        mHorizontalMirrorValue = CommonUtils.clamp(mHorizontalMirrorValue, 0f, 0.5f)
        requestRender()
        isUnsaved = true
    }

    /**
     * Restores every field that onSaveState writes. Textures are not restored here:
     * onSurfaceCreated reloads them from imageUri, and from mBankUri when isUsingBank is set.
     */
    fun onRestoreState(state: Bundle) {
        mGrid.restoreState(state)
        // getFloat returns 0 for a missing key, so an empty bundle resets these values to zero.
        imageUri = state.getParcelable(KEY_IMAGE_URI)
        mBankUri = state.getParcelable(KEY_BANK_URI)

        mVertCorrection = state.getFloat(KEY_VERT_CORRECTION)
        mHorCorrection = state.getFloat(KEY_HOR_CORRECTION)
        mHorizontalMirrorState = state.getSerializable(KEY_HOR_MIRROR) as HorizontalMirrorState
        mHorizontalMirrorValue = state.getFloat(KEY_HOR_MIRROR_VALUE)
        mVerticalMirrorState = state.getSerializable(KEY_VERT_MIRROR) as VerticalMirrorState
        mVerticalMirrorValue = state.getFloat(KEY_VERT_MIRROR_VALUE)

        isUsingBank = state.getBoolean(KEY_USE_BANK)
        mShowGrid = state.getBoolean(KEY_SHOW_GRID)
        isUnsaved = state.getBoolean(KEY_UNSAVED)
        mScale = state.getFloat(KEY_REND_SCALE)
        dx = state.getFloat(KEY_REND_DX)
        dy = state.getFloat(KEY_REND_DY)
        rotation_angle = state.getFloat(KEY_ROTATION)

        // The raw array is copied in place and updateFromArray is called after it, matching
        // onSaveState, which stores Bounds.array.
        val delta = state.getFloatArray(KEY_STRETCH)
        if (delta != null) {
            System.arraycopy(delta, 0, mImageBoundsDelta.array, 0, delta.size)
            mImageBoundsDelta.updateFromArray()
        }

        val correctionDelta = state.getFloatArray(KEY_STRETCH_CORR)
        if (correctionDelta != null) {
            System.arraycopy(correctionDelta, 0, mCorrStretchBoundsDelta.array, 0, correctionDelta.size)
            mCorrStretchBoundsDelta.updateFromArray()
        }
    }

    /**
     * The rotation is subtracted, so a positive gesture angle turns the image the other way. The
     * result is clamped to ±45 degrees.
     */
    fun onRotate(angle: Float) {
        rotation_angle = (rotation_angle - angle).coerceIn(-45f, 45f)
        requestRender()
        isUnsaved = true
    }

    /**
     * Every key written here is read back in onRestoreState. A field added to one method must be
     * added to the other.
     */
    fun onSaveState(state: Bundle) {
        mGrid.onSaveInstanceState(state)
        state.putParcelable(KEY_IMAGE_URI, imageUri)
        state.putParcelable(KEY_BANK_URI, mBankUri)

        state.putFloat(KEY_VERT_CORRECTION, mVertCorrection)
        state.putFloat(KEY_HOR_CORRECTION, mHorCorrection)
        state.putSerializable(KEY_HOR_MIRROR, mHorizontalMirrorState)
        state.putFloat(KEY_HOR_MIRROR_VALUE, mHorizontalMirrorValue)
        state.putSerializable(KEY_VERT_MIRROR, mVerticalMirrorState)
        state.putFloat(KEY_VERT_MIRROR_VALUE, mVerticalMirrorValue)
        state.putBoolean(KEY_USE_BANK, isUsingBank)

        state.putBoolean(KEY_SHOW_GRID, mShowGrid)
        state.putBoolean(KEY_UNSAVED, isUnsaved)
        state.putFloat(KEY_REND_SCALE, mScale)
        state.putFloat(KEY_REND_DX, dx)
        state.putFloat(KEY_REND_DY, dy)
        state.putFloat(KEY_ROTATION, rotation_angle)


        // Stores the Bounds backing arrays, which onRestoreState copies back element by element.
        state.putFloatArray(KEY_STRETCH, mImageBoundsDelta.array)
        state.putFloatArray(KEY_STRETCH_CORR, mCorrStretchBoundsDelta.array)
    }

    /**
     * The screen ratio set here is used by recalculateVertexPositions on the next frame.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        mScreenRatio = width / height.toFloat()
        GLES20.glViewport(0, 0, width, height)
        clear()
    }

    /**
     * Runs when the GL context is created or recreated. All GL handles are rebuilt, then the image
     * and bank are reloaded asynchronously.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        mProgram = GLProgramUtil.initializeProgram(R.raw.mrrw_vertex, R.raw.mrrw_fragment)
        CommonGLUtils.setClearColorInt(ThemeUtils.getColor(context, R.attr.color_light))
        // Must come before generateTextures, whose loader tasks scale bitmaps to this limit.
        mMaxTextureSize = CommonGLUtils.getMaxTextureSize()
        // Stops drawing until the new upload lands, because the old texture names are gone with
        // the old context.
        mTextureLoaded = false
        generateTextures()
        mMRRWCorrectionEffect = MRRWCorrectionEffect()

        // Uses the view size, because onSurfaceChanged has not yet reported the surface size.
        mGrid.updateWithSize(Size(width, height))
        mGrid.reinitProgram()
    }

    /**
     * Vertical counterpart of onHorizontalCorrectionValueChanged: the step is -d/height×0.5. A
     * positive total goes to the top correction offset, a negative one to the bottom, before the
     * vertical stretch deltas are re-clamped.
     */
    fun onVerticalCorrectionValueChanged(d: Float) {
        mVertCorrection += -d / height * 0.5f
        mVertCorrection = CommonUtils.clamp(mVertCorrection, -PERSP_LIMIT, PERSP_LIMIT)

        if (mVertCorrection > 0) {
            mCorrStretchBoundsDelta.top = mVertCorrection * STRETCH_PERSP_FACTOR
            mCorrStretchBoundsDelta.bottom = 0f
        } else {
            mCorrStretchBoundsDelta.top = 0f
            mCorrStretchBoundsDelta.bottom = mVertCorrection * STRETCH_PERSP_FACTOR
        }
        moveBottomBound(0f)
        moveTopBound(0f)

        sendPerspectiveCorrectionUpdate()
        mNeedToApplyEffect = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Changes only the vertical mirror shift uniform, clamped to 0..0.5. The sign flips when
     * bottom is false, and the step is measured against the view width.
     */
    fun onVerticalDrag(d: Float, bottom: Boolean) {
        var d = d
        if (!bottom) d = -d
        mVerticalMirrorValue += (d / width * 0.5).toFloat()
        mVerticalMirrorValue = CommonUtils.clamp(mVerticalMirrorValue, 0f, 0.5f)
        requestRender()
        isUnsaved = true
    }

    /**
     * One frame: re-run the correction when flagged, fit the quad, update bar transparency, then
     * draw either the original or the corrected image with the optional grid.
     */
    override fun onDrawFrame(gl: GL10) {
        // Skips frames until the current context has a texture to draw.
        if (!mTextureLoaded) return
        // The effect output in mTempTexture is reused across frames. Only correction changes and
        // new source textures pay for this pass.
        if (mNeedToApplyEffect) {
            mMRRWCorrectionEffect!!.setVertCorrection(mVertCorrection)
            mMRRWCorrectionEffect!!.setHorCorrection(mHorCorrection)
            mMRRWCorrectionEffect!!.apply(if (isUsingBank) mBankTexture else mMainTexture,
                    mGLWidth, mGLHeight, mTempTexture)
            mNeedToApplyEffect = false
        }
        // The viewport and framebuffer are reset every frame because renderToBank and renderToFile
        // leave an offscreen target bound with its own size.
        GLES20.glViewport(0, 0, width, height)
        recalculateVertexPositions()

        // Edit mode has no activity, so the bar updates are skipped there.
        if (!mSurfaceView.isInEditMode) {
            mMRRWActivity!!.setBottomBarTransparent(mBottomShouldBeTransparent)
            mMRRWActivity!!.setTopBarTransparent(mTopShouldBeTransparent)
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        clear()
        // The grid is drawn only over the corrected image, never over the original.
        if (mShowOriginal) {
            updateUVWithOriginal()
            drawOriginalImage()
        } else {
            updateUV()
            drawImage(mTempTexture)

            // The grid is placed from mGridBounds, which recalculateVertexPositions computed for
            // this frame.
            if (mShowGrid && mGrid.willBeShown()) {
                mGrid.updateCropBounds(mGridBounds, bottomBar)
                mGrid.draw()
            }
        }

        if (mRenderHandler != null) {
            mRenderHandler!!.onDrawFrame()
        }
    }

    /**
     * Bakes the current edits into mBankTexture at GL size and saves them as a JPEG. It then
     * switches to bank mode and resets every edit value, so later edits start from the baked
     * result. It issues GL calls, so it must run on the GL thread.
     */
    fun renderToBank() {
        // Nothing has been uploaded yet, so there is nothing to render.
        if (mGLWidth == 0 || mGLHeight == 0) return

        // A new framebuffer is created on every call.
        val fb = MyGLUtils.newFramebuffer()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb)

        MyGLUtils.setTextureParams(mBankTexture)

        // This helper takes height first, then width.
        MyGLUtils.setGLTextureSize(mGLHeight, mGLWidth)

        MyGLUtils.setFramebufferTexture(mBankTexture)

        GLES20.glViewport(0, 0, mGLWidth, mGLHeight)


        // Replaces the fitted, zoomed quad with a full-viewport quad so the effect output fills
        // the texture. The next onDrawFrame rebuilds the on-screen quad.
        updateBankVertices()

        // Reads the image drawn from mTempTexture; bank mode itself does not affect the first
        // bake.
        val mBitmap = drawFourTiles(mGLHeight, mGLWidth)
        saveBankBitmap(mBitmap)
        mBitmap.recycle()


        // Bank mode is set before resetToBank, which flags the effect, so the next frame corrects
        // from mBankTexture.
        isUsingBank = true
        resetToBank()
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to app-private storage and points mBankUri at it. If
     * the file cannot be opened, mBankUri keeps its previous value.
     */
    private fun saveBankBitmap(bm: Bitmap) {
        var fos: FileOutputStream? = null

        val start = System.currentTimeMillis()
        try {
            fos = context.openFileOutput(BANK_IMAGE_PATH, Context.MODE_PRIVATE)
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            bm.recycle()
            // A file URI, so BitmapLoader can reopen it after a context loss or a restore.
            mBankUri = Uri.fromFile(context.getFileStreamPath(BANK_IMAGE_PATH))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        Log.d("SAVING TO BANK", "Elapsed: " + (System.currentTimeMillis() - start))
    }

    /**
     * Full-viewport quad whose corners have top and bottom swapped relative to vertsFullscreen, so
     * offscreen output is flipped vertically compared with the on-screen draw.
     */
    private fun updateBankVertices() {
        vertexBuffer.clear()

        BufferUtils.putAllToBuffer(vertexBuffer,
                -1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f)
        vertexBuffer.position(0)
    }

    /**
     * Turns the stretch deltas into the visible UV rect. Each edge subtracts its own stretch and
     * the opposite correction offset. For example, a right delta of 0.1 with no left correction
     * gives right = 0.9. A left delta of -0.1 gives left = 0.1, so mW = 0.8 and mCX = 0.5.
     */
    private fun updateUV() {


        // The clamps in the move methods keep right and top between 1 - MAX_STRETCH and 1, and
        // left and bottom between 0 and MAX_STRETCH.
        val right = 1 - (mImageBoundsDelta.right - mCorrStretchBoundsDelta.left)
        val left = 0 - (mImageBoundsDelta.left - mCorrStretchBoundsDelta.right)
        val top = 1 - (mImageBoundsDelta.top + mCorrStretchBoundsDelta.top)
        val bottom = 0 - (mImageBoundsDelta.bottom + mCorrStretchBoundsDelta.bottom)

        mCX = (right + left) / 2
        mCY = (top + bottom) / 2
        // mW and mH scale the mirror shifts in drawImage.
        mW = (right - left)
        mH = (top - bottom)

        // Same corner order as the initial uvBuffer, which the shader expects for mTempTexture.
        uvBuffer.clear()
        BufferUtils.putAllToBuffer(uvBuffer,
                right, top,
                left, top,
                right, bottom,
                left, bottom)
        uvBuffer.position(0)
    }

    /**
     * Full 0..1 rect centred at 0.5, paired with drawOriginalImage. That method samples
     * mMainTexture rather than the effect output, and lists the corners in a different order.
     */
    private fun updateUVWithOriginal() {
        mCX = (1f + 0f) / 2
        mCY = (1f + 0f) / 2
        mW = (1f - 0f)
        mH = 1f - 0f


        uvBuffer.clear()
        BufferUtils.putAllToBuffer(uvBuffer,
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f)
        uvBuffer.position(0)
    }

    /**
     * Renders the current edits into mFileTexture and returns a Bitmap. For export it keeps the
     * full GL size and may upscale to the file size. For a preview it shrinks to fit a memory
     * limit and records the file size in SharedBitmap for a later static-bitmap load. It issues GL
     * calls, so it must run on the GL thread.
     */
    fun renderToFile(export: Boolean): Bitmap {

        val fb = MyGLUtils.newFramebuffer()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb)

        MyGLUtils.setTextureParams(mFileTexture)

        var textureWidth = mGLWidth
        var textureHeight = mGLHeight
        // Export keeps the full resolution.
        if (!export) {
            // ARGB_8888 uses 4 bytes per pixel.
            val limit = MemoryLimits.getSmallerBitmapLimit(context)
            val actualMem = textureWidth * textureHeight * 4
            if (actualMem > limit) {
                // Both sides are divided by the square root, so the area drops by the full ratio.
                // For example, 4000×3000 (48,000,000 bytes) with a 12,000,000 limit gives a
                // divisor of 2, and the output is 2000×1500.
                val toDivide = Math.sqrt((actualMem.toDouble() / limit))
                Log.d("SCALED TO FIT MEM", toDivide.toString())
                textureWidth = (textureWidth / toDivide).toInt()
                textureHeight = (textureHeight / toDivide).toInt()
            }
        }

        // This helper takes height first, then width.
        MyGLUtils.setGLTextureSize(textureHeight, textureWidth)
        MyGLUtils.setFramebufferTexture(mFileTexture)

        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        // Full-viewport quad so the effect output fills the file texture.
        updateBankVertices()
        var retBitmap = drawFourTiles(textureHeight, textureWidth)

        // Tiling already produced an enlarged bitmap, so the upscale runs only when the
        // single-pass path rendered at GL size and the file size is known.
        if (mFileHeight > 0 && mFileWidth > 0 && export && !shouldDrawTiles) {
            retBitmap = BitmapLoader.scaleBitmapUp(context, retBitmap, mFileWidth, mFileHeight)
        }

        // generateTextures reads these back when mUseStaticBitmap is set, so tiling decisions use
        // the real file size.
        if (!export) {
            SharedBitmap.ORIG_WIDTH = mFileWidth
            SharedBitmap.ORIG_HEIGHT = mFileHeight
        }

        return retBitmap
    }

    /**
     * Drops bank mode, so the effect reads mMainTexture again. It clears all edits and marks the
     * image as saved.
     */
    fun reset() {
        isUsingBank = false
        resetToBank()
        isUnsaved = false
    }

    /**
     * Clears the horizontal correction and its stretch offsets, then re-clamps the horizontal
     * stretch deltas to the new zero-based range.
     */
    fun resetHorizontalCorrection() {
        mCorrStretchBoundsDelta.left = 0f
        mCorrStretchBoundsDelta.right = 0f
        moveLeftBound(0f)
        moveRightBound(0f)

        mHorCorrection = 0f
        sendPerspectiveCorrectionUpdate()
        mNeedToApplyEffect = true
        requestRender()
    }

    /**
     * Stretch is turned into UVs on every frame, so no effect re-run is flagged here.
     */
    fun resetStretch() {
        mImageBoundsDelta.top = 0f
        mImageBoundsDelta.bottom = 0f
        mImageBoundsDelta.left = 0f
        mImageBoundsDelta.right = 0f

        requestRender()
    }

    /**
     * Returns rotation, corrections, stretch, mirror shifts, zoom and pan to neutral. The mirror
     * modes are kept; only their shift values return to zero. The effect is flagged to re-run from
     * whichever texture bank mode selects.
     */
    fun resetToBank() {
        rotation_angle = 0f
        mHorCorrection = 0f
        mVertCorrection = 0f

        // Called before the fields below change, but only the correction values are sent, and
        // those are already zero.
        sendPerspectiveCorrectionUpdate()

        mImageBoundsDelta.left = 0f
        mImageBoundsDelta.right = 0f
        mImageBoundsDelta.top = 0f
        mImageBoundsDelta.bottom = 0f

        mCorrStretchBoundsDelta.left = 0f
        mCorrStretchBoundsDelta.right = 0f
        mCorrStretchBoundsDelta.bottom = 0f
        mCorrStretchBoundsDelta.top = 0f

        mHorizontalMirrorValue = 0f
        mVerticalMirrorValue = 0f

        mNeedToApplyEffect = true

        // Zoom is reset through the surface view rather than through mScale directly.
        mSurfaceView.setScale(1f)

        dx = 0F
        dy = 0F

        requestRender()
    }

    /**
     * Clears the vertical correction and its stretch offsets, then re-clamps the vertical stretch
     * deltas.
     */
    fun resetVerticalCorrection() {
        mCorrStretchBoundsDelta.top = 0f
        mCorrStretchBoundsDelta.bottom = 0f
        moveBottomBound(0f)
        moveTopBound(0f)

        mVertCorrection = 0f
        sendPerspectiveCorrectionUpdate()
        mNeedToApplyEffect = true
        requestRender()
    }

    /**
     * Does nothing in edit mode, where there is no activity.
     */
    fun sendPerspectiveCorrectionUpdate() {
        if (mMRRWActivity != null) {
            mMRRWActivity!!.onCorrectionValueChanged(mVertCorrection, mHorCorrection)
        }
    }

    /**
     * Called by reflection from the grid animators through the property name "GridAlpha".
     */
    @Suppress("unused")
    fun setGridAlpha(value: Float) {
        mGrid.setAlpha(value)
        requestRender()
    }

    /**
     * Mirroring is applied by uniforms at draw time, so only a render is requested. Choosing None
     * for both leaves the unsaved flag as it was.
     */
    fun setMirrorState(hor: HorizontalMirrorState, ver: VerticalMirrorState) {
        mHorizontalMirrorState = hor
        mVerticalMirrorState = ver
        requestRender()
        if (mHorizontalMirrorState != HorizontalMirrorState.None ||
                mVerticalMirrorState != VerticalMirrorState.None) {
            isUnsaved = true
        }
    }

    fun setRenderHandler(renderHandler: IRenderHandler) {
        mRenderHandler = renderHandler
    }


    fun setSaved() {
        isUnsaved = false
    }

    fun setScale(scale: Float) {
        mScale = scale
        requestRender()
    }

    /**
     * Converts a pixel drag to normalized device units and adds it to the pan. For example, 54 px
     * on a 1080 px wide view moves dx by 0.1. The y value is subtracted because screen y grows
     * downward while GL y grows upward.
     */
    fun setShift(dx: Float, dy: Float) {
        val shiftX = dx / width
        val shiftY = dy / height
        this.dx += shiftX * 2
        this.dy -= shiftY * 2
        requestRender()
    }

    /**
     * Sets the pan in normalized device units directly and requests no render.
     */
    fun setShiftAnim(dx: Float, dy: Float) {
        this.dx = dx
        this.dy = dy
    }

    /**
     * Requests no render; the next frame picks up the flag.
     */
    fun setShowOriginal(showOriginal: Boolean) {
        mShowOriginal = showOriginal
    }

    fun setUseStaticBitmap(useStaticBitmap: Boolean) {
        mUseStaticBitmap = useStaticBitmap
    }

    /**
     * Shows the grid at full alpha without a fade, toggles its state and schedules the usual
     * fade-out one second later.
     */
    fun switchGrid() {
        mShowGrid = true
        mGridShowingState = GridShowingState.Visible
        mGrid.setAlpha(1f)

        mGrid.switchState()
        requestRender()

        mHandler.removeCallbacks(mHideGridRunnable)
        mHandler.postDelayed(mHideGridRunnable, 1000L)
    }

    /**
     * Bound to the looper of the thread that constructs the renderer; the grid animators run
     * there.
     */
    private val mHandler = Handler()
    /**
     * Fades the grid out over 300 ms. The grid is hidden only if nothing changed the state during
     * the fade.
     */
    private val mHideGridRunnable = Runnable {
        val hideAnimator = ObjectAnimator.ofFloat(this@MRRWRenderer, "GridAlpha", 1f, 0f)
        hideAnimator.duration = 300
        hideAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A finger down during the fade sets ShowingInProgress, so the grid stays on.
                if (mGridShowingState == GridShowingState.HidingInProgress) {
                    mShowGrid = false
                    mGridShowingState = GridShowingState.Hidden
                }
            }
        })
        mGridShowingState = GridShowingState.HidingInProgress
        hideAnimator.start()
    }

    /**
     * topBar and bottomBar are shared statics in pixels, set from outside. Fitting, centring and
     * bar transparency all read them on each frame.
     */
    companion object {
        @JvmField
        var topBar: Int = 0
        @JvmField
        var bottomBar: Int = 0
        /**
         * Largest distance, in UV units, that any edge may move in from its texture edge.
         */
        private val MAX_STRETCH = 0.44444445f
        /**
         * File name inside app-private storage, used by openFileOutput and getFileStreamPath.
         */
        val BANK_IMAGE_PATH = "mrrw_bank_image.jpg"
        /**
         * Bundle keys used by both onSaveState and onRestoreState; renaming one stops earlier
         * saved state from restoring.
         */
        val KEY_IMAGE_URI = "image_uri"
        val KEY_BANK_URI = "bank_uri"
        val KEY_VERT_CORRECTION = "vert_correction"
        val KEY_HOR_CORRECTION = "hor_correction"
        val KEY_HOR_MIRROR = "hor_mirror"
        val KEY_HOR_MIRROR_VALUE = "hor_mirror_value"
        val KEY_VERT_MIRROR = "vert_mirror"
        val KEY_VERT_MIRROR_VALUE = "vert_mirror_value"
        val KEY_USE_BANK = "use_bank"
        val KEY_SHOW_GRID = "show_grid"
        val KEY_UNSAVED = "unsaved"
        val KEY_REND_SCALE = "rend_scale"
        val KEY_REND_DX = "rend_dx"
        val KEY_REND_DY = "rend_dy"
        val KEY_ROTATION = "rotation"
        val KEY_STRETCH = "stretch"
        val KEY_STRETCH_CORR = "stretch_corr"
        /**
         * Fraction of a perspective correction that becomes a stretch offset, for example a
         * correction of 1.0 giving 0.3.
         */
        val STRETCH_PERSP_FACTOR = .3f
        val PERSP_LIMIT = 1.3334f


        /**
         * Corner order bottom-left, bottom-right, top-left, top-right, which suits a four-vertex
         * triangle strip.
         */
        @JvmField
        val vertsFullscreen = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

    }
}
