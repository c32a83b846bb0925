/*
 * Draws a guide grid over a crop region with OpenGL ES 2.0, and keeps its type, color and
 * visibility in state delegates that are saved to and restored from a Bundle. The crop arrives in
 * two steps: setCropQuad converts the quad from normalized coordinates to surface pixels, then
 * updateCropBounds clamps the bounds and rebuilds every line buffer from that quad, so the quad
 * should be set first. draw asks shouldDrawGrid whether to show the grid, then either hands the
 * Symmetry type to a CropOverlayRenderer or renders a shadow pass and a colored pass with its own
 * program. initProgram needs a current GL context before the first draw.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.ToolHost;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;
import calsalia.kreved.skrwt.skrwt.exif.VertexUtils;

import android.opengl.GLES20;
import android.os.Bundle;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class GridOverlay implements StateOwner {
    // Property references for the state delegates: grid type, grid color, grid visibility
    static final KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(GridOverlay.class, "mGridType", "getMGridType()Laccky/kreved/skrwt/skrwt/gl/Grid$GridType;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(GridOverlay.class, "mGridColor", "getMGridColor()Laccky/kreved/skrwt/skrwt/gl/Grid$GridColor;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(GridOverlay.class, "mShowGrid", "getMShowGrid()Z", 0))};
    /**
     * Two floats (x, y) per vertex, in every line buffer and in cropQuad.
     */
    private static final int coordsPerVertex;
    /**
     * Band thickness in the same units as the surface size; buildSymmetryLines divides it by width
     * and height.
     */
    private static final float lineWidth;
    /**
     * Inner lines per axis for each density; each line pair takes 8 floats, so 35, 17 and 8 give
     * buffers of 280, 136 and 64 floats.
     */
    private static final int superDenseCount;
    private static final int denseCount;
    private static final int sparseCount;
    /**
     * Shader program id, 0 until initProgram runs.
     */
    private int program;
    /**
     * Null until setToolProvider; while null, shouldDrawGrid goes only by the saved visibility.
     */
    private ToolHost toolProvider;
    private final SurfaceSize surfaceSize;
    /**
     * Colored-pass color filled by applyGridColor; drawGrid overwrites its alpha on every pass.
     */
    private final float lineColor[];
    /**
     * All-zero color for the offset shadow pass drawn beneath the colored lines.
     */
    private final float backgroundColor[];
    /**
     * Four x,y vertices in surface pixels, written by setCropQuad and uploaded as the cropQuad
     * uniform.
     */
    private final float cropQuad[];
    private final FloatRect cropBounds;
    /**
     * First four coords of the clamped crop bounds, uploaded as the uCropBounds uniform.
     */
    private final float uCropBounds[];
    /**
     * Reused scratch rect holding the normalized, clipped area the grid covers.
     */
    private final FloatRect scratchBounds;
    private final FloatBuffer superDenseBuffer;
    private final FloatBuffer denseBuffer;
    private final FloatBuffer sparseBuffer;
    private final FloatBuffer symmetryBuffer;
    private final StateDelegate gridType;
    private final StateDelegate gridColor;
    private final CropOverlayRenderer symmetry;
    /**
     * Multiplies every alpha set in drawGrid; stays 1 until setZoom.
     */
    private float zoom;
    private final StateDelegate showGrid;
    public static final Companion Companion = new Companion(null);

    public GridOverlay(SurfaceSize mSurfaceSize) {
        Intrinsics.checkNotNullParameter(mSurfaceSize, "mSurfaceSize");
        this.surfaceSize = mSurfaceSize;
        this.lineColor = new float[]{1.0f, 0f, 0f, 0.5f};
        this.backgroundColor = new float[]{0f, 0f, 0f, 0f};
        this.cropQuad = new float[8];
        this.cropBounds = new FloatRect();
        this.uCropBounds = new float[4];
        this.scratchBounds = new FloatRect();
        this.superDenseBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(superDenseCount * 8);
        this.denseBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(denseCount * 8);
        this.sparseBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(sparseCount * 8);
        // 48 floats hold the four band quads as 24 two-coordinate vertices, matching the 24-vertex
        // triangle draw.
        this.symmetryBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(48);
        this.gridType = createState(GridType.Dense);
        this.gridColor = createState(GridColor.White);
        this.symmetry = new CropOverlayRenderer(mSurfaceSize);
        this.zoom = 1.0f;
        this.showGrid = createState(false);

        // The color state must exist before this call, because applyGridColor reads it to fill
        // lineColor.
        applyGridColor();
    }

    /**
     * Uploads the uniforms and draws one pass: first the selected density's lines, then the thirds
     * bands from symmetryBuffer. Alpha is zoom times a fixed factor times the pass alpha; for
     * example, zoom 1 and alpha 1 give 0.4 for the lines.
     */
    private final void drawGrid(float[] color, float alpha, float shiftX, float shiftY) {
        color[3] = zoom * 0.4f * alpha;
        int colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        int cropQuadHandle = GLES20.glGetUniformLocation(program, "cropQuad");
        GLES20.glUniform1fv(cropQuadHandle, cropQuad.length, cropQuad, 0);

        int cropBoundsHandle = GLES20.glGetUniformLocation(program, "uCropBounds");
        GLES20.glUniform1fv(cropBoundsHandle, uCropBounds.length, uCropBounds, 0);

        int shiftHandle = GLES20.glGetUniformLocation(program, "vShift");
        GLES20.glUniform2f(shiftHandle, shiftX, shiftY);

        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

        FloatBuffer gridBuffer;
        // capacity / 2 turns a float count into a vertex count; for example, Sparse has 64 floats,
        // giving 32 vertices and 16 lines.
        switch (getGridType()) {
            case SuperDense:
                GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex,
                        GLES20.GL_FLOAT, false, 0, superDenseBuffer);
                GLES20.glEnableVertexAttribArray(positionHandle);
                gridBuffer = superDenseBuffer;
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, gridBuffer.capacity() / 2);
                break;
            case Dense:
                GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex,
                        GLES20.GL_FLOAT, false, 0, denseBuffer);
                GLES20.glEnableVertexAttribArray(positionHandle);
                gridBuffer = denseBuffer;
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, gridBuffer.capacity() / 2);
                break;
            case Sparse:
                GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex,
                        GLES20.GL_FLOAT, false, 0, sparseBuffer);
                GLES20.glEnableVertexAttribArray(positionHandle);
                gridBuffer = sparseBuffer;
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, gridBuffer.capacity() / 2);
                break;
            default:
                break;
        }

        // The bands use factor 0.7 instead of 0.4, so at zoom 1 they reach 0.7 in the colored pass
        // and 0.35 in the shadow pass.
        color[3] = zoom * 0.7f * alpha;
        GLES20.glUniform4fv(colorHandle, 1, color, 0);
        GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT,
                false, 0, symmetryBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 24);
    }

    /**
     * Intersects the bounds derived from cropQuad with the given pixel bounds, converts the result
     * to normalized coordinates and clips it to [-1,1]. It then refills all three density buffers
     * and the bands, so switching density needs no rebuild.
     */
    private final void buildGridVertices(FloatRect bounds) {
        VertexUtils.INSTANCE.fitBounds(scratchBounds, cropQuad, coordsPerVertex);
        scratchBounds.intersect(bounds);
        scratchBounds.toNormalized(surfaceSize);
        scratchBounds.intersect(-1f, 1f, -1f, 1f);
        fillGridLines(sparseCount, sparseBuffer, scratchBounds);
        fillGridLines(denseCount, denseBuffer, scratchBounds);
        fillGridLines(superDenseCount, superDenseBuffer, scratchBounds);
        buildSymmetryLines(scratchBounds);
    }

    // Two horizontal and two vertical bands that split the bounds into thirds
    private final void buildSymmetryLines(FloatRect bounds) {
        // Half band thickness in normalized units per axis; for example, 0.5 * 6 / 1080 ≈ 0.00278
        // on a 1080-wide surface. The buffer is cleared first and rewound at the end so drawing
        // reads from float 0.
        float halfHorizontal = 0.5f * (lineWidth / surfaceSize.getWidth());
        float halfVertical = 0.5f * (lineWidth / surfaceSize.getHeight());
        ((Buffer) symmetryBuffer).clear();
        // Splits the area into thirds: over bounds -1..1 the step is 2/3, which puts lines at -1/3
        // and 1/3.
        float horizontalStep = bounds.getWidth() / 3;
        float verticalStep = bounds.getHeight() / 3;

        // Each pass adds one horizontal band across the full width and one vertical band across
        // the full height, four quads in all.
        for (int i = 1; i <= 2; i++) {
            float vertical = bounds.getLeft() + i * horizontalStep;
            float horizontal = bounds.getBottom() + i * verticalStep;
            VertexBuffers.INSTANCE.putQuad(symmetryBuffer, -1f, 1f,
                    horizontal - halfVertical, horizontal + halfVertical);
            VertexBuffers.INSTANCE.putQuad(symmetryBuffer,
                    vertical - halfHorizontal, vertical + halfHorizontal,
                    -1f, 1f);
        }
        ((Buffer) symmetryBuffer).position(0);
    }

    /**
     * Writes gridLines evenly spaced horizontal and vertical lines strictly inside the bounds,
     * leaving out the edges. With 8 lines over a width of 2, the step is 2/9 and i runs from 1 to
     * 8. Each step writes 8 floats, which fills the 64-float Sparse buffer exactly.
     */
    private final void fillGridLines(int gridLines, FloatBuffer buffer, FloatRect bounds) {
        ((Buffer) buffer).position(0);
        float wStep = bounds.getWidth() / (gridLines + 1);
        float hStep = bounds.getHeight() / (gridLines + 1);

        for (int i = 1; i < gridLines + 1; i++) {
            float w = bounds.getLeft() + wStep * i;
            float h = bounds.getBottom() + hStep * i;
            VertexBuffers.INSTANCE.putFloats(buffer,
                    bounds.getLeft(), h, bounds.getRight(), h,
                    w, bounds.getBottom(), w, bounds.getTop());
        }
        ((Buffer) buffer).position(0);
    }

    /**
     * The accessors below go through the delegates, so reads and writes are the values saved and
     * restored with the Bundle.
     */
    private final GridColor getGridColor() {
        return (GridColor) gridColor.getValue(this, delegates[1]);
    }

    private final GridType getGridType() {
        return (GridType) gridType.getValue(this, delegates[0]);
    }

    private final boolean getShowGrid() {
        return ((Boolean) showGrid.getValue(this, delegates[2])).booleanValue();
    }

    private final void setGridColor(GridColor gridColor) {
        this.gridColor.setValue(this, delegates[1], gridColor);
    }

    private final void setGridType(GridType gridType) {
        this.gridType.setValue(this, delegates[0], gridType);
    }

    private final void setShowGrid(boolean z) {
        showGrid.setValue(this, delegates[2], Boolean.valueOf(z));
    }

    /**
     * Advances in declaration order and wraps: Green, at ordinal 2, becomes (2+1)%3 = 0, which is
     * White. It then refreshes lineColor.
     */
    private final void cycleGridColor() {
        int nextOrdinal = (getGridColor().ordinal() + 1) % GridColor.values().length;
        setGridColor(GridColor.values()[nextOrdinal]);
        applyGridColor();
    }

    /**
     * Must rerun whenever the stored color changes; the constructor, cycleGridColor and
     * restoreState all call it. It writes fixed RGB values with full alpha.
     */
    private final void applyGridColor() {
        switch (getGridColor()) {
            case White:
                lineColor[0] = 1.0f;
                lineColor[1] = 1.0f;
                lineColor[2] = 1.0f;
                lineColor[3] = 1.0f;
                return;
            case Red:
                lineColor[0] = 0.6796875f;
                lineColor[1] = 0.19921875f;
                lineColor[2] = 0.04296875f;
                lineColor[3] = 1.0f;
                return;
            case Green:
                lineColor[0] = 0.0f;
                lineColor[1] = 0.98046875f;
                lineColor[2] = 0.25390625f;
                lineColor[3] = 1.0f;
                return;
            default:
                return;
        }
    }

    /**
     * NoGrid always hides the grid. With no host, or no current tool, the saved visibility
     * decides. Otherwise the rotation, Stretch and Lens tools force the grid on, Vignette and Crop
     * force it off, and other tools use the saved visibility.
     */
    public final boolean shouldDrawGrid() {
        boolean drawGrid;

        if (getGridType() == GridType.NoGrid) {
            return false;
        }

        if (toolProvider == null) {
            return getShowGrid();
        }

        ToolHost toolSource = toolProvider;
        Tool tool = toolSource != null ? toolSource.getCurrentTool() : null;
        if (tool != null) {
            switch (tool) {
                case Rotx:
                case Roty:
                case Rotz:
                case Stretch:
                case Lens:
                    drawGrid = true;
                    break;
                case Vignette:
                case Crop:
                    drawGrid = false;
                    break;
                default:
                    drawGrid = getShowGrid();
                    break;
            }
        } else {
            drawGrid = getShowGrid();
        }
        return drawGrid;
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T t) {
        return StateOwner.DefaultImpls.nullableState(this, t);
    }

    /**
     * Does nothing while shouldDrawGrid is false. For Symmetry, the separate renderer draws from
     * the pixel quad and bounds instead of this class's program.
     */
    public final void draw() {
        if (shouldDrawGrid()) {
            if (getGridType() == GridType.Symmetry) {
                symmetry.draw(cropQuad, uCropBounds);
            } else {
                // Draws to the default framebuffer with alpha blending. The black shadow pass is
                // shifted first and the colored pass is drawn unshifted; on a 1080x1920 surface
                // the shift is about (0.00139, -0.00078).
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glUseProgram(program);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                float shiftX = 1.5f / surfaceSize.getWidth();
                float shiftY = -1.5f / surfaceSize.getHeight();
                drawGrid(backgroundColor, 0.5f, shiftX, shiftY);
                drawGrid(lineColor, 1f, 0f, 0f);
            }
        }
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    @Override
    public final void saveState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    /**
     * Compiles the grid shaders and the symmetry renderer's programs; run this with a current GL
     * context before draw.
     */
    public final void initProgram() {
        program = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.grid_fragment);
        symmetry.initPrograms();
    }

    @Override
    public final void restoreState(Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
        StateOwner.DefaultImpls.restoreState(this, savedInstanceState);
        // lineColor is not part of the saved state, so it is rebuilt from the restored color.
        applyGridColor();
    }

    /**
     * The zoom scales the grid alphas in drawGrid and is also passed to the symmetry renderer as
     * its overlay alpha.
     */
    public final void setZoom(float zoom) {
        this.zoom = zoom;
        symmetry.setOverlayAlpha(zoom);
    }

    /**
     * Copies the quad into cropQuad in reordered form, then maps x from [-1,1] to [0,width] and y
     * to [0,height] as (v+1)*size/2. For example, x = 0 on a 1080-wide surface becomes 540.
     */
    public final void setCropQuad(float[] vertices, int vertexStride) {
        Intrinsics.checkNotNullParameter(vertices, "vertices");
        GlMath.INSTANCE.reorderQuad(vertices, vertexStride, cropQuad, coordsPerVertex);
        VertexUtils.INSTANCE.translate(cropQuad, coordsPerVertex, 1f, 1f);
        VertexUtils.INSTANCE.scaleX(cropQuad, coordsPerVertex, surfaceSize.getWidth() / 2);
        VertexUtils.INSTANCE.scaleY(cropQuad, coordsPerVertex, surfaceSize.getHeight() / 2);
    }

    /**
     * Showing the grid is ignored under NoGrid; hiding it is always stored.
     */
    public final void setGridVisible(boolean show) {
        if (show && getGridType() == GridType.NoGrid) {
            return;
        }
        setShowGrid(show);
    }

    public final void setToolProvider(ToolHost toolProvider) {
        Intrinsics.checkNotNullParameter(toolProvider, "toolProvider");
        this.toolProvider = toolProvider;
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return StateOwner.DefaultImpls.createState(this, value);
    }

    /**
     * Cycles SuperDense → Dense → Sparse → SuperDense, and each exit from Sparse advances the
     * color. If the color is Green at that point, Sparse goes to Symmetry instead, then to NoGrid,
     * then back to SuperDense. Starting from Dense and White, the color becomes Red, then Green,
     * then White on reaching Symmetry.
     */
    public final void cycleGridType() {
        switch (getGridType()) {
            case Sparse:
                if (getGridColor() == GridColor.Green) {
                    setGridType(GridType.Symmetry);
                    // Called after setGridType, because updateSymmetry acts only once the type is
                    // already Symmetry.
                    updateSymmetry();
                } else {
                    setGridType(GridType.SuperDense);
                }
                cycleGridColor();
                return;
            case Dense:
                setGridType(GridType.Sparse);
                return;
            case SuperDense:
                setGridType(GridType.Dense);
                return;
            case Symmetry:
                setGridType(GridType.NoGrid);
                return;
            case NoGrid:
                setGridType(GridType.SuperDense);
                return;
            default:
                return;
        }
    }

    /**
     * Clamps the bottom up to at least Range.getMax() and the top down to the surface height.
     * Because the rebuild reads cropQuad, call setCropQuad before this for the grid to match.
     */
    public final void updateCropBounds(FloatRect scaledCropBounds) {
        Intrinsics.checkNotNullParameter(scaledCropBounds, "scaledCropBounds");
        this.cropBounds.copyFrom(scaledCropBounds);
        float viewHeight = surfaceSize.getHeight();
        // Keep the vertical extent inside the visible area
        this.cropBounds.setBottom(Math.max(this.cropBounds.getBottom(), Range.getMax()));
        this.cropBounds.setTop(Math.min(this.cropBounds.getTop(), viewHeight));
        // Only four coords are copied, matching the length of uCropBounds.
        System.arraycopy(this.cropBounds.getCoords(), 0, uCropBounds, 0, 4);
        buildGridVertices(this.cropBounds);
        updateSymmetry();
    }

    /**
     * Passes the pixel crop to the symmetry renderer only while Symmetry is selected; entering
     * that type through cycleGridType refreshes it without waiting for new bounds.
     */
    public final void updateSymmetry() {
        if (getGridType() == GridType.Symmetry) {
            symmetry.updateCrop(cropQuad, cropBounds);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Declaration order sets the cycle that cycleGridColor follows.
     */
    public enum GridColor {
        White,
        Red,
        Green
    }

    /**
     * cycleGridType switches on each value explicitly, so reordering these values does not change
     * the cycle.
     */
    public enum GridType {
        Sparse,
        Dense,
        SuperDense,
        Symmetry,
        NoGrid
    }

    static {
        coordsPerVertex = 2;
        lineWidth = 6.0f;
        superDenseCount = 35;
        denseCount = 17;
        sparseCount = 8;
    }
}
