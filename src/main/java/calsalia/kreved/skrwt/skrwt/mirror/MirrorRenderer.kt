/*
 * Renders the mirror editing screen with OpenGL ES 2.0. A source image is decoded on one
 * background thread and uploaded to a texture on the GL thread. Each frame may rerun a
 * CorrectionRenderer pass from the image or bank texture into renderTexture, then draws that
 * texture onto a screen quad fitted between the top and bottom insets. Drag callbacks and the
 * adjust methods change crop edges, correction offsets, mirror shifts, rotation, zoom and pan,
 * which become texture coordinates, vertex positions and shader uniforms on the next frame.
 * saveResultImage renders the edit offscreen into the bank texture, stores it as a private JPEG
 * and makes it the new source. renderResult reads the edit back as a bitmap, stitched from four
 * enlarged passes when the source exceeds the texture limit.
 */
package calsalia.kreved.skrwt.skrwt.mirror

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
import calsalia.kreved.skrwt.skrwt.gl.FloatRect
import calsalia.kreved.skrwt.skrwt.gl.FixedSurfaceSize
// The Java helpers are singletons; their INSTANCE fields are imported under the class names.
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers.INSTANCE as VertexBuffers
import calsalia.kreved.skrwt.skrwt.exif.VertexUtils.INSTANCE as VertexUtils
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler
import calsalia.kreved.skrwt.skrwt.exif.GlMath.INSTANCE as GlMath
import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader.INSTANCE as BitmapLoader
import calsalia.kreved.skrwt.skrwt.util.GlTextureHelper.INSTANCE as GlTextureHelper
import calsalia.kreved.skrwt.skrwt.util.ImageSaver
import calsalia.kreved.skrwt.skrwt.util.ExifRotator.INSTANCE as ExifRotator
import calsalia.kreved.skrwt.skrwt.util.MemoryLimits.INSTANCE as MemoryLimits
import calsalia.kreved.skrwt.skrwt.BitmapHolder.INSTANCE as BitmapHolder
import calsalia.kreved.skrwt.skrwt.ThemeResolver.INSTANCE as ThemeResolver
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder
import calsalia.kreved.skrwt.skrwt.logDebug
import calsalia.kreved.skrwt.skrwt.R
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import state.saver.core.StateOwner
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GLES20 calls here, including those in saveResultImage and renderResult, need the surface's GL
 * context current, so those methods must run on the GL thread; the loaders hand bitmaps over
 * through queueEvent for the same reason.
 */
