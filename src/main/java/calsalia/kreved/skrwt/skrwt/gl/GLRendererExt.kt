/*
 * Loads a photo in the background, uploads it to GL textures, draws it through
 * ComplexCorrectionEffect onto a Square, and renders the cropped result offscreen into bitmaps
 * that are kept as a "bank" image or written to files. onSurfaceCreated creates the textures and
 * starts decoding on a single-thread executor, and each decoded bitmap returns to the GL thread
 * through queueEvent for upload. onSurfaceChanged then builds the Square, and onDrawFrame draws
 * only while neither loading flag is set. Edit mode swaps in a texture set scaled down to device
 * height. SharedBitmap's static fields carry an exported bitmap from writeToFile to a later
 * loadBitmap.
 */
package calsalia.kreved.skrwt.skrwt.gl

import calsalia.kreved.skrwt.skrwt.Bars
import calsalia.kreved.skrwt.skrwt.IToolProvider
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.SharedBitmap
import calsalia.kreved.skrwt.skrwt.contentUriForFile
import calsalia.kreved.skrwt.skrwt.gallery.FileCache
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil
import calsalia.kreved.skrwt.skrwt.gl.utils.BitmapLoader
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.ExifHelper
import calsalia.kreved.skrwt.skrwt.logd
import calsalia.kreved.skrwt.skrwt.tiff.LibRawProxy
import calsalia.kreved.skrwt.skrwt.tiff.TiffWriter
import calsalia.kreved.skrwt.skrwt.utils.CommonUtils
import calsalia.kreved.skrwt.skrwt.utils.ExifUtil
import calsalia.kreved.skrwt.skrwt.utils.MediaUtils
import calsalia.kreved.skrwt.skrwt.utils.MemoryLimits
import calsalia.kreved.skrwt.skrwt.utils.MyGLUtils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log

