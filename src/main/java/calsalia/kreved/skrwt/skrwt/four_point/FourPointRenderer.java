/*
 * Shows an image on a GL surface through a user-edited four-corner quad and exports the result as
 * a bitmap. The image is decoded on a single-thread executor and then uploaded as a texture on the
 * GL thread through queueEvent. onDrawFrame maps the committed corners (savedCorners) through the
 * current zoom and pan into vertexBuffer, then draws the textured quad and its overlays.
 * moveCorners and applyCornerScale edit a scratch copy (pendingCorners), which is committed only
 * while the quad stays convex; committed quads can be pushed onto a history stored in
 * screen-independent form through normalize and denormalize. Persistent fields live in state
 * delegates, and exportBitmap draws the quad again into an offscreen texture and reads it back, in
 * four tiles when the source image exceeds the texture limit.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.graphics.Color;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ThemeResolver;
import calsalia.kreved.skrwt.skrwt.four_point.shaders.ActivePointsShader;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.gl.FixedSurfaceSize;
import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader;
import calsalia.kreved.skrwt.skrwt.exif.BitmapSize;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.VertexUtils;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWGrid;
import calsalia.kreved.skrwt.skrwt.mirror.MirrorQuad;
import calsalia.kreved.skrwt.skrwt.mirror.RenderHandler;
import calsalia.kreved.skrwt.skrwt.mirror.Visibility;
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder;
import calsalia.kreved.skrwt.skrwt.util.ExifRotator;
import calsalia.kreved.skrwt.skrwt.util.GlTextureHelper;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;
import calsalia.kreved.skrwt.skrwt.util.MemoryLimits;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

/**
 * GLSurfaceView calls the Renderer callbacks on its GL thread; the synchronized methods below
 * share one lock on this instance while they rewrite the corner arrays and vertexBuffer.
 */
public final class FourPointRenderer implements GLSurfaceView.Renderer, StateOwner {
    // Screen insets in pixels: top bar and bottom bar.
    public static int topInset;
    /**
     * These are static, so every renderer reads the same values, and they stay 0 until assigned;
     * getVerticalOffset, getFitSpan, getDisplaySize, resetCorners and the overlay test in
     * onDrawFrame all depend on them.
     */
    public static int bottomInset;
    /**
     * Property references handed to the delegates, in fixed index order: 0 GL width, 1 GL height,
     * 2 image frame, 3 history, 4 and 5 original width and height, 6 original limit side, 7 scale,
     * 8 dx, 9 dy, 10 unsaved, 11 image URI, 12 initialized. The accessors hard-code these indices,
     * so inserting or reordering an entry would make them read the wrong property.
     */
    static final KProperty[] delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mGLWidth", "getMGLWidth()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mGLHeight", "getMGLHeight()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mImageFrame", "getMImageFrame()Lcalsalia/kreved/skrwt/skrwt/gl/FloatRect;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mHistory", "getMHistory()Lcalsalia/kreved/skrwt/skrwt/four_point/PointQueue;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "originalWidth", "getOriginalWidth()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "originalHeight", "getOriginalHeight()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mOriginalLimitSideHorizontal", "getMOriginalLimitSideHorizontal()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mScale", "getMScale()F", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "dx", "getDx()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "dy", "getDy()F", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "isUnsaved", "isUnsaved()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mImageUri", "getMImageUri()Landroid/net/Uri;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointRenderer.class, "mInitialized", "getMInitialized()Z", 0))};
    public static final Companion Companion = new Companion();
    /**
     * Idle time before the grid starts fading out; scheduleGridHide and flashGrid both restart
     * hideGridRunnable with this delay.
     */
    private static final long hideDelayMs = 700L;
    /**
     * Shared by the fade-in in showGrid and the fade-out in hideGridRunnable, which reads it
     * through Companion.
     */
    private static final long fadeDurationMs = 200L;
    /**
     * The grid is aligned to this rectangle in onDrawFrame rather than to the zoomed image bounds,
     * so zoom and pan do not move it.
     */
    private static final FloatRect fullBounds = new FloatRect(-1.0F, 1.0F, -1.0F, 1.0F);
    /**
     * Size of the full source image in pixels, which can be larger than the uploaded texture;
     * loadImage sets it, and needsTiling and exportBitmap compare it against the texture limit and
     * the export size.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Supplies the four selection flags; onDrawFrame and hasSelection read from it directly, so it
     * has to be set before the first frame is drawn.
     */
    private Corners selectedCornersProvider;
    /**
     * These three drawers are created in onSurfaceCreated and stay null before that, which is why
     * onDrawFrame checks them.
     */
    private ActivePointsShader cornerCircleRenderer;
    private ActivePointsDrawer backgroundRenderer;
    private ActiveRegionDrawer triangleRenderer;
    /**
     * While true, onDrawFrame draws the first history entry instead of the committed corners.
     */
    private boolean showingPreview;
    /**
     * When set, loadImage first tries the bitmap kept in BitmapHolder before reading the URI.
     */
    private boolean reuseHeldBitmap;
    private RenderHandler renderHandler;
    private boolean gridVisible;
    private boolean rawImage;
    /**
     * False while a load is in flight; onDrawFrame returns without drawing until onBitmapLoaded
     * sets it again, which happens even when decoding gave no bitmap.
     */
    private boolean frameReady;
    private final FourPointSurface surface;
    /**
     * Display size from the resource metrics, not the surface size; pixel-to-clip conversions, the
     * frame viewport and the shader's uWidth and uHeight all use these.
     */
    private final int screenWidth;
    private final int screenHeight;
    /**
     * A value of -1 means the GL object does not exist yet; onSurfaceCreated replaces the
     * sentinels.
     */
    private int programId;
    private int maxTextureSize;
    /**
     * loadImage(Uri) reads textureId != -1 as proof that the surface exists and a load can run at
     * once.
     */
    private int textureId;
    /**
     * Despite its name this holds the second generated texture name, which exportBitmap attaches
     * to a temporary framebuffer as the render target.
     */
    private int framebufferId;
    /**
     * A single worker thread, so decodes run one at a time in the order they were submitted.
     */
    private final ExecutorService executor;
    /**
     * Size of the bitmap actually uploaded (after downscaling); getImageRatio and resetCorners
     * derive the image aspect from it, and exportBitmap starts its size from it.
     */
    private final StateDelegate glWidthDelegate;
    private final StateDelegate glHeightDelegate;
    private final FloatBuffer vertexBuffer;
    /**
     * Receives vertexBuffer after a Matrix transform, for the tiled passes of captureBitmap.
     */
    private FloatBuffer flippedVertexBuffer;
    private final FloatBuffer texCoordBuffer;
    /**
     * Holds one float per vertex, recomputed by writeIntersection whenever the corners change and
     * bound to the aUVZ attribute.
     */
    private final FloatBuffer uvzBuffer;
    /**
     * The selection after reorderSelected, in the same order as the vertices in the corner arrays.
     */
    private final boolean[] selectedFlags;
    /**
     * Scratch list holding only the selected corners packed at the front, so applyCornerScale can
     * transform them with one mapPoints call.
     */
    private final float[] displayCorners;
    /**
     * Working copy for an edit; it is rebuilt from savedCorners before each edit and copied back
     * only when isQuadConvex accepts it.
     */
    private final float[] pendingCorners;
    /**
     * The corners actually drawn, after zoom and pan, also passed to the triangle and circle
     * overlays.
     */
    private final float[] renderCorners;
    /**
     * Committed corners in clip space with the vertical inset offset included, as four x,y pairs
     * in triangle-strip order.
     */
    private final float[] savedCorners;
    private final float[] frameColor;
    /**
     * Bounding rectangle of the quad produced by reset; exports scale by its width and height, and
     * prepareVertices derives bounds from it.
     */
    private final StateDelegate imageFrameDelegate;
    /**
     * The image frame after zoom and pan, sent to the shader as uBounds and to the background and
     * triangle drawers.
     */
    private final FloatRect bounds;
    private final MRRWGrid TouchGrid;
    private final StateDelegate historyDelegate;
    /**
     * Screen size when the state was first created; a state restore may replace these, and
     * hasSizeChanged compares them with the current screen.
     */
    private final StateDelegate originalWidthDelegate;
    private final StateDelegate originalHeightDelegate;
    /**
     * Whether the image was wider than the display area when it was uploaded on an unchanged
     * screen; denormalize compares it with the current answer.
     */
    private final StateDelegate originalLimitSideHorizontalDelegate;
    /**
     * Zoom factor and pan offsets, in clip units, that prepareVertices applies to the committed
     * corners.
     */
    private final StateDelegate scaleDelegate;
    private final StateDelegate dxDelegate;
    private final StateDelegate dyDelegate;
    private final StateDelegate unsavedDelegate;
    private final NullableStateDelegate imageUriDelegate;
    private final StateDelegate initializedDelegate;
    private final int exportClearColor;
    /**
     * Null when the surface context is not a FourPointActivity; in that case onDrawFrame skips the
     * overlay update.
     */
    private FourPointActivity activity;
    private final int lightColor;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the renderer, and the delayed hide runs there.
     */
    private final Handler handler;
    private final Runnable hideGridRunnable;
    /**
     * The most recent fade-out animator, kept so flashGrid can cancel it.
     */
    private ObjectAnimator hideAnimator;
    /**
     * Tracks the grid's fade state so that animation end callbacks can tell whether a newer show
     * or hide has taken over.
     */
    private Visibility viewState;