class MirrorRenderer(private val mSurfaceView: MRRWGLSurface) : GLSurfaceView.Renderer,
    TouchDragHandler.DragListener, StateOwner {
    /**
     * GL program id, -1 until onSurfaceCreated compiles it from the two raw shader resources.
     */
    private var shaderProgram = -1
    /**
     * Texture names, -1 until loadBitmaps generates all four: imageTexture holds the decoded
     * source, bankTexture a saved result, renderTexture the correction pass output that the screen
     * samples, and outputTexture the target of renderResult.
     */
    private var imageTexture = -1
    private var renderTexture = -1
    private var bankTexture = -1
    private var outputTexture = -1
    /**
     * Size of the uploaded bitmap after downscaling; it sets the correction pass and offscreen
     * render sizes, and while it is zero saveResultImage does nothing.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * Size of the source as decoded or reported, which may exceed the texture; isImageTooLarge
     * compares it with maxTextureSize and renderResult rescales full-resolution output to it.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    private var correctionPass: CorrectionRenderer? = null
    private var showOriginal = false
    /**
     * Set by recomputeTransform when the quad reaches more than 3 px under a panel; onDrawFrame
     * forwards both flags to the activity each frame.
     */
    private var overlapsBottom = false
    private var overlapsTop = false
    /**
     * Read only inside loadBitmaps, so it must be set before the surface is created to pick the
     * held bitmap over imageUri.
     */
    private var useHeldBitmap = false
    private var renderHandler: RenderHandler? = null
    /**
     * Set when the image came from RawDecoder, or copied from BitmapHolder.isRaw on the
     * held-bitmap path; no other path sets it back to false.
     */
    var isRawResolution = false
    /**
     * Zero until onSurfaceCreated queries it; loadBitmaps starts afterwards, so the downscale
     * limit is known when decoding begins.
     */
    private var maxTextureSize = 0
    /**
     * Gate for onDrawFrame; cleared on every surface creation and set once the texture the
     * correction pass will read has been uploaded.
     */
    private var texturesReady = false

    /**
     * One worker thread, so the image task submitted by loadBitmaps always finishes before the
     * bank task starts.
     */
    private val executor = Executors.newSingleThreadExecutor()

    var imageUri: Uri? by nullableState()

    /**
     * File URI of the last saved bank JPEG; loadBitmaps reloads bankTexture from it after the
     * surface is recreated while isUsingBank is set.
     */
    private var mBankUri: Uri? by nullableState()

    /**
     * Screen quad positions rebuilt by recomputeTransform every frame, or the full -1..1 quad from
     * resetPositionBuffer for offscreen renders.
     */
    private val vertexBuffer: FloatBuffer = VertexBuffers.allocateFloatBuffer(8)
    /**
     * Scratch positions for the enlarged quarter passes, filled by applyVertexTransform so
     * vertexBuffer itself stays unchanged.
     */
    private val transformedVertexBuffer: FloatBuffer = VertexBuffers.allocateFloatBuffer(8)
    /**
     * Texture coordinates paired with quadVertices; these start values equal what updateCropCoords
     * yields when every crop value is zero.
     */
    private val texCoords: FloatBuffer = VertexBuffers.allocateFloatBuffer(8).apply {
        VertexBuffers.putFloats(this, 1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f)
        position(0)
    }
    private var aspectRatio = 1f
    private var imageAspectRatio = 1f

    /**
     * Per-edge stretch set by drags, in texture units; the stretch methods clamp each edge so its
     * combination with the matching cropCorrection edge stays within 0.44444445 of its side.
     */
    private val cropBounds = FloatRect()
    /**
     * Edge shift derived from the correction values; the adjust methods leave at most one of
     * left/right and one of top/bottom nonzero.
     */
    private val cropCorrection = FloatRect()

    /**
     * Correction amounts clamped to ±1.3334 by the adjust methods; onDrawFrame passes the vertical
     * one to setOffsetX and the horizontal one to setOffsetY of the correction pass.
     */
    private var mHorCorrection: Float by createState(0f)
    private var mVertCorrection: Float by createState(0f)

    /**
     * When true the next frame reruns the correction pass; zoom, pan, rotation and mirror shift
     * changes only affect the screen draw and leave it unset.
     */
    private var needToRedraw = true

    private var mHorizontalMirrorState: HorizontalMirrorState by createState(HorizontalMirrorState.None)
    private var mVerticalMirrorState: VerticalMirrorState by createState(VerticalMirrorState.None)
    /**
     * Mirror shifts kept in 0..0.5 and multiplied by the texture scale before reaching the shader.
     */
    private var mHorizontalMirrorValue: Float by createState(0f)
    private var mVerticalMirrorValue: Float by createState(0f)

    /**
     * When true the correction pass reads bankTexture instead of imageTexture.
     */
    var isUsingBank: Boolean by createState(false)
        private set

    /**
     * Starts on a unit size; onSurfaceCreated gives the grid the real surface size.
     */
    private val grid = MRRWGrid(FixedSurfaceSize(1f, 1f), MRRWGrid.GridType.NoGrid, false)

    /**
     * Bounds of the final on-screen quad after zoom, margin, pan and centring, used for grid
     * alignment and the overlap flags.
     */
    private val boundsRect = FloatRect()

    private var mShowGrid: Boolean by createState(false)

    var isUnsaved: Boolean by createState(false)
        private set

    /**
     * Zoom applied after fitting, so drawBounds is unaffected by it.
     */
    private var mScale: Float by createState(1f)

    /**
     * Pan in normalised device units, where 2 spans the whole surface; moveBy accumulates it.
     */
    var dx: Float by createState(0f)
        private set
    var dy: Float by createState(0f)
        private set

    private var mActivity: MRRWActivity? = null

    init {
        // In the layout editor the context is not the activity, so mActivity stays null and
        // onDrawFrame skips the panel calls.
        if (!mSurfaceView.isInEditMode)
            mActivity = mSurfaceView.context as MRRWActivity
    }

    /**
     * Texture coordinates after rotation, the ones drawTextureToOutput actually sends.
     */
    private val texCoordsRot: FloatBuffer = VertexBuffers.allocateFloatBuffer(8)

    /**
     * Bounds of the fitted quad before zoom and pan.
     */
    val drawBounds = FloatRect()

    private val transformedVertices = FloatArray(8)

    // Centre and extent of the visible texture region, used by the mirror shader
    private var centerX = 0.5f
    private var centerY = 0.5f
    private var texScaleX = 1f
    private var texScaleY = 1f

    /**
     * Degrees, kept in -45..45 by rotateBy.
     */
    private var rotation_angle: Float by createState(0f)

    /**
     * Grid fade state: Hidden to ShowingInProgress to Visible on fade-in, Visible to
     * HidingInProgress to Hidden on fade-out.
     */
    private var gridState = Visibility.Hidden
    /**
     * Created with no looper argument, so it posts to the thread that constructs the renderer.
     */
    private val handler = Handler()

    /**
     * Fades the grid out over 300 ms; the end listener hides it only if the state is still
     * HidingInProgress, so a fadeInGrid started mid-fade keeps the grid shown.
     */
    private val hideGridRunnable: Runnable = Runnable {
        val anim = ObjectAnimator.ofFloat(
            this@MirrorRenderer,
            "GridAlpha", 1f, 0f
        )
        anim.setDuration(300)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (gridState == Visibility.HidingInProgress) {
                    mShowGrid = false
                    gridState = Visibility.Hidden
                }
            }
        })
        gridState = Visibility.HidingInProgress
        anim.start()
    }

    private val context: Context
        get() = mSurfaceView.context

    private val surfaceWidth: Int
        get() = mSurfaceView.width

    private val surfaceHeight: Int
        get() = mSurfaceView.height

    private fun requestRender() {
        mSurfaceView.requestRender()
    }

    private fun clearScreen() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    // Shift that centres the image between the top and bottom panels
    private fun verticalOffset(): Float {
        // Example: bottomInset 300, topInset 100 and height 2000 give 0.1, which over the 2-unit
        // range is 100 px, half the inset difference, so the image sits midway between the panels.
        return (bottomInset - topInset).toFloat() / surfaceHeight
    }

    /**
     * Clears only the stretch and leaves cropCorrection, so the correction offset still applies to
     * the texture edges.
     */
    fun resetTextureBuffer() {
        cropBounds.top = 0f
        cropBounds.bottom = 0f
        cropBounds.left = 0f
        cropBounds.right = 0f
        requestRender()
    }

    /**
     * After zeroing the offsets, stretchBottom(0) and stretchTop(0) clamp the existing stretch
     * into the window that now applies.
     */
    fun resetVertCorr() {
        cropCorrection.top = 0f
        cropCorrection.bottom = 0f
        stretchBottom(0f)
        stretchTop(0f)
        mVertCorrection = 0f
        notifyCorrectionChanged()
        needToRedraw = true
        requestRender()
    }

    fun resetHorCorr() {
        cropCorrection.left = 0f
        cropCorrection.right = 0f
        stretchLeft(0f)
        stretchRight(0f)
        mHorCorrection = 0f
        notifyCorrectionChanged()
        needToRedraw = true
        requestRender()
    }

    /**
     * Leaves the mirror modes, isUsingBank and the grid alone; the zoom reset goes through
     * mSurfaceView.setScale rather than mScale.
     */
    fun resetStates() {
        rotation_angle = 0f
        mHorCorrection = 0f
        mVertCorrection = 0f
        notifyCorrectionChanged()
        cropBounds.left = 0f
        cropBounds.right = 0f
        cropBounds.top = 0f
        cropBounds.bottom = 0f
        cropCorrection.left = 0f
        cropCorrection.right = 0f
        cropCorrection.bottom = 0f
        cropCorrection.top = 0f
        mHorizontalMirrorValue = 0f
        mVerticalMirrorValue = 0f
        needToRedraw = true
        mSurfaceView.setScale(1f)
        dx = 0f
        dy = 0f
        requestRender()
    }

    /**
     * Cancels any pending hide first and returns early only when fully visible, so a call during a
     * fade-out reverses it.
     */
    fun fadeInGrid() {
        handler.removeCallbacks(hideGridRunnable)
        if (gridState == Visibility.Visible) return
        mShowGrid = true
        val anim = ObjectAnimator.ofFloat(
            this,
            "GridAlpha", 0f, 1f
        )
        anim.setDuration(300)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                gridState = Visibility.Visible
            }
        })
        // Set before start; the end listener sets Visible unconditionally, even if a hide began
        // meanwhile.
        gridState = Visibility.ShowingInProgress
        anim.start()
    }

    /**
     * Switches the grid type and shows it at full alpha without fading, then schedules the
     * fade-out after 1000 ms.
     */
    fun showGrid() {
        mShowGrid = true
        gridState = Visibility.Visible
        grid.setAlpha(1f)
        grid.toggleGridType()
        requestRender()
        handler.removeCallbacks(hideGridRunnable)
        handler.postDelayed(hideGridRunnable, 1000)
    }

    /**
     * Removing first keeps at most one pending hide, so repeated calls restart the 1 s countdown.
     */
    fun scheduleGridHide() {
        handler.removeCallbacks(hideGridRunnable)
        handler.postDelayed(hideGridRunnable, 1000)
    }

    override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
        shaderProgram = ShaderCompiler.compileProgramFromResources(R.raw.mrrw_vertex, R.raw.mrrw_fragment)
        GlMath.setClearColor(ThemeResolver.resolveThemeAttr(context, R.attr.color_light))
        maxTextureSize = GlMath.getMaxTextureSize()
        // Cleared before loading so frames drawn in the new context stay blank until its textures
        // are uploaded again.
        texturesReady = false
        // The uploads that loadBitmaps queues run on the GL thread after this callback returns, so
        // correctionPass exists by then.
        loadBitmaps()
        correctionPass = CorrectionRenderer()
        grid.setSurfaceSize(FixedSurfaceSize(surfaceWidth.toFloat(), surfaceHeight.toFloat()))
        grid.createProgram()
    }

    private fun loadBitmaps() {
        // New names are generated on every surface creation, because textures of an earlier
        // context do not carry over.
        val handles = GlMath.genTextureIds(4)
        imageTexture = handles[0]
        renderTexture = handles[1]
        bankTexture = handles[2]
        outputTexture = handles[3]
        executor.submit(Runnable {
            // Picks the source: a live held bitmap, then imageUri, else the bundled test image;
            // imageWidth and imageHeight get the source size, not the downscaled one.
            var imageBitmap: Bitmap?
            if (useHeldBitmap && BitmapHolder.bitmap != null
                && BitmapHolder.bitmap?.isRecycled == false
            ) {
                imageBitmap = with(ImageSaver) { BitmapHolder.bitmap.downscale(maxTextureSize) }
                imageWidth = BitmapHolder.bitmapWidth
                imageHeight = BitmapHolder.bitmapHeight
                isRawResolution = BitmapHolder.isRaw
            } else if (imageUri != null) {
                val bmSize = BitmapLoader.readBounds(imageUri!!)
                imageWidth = bmSize.width
                imageHeight = bmSize.height

                var usedRawDecoder = false
                // Non-positive bounds send the URI to RawDecoder instead of the normal loader.
                if (imageWidth > 0 && imageHeight > 0) {
                    imageBitmap = BitmapLoader.loadWithinMemory(imageUri!!)
                } else {
                    imageBitmap = RawDecoder.decodeUri(imageUri)
                    // RAW previews are decoded at half resolution
                    if (imageBitmap != null) {
                        isRawResolution = true
                        // Example: a 3000x2000 RAW preview records a 6000x4000 source size.
                        imageHeight = imageBitmap.height * 2
                        imageWidth = imageBitmap.width * 2

                        logDebug("raw resolution: $imageWidth x $imageHeight")
                        usedRawDecoder = true
                    }
                }

                if (imageBitmap != null) {
                    // Downscaling comes first; EXIF rotation is applied only to normally decoded
                    // bitmaps.
                    imageBitmap = with(ImageSaver) { imageBitmap.downscale(maxTextureSize) }
                    if (!usedRawDecoder) {
                        imageBitmap =
                            ExifRotator.rotateBitmapFromUri(imageUri, imageBitmap)
                    }
                }
            } else {
                imageBitmap = BitmapLoader.loadResource(R.drawable.test_image_to_use, maxTextureSize)
                imageWidth = imageBitmap.width
                imageHeight = imageBitmap.height
            }

            val finalBitmap = imageBitmap
            // The upload needs the GL context, so it is queued to the GL thread; the aspect ratio
            // and output size come from the uploaded bitmap, and the bitmap is recycled right
            // after.
            mSurfaceView.queueEvent {
                if (finalBitmap != null) {
                    imageAspectRatio = finalBitmap.width.toFloat() / finalBitmap.height
                    outputWidth = finalBitmap.width
                    outputHeight = finalBitmap.height
                    GlTextureHelper.uploadBitmapToTexture(finalBitmap, imageTexture)
                    finalBitmap.recycle()
                    // With a bank in use the bank task enables drawing instead, since the
                    // correction pass will read bankTexture.
                    if (!isUsingBank) {
                        texturesReady = true
                        needToRedraw = true
                        requestRender()
                    }
                }
            }
        })

        // Runs after the image task on the same thread and does nothing unless a bank URI exists
        // and isUsingBank is set.
        executor.submit(Runnable {
            if (mBankUri != null && isUsingBank) {
                val finalBitmap: Bitmap? =
                    BitmapLoader.loadWithinMemory(mBankUri!!)

                if (finalBitmap != null) {
                    mSurfaceView.queueEvent {
                        GlTextureHelper.uploadBitmapToTexture(finalBitmap, bankTexture)
                        finalBitmap.recycle()
                        texturesReady = true
                        needToRedraw = true
                        requestRender()
                    }
                } else {
                    // On a decode failure drawing is enabled without a bank upload or a render
                    // request.
                    texturesReady = true
                }
            }
        })
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Width over height of the surface, compared with imageAspectRatio in recomputeTransform.
        aspectRatio = width.toFloat() / height
        GLES20.glViewport(0, 0, width, height)
        clearScreen()
    }

    override fun onDrawFrame(gl: GL10?) {
        // Frames before the first upload draw nothing, not even a clear.
        if (!texturesReady) return
        if (needToRedraw) {
            correctionPass!!.setOffsetX(mVertCorrection)
            correctionPass!!.setOffsetY(mHorCorrection)
            // Writes renderTexture at output size from the bank or the original texture.
            correctionPass!!.renderTo(
                if (isUsingBank) bankTexture else imageTexture,
                outputWidth, outputHeight, renderTexture
            )
            needToRedraw = false
        }
        // The correction pass rendered at output size into renderTexture, so the viewport and the
        // default framebuffer are set back to the surface before the screen draw.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
        recomputeTransform()
        if (!mSurfaceView.isInEditMode) {
            mActivity!!.setBottomPanelOverlapped(overlapsBottom)
            mActivity!!.setTopPanelOverlapped(overlapsTop)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        clearScreen()
        // The original view samples imageTexture with full unrotated coordinates; otherwise the
        // crop coordinates are rebuilt from the current stretch and correction.
        if (showOriginal) {
            resetTexCoords()
            drawOriginal()
        } else {
            updateCropCoords()
            drawTextureToOutput(renderTexture)
            if (mShowGrid && grid.isVisible()) {
                grid.alignGridWithBounds(boundsRect, bottomInset.toFloat(), 0f)
                grid.draw()
            }
        }
        // Called after every completed frame, including the original view.
        renderHandler?.onFrameDrawn()
    }

    private fun recomputeTransform() {
        // Starts from the full-screen quad each frame, so the steps below never accumulate.
        System.arraycopy(quadVertices, 0, transformedVertices, 0, 8)
        // Example: a 1080x1920 surface (0.5625) and a 4000x3000 image (1.333) give 0.42, so the y
        // extent shrinks by 0.42 and the quad takes the image's proportions.
        val correctAspect = aspectRatio / imageAspectRatio
        if (correctAspect < 1f) {
            VertexUtils.scaleY(transformedVertices, 2, correctAspect)
        } else {
            VertexUtils.scaleX(transformedVertices, 2, 1f / correctAspect)
        }
        val rangeY = VertexUtils.rangeY(transformedVertices, 2)
        // Height left between the panels in device units: a 2000 px surface with insets 100 and
        // 300 gives 1.6, and a taller quad is scaled uniformly to fit.
        val targetRangeY = (surfaceHeight - topInset - bottomInset).toFloat() / surfaceHeight * 2
        if (rangeY > targetRangeY) {
            VertexUtils.scale(transformedVertices, 2, targetRangeY / rangeY)
        }
        // drawBounds is taken here, before zoom and pan.
        VertexUtils.fitBounds(drawBounds, transformedVertices, 2)
        VertexUtils.scale(transformedVertices, 2, mScale)
        // Shrinks the quad by a further 6% on top of the zoom.
        VertexUtils.scale(transformedVertices, 2, 0.94f)
        VertexUtils.translate(transformedVertices, 2, dx, dy)
        VertexUtils.translateY(transformedVertices, 2, verticalOffset())
        vertexBuffer.clear()
        vertexBuffer.put(transformedVertices)
        vertexBuffer.position(0)
        VertexUtils.fitBounds(boundsRect, transformedVertices, 2)
        // Converts the edges from device units to pixels from the bottom: a bottom edge of -0.8 on
        // 2000 px is 200 px, which counts as overlapping a 300 px panel since 200 < 297; the 3 px
        // slack ignores near-touching edges.
        overlapsBottom = (boundsRect.bottom + 1f) * 0.5 * surfaceHeight < bottomInset - 3
        overlapsTop = (boundsRect.top + 1f) * 0.5 * surfaceHeight > surfaceHeight - topInset + 3
    }

    private fun updateCropCoords() {
        // With everything zero these are left 1, right 0, top 1, bottom 0. Example:
        // cropBounds.right 0.2 gives left 0.8, texScaleX 0.8 and centerX 0.4. The stretch clamps
        // keep left and top in 0.5555556..1 and right and bottom in 0..0.44444445.
        val left = 1f - (cropBounds.right - cropCorrection.left)
        val right = 0f - (cropBounds.left - cropCorrection.right)
        val top = 1f - (cropBounds.top + cropCorrection.top)
        val bottom = 0f - (cropBounds.bottom + cropCorrection.bottom)
        centerX = (left + right) / 2
        centerY = (top + bottom) / 2
        texScaleX = left - right
        texScaleY = top - bottom
        texCoords.clear()
        VertexBuffers.putFloats(texCoords, left, top, right, top, left, bottom, right, bottom)
        texCoords.position(0)
    }

    private fun resetTexCoords() {
        // Full-image coordinates centred at 0.5; the x values run in the opposite order to the
        // uncropped values updateCropCoords produces.
        centerX = 1f / 2
        centerY = centerX
        texScaleX = 1f
        texScaleY = 1f
        texCoords.clear()
        VertexBuffers.putFloats(texCoords, 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
        texCoords.position(0)
    }

    private fun resetPositionBuffer() {
        // Full-target quad for offscreen renders; its first two vertices form the top edge, the
        // reverse row order of quadVertices.
        val left = -1f
        val top = 1f
        val right = 1f
        val bottom = -1f
        vertexBuffer.clear()
        VertexBuffers.putFloats(vertexBuffer, left, top, right, top, left, bottom, right, bottom)
        vertexBuffer.position(0)
    }

    /**
     * Only non-None modes mark the edit unsaved; switching back to None leaves the flag as it was.
     * needToRedraw is not set, since the mode only reaches a shader uniform.
     */
    fun setMirrorModes(hor: HorizontalMirrorState, ver: VerticalMirrorState) {
        mHorizontalMirrorState = hor
        mVerticalMirrorState = ver
        requestRender()
        if (mHorizontalMirrorState != HorizontalMirrorState.None || mVerticalMirrorState != VerticalMirrorState.None) isUnsaved =
            true
    }

    // Target of the "GridAlpha" animators (ObjectAnimator finds it by name), as in the older
    // MRRWRenderer.
    @Suppress("unused")
    fun setGridAlpha(value: Float) {
        grid.setAlpha(value)
        requestRender()
    }

    fun setRenderHandler(renderHandler: RenderHandler) {
        this.renderHandler = renderHandler
    }

    fun markSaved() {
        isUnsaved = false
    }

    /**
     * Does not touch drawBounds, which recomputeTransform measures before applying the zoom.
     */
    fun updateScale(scale: Float) {
        mScale = scale
        requestRender()
    }

    /**
     * Example: a 540 px drag on a 1080 px surface adds 1.0 to dx, half the screen; y is negated
     * because screen y grows downward and device y upward.
     */
    fun moveBy(distanceX: Float, distanceY: Float) {
        val relativeX = distanceX / surfaceWidth
        val relativeY = distanceY / surfaceHeight
        dx += relativeX * 2f
        dy -= relativeY * 2f
        requestRender()
    }

    /**
     * Unlike moveBy this does not request a render.
     */
    fun setOffset(x: Float, y: Float) {
        dx = x
        dy = y
    }

    fun setShowOriginal(showOriginal: Boolean) {
        this.showOriginal = showOriginal
        requestRender()
    }

    fun setUseHeldBitmap(useHeldBitmap: Boolean) {
        this.useHeldBitmap = useHeldBitmap
    }

    /**
     * Subtracts the angle; from 0, rotateBy(40) then rotateBy(10) gives -40 and then -45, clamped
     * from -50.
     */
    fun rotateBy(degrees: Float) {
        rotation_angle = (rotation_angle - degrees).coerceIn(-45f, 45f)
        requestRender()
        isUnsaved = true
    }

    /**
     * mActivity is null in edit mode, so nothing is reported there.
     */
    fun notifyCorrectionChanged() {
        mActivity?.onCorrectionChanged(mVertCorrection, mHorCorrection)
    }

    /**
     * Renders the edit into bankTexture at output size, keeps it as the new source and resets all
     * edits. The draw uses the texture coordinates and centre left by the latest onDrawFrame, and
     * resetPositionBuffer replaces vertexBuffer until the next recomputeTransform rebuilds it.
     */
    fun saveResultImage() {
        if (outputWidth != 0 && outputHeight != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GlTextureHelper.createFramebuffer())
            GlTextureHelper.attachTexture(bankTexture)
            // Height is passed first, as in renderResult.
            GlTextureHelper.allocateTexture(outputHeight, outputWidth)
            GlTextureHelper.configureTexture(bankTexture)
            GLES20.glViewport(0, 0, outputWidth, outputHeight)
            resetPositionBuffer()
            val result = renderOutputBitmap(outputHeight, outputWidth)
            saveBankImage(result)
            result.recycle()
            // From here the correction pass reads bankTexture, whose storage now holds the result
            // just drawn; mBankUri lets loadBitmaps restore it after the context is lost.
            isUsingBank = true
            resetStates()
        }
    }

    /**
     * Renders the edit offscreen into outputTexture at output size and reads it back as a bitmap.
     */
    fun renderResult(fullResolution: Boolean): Bitmap {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GlTextureHelper.createFramebuffer())
        GlTextureHelper.attachTexture(outputTexture)
        var width = outputWidth
        var height = outputHeight
        if (!fullResolution) {
            // Divides the size so 4 bytes per pixel fit the editing limit: 4000x3000 needs
            // 48,000,000; against 20,000,000 the ratio is about 1.55, rounded up to 2, giving
            // 2000x1500.
            val availableMemory = MemoryLimits.editingLimit
            val requiredMemory = width * height * 4
            if (requiredMemory > availableMemory) {
                val ratio = Math.sqrt(requiredMemory.toDouble() / availableMemory)
                Log.d("SCALED TO FIT MEM", ratio.toString())
                val divisor = Math.ceil(ratio).toInt()
                width /= divisor
                height /= divisor
            }
        }
        GlTextureHelper.allocateTexture(height, width)
        GlTextureHelper.configureTexture(outputTexture)
        GLES20.glViewport(0, 0, width, height)
        resetPositionBuffer()
        var result = renderOutputBitmap(height, width)
        // A full-resolution result is rescaled to the source size only when the source fits the
        // texture; larger sources already come back enlarged from the four-pass render.
        if (imageHeight > 0 && imageWidth > 0 && fullResolution && !isImageTooLarge()) {
            result = BitmapLoader.scaleDownBitmap(result, imageWidth, imageHeight)
        }
        if (!fullResolution) {
            BitmapHolder.bitmapWidth = imageWidth
            BitmapHolder.bitmapHeight = imageHeight
        }
        return result
    }

    private fun isImageTooLarge(): Boolean {
        // True when either side of the source exceeds the texture limit, which selects the
        // four-pass path in renderOutputBitmap.
        return imageHeight > maxTextureSize || imageWidth > maxTextureSize
    }

    private fun getMaxRes(width: Int, height: Int): Float {
        // Enlargement for the four-pass render, capped at 2. Example: source 6000x4000 and output
        // 4096x2731 give about 1.465 on both sides.
        val longSideRatio = Math.max(imageWidth, imageHeight).toFloat() / Math.max(width, height)
        val shortSideRatio = Math.min(imageWidth, imageHeight).toFloat() / Math.min(width, height)
        return Math.min(2f, Math.max(longSideRatio, shortSideRatio))
    }

    // Images larger than the texture limit are rendered in four enlarged quarters and stitched together
    private fun renderOutputBitmap(height: Int, width: Int): Bitmap {
        // Clears the held bitmap before the large pixel buffers are allocated.
        BitmapHolder.clearBitmap()
        var largeBitmap: Bitmap?
        if (isImageTooLarge()) {
            // Each pass scales the full quad by factor and shifts it by factor-1, so a different
            // half of the enlarged image fills each axis of the viewport. Example: width 4096 and
            // factor 1.5 make the quad span -2..1, scaledWidth 3072 and widthOffset 1024, and the
            // stitched bitmap 6144 wide.
            val factor = getMaxRes(width, height)
            logDebug("Result factor $factor")
            val shift = factor - 1
            val scaledWidth = (width * factor * 0.5).toInt()
            val scaledHeight = (height * factor * 0.5).toInt()
            // Room for four blocks of scaledWidth x scaledHeight pixels, which the copy helpers
            // place into the doubled bitmap.
            val backBuffer = IntArray(scaledWidth * scaledHeight * 4)
            var transform = Matrix()
            transform.setScale(factor, factor)
            transform.postTranslate(-shift, -shift)
            drawTextureToOutput(renderTexture, transform)
            GLES20.glFlush()
            val widthOffset = width - scaledWidth
            val heightOffset = height - scaledHeight
            val intBuffer = GlTextureHelper.readPixels(
                scaledWidth, scaledHeight, widthOffset,
                heightOffset, null
            )
            GlTextureHelper.copyToLowerOdd(intBuffer, backBuffer, scaledHeight, scaledWidth)
            transform = Matrix()
            transform.setScale(factor, factor)
            transform.postTranslate(shift, -shift)
            drawTextureToOutput(renderTexture, transform)
            GLES20.glFlush()
            GlTextureHelper.readPixels(scaledWidth, scaledHeight, 0, heightOffset, intBuffer)
            GlTextureHelper.copyToLowerEven(intBuffer, backBuffer, scaledHeight, scaledWidth)
            transform = Matrix()
            transform.setScale(factor, factor)
            transform.postTranslate(-shift, shift)
            drawTextureToOutput(renderTexture, transform)
            GLES20.glFlush()
            GlTextureHelper.readPixels(scaledWidth, scaledHeight, widthOffset, 0, intBuffer)
            GlTextureHelper.copyToUpperOdd(intBuffer, backBuffer, scaledHeight, scaledWidth)
            transform = Matrix()
            transform.setScale(factor, factor)
            transform.postTranslate(shift, shift)
            drawTextureToOutput(renderTexture, transform)
            GLES20.glFlush()
            GlTextureHelper.readPixels(scaledWidth, scaledHeight, 0, 0, intBuffer)
            GlTextureHelper.copyToUpperEven(intBuffer, backBuffer, scaledHeight, scaledWidth)
            // The stitched bitmap is twice the block size, about factor times the output on each
            // side.
            largeBitmap = Bitmap.createBitmap(
                backBuffer, scaledWidth * 2, scaledHeight * 2,
                Bitmap.Config.ARGB_8888
            )
        } else {
            largeBitmap = null
        }
        // The normal-size draw runs on both paths, but only the fitting case reads it back.
        drawTextureToOutput(renderTexture)
        if (!isImageTooLarge()) {
            largeBitmap = Bitmap.createBitmap(
                GlTextureHelper.readPixels(width, height, 0, 0, null), width, height,
                Bitmap.Config.ARGB_8888
            )
        }
        // Non-null because exactly one of the two branches assigns a bitmap.
        return largeBitmap!!
    }

    private fun drawOriginal() {
        // Sends mirror mode 0, zero shifts and centre 0.5, the values mirrorMode and the shift
        // fields give when nothing is set, with unrotated texCoords and imageTexture.
        GLES20.glUseProgram(shaderProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
        val uTextureLoc = GLES20.glGetUniformLocation(shaderProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture)
        GLES20.glUniform1i(uTextureLoc, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(shaderProgram, "uMirror"), 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, "uHShift"), 0f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, "uVShift"), 0f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, "uCX"), 0.5f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, "uCY"), 0.5f)
        val texCoordLoc = GLES20.glGetAttribLocation(shaderProgram, "aTexPosition")
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glEnableVertexAttribArray(texCoordLoc)
        val posLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition")
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(posLoc)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun drawTextureToOutput(texture: Int, transform: Matrix? = null) {
        GLES20.glUseProgram(shaderProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
        val uTextureLoc = GLES20.glGetUniformLocation(shaderProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(uTextureLoc, 0)
        GLES20.glUniform1i(
            GLES20.glGetUniformLocation(shaderProgram, "uMirror"), mirrorMode
        )
        // Shifts are scaled by the cropped extent so they stay relative to the visible region: 0.1
        // with texScaleX 0.8 sends 0.08.
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(shaderProgram, "uHShift"),
            mHorizontalMirrorValue * texScaleX
        )
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(shaderProgram, "uVShift"),
            mVerticalMirrorValue * texScaleY
        )
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(shaderProgram, "uCX"),
            centerX
        )
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(shaderProgram, "uCY"),
            centerY
        )

        // Recomputed from texCoords on every draw, so rotation follows the latest crop.
        updateTransformBuffer()
        val texCoordLoc = GLES20.glGetAttribLocation(shaderProgram, "aTexPosition")
        GLES20.glVertexAttribPointer(
            texCoordLoc, 2, GLES20.GL_FLOAT,
            false,
            0,
            texCoordsRot
        )
        GLES20.glEnableVertexAttribArray(texCoordLoc)
        val posLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition")
        // A transform maps a copy of vertexBuffer, leaving the on-screen positions untouched.
        val positions = if (transform == null) {
            vertexBuffer
        } else {
            applyVertexTransform(transform)
            transformedVertexBuffer
        }
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(posLoc)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    // Rotates the texture coordinates around the centre, keeping the image aspect ratio
    private fun updateTransformBuffer() {
        val matrix = Matrix()
        // The point is shifted to the origin, x stretched by the width-to-height ratio so both
        // axes count in equal pixel units, rotated, unstretched and shifted back, so rotation does
        // not skew a non-square image.
        matrix.setRotate(rotation_angle)
        val ratio = imageWidth.toFloat() / imageHeight
        matrix.preScale(ratio, 1f)
        matrix.postScale(1 / ratio, 1f)
        matrix.preTranslate(-0.5f, -0.5f)
        matrix.postTranslate(0.5f, 0.5f)
        // Absolute gets leave texCoords' position unchanged.
        val coords = FloatArray(texCoords.capacity()) { texCoords.get(it) }
        matrix.mapPoints(coords, 0, coords, 0, 4)
        texCoordsRot.clear()
        texCoordsRot.put(coords)
        texCoordsRot.position(0)
    }

    private fun applyVertexTransform(matrix: Matrix) {
        val coords = FloatArray(8)
        // Absolute gets, so vertexBuffer keeps position 0 for the next draw.
        for (i in 0..7) {
            coords[i] = vertexBuffer.get(i)
        }
        matrix.mapPoints(coords, 0, coords, 0, 4)
        transformedVertexBuffer.clear()
        transformedVertexBuffer.put(coords)
        transformedVertexBuffer.position(0)
    }

    // AnyToLeft and AnyDown stretch like the older renderer's MirrorFull (every drag inverted), so
    // they take its shader values, 3 and 6.
    private val mirrorMode: Int
        get() = when (mHorizontalMirrorState) {
            // The horizontal state wins; the vertical state is read only when the horizontal one
            // is none of the four listed.
            HorizontalMirrorState.AnyToRight -> 1
            HorizontalMirrorState.LeftToRight -> 2
            HorizontalMirrorState.RightToLeft, HorizontalMirrorState.AnyToLeft -> 3
            else ->
                when (mVerticalMirrorState) {
                    VerticalMirrorState.AnyUp -> 4
                    VerticalMirrorState.BottomUp -> 5
                    VerticalMirrorState.TopDown, VerticalMirrorState.AnyDown -> 6
                    else -> 0
                }
        }

    /**
     * Writes at JPEG quality 100 to the app's private files under a fixed name, replacing the
     * previous bank, and recycles the bitmap itself; mBankUri changes only when nothing throws
     * before it.
     */
    private fun saveBankImage(result: Bitmap) {
        val start = System.currentTimeMillis()
        var outputStream: FileOutputStream? = null
        try {
            outputStream = context.openFileOutput("mrrw_bank_image.jpg", Context.MODE_PRIVATE)
            result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            result.recycle()
            mBankUri = Uri.fromFile(context.getFileStreamPath("mrrw_bank_image.jpg"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        Log.d("SAVING TO BANK", "Elapsed: " + (System.currentTimeMillis() - start))
    }

    /**
     * Drops the bank and all edits and marks the edit saved; bankTexture keeps its contents but is
     * no longer read.
     */
    fun clearState() {
        isUsingBank = false
        resetStates()
        isUnsaved = false
    }

    /**
     * Routes the drag to the left edge for AnyToRight and LeftToRight, and with the sign negated
     * to the right edge for RightToLeft and AnyToLeft; other modes change no edge.
     */
    override fun shiftLeft(dX: Float) {
        when (mHorizontalMirrorState) {
            HorizontalMirrorState.AnyToRight, HorizontalMirrorState.LeftToRight -> stretchLeft(dX)
            HorizontalMirrorState.RightToLeft, HorizontalMirrorState.AnyToLeft -> stretchRight(-dX)
            else -> {}
        }
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Top edge for AnyUp and TopDown, bottom edge with the sign negated for BottomUp and AnyDown.
     */
    override fun shiftUp(dX: Float) {
        when (mVerticalMirrorState) {
            VerticalMirrorState.AnyUp, VerticalMirrorState.TopDown -> stretchTop(dX)
            VerticalMirrorState.BottomUp, VerticalMirrorState.AnyDown -> stretchBottom(-dX)
            else -> {}
        }
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Unlike shiftUp, TopDown moves the bottom edge and AnyUp the top edge with the drag's own
     * sign, while BottomUp and AnyDown negate it.
     */
    override fun shiftDown(dX: Float) {
        when (mVerticalMirrorState) {
            VerticalMirrorState.TopDown -> stretchBottom(dX)
            VerticalMirrorState.AnyUp -> stretchTop(dX)
            VerticalMirrorState.BottomUp -> stretchBottom(-dX)
            VerticalMirrorState.AnyDown -> stretchTop(-dX)
            else -> {}
        }
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * AnyToRight keeps the sign on the right edge, LeftToRight negates it there; RightToLeft and
     * AnyToLeft move the left edge with and against the sign.
     */
    override fun shiftRight(dX: Float) {
        when (mHorizontalMirrorState) {
            HorizontalMirrorState.AnyToRight -> stretchRight(dX)
            HorizontalMirrorState.LeftToRight -> stretchRight(-dX)
            HorizontalMirrorState.RightToLeft -> stretchLeft(dX)
            HorizontalMirrorState.AnyToLeft -> stretchLeft(-dX)
            else -> {}
        }
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Pixels become texture units at half rate: 200 px on a 2000 px surface moves the edge by
     * 0.05. The clamp keeps cropBounds.bottom plus cropCorrection.bottom in -0.44444445..0, so the
     * bottom texture edge stays in 0..0.44444445.
     */
    private fun stretchBottom(d: Float) {
        cropBounds.bottom += (d / surfaceHeight * 0.5).toFloat()
        cropBounds.bottom = ImageSaver.clamp(
            cropBounds.bottom,
            -0.44444445f - cropCorrection.bottom, 0 - cropCorrection.bottom
        )
    }

    /**
     * Subtracts, so a positive drag lowers cropBounds.left; the clamp keeps it minus
     * cropCorrection.right in -0.44444445..0, which holds the right texture coordinate in
     * 0..0.44444445.
     */
    private fun stretchLeft(d: Float) {
        cropBounds.left -= (d / surfaceWidth * 0.5).toFloat()
        cropBounds.left = ImageSaver.clamp(
            cropBounds.left,
            cropCorrection.right + -0.44444445f, 0 + cropCorrection.right
        )
    }

    /**
     * The clamp keeps cropBounds.right minus cropCorrection.left in 0..0.44444445, so the left
     * texture coordinate stays in 0.5555556..1.
     */
    private fun stretchRight(d: Float) {
        cropBounds.right -= (d / surfaceWidth * 0.5).toFloat()
        cropBounds.right = ImageSaver.clamp(
            cropBounds.right,
            0 + cropCorrection.left, cropCorrection.left + 0.44444445f
        )
    }

    /**
     * The clamp keeps cropBounds.top plus cropCorrection.top in 0..0.44444445, so the top texture
     * coordinate stays in 0.5555556..1.
     */
    private fun stretchTop(d: Float) {
        cropBounds.top += (d / surfaceHeight * 0.5).toFloat()
        cropBounds.top = ImageSaver.clamp(
            cropBounds.top,
            0 - cropCorrection.top, 0.44444445f - cropCorrection.top
        )
    }

    /**
     * The drag is halved, negated and scaled by the width, then clamped to ±1.3334; 30% of it
     * moves one edge of cropCorrection, so 1.0 sets right to 0.3 and left to 0. The two zero
     * stretches re-clamp cropBounds into the moved window, and needToRedraw makes the correction
     * pass take the new value.
     */
    fun adjustHorCorrection(d: Float) {
        mHorCorrection += (-d / surfaceWidth * 0.5).toFloat()
        mHorCorrection = ImageSaver.clamp(mHorCorrection, -1.3334f, 1.3334f)
        if (mHorCorrection > 0) {
            cropCorrection.right = mHorCorrection * 0.3f
            cropCorrection.left = 0f
        } else {
            cropCorrection.right = 0f
            cropCorrection.left = mHorCorrection * 0.3f
        }
        stretchLeft(0f)
        stretchRight(0f)
        notifyCorrectionChanged()
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * Same scheme vertically: positive values move cropCorrection.top, negative ones
     * cropCorrection.bottom, and the zero stretches re-clamp the top and bottom edges.
     */
    fun adjustVertCorrection(d: Float) {
        mVertCorrection += -d / surfaceHeight * 0.5f
        mVertCorrection = ImageSaver.clamp(mVertCorrection, -1.3334f, 1.3334f)
        if (mVertCorrection > 0) {
            cropCorrection.top = mVertCorrection * 0.3f
            cropCorrection.bottom = 0f
        } else {
            cropCorrection.top = 0f
            cropCorrection.bottom = mVertCorrection * 0.3f
        }
        stretchBottom(0f)
        stretchTop(0f)
        notifyCorrectionChanged()
        needToRedraw = true
        requestRender()
        isUnsaved = true
    }

    /**
     * The drag is scaled by surfaceHeight and clamped to 0..0.5; 400 px on 2000 px with bottomTop
     * true adds 0.1. Only a uniform changes, so the correction pass is not rerun.
     */
    fun adjustHorMirrorValue(d: Float, bottomTop: Boolean) {
        val factor = if (bottomTop) d else -d
        mHorizontalMirrorValue += (factor / surfaceHeight * 0.5).toFloat()
        mHorizontalMirrorValue = ImageSaver.clamp(mHorizontalMirrorValue, 0f, 0.5f)
        requestRender()
        isUnsaved = true
    }

    /**
     * Scaled by surfaceWidth, with rightLeft choosing the sign, and clamped to 0..0.5 like the
     * horizontal value.
     */
    fun adjustVertMirrorValue(d: Float, rightLeft: Boolean) {
        val factor = if (rightLeft) d else -d
        mVerticalMirrorValue += (factor / surfaceWidth * 0.5).toFloat()
        mVerticalMirrorValue = ImageSaver.clamp(mVerticalMirrorValue, 0f, 0.5f)
        requestRender()
        isUnsaved = true
    }

    /**
     * Delegated properties go through saveState; the two crop rectangles are plain fields, so
     * their coordinate arrays are stored under "stretch" and "stretch_corr".
     */
    fun saveFullState(outState: Bundle) {
        grid.saveState(outState)
        saveState(outState)
        outState.putFloatArray("stretch", cropBounds.coords)
        outState.putFloatArray("stretch_corr", cropCorrection.coords)
    }

    /**
     * Copies the saved arrays into the existing rectangles' coordinate arrays instead of replacing
     * them; a missing key leaves the current values.
     */
    fun restoreFullState(savedInstanceState: Bundle) {
        grid.restoreState(savedInstanceState)
        restoreState(savedInstanceState)
        savedInstanceState.getFloatArray("stretch")?.let {
            System.arraycopy(
                it, 0,
                cropBounds.coords, 0,
                it.size
            )
        }
        savedInstanceState.getFloatArray("stretch_corr")?.let {
            System.arraycopy(
                it, 0,
                cropCorrection.coords, 0,
                it.size
            )
        }
    }

    companion object {
        // Heights of the panels covering the top and bottom of the surface, in pixels
        @JvmField
        var topInset = 0

        /**
         * Shared by every instance and read each frame for fitting, centring and the overlap
         * checks.
         */
        @JvmField
        var bottomInset = 0

        /**
         * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left,
         * top-right; recomputeTransform copies it each frame and never writes it.
         */
        @JvmField
        val quadVertices = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    }
}