import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GLRendererExt(private val mContext: Context, private val mSurfaceView: GLSurfaceView) : GLSurfaceView.Renderer {

    /**
     * Created in onSurfaceCreated; applyEffect dereferences it with !!, so no frame may be drawn
     * before the surface exists.
     */
    private var mEffect: ComplexCorrectionEffect? = null
    /**
     * These three values reach mEffect only in applyEffect, and only when mEffectValueChanged is
     * set; the setters below set that flag.
     */
    private var mVignetteValue: Float = 0.toFloat()
    private var mLensCorrectionValue: Float = 0.toFloat()
    private var mLensCorrectionAlgorithm: Int = 0
    /**
     * When true, currentSourceTexture reads the bank textures instead of the loaded image's
     * textures.
     */
    private var isUsingBank: Boolean = false

    /**
     * Built lazily by generateSquare on the first onSurfaceChanged; most public methods use
     * square!!, so they need that call to have happened.
     */
    private var square: Square? = null
    private var mSurfaceWidth: Int = 0
    private var mSurfaceHeight: Int = 0

    /**
     * A single worker, so bitmap and bank loads run one at a time in submission order.
     */
    private val mExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Starts true so the first drawn frame runs the effect pass.
     */
    private var mEffectValueChanged = true
    /**
     * Set before a load is submitted and cleared when the upload finishes or the decode fails;
     * onDrawFrame draws nothing while either flag is true.
     */
    internal var mBitmapLoading = false
    internal var mBankBitmapLoading = false

    private val mBackgroundColor = ContextCompat.getColor(mContext, R.color.backgroundColor)

    /**
     * Filled from one generateNTextures(3) call: the full bank image, the bank image scaled down
     * for edit mode, and the offscreen target of renderToBitmap.
     */
    private var mBankTexture: Int = 0
    private var mSecondBankTexture: Int = 0
    private var mTempTexture: Int = 0

    private var mImageUri: Uri? = null
    private var mBankUri: Uri? = null
    /**
     * When set, loadBitmap reuses SharedBitmap.EXPORT_BITMAP instead of decoding mImageUri, and
     * getExifAttributes returns this map.
     */
    internal var mExifFromIntent: HashMap<String, String>? = null

    /**
     * Held from restoreState until generateSquare creates the Square and passes it in, then
     * cleared.
     */
    private var mStateForSquare: Bundle? = null
    /**
     * Width that render targets are derived from: the loaded bitmap width, replaced by the bank
     * width after renderToBank and restored by resetBank.
     */
    internal var mCurrentWidth: Int = 0
    /**
     * Index 0 holds the uploaded source and index 1 the effect output; secondTextures holds the
     * same pair for the scaled-down image.
     */
    private val textures = IntArray(TEX_COUNT)

    private var mEditMode: Boolean = false
    private val secondTextures = IntArray(TEX_COUNT)

    /**
     * mFile* is the resolution of the file on disk (for raw images, twice the decoded size);
     * mOriginal* is the size of the bitmap actually uploaded after it was capped to
     * mMaxTextureSize.
     */
    internal var mFileHeight: Int = 0
    internal var mFileWidth: Int = 0
    internal var mOriginalHeight: Int = 0
    internal var mOriginalWidth: Int = 0
    /**
     * Used as a fallback until onSurfaceCreated queries the real GL limit.
     */
    internal var mMaxTextureSize = 4096

    /**
     * When non-null, getReplaceUri returns it instead of mImageUri as the write target.
     */
    private var replaceUri: Uri? = null

    private val currentFilePath: String?
        get() = MediaListsUtil.getImagePath(mContext, mImageUri)

    private var raw_image = false

    /**
     * Used as the cap on the longer side for the edit-mode textures and for the effect size in
     * edit mode.
     */
    private val deviceHeight: Int = mContext.resources.displayMetrics.heightPixels

    /**
     * True when the file is larger than one texture can hold; drawFourTiles then renders magnified
     * quadrants to get closer to file resolution.
     */
    private val shouldDrawTiles: Boolean
        get() = mFileHeight > mMaxTextureSize || mFileWidth > mMaxTextureSize

    private var mTransparencyHandler: ITransparencyHandler? = null

    /**
     * Runs only when flagged dirty, so an unchanged image is not reprocessed every frame. It
     * pushes the three parameters and renders the source texture into effectDestTexture.
     */
    private fun applyEffect() {
        if (mEffectValueChanged) {
            mEffect!!.setVignetteValue(mVignetteValue)
            mEffect!!.setLensValue(mLensCorrectionValue)
            mEffect!!.setAlgorithm(mLensCorrectionAlgorithm)
            mEffectValueChanged = false
            var width = mOriginalWidth
            var height = mOriginalHeight

            // The edit-mode textures are scaled down, so the effect size is divided by the same
            // integer-truncated factor; for example, 6000x4000 with deviceHeight 2000 gives factor
            // 3 and 2000x1333.
            if (mEditMode && (width > deviceHeight || height > deviceHeight)) {
                val scaleFactor = Math.max(width, height).toFloat() / deviceHeight
                width /= scaleFactor.toInt()
                height /= scaleFactor.toInt()
            }

            mEffect!!.apply(currentSourceTexture, width, height, effectDestTexture)
            // Restores the full-surface viewport after the effect pass, which is given the image
            // size rather than the surface size.
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
        }
    }

    private fun draw() {
        // With mUseEffect off, the source texture is drawn directly and the effect pass is skipped
        // entirely.
        if (mUseEffect) {
            applyEffect()
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
            square!!.draw(effectDestTexture, false)
        } else {
            square!!.draw(currentSourceTexture, false)
        }
    }

    private fun drawBackground() {
        // Color.red/green/blue return 0–255, so each is divided by 255 to get GL's 0–1 range;
        // alpha is forced opaque.
        GLES20.glClearColor(Color.red(mBackgroundColor) / 255.0f, Color.green(mBackgroundColor) / 255.0f, Color.blue(mBackgroundColor) / 255.0f, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    // When the source file exceeds the max texture size, the image is rendered as four
    // magnified quadrants which are read back and stitched into one larger bitmap.
    private fun drawFourTiles(inputHeight: Int, inputWidth: Int): Bitmap? {
        var updatedFilterCoeff : Float
        var bm : Bitmap? = null
        var leftOffset: Int
        var topOffset :Int
        var matrix : Matrix

        SharedBitmap.clear()

        if (shouldDrawTiles) {
            // The factor is the larger of the long-side and short-side ratios between file and
            // render size, capped at 2 because four quadrants can at most double each side; file
            // 8000x6000 rendered at 4000x3000 gives factor 2 and a stitched 8000x6000 bitmap.
            val maxRatio = Math.max(mFileWidth, mFileHeight).toFloat() / Math.max(inputWidth, inputHeight)
            val minRatio = Math.min(mFileWidth, mFileHeight).toFloat() / Math.min(inputWidth, inputHeight)
            val resultingFactor = Math.max(maxRatio, minRatio)
            val truncatedFactor = Math.min(2f, resultingFactor)
            logd("Result factor $truncatedFactor")
            // Each pass scales the image by the factor and shifts it by ±(factor−1) on each axis,
            // so a different quadrant fills the viewport on each draw.
            updatedFilterCoeff = truncatedFactor - 1

            // Each tile is read as a leftOffset-by-topOffset block, half of the magnified width
            // and height, so the four tiles together measure 2·leftOffset by 2·topOffset.
            leftOffset = (inputWidth * truncatedFactor * 0.5).toInt()
            topOffset = (inputHeight * truncatedFactor * 0.5).toInt()
            matrix = Matrix()
            matrix.setScale(truncatedFactor, truncatedFactor)
            matrix.postTranslate(-updatedFilterCoeff, -updatedFilterCoeff)
            // textures[1] is the effect output, so every tile carries the lens and vignette
            // correction.
            square!!.draw(textures[1], true, matrix)
            GLES20.glFlush()
            val leftTop = MyGLUtils.readPixels(leftOffset, topOffset, inputWidth - leftOffset, inputHeight - topOffset)
            matrix = Matrix()
            matrix.setScale(truncatedFactor, truncatedFactor)
            matrix.postTranslate(updatedFilterCoeff, -updatedFilterCoeff)
            square!!.draw(textures[1], true, matrix)
            GLES20.glFlush()
            val rightTop = MyGLUtils.readPixels(leftOffset, topOffset, 0, inputHeight - topOffset)
            matrix = Matrix()
            matrix.setScale(truncatedFactor, truncatedFactor)
            matrix.postTranslate(-updatedFilterCoeff, updatedFilterCoeff)
            square!!.draw(textures[1], true, matrix)
            GLES20.glFlush()
            val leftBottom = MyGLUtils.readPixels(leftOffset, topOffset, inputWidth - leftOffset, 0)
            matrix = Matrix()
            matrix.setScale(truncatedFactor, truncatedFactor)
            matrix.postTranslate(updatedFilterCoeff, updatedFilterCoeff)
            square!!.draw(textures[1], true, matrix)
            GLES20.glFlush()
            val rightBottom = MyGLUtils.readPixels(leftOffset, topOffset)
            // The four reads are combined into one pixel array for a bitmap twice the tile size on
            // each side.
            val concatTiles = MyGLUtils.concatFourTiles(topOffset, leftOffset, rightTop, leftTop, rightBottom, leftBottom)
            bm = Bitmap.createBitmap(concatTiles, leftOffset * 2, topOffset * 2, Bitmap.Config.ARGB_8888)
        }

        // A plain, unmagnified draw runs in both cases; without tiling, its readback below is the
        // result.
        square!!.draw(textures[1], true)

        if (!shouldDrawTiles) {
            val pixels: IntArray = MyGLUtils.readPixels(inputWidth, inputHeight)
            bm = Bitmap.createBitmap(pixels, inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        }
        return bm
    }

    /**
     * The size provider reads the surface fields on every call, so later surface size changes
     * reach the Square without rebuilding it.
     */
    private fun generateSquare() {
        if (square == null) {
            // A newly created Square starts on the loaded image, not the bank.
            setUsingBank(false)
            square = Square(mOriginalWidth.toDouble() / mOriginalHeight, object : ISizeProvider {

                override fun getWidth(): Float {
                    return mSurfaceWidth.toFloat()
                }

                override fun getHeight(): Float {
                    return mSurfaceHeight.toFloat()
                }

                override fun aspectRatio(): Float {
                    return getWidth() / getHeight()
                }
            })
            square!!.setAutocropOn(true)
            if (mContext is IToolProvider)
                square!!.grid.setToolProvider(mContext as IToolProvider)
            mStateForSquare?.let { square!!.restoreState(it) }
            mStateForSquare = null
        } else if (!isUsingBank) {
            square!!.setImageRatio(mOriginalWidth.toDouble() / mOriginalHeight)
        }

        // Runs on every onSurfaceChanged, including the call that created the Square.
        square!!.reinitProgram()
    }

    private fun generateTextures() {
        // Skipped while a load is already in flight, so a second surface creation does not start a
        // competing load.
        if (!mBitmapLoading) {
            val texturesBack = CommonGLUtils.generateNTextures(3)
            mBankTexture = texturesBack[0]
            mSecondBankTexture = texturesBack[1]
            mTempTexture = texturesBack[2]
            GLES20.glGenTextures(2, textures, 0)
            GLES20.glGenTextures(2, secondTextures, 0)
            // Both loads are asynchronous; loadBankBitmap does nothing unless a bank URI exists
            // and the bank is active, which is the case when the surface is recreated after
            // renderToBank.
            loadBitmap()
            loadBankBitmap()
            mSurfaceView.requestRender()
        }
    }

    private val currentSourceTexture: Int
        get() {
            // Edit mode picks the scaled-down copy of whichever image is active; otherwise the
            // full-size copy.
            if (isUsingBank) {
                return if (mEditMode) mSecondBankTexture else mBankTexture
            } else {
                return if (mEditMode) secondTextures[0] else textures[0]
            }
        }

    private val effectDestTexture: Int
        get() = if (mEditMode) secondTextures[1] else textures[1]

    /**
     * Caps the longer side at deviceHeight by dividing both sides by the integer-truncated ratio;
     * 6000x4000 with deviceHeight 2000 gives 2000x1333. Bitmap.createScaledBitmap may return the
     * input itself when the size is unchanged, which is why callers check isRecycled before
     * recycling the result.
     */
    internal fun getScaledDownBitmap(inp: Bitmap) : Bitmap {
        val width: Int
        val height:Int

        width = inp.width
        height = inp.height

        val adjustedWidth : Int
        val adjustedHeight: Int

        if (width > deviceHeight || height > deviceHeight) {
            val scaledBy = Math.max(width, height).toFloat() / deviceHeight
            Log.d("Scaled by", scaledBy.toString())
            adjustedWidth = width / scaledBy.toInt()
            adjustedHeight = height / scaledBy.toInt()
        } else {
            adjustedWidth = width
            adjustedHeight = height
        }

        return Bitmap.createScaledBitmap(inp, adjustedWidth, adjustedHeight, true)
    }

    private fun loadBankBitmap() {
        if (mBankUri != null && isUsingBank) {
            mBankBitmapLoading = true

            // Decoding runs on the executor, and the upload is queued to the GL thread because GL
            // calls must run there.
            mExecutorService.submit {
                val bitmap = BitmapLoader.loadBitmap(mContext, mBankUri)
                if (bitmap != null) {

                    mSurfaceView.queueEvent {
                        val secondBitmap = getScaledDownBitmap(bitmap)

                        // Both the full and the scaled-down bank textures are refilled, and both
                        // bitmaps are freed once they are uploaded.
                        MyGLUtils.loadBitmapToGL(bitmap, mBankTexture)
                        MyGLUtils.loadBitmapToGL(secondBitmap, mSecondBankTexture)
                        bitmap.recycle()
                        if (!secondBitmap.isRecycled) {
                            secondBitmap.recycle()
                        }

                        mBankBitmapLoading = false
                        mSurfaceView.requestRender()
                    }
                } else {
                    // On a failed decode, the flag is cleared here so drawing resumes with
                    // whatever textures hold.
                    mBankBitmapLoading = false
                    mSurfaceView.requestRender()
                }
            }
        }
    }

    private fun loadBitmap() {
        mBitmapLoading = true

        mExecutorService.submit {
            var b: Bitmap? = null
            val toLoad = SharedBitmap.EXPORT_BITMAP
            // Chosen when an export was handed over through SharedBitmap together with EXIF from
            // an intent; the file dimensions and raw flag come from SharedBitmap instead of the
            // source file.
            if (mExifFromIntent != null && toLoad != null && !toLoad!!.isRecycled) {
                b = CommonUtils.scaleBitmapWithMaxSize(toLoad!!, mMaxTextureSize)
                mFileWidth = SharedBitmap.ORIG_WIDTH
                mFileHeight = SharedBitmap.ORIG_HEIGHT
                raw_image = SharedBitmap.RAW
            } else if (mImageUri != null) {

                val res = IntArray(2)
                res.fill(0)
                // Reads only the stored dimensions; a result of 0x0 means the regular decoder
                // cannot read the file, so it is tried as raw below.
                BitmapLoader.getOriginalBitmapSizes(mContext, mImageUri, res)
                mFileWidth = res[0]
                mFileHeight = res[1]

                val result : Bitmap?
                var isRaw = false

                if (mFileWidth > 0 && mFileHeight > 0) {
                    result = BitmapLoader.loadBigBitmap(mContext, mImageUri)
                } else {
                    result = LibRawProxy.decodeRawToBitmap(mContext, mImageUri)
                    if (result != null) {
                        isRaw = true
                        raw_image = true
                        // The raw decode is treated as half the real resolution, so the recorded
                        // file size is doubled.
                        mFileHeight = result.height * 2
                        mFileWidth = result.width * 2
                        logd("raw resolution: $mFileWidth x $mFileHeight")
                    }
                }

                if (result == null) {
                    mBitmapLoading = false
                    mSurfaceView.requestRender()
                    // Returns only from the submitted lambda, after clearing the flag so frames
                    // draw again.
                    return@submit
                }

                Log.d("BITMAP", String.format("decoded %dx%d", mFileWidth, mFileHeight))
                b = CommonUtils.scaleBitmapWithMaxSize(result!!, mMaxTextureSize)
                if (!isRaw) {
                    // Non-raw images are turned upright from their EXIF orientation; writeToFile
                    // later writes Orientation 1 to match.
                    b = ExifUtil.rotateBitmap(mContext, mImageUri, b)
                }
            } else {
                // With no URI and no shared bitmap, a bundled drawable is loaded instead.
                b = BitmapLoader.loadBitmap(mContext, R.drawable.test_image_to_use, mMaxTextureSize)
                if (b != null) {
                    mFileWidth = b!!.width
                    mFileHeight = b!!.height
                }
            }

            if (b != null) {
                mCurrentWidth = b!!.width
                // The uploaded size, not the file size, becomes the original size used for ratios
                // and effect dimensions.
                mOriginalWidth = mCurrentWidth
                mOriginalHeight = b!!.height
                val finalB = b!!
                mSurfaceView.queueEvent {
                    val smallBitmap = getScaledDownBitmap(finalB)

                    MyGLUtils.loadBitmapToGL(finalB, textures[0])
                    MyGLUtils.loadBitmapToGL(smallBitmap, secondTextures[0])
                    finalB.recycle()
                    if (!smallBitmap.isRecycled) {
                        smallBitmap.recycle()
                    }

                    mBitmapLoading = false
                    // Skipped while the bank is active, since the Square then shows the bank's
                    // ratio.
                    if (!isUsingBank) {
                        square!!.setImageRatio(mOriginalWidth.toDouble() / mOriginalHeight)
                    }
                    mSurfaceView.requestRender()
                }
            } else {
                mBitmapLoading = false
                mSurfaceView.requestRender()
            }
        }
    }


    /**
     * Renders the current crop with effects into mBankTexture and makes that the new source, so
     * later edits build on it. The target starts at mCurrentWidth with the Square's ratio; any
     * side above mMaxTextureSize is clamped, keeping the ratio (8000 wide at ratio 2 becomes
     * 4096x2048).
     */
    private fun renderToBank() {
        var textureWidth = mCurrentWidth
        var textureHeight = (mCurrentWidth.toFloat() / square!!.actualRatio).toInt()

        if (textureWidth > Math.max(mMaxTextureSize, textureHeight)) {
            val scaleFactor = mMaxTextureSize.toFloat() / textureWidth
            textureWidth = mMaxTextureSize
            textureHeight = (textureHeight * scaleFactor).toInt()
        } else if (textureHeight > Math.max(mMaxTextureSize, textureWidth)) {
            val scaleFactor = mMaxTextureSize.toFloat() / textureHeight
            textureHeight = mMaxTextureSize
            textureWidth = (textureWidth * scaleFactor).toInt()
        }

        // The size is then cut to the memory limit by the integer-truncated square root of the
        // overshoot; 4000x2666 (42,656,000 bytes) against a 10,000,000 limit gives sqrt 4.27,
        // which truncates to 2, so 2000x1333.
        val bitmapLimit = MemoryLimits.getBitmapLimit(mContext)
        val bitmapSize = textureWidth * textureHeight * 4

        if (bitmapSize > bitmapLimit) {
            val scaleFactor = Math.sqrt(bitmapSize.toDouble() / bitmapLimit)
            Log.d("SCALED TO FIT MEM", scaleFactor.toString())
            textureWidth /= scaleFactor.toInt()
            textureHeight /= scaleFactor.toInt()
        }

        Log.d("NEW SIZE", String.format("%dx%d", textureWidth, textureHeight))
        square!!.scaleFullscreen()
        square!!.updateCropBounds(textureWidth, textureHeight)

        Log.d("BANK TEXTURE", String.format("w: %d h: %d", textureWidth, textureHeight))

        // Drawing now goes into mBankTexture through a new framebuffer, so the full bank texture
        // needs no separate upload afterwards.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, MyGLUtils.newFramebuffer())

        MyGLUtils.setTextureParams(mBankTexture)
        MyGLUtils.setGLTextureSize(textureHeight, textureWidth)
        MyGLUtils.setFramebufferTexture(mBankTexture)
        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f)

        val bm = drawFourTiles(textureHeight, textureWidth)

        // Rebinds the default framebuffer so later frames draw to the screen again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        if (bm != null) {
            val secondBitmap = getScaledDownBitmap(bm)
            // Only the scaled-down copy is uploaded, because the render already filled the full
            // texture; saveBankBitmap then recycles bm.
            MyGLUtils.loadBitmapToGL(secondBitmap, mSecondBankTexture)
            saveBankBitmap(bm)
            if (!secondBitmap.isRecycled) {
                secondBitmap.recycle()
            }
            // mBankUri is non-null only if saveBankBitmap succeeded; otherwise the renderer falls
            // back to the original image.
            if (mBankUri != null) {
                setUsingBank(true)
                // The bank already holds the corrected image, since drawFourTiles draws the effect
                // output, so the effect values are reset to 0.5.
                resetEffects()
                square!!.setImageRatio(textureWidth.toDouble() / textureHeight)
                mCurrentWidth = textureWidth
            } else {
                resetBank()
            }
        }
    }

    private fun saveBankBitmap(bm: Bitmap) {
        val timeStart = System.currentTimeMillis()

        logd("Saving bank bitmap ${bm.width}x${bm.height}")
        // Written as JPEG at quality 100, whatever the file name says. bm is recycled here, so
        // callers must not touch it afterwards. mBankUri is cleared first and set again only when
        // compress does not throw.
        mContext.openFileOutput(BANK_IMAGE_PNG, Context.MODE_PRIVATE).use {
            try {
                mBankUri = null
                bm.compress(Bitmap.CompressFormat.JPEG, 100, it)
                bm.recycle()
                // getFileStreamPath resolves the same private file that openFileOutput wrote.
                mBankUri = Uri.fromFile(mContext.getFileStreamPath(BANK_IMAGE_PNG))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Log.d("SAVING TO BANK", "Elapsed: ${System.currentTimeMillis()-timeStart}")
    }

    /**
     * The top flag is set when the Square's top limit reaches past the surface height minus the
     * top bar's height, and the bottom flag when its bottom limit falls below the bottom bar's
     * height.
     */
    private fun sendTransparencyUpdate() {
        if (mTransparencyHandler != null) {
            val top = square!!.topLimit
            val bottom = square!!.bottomLimit
            mTransparencyHandler?.onTransparencyUpdated(
                    top > mSurfaceHeight - Bars.topBarHeight,
                    bottom < Bars.bottomBarHeight)
        }
    }

    private fun setSquare(square: Square?) {
        this.square = square
    }

    private fun setUsingBank(usingBank: Boolean) {
        isUsingBank = usingBank
    }

    fun enterEditMode() {
        // Marking the effect dirty makes the next frame rerun it on the other texture pair.
        mEditMode = true
        invalidateEffect()
    }

    fun exitEditMode() {
        mEditMode = false
        invalidateEffect()
    }

    fun getExifAttributes(): HashMap<String, String> {
        if (mExifFromIntent == null)
            return ExifHelper.getAttributes(currentFilePath)
        // Returns the stored map itself, so the size and orientation entries that writeToFile sets
        // remain in it afterwards.
        return mExifFromIntent!!
    }

    fun getRaw_image(): Boolean {
        return raw_image
    }

    fun getReplaceUri(): Uri? {
        // Falls back to the loaded image's URI when no replace target was set.
        return if (replaceUri == null) mImageUri else replaceUri
    }

    fun getSquare(): Square? {
        return square
    }

    fun invalidateEffect() {
        mEffectValueChanged = true
    }

    fun isUsingBank(): Boolean {
        return isUsingBank
    }

    override fun onDrawFrame(gl: GL10) {
        // The background is cleared every frame, so the screen shows only the background color
        // while a load runs.
        drawBackground()

        if (!mBitmapLoading && !mBankBitmapLoading) {
            // The transparency state is sent before drawing, and afterFrameRendered runs after the
            // flush.
            sendTransparencyUpdate()
            draw()
            GLES20.glFlush()
            mTransparencyHandler?.afterFrameRendered()
        }
    }

    fun onResume() {
        invalidateEffect()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_RENDERER_URI, mImageUri)
        outState.putParcelable(KEY_RENDERER_BANK_URI, mBankUri)
        outState.putFloat(KEY_RENDERER_VIGN, mVignetteValue)
        outState.putFloat(KEY_RENDERER_LENS, mLensCorrectionValue)
        outState.putInt(KEY_RENDERER_ALGO, mLensCorrectionAlgorithm)
        if (square != null) {
            // The Square writes into the same bundle; restoreState later hands the whole bundle
            // back to it.
            square!!.onSaveInstanceState(outState)
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        Log.d("SURFACE SIZE", String.format("%dx%d", width, height))
        mSurfaceWidth = width
        mSurfaceHeight = height
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
        drawBackground()
        generateSquare()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // Queried before generateTextures, so loadBitmap scales to the device's real limit.
        mMaxTextureSize = CommonGLUtils.getMaxTextureSize()
        Log.d("CREATED. MAX TEX SIZE", String.format("Size: %d", mMaxTextureSize))
        // drawBackground replaces this clear color on every frame.
        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 0.0f)
        generateTextures()
        // Created after the loads start; the uploads are queued GL events that run only after this
        // callback returns, so mEffect exists by the first draw.
        mEffect = ComplexCorrectionEffect()
        invalidateEffect()
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    fun performBankRendering() {
        // After the bank holds the cropped and transformed image, the crop box and transforms are
        // reset so they are not applied twice.
        square!!.updateVertices(true)
        renderToBank()
        square!!.resetCropBox()
        square!!.resetAllTransforms()
    }

    @JvmOverloads
    fun renderToBitmap(replace: Boolean = false, export: Boolean = true, forceInternalStorage : Boolean = false) :Uri?{
        var textureHeight: Int
        var textureWidth = mCurrentWidth
        val declineFullscreenMipmapMode = !replace && !export
        textureHeight = (textureWidth.toFloat() / square!!.actualRatio).toInt()

        if (textureWidth > Math.max(mMaxTextureSize, textureHeight)) {
            val scaleFactor = mMaxTextureSize.toFloat() / textureWidth
            textureWidth = mMaxTextureSize
            textureHeight = (textureHeight * scaleFactor).toInt()
        } else if (textureHeight > Math.max(mMaxTextureSize, textureWidth)) {
            val scaleFactor = mMaxTextureSize.toFloat() / textureHeight
            textureHeight = mMaxTextureSize
            textureWidth = (textureWidth * scaleFactor).toInt()
        }

        var bitmapLimit = MemoryLimits.getBitmapLimit(mContext)
        if (declineFullscreenMipmapMode) bitmapLimit = MemoryLimits.getSmallerBitmapLimit(mContext)

        val bitmapSize = textureWidth * textureHeight * 4

        if (bitmapSize > bitmapLimit) {
            val scaleFactor = Math.sqrt(bitmapSize.toDouble() / bitmapLimit)
            Log.d("SCALED TO FIT MEM", scaleFactor.toString())
            textureWidth /= scaleFactor.toInt()
            textureHeight /= scaleFactor.toInt()
        }

        // The scale parameters are pushed here and popped after the readback, so the on-screen
        // view is restored after the fullscreen render.
        square!!.pushScaleParams()
        square!!.updateVertices(true)
        square!!.scaleFullscreen()
        square!!.updateCropBounds(textureWidth, textureHeight)

        Log.d("BITMAP TEXTURE", String.format("w: %d h: %d", textureWidth, textureHeight))

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, MyGLUtils.newFramebuffer())

        MyGLUtils.setTextureParams(mTempTexture)
        MyGLUtils.setGLTextureSize(textureHeight, textureWidth)
        MyGLUtils.setFramebufferTexture(mTempTexture)
        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f)

        var bm :Bitmap? = drawFourTiles(textureHeight, textureWidth)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // A single, untiled render is scaled up to the file's resolution for replace or export; a
        // tiled render is already as large as the tiling allows.
        if (mFileHeight > 0 && mFileWidth > 0 && !declineFullscreenMipmapMode && !shouldDrawTiles) {
            bm = BitmapLoader.scaleBitmapUp(mContext, bm, mFileWidth, mFileHeight)
        }
        square!!.popScaleParams()
        square!!.updateVertices()

        // If the readback returned nothing, no file is written and null is returned.
        return if (bm != null) writeToFile(bm, textureHeight, textureWidth, export, forceInternalStorage, replace) else null
    }

    /**
     * Switches back to the loaded image's width and ratio; the bank textures and file are left as
     * they are.
     */
    fun resetBank() {
        setUsingBank(false)
        mCurrentWidth = mOriginalWidth
        square!!.setImageRatio(mOriginalWidth.toDouble() / mOriginalHeight)
    }

    fun resetEffects() {
        // The lens algorithm is left unchanged.
        mVignetteValue = 0.5f
        mLensCorrectionValue = 0.5f
        invalidateEffect()
    }

    fun restoreState(savedInstanceState: Bundle) {
        mImageUri = savedInstanceState.getParcelable(KEY_RENDERER_URI)
        mBankUri = savedInstanceState.getParcelable(KEY_RENDERER_BANK_URI)
        mVignetteValue = savedInstanceState.getFloat(KEY_RENDERER_VIGN)
        mLensCorrectionValue = savedInstanceState.getFloat(KEY_RENDERER_LENS)
        mLensCorrectionAlgorithm = savedInstanceState.getInt(KEY_RENDERER_ALGO)
        mEffectValueChanged = true
        // The Square's part of the state is applied only when generateSquare creates a new Square;
        // an existing Square does not receive it.
        mStateForSquare = savedInstanceState
    }

    fun setExifFromIntent(exifFromIntent: HashMap<String, String>) {
        this.mExifFromIntent = exifFromIntent
    }

    fun setImage(image: Uri) {
        Log.d("SET URI", image.toString())
        // Only stores the URI; decoding happens in generateTextures when the surface is created.
        this.mImageUri = image
    }

    fun setLensCorrection(value: Float) {
        mLensCorrectionValue = value
        invalidateEffect()
    }

    fun setLensCorrectionAlgorithm(a: Int) {
        this.mLensCorrectionAlgorithm = a
        invalidateEffect()
    }


    fun setRaw_image(raw_image: Boolean) {
        this.raw_image = raw_image
    }

    fun setReplaceUri(replaceUri: Uri?) {
        this.replaceUri = replaceUri
    }

    fun setTransparencyHandler(transparencyHandler: ITransparencyHandler) {
        mTransparencyHandler = transparencyHandler
    }

    /**
     * Read in draw on every frame; changing it does not mark the effect dirty.
     */
    private var mUseEffect = true

    fun setUseEffect(useEffect: Boolean) {
        this.mUseEffect = useEffect
    }

    private fun writeToFile(b: Bitmap, textureHeight: Int, textureWidth: Int, export: Boolean, forceInternalStorage : Boolean, replace : Boolean): Uri? {
        var file: File? = null
        var mime: String? = null
        val currentImage = mImageUri
        if (currentImage != null)
            // Starts from the source's MIME type, but any EXIF to copy forces JPEG.
            mime = mContext.contentResolver.getType(currentImage)
        if (!getExifAttributes().isEmpty())
            mime = "image/jpeg"

        val uri = getReplaceUri()
        val replacePath = MediaListsUtil.getImagePath(mContext, uri)

        if (replace) {
            val replaceUriLocal = uri
            if (replaceUriLocal != null) {

                // Raw sources are overwritten in place as TIFF at the replace path; other sources
                // are updated through MediaUtils, and the written file is found from the content
                // URI it returns.
                if (raw_image) {
                    logd("REPLACE URI $replaceUriLocal")
                    logd("REPLACE PATH $replacePath")
                    if (replacePath != null && TiffWriter.writeBitmapToFile(b, replacePath, replacePath)) {
                        file = File(replacePath)
                    }
                } else {
                    val contentUri = MediaUtils.updateImage(mContext, b, replaceUriLocal)
                    val resultPath = MediaListsUtil.getImagePath(mContext, contentUri)
                    if (resultPath != null) {
                        file = File(resultPath)
                    }
                }


                // The gallery cache entry and the media scanner are refreshed for the replaced
                // image, even if the write produced no file.
                FileCache.clearCacheItems(mContext, replaceUriLocal)
                CommonUtils.requestMediaScanner(mContext, replacePath)
            }
        } else if (export) {
            file = if (forceInternalStorage) {
                CommonUtils.saveBitmapToInternalStorage(mContext, b, mime, "SKRWT", raw_image, replacePath)
            } else {
                CommonUtils.saveBitmapToStorage(mContext, b, mime, "SKRWT", raw_image, replacePath)
            }
        } else {
            // In the preview case, the bitmap is saved internally and also left in SharedBitmap,
            // together with the file size and raw flag, for loadBitmap to reuse; it is not
            // recycled here.
            file = CommonUtils.saveBitmapToInternalStorage(mContext, b, mime, "SKRWT", raw_image, replacePath)
            SharedBitmap.EXPORT_BITMAP = b
            SharedBitmap.ORIG_WIDTH = mFileWidth
            SharedBitmap.ORIG_HEIGHT = mFileHeight
            SharedBitmap.RAW = raw_image
        }

        if (file != null && !getExifAttributes().isEmpty()) {
            val filePath = file.getPath()

            Log.d("FILEPATH", filePath.toString())
            val exif = getExifAttributes()
            // The EXIF size is set to the render size, and Orientation is set to 1 because the
            // pixels were already rotated upright when loaded.
            exif["ImageWidth"] = textureWidth.toString()
            exif["ImageLength"] = textureHeight.toString()
            exif["Orientation"] = 1.toString()

            ExifHelper.setAttributes(filePath, exif)
        }

        val uriResult: Uri?
        if (file != null) {
            // Files saved to internal storage are returned as content URIs from contentUriForFile;
            // replaced and externally exported files are returned as file URIs.
            if (!replace && (!export || forceInternalStorage)) {
                uriResult = contentUriForFile(mContext, file)
            } else {
                uriResult = Uri.fromFile(file)
            }
        } else {
            uriResult = null
        }

        return uriResult
    }

    /**
     * Implemented by the host to learn whether the image reaches under the top and bottom bars on
     * each drawn frame.
     */
    interface ITransparencyHandler {
        fun onTransparencyUpdated(isTopTransparent: Boolean, isBottomTransparent: Boolean)

        fun afterFrameRendered()
    }

    companion object {

        /**
         * Matches the two textures (source and effect output) generated into each texture array.
         */
        private val TEX_COUNT = 2

        /**
         * Bundle keys shared by onSaveInstanceState and restoreState.
         */
        val KEY_RENDERER_URI = "renderer_uri"
        val KEY_RENDERER_BANK_URI = "renderer_bank_uri"
        val KEY_RENDERER_VIGN = "renderer_vign"
        val KEY_RENDERER_LENS = "renderer_lens"
        val KEY_RENDERER_ALGO = "renderer_algo"

        /**
         * Name of the app-private file that holds the bank image.
         */
        val BANK_IMAGE_PNG = "bank_image.png"
    }
}