    /**
     * Reads the screen size and colors from the surface's context, allocates the vertex buffers
     * and corner arrays once, and gives each persisted field its default through a state delegate.
     * The grid starts with the surface size at construction time, and onSurfaceCreated later
     * replaces that with the screen size.
     */
    public FourPointRenderer(FourPointSurface surface) {
        this.surface = surface;
        Resources resources = getSurfaceContext().getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        Resources resources2 = getSurfaceContext().getResources();
        screenHeight = resources2.getDisplayMetrics().heightPixels;
        programId = -1;
        maxTextureSize = 4096;
        textureId = -1;
        framebufferId = -1;
        executor = Executors.newSingleThreadExecutor();
        Integer zero = 0;
        glWidthDelegate = createState(zero);
        glHeightDelegate = createState(zero);
        VertexBuffers buffers = VertexBuffers.INSTANCE;
        vertexBuffer = buffers.allocateFloatBuffer(8);
        flippedVertexBuffer = buffers.allocateFloatBuffer(8);
        texCoordBuffer = buffers.allocateFloatBuffer(8);
        uvzBuffer = buffers.allocateFloatBuffer(4);
        selectedFlags = new boolean[]{false, false, false, false};
        displayCorners = new float[8];
        pendingCorners = new float[8];
        renderCorners = new float[8];
        savedCorners = new float[8];
        frameColor = new float[4];
        imageFrameDelegate = createState(new FloatRect());
        bounds = new FloatRect();
        TouchGrid = new MRRWGrid(new FixedSurfaceSize(surface.getWidth(),
                surface.getHeight()), MRRWGrid.GridType.Dense, true);
        historyDelegate = createState(new PointQueue(1000));
        // Until a restore replaces them, the original size equals the current screen, so
        // hasSizeChanged starts out false.
        originalWidthDelegate = createState(screenWidth);
        originalHeightDelegate = createState(screenHeight);
        Boolean no = Boolean.FALSE;
        originalLimitSideHorizontalDelegate = createState(no);
        scaleDelegate = createState(0.94F);
        Float zeroOffset = 0.0F;
        dxDelegate = createState(zeroOffset);
        dyDelegate = createState(zeroOffset);
        unsavedDelegate = createState(no);
        imageUriDelegate = nullableState();
        initializedDelegate = createState(no);
        exportClearColor = Color.WHITE;
        Context context = getSurfaceContext();
        activity = (FourPointActivity) (context instanceof FourPointActivity ? context : null);
        initTexCoords();
        lightColor = ThemeResolver.INSTANCE.resolveThemeAttr(getSurfaceContext(), R.attr.color_light);
        int borderColor = ContextCompat.getColor(getSurfaceContext(), R.color.fourPointsBorderColor);
        GlMath.INSTANCE.colorToFloats(borderColor, frameColor);
        // Must be created on a thread that has a Looper, because the no-argument Handler
        // constructor binds to the current thread's looper.
        handler = new Handler();
        hideGridRunnable = new Runnable() {
            @Override
            public final void run() {
                // ObjectAnimator turns the property name "GridAlpha" into a call to setGridAlpha
                // on this renderer, so renaming that method would stop the fade.
                ObjectAnimator animator = ObjectAnimator.ofFloat(FourPointRenderer.this, "GridAlpha", new float[]{1.0F, 0.0F});
                animator.setDuration(Companion.getFadeDuration());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If showGrid or flashGrid ran during the fade, viewState is no longer
                        // HidingInProgress, and the end of this animation leaves the grid visible.
                        if (viewState == Visibility.HidingInProgress) {
                            gridVisible = false;
                            viewState = Visibility.Hidden;
                        }
                    }
                });
                // Set before start so the state is already HidingInProgress if the animation ends
                // or is cancelled right away.
                viewState = Visibility.HidingInProgress;
                hideAnimator = animator;
                animator.start();
            }
        };
        viewState = Visibility.Hidden;
    }

    /**
     * Builds the on-screen geometry for one frame. The given corners are copied into
     * renderCorners, scaled by mScale, shifted by dx and dy, and used to recompute the uvz values
     * before they are loaded into vertexBuffer. bounds receives the same scale and shift applied
     * to the image frame, so the shader and the overlays follow zoom and pan. It is synchronized
     * with the other methods that rewrite these arrays.
     */
    private final synchronized void prepareVertices(float[] corners) {
        System.arraycopy(corners, 0, renderCorners, 0, 8);
        VertexUtils math = VertexUtils.INSTANCE;
        math.scale(renderCorners, 2, getMScale());
        math.translate(renderCorners, 2, getDx(), getDy());
        // uvz has to come from the transformed corners, because these are the positions the GPU
        // actually receives.
        GlMath.INSTANCE.writeIntersection(renderCorners, 2, uvzBuffer);
        ((Buffer) vertexBuffer).clear();
        // The buffer is cleared first so put writes from index 0, and it is rewound afterwards
        // because glVertexAttribPointer reads from the buffer's current position.
        vertexBuffer.put(renderCorners);
        ((Buffer) vertexBuffer).position(0);
        bounds.copyFrom(getMImageFrame());
        bounds.scale(getMScale());
        bounds.offset(getDx(), getDy());
    }

    private final void clear() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Default-argument helper: mask bit 2 replaces scale with 1, and mask bit 4 replaces corners
     * with the current selection from selectedCornersProvider; angle is passed through unchanged.
     */
    public static void applyCornerScale$default(FourPointRenderer renderer, float angle, float scale, boolean[] corners, int mask, Object unused) {
        if ((mask & 2) != 0) {
            scale = 1.0F;
        }
        if ((mask & 4) != 0) {
            Corners provider = renderer.selectedCornersProvider;
            corners = provider.getCorners();
        }
        renderer.applyCornerScale(angle, scale, corners);
    }

    /**
     * Reads the rendered export back into a Bitmap at the size of the current viewport. When
     * needsTiling is true, the result is merged from four zoomed passes and is larger than width x
     * height. Otherwise the single unzoomed draw at the end is read back directly.
     */
    private final Bitmap captureBitmap(int width, int height) {
        BitmapHolder.INSTANCE.clearBitmap();
        Bitmap bitmap;
        if (needsTiling()) {
            // Render the image in four enlarged tiles and merge them into one bitmap.
            float factor = Math.min(2.0F,
                    Math.max((float) Math.max(imageWidth, imageHeight) / Math.max(width, height),
                            (float) Math.min(imageWidth, imageHeight) / Math.min(width, height)));
            // factor is the larger of the long-side ratio and the short-side ratio between source
            // and export, capped at 2. Example: a 6000x4000 image exported at 4000x3000 gives 1.5
            // and 1.333, so factor is 1.5, each tile is 3000x2250, and the merged bitmap is
            // 6000x4500.
            AppUtilsKt.logDebug("Result factor " + factor);
            // Each pass scales by factor and shifts by plus or minus shift, which keeps one corner
            // of the clip square in place: with factor 1.5, 1 x 1.5 - 0.5 = 1. The region read
            // next to that corner is factor times half the viewport on each side.
            float shift = factor - 1;
            int tileWidth = (int) (width * factor * 0.5);
            int tileHeight = (int) (height * factor * 0.5);
            // Holds four tiles, laid out as a 2x2 grid of tile size.
            int[] merged = new int[tileWidth * tileHeight * 4];
            Matrix matrix = new Matrix();
            matrix.setScale(factor, factor);
            float negativeShift = -shift;
            matrix.postTranslate(negativeShift, negativeShift);
            drawTexture(matrix, false);
            GLES20.glFlush();
            GlTextureHelper helper = GlTextureHelper.INSTANCE;
            int tileX = width - tileWidth;
            int tileY = height - tileHeight;
            // The first read allocates the tile array, and later reads pass the same array back,
            // so each copy into merged must finish before the next readPixels overwrites it.
            int[] tile = helper.readPixels(tileWidth, tileHeight, tileX, tileY, null);
            // The four copy helpers each place the tile in a different quadrant of merged, in the
            // same order as the four shift signs of the matching pass.
            helper.copyToLowerOdd(tile, merged, tileHeight, tileWidth);
            Matrix matrix1 = new Matrix();
            matrix1.setScale(factor, factor);
            matrix1.postTranslate(shift, negativeShift);
            drawTexture(matrix1, false);
            GLES20.glFlush();
            helper.readPixels(tileWidth, tileHeight, 0, tileY, tile);
            helper.copyToLowerEven(tile, merged, tileHeight, tileWidth);
            Matrix matrix2 = new Matrix();
            matrix2.setScale(factor, factor);
            matrix2.postTranslate(negativeShift, shift);
            drawTexture(matrix2, false);
            GLES20.glFlush();
            helper.readPixels(tileWidth, tileHeight, tileX, 0, tile);
            helper.copyToUpperOdd(tile, merged, tileHeight, tileWidth);
            Matrix matrix3 = new Matrix();
            matrix3.setScale(factor, factor);
            matrix3.postTranslate(shift, shift);
            drawTexture(matrix3, false);
            GLES20.glFlush();
            helper.readPixels(tileWidth, tileHeight, 0, 0, tile);
            helper.copyToUpperEven(tile, merged, tileHeight, tileWidth);
            // Example: with 3000x2250 tiles this creates a 6000x4500 bitmap.
            bitmap = Bitmap.createBitmap(merged, tileWidth * 2, tileHeight * 2, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = null;
        }
        // A plain draw with no matrix, from vertexBuffer as prepared; in the non-tiled case it is
        // the image read back just below.
        drawTexture(null, false);
        if (!needsTiling()) {
            bitmap = Bitmap.createBitmap(GlTextureHelper.INSTANCE.readPixels(width, height, 0, 0,
                    null), width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Blending uses SRC_ALPHA, ONE_MINUS_SRC_ALPHA, and the quad is drawn as a
     * four-vertex triangle strip (mode 5). Vertex order in the buffers is therefore strip order,
     * not outline order. Exports pass false for hasFrame.
     */
    private final void drawTexture(Matrix matrix, boolean hasFrame) {
        GLES20.glUseProgram(programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The image texture is bound to unit 0, and uTexture is told to sample that unit.
        int glGetUniformLocation = GLES20.glGetUniformLocation(programId, "uTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(glGetUniformLocation, 0);
        // Screen frames pass true and exports pass false, so the same program serves both.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uHasFrame"), hasFrame ? 1 : 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(programId, "uBounds"), 4, bounds.getCoords(), 0);
        // Screen dimensions are passed even during an export, whose viewport is the export size.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uHeight"), screenHeight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uWidth"), screenWidth);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(programId, "uFrameColor"), 1, frameColor, 0);
        int glGetAttribLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        FloatBuffer buffer;
        // Without a matrix the prepared vertexBuffer is drawn as it is; with one,
        // transformVertices writes a mapped copy to flippedVertexBuffer, and vertexBuffer stays
        // intact for the next pass.
        if (matrix == null) {
            buffer = vertexBuffer;
        } else {
            transformVertices(matrix);
            buffer = flippedVertexBuffer;
        }
        // GL reads these client-side buffers from their current position, which is why every
        // writer rewinds them to 0.
        GLES20.glVertexAttribPointer(glGetAttribLocation, 2, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(glGetAttribLocation);
        int glGetAttribLocation2 = GLES20.glGetAttribLocation(programId, "aTexPosition");
        GLES20.glVertexAttribPointer(glGetAttribLocation2, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(glGetAttribLocation2);
        // One float per vertex, unlike the two-component position and texture attributes.
        int glGetAttribLocation3 = GLES20.glGetAttribLocation(programId, "aUVZ");
        GLES20.glVertexAttribPointer(glGetAttribLocation3, 1, GLES20.GL_FLOAT, false, 0, uvzBuffer);
        GLES20.glEnableVertexAttribArray(glGetAttribLocation3);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Default-argument helper: mask bit 8 replaces corners with the current selection before it
     * delegates to moveCorners.
     */
    public static void moveCorners$default(FourPointRenderer renderer, float dx, float dy, int pointerCount, boolean[] corners, int mask, Object unused) {
        if ((mask & 8) != 0) {
            Corners provider = renderer.selectedCornersProvider;
            corners = provider.getCorners();
        }
        renderer.moveCorners(dx, dy, pointerCount, corners);
    }

    /**
     * Reads the eight floats by absolute index, so vertexBuffer's position does not change;
     * vertexBuffer must already hold the export vertices from prepareExportVertices.
     */
    private final void transformVertices(Matrix matrix) {
        float[] points = new float[8];
        for (int i = 0; i <= 7; i++) {
            points[i] = vertexBuffer.get(i);
        }
        // Maps four x,y pairs in place, with no allocation beyond the points array.
        matrix.mapPoints(points, 0, points, 0, 4);
        FloatBuffer buffer = flippedVertexBuffer;
        ((Buffer) buffer).clear();
        buffer.put(points);
        ((Buffer) buffer).position(0);
    }

    /**
     * The first name becomes the image texture and the second becomes the export render target
     * that exportBitmap attaches to its framebuffer.
     */
    private final void createTextures() {
        int[] ids = GlMath.INSTANCE.genTextureIds(2);
        textureId = ids[0];
        framebufferId = ids[1];
    }

    private final void requestRender() {
        surface.requestRender();
    }

    /**
     * Returns the number of true flags; applyCornerScale needs at least two, and hasSelection
     * needs at least one.
     */
    private final int countSelected(boolean[] corners) {
        int length = corners.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (corners[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * History entries are stored normalized, so they are converted to the current screen before
     * they overwrite savedCorners; pendingCorners is left alone and is refreshed at the start of
     * the next edit.
     */
    private final void restoreHistoryEntry(Quad entry) {
        System.arraycopy(denormalized(entry.getData()), 0, savedCorners, 0, 8);
        uploadSavedCorners();
    }

    /**
     * Clip units are 2 per screenHeight pixels, so this shifts the quad up by half the difference
     * between the bars. Example: bottomInset 200, topInset 100 and height 2000 give 0.05, which is
     * 50 pixels and centers the quad between the bars.
     */
    private final float getVerticalOffset() {
        return (float) (bottomInset - topInset) / screenHeight;
    }

    /**
     * A 1.005 scale of all four corners about their centroid, with no rotation. It goes through
     * applyCornerScale, so it commits only if the result is convex, and on success it marks the
     * state unsaved.
     */
    private final void applyInitialScale() {
        applyCornerScale(0.0F, 1.005F, new boolean[]{true, true, true, true});
    }

    private final Context getSurfaceContext() {
        return surface.getContext();
    }

    /**
     * Delegate accessors: each one passes its fixed delegatedProperties index and boxes or unboxes
     * the value.
     */
    private final void setMGLHeight(int value) {
        glHeightDelegate.setValue(this, delegatedProperties[1], Integer.valueOf(value));
    }

    private final void setMGLWidth(int value) {
        glWidthDelegate.setValue(this, delegatedProperties[0], Integer.valueOf(value));
    }

    private final void setMImageUri(Uri uri) {
        imageUriDelegate.setValue(this, delegatedProperties[11], uri);
    }

    private final void setMInitialized(boolean value) {
        initializedDelegate.setValue(this, delegatedProperties[12], Boolean.valueOf(value));
    }

    private final void setMOriginalLimitSideHorizontal(boolean value) {
        originalLimitSideHorizontalDelegate.setValue(this, delegatedProperties[6], Boolean.valueOf(value));
    }

    private final int getMGLHeight() {
        return ((Number) glHeightDelegate.getValue(this, delegatedProperties[1])).intValue();
    }

    private final void setMScale(float value) {
        scaleDelegate.setValue(this, delegatedProperties[7], Float.valueOf(value));
    }

    private final int getMGLWidth() {
        return ((Number) glWidthDelegate.getValue(this, delegatedProperties[0])).intValue();
    }

    private final PointQueue getMHistory() {
        return (PointQueue) historyDelegate.getValue(this, delegatedProperties[3]);
    }

    private final FloatRect getMImageFrame() {
        return (FloatRect) imageFrameDelegate.getValue(this, delegatedProperties[2]);
    }

    private final Uri getMImageUri() {
        return (Uri) imageUriDelegate.getValue(this, delegatedProperties[11]);
    }

    private final boolean getMInitialized() {
        return (Boolean) initializedDelegate.getValue(this, delegatedProperties[12]);
    }

    private final boolean getMOriginalLimitSideHorizontal() {
        return (Boolean) originalLimitSideHorizontalDelegate.getValue(this, delegatedProperties[6]);
    }

    private final float getMScale() {
        return ((Number) scaleDelegate.getValue(this, delegatedProperties[7])).floatValue();
    }

    /**
     * True when the screen size stored with the state differs from the current display metrics.
     */
    private final boolean hasSizeChanged() {
        return getOriginalHeight() != screenHeight || getOriginalWidth() != screenWidth;
    }

    private final int getOriginalHeight() {
        return ((Number) originalHeightDelegate.getValue(this, delegatedProperties[5])).intValue();
    }

    private final int getOriginalWidth() {
        return ((Number) originalWidthDelegate.getValue(this, delegatedProperties[4])).intValue();
    }

    /**
     * Compares the full source size, not the uploaded size, with the queried texture limit.
     * Example: 6000x4000 against 4096 is true.
     */
    private final boolean needsTiling() {
        int height = imageHeight;
        int maxSize = this.maxTextureSize;
        return height > maxSize || imageWidth > maxSize;
    }

    /**
     * Called on the executor thread. A null bitmap only marks the frame ready, and the texture
     * keeps its previous contents.
     */
    private final void onBitmapLoaded(final Bitmap bitmap) {
        if (bitmap == null) {
            frameReady = true;
            return;
        }
        // The texture upload needs the GL context, so the rest of the work is queued onto the GL
        // thread.
        surface.queueEvent(new Runnable() {
            @Override
            public final void run() {
                setMGLWidth(bitmap.getWidth());
                setMGLHeight(bitmap.getHeight());
                // The limit side is recorded only while the screen still matches the saved size,
                // so after a size change the old value stays for denormalize to compare against.
                if (!hasSizeChanged()) {
                    setMOriginalLimitSideHorizontal(isImageWider());
                }
                GlTextureHelper.INSTANCE.uploadBitmapToTexture(bitmap, textureId);
                // The pixels now live in the texture, so the bitmap is recycled and must not be
                // used again.
                bitmap.recycle();
                frameReady = true;
                // Only the first load of a URI resets the corners; a reload with restored state
                // keeps them. reset needs the GL width and height set just above, because
                // resetCorners divides by them.
                if (!getMInitialized()) {
                    reset();
                    setMInitialized(true);
                }
                requestRender();
            }
        });
    }

    /**
     * Commits the edit: the convex pendingCorners become the committed quad.
     */
    private final void applyPendingCorners() {
        System.arraycopy(pendingCorners, 0, savedCorners, 0, 8);
    }

    /**
     * Selection flags and vertex order differ: selection entries 0 and 1 map to vertices 2 and 3,
     * and entries 2 and 3 map to vertices 0 and 1. moveCorners uses the same mapping.
     */
    private final void reorderSelected(boolean[] corners) {
        boolean[] flags = selectedFlags;
        flags[0] = corners[2];
        flags[1] = corners[3];
        flags[2] = corners[0];
        flags[3] = corners[1];
    }

    /**
     * Texture corners for the four strip vertices are (0,1), (1,1), (0,0) and (1,0), so vertex i
     * of every corner array samples the same corner of the image.
     */
    private final void initTexCoords() {
        ((Buffer) texCoordBuffer).clear();
        VertexBuffers.INSTANCE.putFloats(texCoordBuffer, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        ((Buffer) texCoordBuffer).position(0);
    }

    /**
     * Maps the committed corners so the image frame fills the export viewport. The on-screen
     * vertical offset is removed and each axis is scaled by 2 over the frame size. The y scale is
     * negative, which flips y: glReadPixels returns rows bottom-up, so the bitmap comes out
     * upright (and the tile quadrants of captureBitmap land where they belong). The bounds are set
     * far outside the ±1 viewport.
     */
    private final synchronized void prepareExportVertices() {
        System.arraycopy(savedCorners, 0, renderCorners, 0, 8);
        VertexUtils math = VertexUtils.INSTANCE;
        // Removing the inset offset puts the frame back where the reset quad was before
        // resetCorners shifted it.
        math.translateY(renderCorners, 2, -getVerticalOffset());
        // Example: a frame 1.6 wide gives an x scale of 1.25, so the frame width becomes 2, the
        // full viewport width.
        math.scaleX(renderCorners, 2, 2 / getMImageFrame().getWidth());
        math.scaleY(renderCorners, 2, -2 / getMImageFrame().getHeight());
        GlMath.INSTANCE.writeIntersection(renderCorners, 2, uvzBuffer);
        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(renderCorners);
        ((Buffer) vertexBuffer).position(0);
        bounds.setLeft(-8.0F);
        bounds.setRight(8.0F);
        bounds.setBottom(-8.0F);
        bounds.setTop(8.0F);
    }

    /**
     * The uvz written here comes from the unzoomed corners; prepareVertices overwrites it from
     * renderCorners on the next frame.
     */
    private final synchronized void uploadSavedCorners() {
        GlMath.INSTANCE.writeIntersection(savedCorners, 2, uvzBuffer);
        requestRender();
    }

    /**
     * Every edit starts from the committed corners, so a rejected edit leaves no partial change
     * behind.
     */
    private final void restorePendingCorners() {
        System.arraycopy(savedCorners, 0, pendingCorners, 0, 8);
    }

    /**
     * Clears frameReady first so no frame is drawn from half-updated state, then decodes on the
     * executor. Three sources are tried in order: the held bitmap, the URI, then the bundled test
     * drawable.
     */
    private final void loadImage() {
        frameReady = false;
        executor.submit(new Runnable() {
            @Override
            public final void run() {
                Bitmap bitmap;
                // The held bitmap is used only if it exists and is not recycled; its full size
                // comes from the holder, not from the downscaled copy.
                if (reuseHeldBitmap) {
                    BitmapHolder holder = BitmapHolder.INSTANCE;
                    if (holder.getBitmap() != null) {
                        Bitmap held = holder.getBitmap();
                        if (held != null ? !held.isRecycled() : false) {
                            Bitmap source = holder.getBitmap();
                            bitmap = ImageSaver.INSTANCE.downscale(source, maxTextureSize);
                            imageWidth = holder.getBitmapWidth();
                            imageHeight = holder.getBitmapHeight();
                            setRawImage(holder.isRaw());
                            onBitmapLoaded(bitmap);
                            return;
                        }
                    }
                }
                // readBounds gives the full size without decoding the pixels; a width or height
                // that is not positive sends the URI to the RAW decoder.
                if (getMImageUri() != null) {
                    BitmapLoader loader = BitmapLoader.INSTANCE;
                    Uri uri = getMImageUri();
                    BitmapSize size = loader.readBounds(uri);
                    imageWidth = size.getWidth();
                    imageHeight = size.getHeight();
                    boolean decodedRaw = false;
                    if (imageWidth > 0 && imageHeight > 0) {
                        Uri imageUri = getMImageUri();
                        bitmap = loader.loadWithinMemory(imageUri);
                    } else {
                        // On a successful RAW decode, the full size is recorded as twice the
                        // decoded size on each side. Example: a 3000x2000 decode records
                        // 6000x4000.
                        bitmap = RawDecoder.decodeUri(getMImageUri());
                        if (bitmap != null) {
                            setRawImage(true);
                            imageHeight = bitmap.getHeight() * 2;
                            imageWidth = bitmap.getWidth() * 2;
                            AppUtilsKt.logDebug("raw resolution: " + imageWidth + " x "
                                    + imageHeight);
                            decodedRaw = true;
                        }
                    }
                    // The decode is downscaled to the queried texture limit. EXIF rotation is
                    // applied to non-RAW images only.
                    if (bitmap != null) {
                        bitmap = ImageSaver.INSTANCE.downscale(bitmap, maxTextureSize);
                        if (!decodedRaw) {
                            bitmap = ExifRotator.INSTANCE.rotateBitmapFromUri(getMImageUri(), bitmap);
                        }
                    }
                } else {
                    // Used when no URI is set; the source size is taken from the loaded drawable.
                    bitmap = BitmapLoader.INSTANCE.loadResource(R.drawable.test_image_to_use,
                            maxTextureSize);
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                }
                onBitmapLoaded(bitmap);
            }
        });
    }

    /**
     * Each offset helper adds the delta to one vertex of pendingCorners: the first uses indices 0
     * and 1, the second 2 and 3, the third 4 and 5, the fourth 6 and 7.
     */
    private final void offsetFirstCorner(float dx, float dy) {
        float[] corners = pendingCorners;
        corners[0] += dx;
        corners[1] += dy;
    }

    private final void offsetSecondCorner(float dx, float dy) {
        float[] corners = pendingCorners;
        corners[2] += dx;
        corners[3] += dy;
    }

    private final void offsetThirdCorner(float dx, float dy) {
        float[] corners = pendingCorners;
        corners[4] += dx;
        corners[5] += dy;
    }

    private final void offsetFourthCorner(float dx, float dy) {
        float[] corners = pendingCorners;
        corners[6] += dx;
        corners[7] += dy;
    }

    /**
     * Removing the pending runnable first means repeated calls push the hide back instead of
     * stacking several hides.
     */
    public final void scheduleGridHide() {
        handler.removeCallbacks(hideGridRunnable);
        handler.postDelayed(hideGridRunnable, hideDelayMs);
    }

    /**
     * After the delegates are restored, the quads are rebuilt for the current screen. The first
     * history entry is the quad saved by reset, so it re-fits the image frame, and the last entry
     * becomes the committed corners. An empty history leaves savedCorners unchanged.
     */
    @Override
    public final void restoreState(Bundle state) {
        StateOwner.DefaultImpls.restoreState(this, state);
        PointQueue history = getMHistory();
        Quad first = history.isEmpty() ? null : history.get(0);
        if (first != null) {
            VertexUtils.INSTANCE.fitBounds(getMImageFrame(), denormalized(first.getData()), 2);
        }
        PointQueue history1 = getMHistory();
        Quad last = history1.isEmpty() ? null : history1.get(history1.size() - 1);
        float[] points;
        if (last != null) {
            points = last.getData();
        } else {
            points = null;
        }
        if (points != null) {
            System.arraycopy(denormalized(points), 0, savedCorners, 0, 8);
        }
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T value) {
        return StateOwner.DefaultImpls.nullableState(this, value);
    }

    @Override
    public final void saveState(Bundle state) {
        StateOwner.DefaultImpls.saveState(this, state);
    }

    /**
     * Turns stored history coordinates back into clip space for this screen: x is multiplied by
     * span / screenWidth, and y by span / screenHeight before the inset offset is added. Example:
     * on a 1080x2000 screen with a wide image, the span is 1080, so x is unchanged and a stored y
     * of 1.0 becomes 0.54 plus the offset.
     */
    public final void denormalize(float[] points) {
        float span = getFitSpan();
        float ratio;
        // The extra ratio applies only when the screen changed and the limiting side of the fit
        // changed with it.
        if (hasSizeChanged() && getMOriginalLimitSideHorizontal() != isImageWider()) {
            ratio = getLimitRatio();
        } else {
            ratio = 1.0F;
        }
        int length = points.length;
        for (int i = 0; i < length; i++) {
            if (i % 2 == 0) {
                points[i] *= span * ratio / screenWidth;
            } else {
                points[i] = points[i] * span * ratio / screenHeight + getVerticalOffset();
            }
        }
    }

    /**
     * Scales the selected corners about their centroid and, when all four are selected, also
     * rotates them by angle in degrees. The selected corners are packed into displayCorners,
     * transformed by one matrix, and merged back into a fresh copy of savedCorners in
     * pendingCorners. The result is committed only if it is convex. With fewer than two selected
     * corners nothing happens.
     */
    public final void applyCornerScale(float angle, float scale, boolean[] corners) {
        Runnable copySelectedToDisplay = new Runnable() {
            @Override
            public void run() {
                int index = 0;
                int selected = 0;
                for (boolean flag : selectedFlags) {
                    if (flag) {
                        int displayIndex = selected * 2;
                        int cornerIndex = index * 2;
                        displayCorners[displayIndex] = savedCorners[cornerIndex];
                        displayCorners[displayIndex + 1] = savedCorners[cornerIndex + 1];
                        selected++;
                    }
                    index++;
                }
            }
        };
        Runnable copyDisplayToSelected = new Runnable() {
            @Override
            public void run() {
                int index = 0;
                int selected = 0;
                for (boolean flag : selectedFlags) {
                    if (flag) {
                        int cornerIndex = index * 2;
                        int displayIndex = selected * 2;
                        pendingCorners[cornerIndex] = displayCorners[displayIndex];
                        pendingCorners[cornerIndex + 1] = displayCorners[displayIndex + 1];
                        selected++;
                    }
                    index++;
                }
            }
        };
        // Average of the first count packed points. Example: (-0.5, 0.2) and (0.5, 0.2) give the
        // center (0, 0.2), and a scale of 1.1 moves them to (-0.55, 0.2) and (0.55, 0.2).
        final class CenterX {
            float of(int count) {
                float sum = 0.0F;
                for (int i = 0; i <= count - 1; i++) {
                    sum += displayCorners[i * 2];
                }
                return sum / count;
            }
        }
        final class CenterY {
            float of(int count) {
                float sum = 0.0F;
                for (int i = 0; i <= count - 1; i++) {
                    sum += displayCorners[i * 2 + 1];
                }
                return sum / count;
            }
        }
        CenterX centerX = new CenterX();
        CenterY centerY = new CenterY();
        int count = countSelected(corners);
        // A single point has no size to scale about its own center, so at least two points are
        // required.
        if (count > 1) {
            // The selection is put into vertex order before the packed copy, and
            // copyDisplayToSelected relies on that same order to write back.
            reorderSelected(corners);
            copySelectedToDisplay.run();
            float x = centerX.of(count);
            float y = centerY.of(count);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Clip space is not square on a non-square screen, so x is stretched by the aspect
            // before the rotation and shrunk again after it. Without this, rotation would shear
            // the quad. Example: 1080/1920 gives 0.5625.
            if (CornerFlags.allCornersSet(corners)) {
                float aspect = (float) screenWidth / screenHeight;
                matrix.postRotate(angle);
                matrix.preScale(aspect, 1.0F);
                matrix.postScale(1 / aspect, 1.0F);
            }
            // The translations wrap the whole chain, so scaling and rotation take place about the
            // centroid rather than the origin.
            matrix.preTranslate(-x, -y);
            matrix.postTranslate(x, y);
            float[] points = displayCorners;
            matrix.mapPoints(points, 0, points, 0, count);
            // Unselected corners keep their committed positions because pendingCorners is rebuilt
            // before the selected ones are written back.
            restorePendingCorners();
            copyDisplayToSelected.run();
            if (isQuadConvex()) {
                applyPendingCorners();
                uploadSavedCorners();
                setUnsaved(true);
            }
        }
    }

    public final float[] denormalized(float[] points) {
        float[] copy = points.clone();
        denormalize(copy);
        return copy;
    }

    /**
     * Adds (dx, dy) directly to the clip coordinates of each selected corner in a copy of the
     * committed quad, and commits the result only if it stays convex.
     */
    public final void moveCorners(float dx, float dy, int pointerCount, boolean[] corners) {
        // A two-pointer gesture whose selection passes one of the edge tests is ignored here.
        if (pointerCount == 2 && (CornerFlags.isTopEdge(corners)
                || CornerFlags.isBottomEdge(corners)
                || CornerFlags.isLeftEdge(corners)
                || CornerFlags.isRightEdge(corners))) {
            return;
        }
        restorePendingCorners();
        // Selection index 0 moves the third vertex, following the same swap as reorderSelected;
        // unsaved is set as soon as a corner is offset, before the convexity check.
        if (corners[0]) {
            offsetThirdCorner(dx, dy);
            setUnsaved(true);
        }
        if (corners[1]) {
            offsetFourthCorner(dx, dy);
            setUnsaved(true);
        }
        if (corners[2]) {
            offsetFirstCorner(dx, dy);
            setUnsaved(true);
        }
        if (corners[3]) {
            offsetSecondCorner(dx, dy);
            setUnsaved(true);
        }
        if (isQuadConvex()) {
            applyPendingCorners();
            uploadSavedCorners();
        }
    }

    /**
     * Draws the committed quad into an offscreen texture and returns the pixels, so it must run on
     * the GL thread. The framebuffer binding and viewport are left changed, and the next
     * onDrawFrame sets both back for the screen.
     */
    public final Bitmap exportBitmap(boolean fullResolution) {
        GlTextureHelper helper = GlTextureHelper.INSTANCE;
        // A temporary framebuffer whose color target is the texture named by framebufferId, sized
        // below to the export.
        int exportFramebuffer = helper.createFramebuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, exportFramebuffer);
        helper.configureTexture(framebufferId);
        int width = getMGLWidth();
        int height = getMGLHeight();
        // Preview exports are capped by the editing memory limit; full-resolution exports keep the
        // uploaded size, or become larger through tiling.
        if (!fullResolution) {
            int maxBytes = MemoryLimits.INSTANCE.getEditingLimit();
            int bytes = width * height * 4;
            if (bytes > maxBytes) {
                // Both sides are divided by the square root of the overshoot, rounded up to an int.
                // Example: 4000x3000 is 48,000,000 bytes; against a 10,000,000 limit the ratio is
                // 4.8, the root 2.19 and the divisor 3, giving 1333x1000.
                double factor = Math.sqrt((double) bytes / maxBytes);
                Log.d("SCALED TO FIT MEM", String.valueOf(factor));
                int divisor = (int) Math.ceil(factor);
                width /= divisor;
                height /= divisor;
            }
        }
        helper.allocateTexture(height, width);
        helper.attachTexture(framebufferId);
        // The viewport matches the export size, and captureBitmap reads rectangles inside it.
        GLES20.glViewport(0, 0, width, height);
        // vertexBuffer now holds export vertices; prepareVertices rewrites it before the next
        // screen frame.
        prepareExportVertices();
        GlMath.INSTANCE.setClearColor(exportClearColor);
        clear();
        Bitmap bitmap = captureBitmap(width, height);
        // Only the framebuffer is deleted here; the framebufferId texture stays and is reused by
        // the next export.
        GLES20.glDeleteFramebuffers(1, new int[]{exportFramebuffer}, 0);
        // A non-tiled full export has the uploaded size, so it is passed through scaleDownBitmap
        // with the source size; tiled output already carries the enlarged size.
        if (imageHeight > 0 && imageWidth > 0 && fullResolution && !needsTiling()) {
            bitmap = BitmapLoader.INSTANCE.scaleDownBitmap(bitmap, imageWidth, imageHeight);
        }
        // A preview export records the full source size in BitmapHolder next to the reduced
        // bitmap.
        if (!fullResolution) {
            BitmapHolder holder = BitmapHolder.INSTANCE;
            holder.setBitmapWidth(imageWidth);
            holder.setBitmapHeight(imageHeight);
        }
        return bitmap;
    }

    /**
     * Returns the view and corners to their initial fit. The order matters: the history is cleared
     * before the fitted quad is pushed as its first entry, which restoreState and the preview use
     * as the base. The frame is fitted to that unscaled quad, and unsaved is cleared last because
     * applyInitialScale sets it.
     */
    public final void reset() {
        setDx(0.0F);
        setDy(0.0F);
        setMScale(0.94F);
        surface.resetScale();
        getMHistory().clear();
        resetCorners();
        pushHistory();
        VertexUtils.INSTANCE.fitBounds(getMImageFrame(), savedCorners, 2);
        requestRender();
        applyInitialScale();
        setUnsaved(false);
    }

    public final float aspectRatio(Point size) {
        return (float) size.x / size.y;
    }

    public final void setDx(float value) {
        dxDelegate.setValue(this, delegatedProperties[8], Float.valueOf(value));
    }

    public final float getDx() {
        return ((Number) dxDelegate.getValue(this, delegatedProperties[8])).floatValue();
    }

    public final void setDy(float value) {
        dyDelegate.setValue(this, delegatedProperties[9], Float.valueOf(value));
    }

    public final float getDy() {
        return ((Number) dyDelegate.getValue(this, delegatedProperties[9])).floatValue();
    }

    public final void setImageUri(Uri uri) {
        Uri current = getMImageUri();
        if (!(uri == null ? current == null : uri.equals(current))) {
            setMInitialized(false);
        }
        setMImageUri(uri);
    }

    /**
     * Sets the image and loads it again once the surface exists (textures created): the first
     * load runs from onSurfaceCreated, which may come before the intent is read. The same URI
     * again loads nothing here, so edits stay.
     */
    public final void loadImage(Uri uri) {
        Uri current = getMImageUri();
        setImageUri(uri);
        if (textureId != -1 && !(uri == null ? current == null : uri.equals(current))) {
            loadImage();
        }
    }

    /**
     * The GL height is 0 until the first upload, so this ratio is not finite before then.
     */
    public final float getImageRatio() {
        return (float) getMGLWidth() / getMGLHeight();
    }

    public final Uri getImageUri() {
        return getMImageUri();
    }

    public final float invert(float value) {
        return 1.0F / value;
    }

    /**
     * Returns the image aspect, or its inverse when the image is wider than the display area.
     * Example: with a 1080x1800 area (0.6), a 4000x3000 image (1.333) gives 0.75, and a 0.5 image
     * gives 0.5.
     */
    public final float getLimitRatio() {
        return getImageRatio() > getHeightRatio() ? invert(getImageRatio()) : getImageRatio();
    }

    /**
     * Pixel length of the side that limits the fit. Example: with a 1080x1800 area, a 0.5 image is
     * limited by height and gets 1800, while a wider image gets 1080.
     */
    public final float getFitSpan() {
        return getImageRatio() < getHeightRatio() ? (float) screenHeight - bottomInset - topInset : screenWidth;
    }

    public final void setRawImage(boolean rawImage) {
        this.rawImage = rawImage;
    }

    public final void setRenderHandler(RenderHandler renderHandler) {
        this.renderHandler = renderHandler;
    }

    public final void markSaved() {
        setUnsaved(false);
    }

    public final void setScale(float scale) {
        setMScale(scale);
        requestRender();
    }

    public final void setSelectedCornersProvider(Corners selectedCornersProvider) {
        this.selectedCornersProvider = selectedCornersProvider;
    }

    /**
     * Pixels become clip units by dividing by the screen size and doubling, since clip space spans
     * 2. y is negated because screen y grows downward. Example: 540 pixels on a 1080-wide screen
     * adds 1.0 to dx.
     */
    public final void pan(float dxPixels, float dyPixels) {
        float dxNormalized = dxPixels / screenWidth;
        float dyNormalized = dyPixels / screenHeight;
        setDx(getDx() + dxNormalized * 2.0F);
        setDy(getDy() - dyNormalized * 2.0F);
        requestRender();
    }

    /**
     * Unlike pan and setScale, this does not request a frame.
     */
    public final void setOffset(float dx, float dy) {
        setDx(dx);
        setDy(dy);
    }

    public final void setShowingPreview(boolean showingPreview) {
        this.showingPreview = showingPreview;
        requestRender();
    }

    public final void setUnsaved(boolean value) {
        unsavedDelegate.setValue(this, delegatedProperties[10], Boolean.valueOf(value));
    }

    public final void setReuseHeldBitmap(boolean reuseHeldBitmap) {
        this.reuseHeldBitmap = reuseHeldBitmap;
    }

    public final boolean isRawImage() {
        return rawImage;
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    public final float getHeightRatio() {
        return aspectRatio(getDisplaySize());
    }

    /**
     * The first history entry is the reset quad and is never removed. After stepping back,
     * applyInitialScale marks the state unsaved again, so the check below clears it once only the
     * base is left.
     */
    public final void undo() {
        if (getMHistory().size() > 1) {
            getMHistory().removeLast();
            Quad last = getMHistory().getLast();
            restoreHistoryEntry(last);
            applyInitialScale();
        }
        if (getMHistory().size() <= 1) {
            setUnsaved(false);
        }
    }

    /**
     * The area between the top and bottom bars, whose aspect getHeightRatio compares with the
     * image.
     */
    public final Point getDisplaySize() {
        int insets = bottomInset + topInset;
        return new Point(screenWidth, screenHeight - insets);
    }

    /**
     * Shows the grid at full alpha at once, switches its density, and restarts the hide timer.
     */
    public final void flashGrid() {
        // Cancelling makes the animator call onAnimationEnd, so viewState must be set to Visible
        // after this call, or that callback would mark the grid hidden.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        gridVisible = true;
        viewState = Visibility.Visible;
        TouchGrid.setAlpha(1.0F);
        TouchGrid.toggleGridType();
        requestRender();
        handler.removeCallbacks(hideGridRunnable);
        handler.postDelayed(hideGridRunnable, hideDelayMs);
    }

    public final boolean hasSelection() {
        Corners provider = selectedCornersProvider;
        boolean[] corners = provider.getCorners();
        return countSelected(corners) > 0;
    }

    // Checks that the pending quad stays convex: all turns have the same sign.
    public final boolean isQuadConvex() {
        // In the strip order used by the buffers, the outline runs 0, 1, 3, 2.
        int[] order = {0, 1, 3, 2};
        boolean positive = false;
        for (int i = 0; i < 4; i++) {
            int current = order[i];
            int next = order[(i + 1) % 4];
            int afterNext = order[(i + 2) % 4];
            float[] points = pendingCorners;
            int afterNextIndex = afterNext * 2;
            int nextIndex = next * 2;
            float edgeX = points[afterNextIndex] - points[nextIndex];
            float edgeY = points[afterNextIndex + 1] - points[nextIndex + 1];
            int currentIndex = current * 2;
            float backX = points[currentIndex] - points[nextIndex];
            // Cross product of (afterNext - next) with (current - next). Example: for the square 0
            // (-1,1), 1 (1,1), 2 (-1,-1), 3 (1,-1), every turn gives -4, so the square is convex;
            // a corner dragged across an opposite edge flips one sign.
            float cross = edgeX * (points[currentIndex + 1] - points[nextIndex + 1]) - edgeY * backX;
            // The first turn sets the expected sign. A zero cross product counts as negative.
            if (i == 0) {
                positive = cross > 0;
            } else if (positive != (cross > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A tie counts as wider.
     */
    public final boolean isImageWider() {
        return getImageRatio() >= getHeightRatio();
    }

    /**
     * Draws nothing until a load completes. It then maps the corners, tells the activity whether
     * the image reaches under the bottom bar, and draws the background, image, triangles, corner
     * circles and grid in that order, so later layers blend over earlier ones.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!frameReady) {
            return;
        }
        // In preview with an empty history, vertexBuffer keeps whatever was last loaded into it.
        if (showingPreview) {
            PointQueue history = getMHistory();
            Quad first = history.isEmpty() ? null : history.get(0);
            if (first != null) {
                prepareVertices(denormalized(first.getData()));
            }
        } else {
            prepareVertices(savedCorners);
        }
        FourPointActivity activity = this.activity;
        if (activity != null) {
            float boundsBottom = bounds.getBottom();
            float one = 1;
            // (y + 1) * height / 2 converts clip y to pixels above the screen bottom. Example: a
            // bounds bottom of -0.9 on a 2000-pixel screen is 100 pixels, which is under a
            // 150-pixel bottom bar.
            float boundsBottomPixels = (boundsBottom + one) * screenHeight;
            float two = 2;
            float verticesBottomPixels = (VertexUtils.INSTANCE.minYBuffer(vertexBuffer, 2) + one) * screenHeight / two;
            int bottom = FourPointRenderer.bottomInset;
            activity.updateOverlay(boundsBottomPixels / two < bottom || verticesBottomPixels < bottom);
        }
        // The viewport and the default framebuffer are set on every frame because exportBitmap
        // changes both.
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlMath.INSTANCE.setClearColor(lightColor);
        clear();
        ActivePointsDrawer background = backgroundRenderer;
        if (background != null) {
            background.updateBounds(bounds);
            background.draw();
        }
        drawTexture(null, true);
        ActiveRegionDrawer triangles = triangleRenderer;
        if (triangles != null) {
            // The triangles use the zoomed corners and the screen aspect, so they line up with the
            // drawn quad.
            triangles.updateRegion(bounds, renderCorners, (float) screenWidth / screenHeight);
            triangles.draw();
        }
        Corners provider = selectedCornersProvider;
        boolean[] corners = provider.getCorners();
        // Re-reads the selection each frame, so the circles follow changes without a separate
        // notification.
        reorderSelected(corners);
        ActivePointsShader circles = cornerCircleRenderer;
        if (circles != null) {
            circles.setSelected(selectedFlags);
            circles.setCorners(renderCorners, screenWidth, screenHeight);
            circles.draw();
        }
        // Both flags must be true: the grid's own visibility and the fade state kept by this
        // renderer.
        if (TouchGrid.isVisible() && gridVisible) {
            TouchGrid.alignGridWithBounds(fullBounds, FourPointRenderer.bottomInset, topInset);
            TouchGrid.draw();
        }
        // Runs after every layer has been issued for this frame.
        RenderHandler frameHandler = this.renderHandler;
        if (frameHandler != null) {
            frameHandler.onFrameDrawn();
        }
    }

    /**
     * onDrawFrame sets the viewport again to the screen size, so this mainly clears the new
     * surface.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        clear();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlMath glUtils = GlMath.INSTANCE;
        // The queried texture limit replaces the initial 4096 before loadImage passes it to
        // limitSize. Textures are created before the load so textureId exists at upload.
        maxTextureSize = glUtils.getMaxTextureSize();
        // The shader sources are loaded from the listed asset paths; drawTexture looks up its
        // uniforms and attributes by name in this program.
        programId = ShaderCompiler.compileProgramFromSource("shaders/4point/texture.vert", "shaders/4point/texture.frag");
        ActivePointsShader cornerShader = new ActivePointsShader(ContextCompat.getColor(getSurfaceContext(),
                R.color.fourPointsCornerCircleColor));
        cornerCircleRenderer = cornerShader;
        if (cornerShader != null) {
            cornerShader.init();
        }
        backgroundRenderer = new ActivePointsDrawer();
        triangleRenderer = new ActiveRegionDrawer(ContextCompat.getColor(getSurfaceContext(), R.color.fourPointsCornerTriangleColor));
        // The grid is resized to the screen, replacing the surface size it was given at
        // construction.
        TouchGrid.setSurfaceSize(new FixedSurfaceSize(screenWidth, screenHeight));
        TouchGrid.createProgram();
        glUtils.setClearColor(lightColor);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        clear();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        createTextures();
        // This is the first load; a URI set earlier through setImageUri is already in place.
        loadImage();
    }

    public final boolean isShowingPreview() {
        return showingPreview;
    }

    public final boolean isUnsaved() {
        return (Boolean) unsavedDelegate.getValue(this, delegatedProperties[10]);
    }

    /**
     * Inverse of denormalize without the limit ratio: the inset offset is removed, then both axes
     * are expressed in units of the fit span. Example: on a 1080x2000 screen with span 1080 and
     * zero offset, y 0.54 becomes 1.0 and x is unchanged.
     */
    public final void normalize(float[] points) {
        float span = getFitSpan();
        int length = points.length;
        for (int i = 0; i < length; i++) {
            if (i % 2 == 0) {
                points[i] *= screenWidth / span;
            } else {
                points[i] = (points[i] - getVerticalOffset()) * screenHeight / span;
            }
        }
    }

    /**
     * Entries are stored normalized so they can be redrawn after the screen size changes.
     */
    public final void pushHistory() {
        getMHistory().add(new Quad(normalized(savedCorners)));
    }

    public final float[] normalized(float[] points) {
        float[] copy = points.clone();
        normalize(copy);
        return copy;
    }

    public final synchronized void resetCorners() {
        System.arraycopy(MirrorQuad.DEFAULT_CORNERS, 0, pendingCorners, 0, 8);
        // Ratio of surface aspect to image aspect. Below 1 the image is relatively wider, so y is
        // shrunk; otherwise x is shrunk by the inverse. Example: a 1080x1920 surface (0.5625) and
        // a 4000x3000 image (1.333) give 0.42, so y is scaled by 0.42. The GL width and height
        // must already be non-zero.
        float ratio = (float) surface.getWidth() / surface.getHeight() / ((float) getMGLWidth() / getMGLHeight());
        float one = 1;
        if (ratio < one) {
            VertexUtils.INSTANCE.scaleY(pendingCorners, 2, ratio);
        } else {
            VertexUtils.INSTANCE.scaleX(pendingCorners, 2, one / ratio);
        }
        VertexUtils math = VertexUtils.INSTANCE;
        // The quad is then shrunk evenly to fit between the bars. Available height = (height - top
        // - bottom) / height * 2. Example: 2000, 100 and 200 give 1.7, so a quad 2.0 tall is
        // scaled by 0.85 on both axes.
        float height = math.rangeY(pendingCorners, 2);
        float availableHeight = (float) (surface.getHeight() - topInset - bottomInset) / surface.getHeight() * 2;
        if (height > availableHeight) {
            math.scale(pendingCorners, 2, availableHeight / height);
        }
        // The offset is applied last, to the fitted quad, so the fit is centered between the bars.
        math.translateY(pendingCorners, 2, getVerticalOffset());
        // The fitted quad is committed and also written straight into vertexBuffer, so vertices
        // exist before prepareVertices runs.
        applyPendingCorners();
        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(pendingCorners);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Target of the "GridAlpha" animators in showGrid and the hide runnable.
     */
    public final void setGridAlpha(float value) {
        TouchGrid.setAlpha(value);
        requestRender();
    }

    public final boolean isGridVisible() {
        return gridVisible;
    }

    /**
     * Cancels a pending hide. If the grid is already fully visible nothing else changes; otherwise
     * it fades in from 0.
     */
    public final void showGrid() {
        handler.removeCallbacks(hideGridRunnable);
        if (viewState == Visibility.Visible) {
            return;
        }
        gridVisible = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "GridAlpha", new float[]{0.0F, 1.0F});
        animator.setDuration(fadeDurationMs);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewState = Visibility.Visible;
            }
        });
        // Set before start so that the end of a running fade-out finds a state other than
        // HidingInProgress and leaves the grid shown.
        viewState = Visibility.ShowingInProgress;
        animator.start();
    }

    /**
     * Gives hideGridRunnable access to the fade duration.
     */
    public static final class Companion {
        private Companion() {
        }

        public final long getFadeDuration() {
            return fadeDurationMs;
        }
    }
}
