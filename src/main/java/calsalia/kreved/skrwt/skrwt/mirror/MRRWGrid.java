/*
 * Draws an overlay grid with OpenGL ES 2.0, either as fine evenly spaced lines (sparse or dense)
 * under thicker rule-of-thirds bars, or, in Symmetry mode, through a MirrorGridRenderer.
 * alignGridWithBounds clips the caller's rect against pixel offsets, rebuilds all three vertex
 * buffers and passes the rect to the mirror renderer. draw then reads those buffers each frame.
 * Grid type and color live in state delegates so saveState and restoreState keep them, while the
 * RGBA array is recomputed from the color. createProgram must run with a current GL context before
 * draw.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.FixedSurfaceSize;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;
import android.os.Bundle;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

public final class MRRWGrid implements StateOwner {
    /**
     * Backing store for the grid type, read and written under PROPERTIES[0] so the state saver
     * keeps it.
     */
    private final StateDelegate gridTypeDelegate;
    /**
     * Holds the color under PROPERTIES[1]; only the enum is saved, so colorRgba is rebuilt from it
     * by applyGridColor.
     */
    private final StateDelegate gridColorDelegate;
    private FixedSurfaceSize surfaceSize;
    /**
     * When true, leaving Sparse while the color is Black hides the grid instead of entering
     * Symmetry.
     */
    private final boolean hideOnBlack;
    private int shaderProgram;
    /**
     * RGB of the current color; slot 3 is overwritten in every drawGridLines call with the frame's
     * alpha.
     */
    private final float[] colorRgba;
    /**
     * RGB stays black; drawn first as an offset, half-strength shadow under the main lines.
     */
    private final float[] shadowColor;
    /**
     * Caller bounds after the bottom and top offsets are applied; this rect is also handed to the
     * mirror renderer.
     */
    private final FloatRect clippedBounds;
    /**
     * clippedBounds further limited to the -1..1 range; all vertex buffers are built from it.
     */
    private final FloatRect gridBounds;
    private final FloatBuffer denseBuffer;
    private final FloatBuffer sparseBuffer;
    private final FloatBuffer thirdsBuffer;
    private final MirrorGridRenderer mirrorHelper;
    /**
     * Opacity multiplier applied at draw time, so changing it needs no buffer rebuild.
     */
    private float alpha;

    private GridType getGridType() {
        return (GridType) gridTypeDelegate.getValue(this, PROPERTIES[0]);
    }

    private void setGridType(GridType gridType) {
        gridTypeDelegate.setValue(this, PROPERTIES[0], gridType);
    }

    private GridColor getGridColor() {
        return (GridColor) gridColorDelegate.getValue(this, PROPERTIES[1]);
    }

    private void setGridColor(GridColor gridColor) {
        gridColorDelegate.setValue(this, PROPERTIES[1], gridColor);
    }

    /**
     * Symmetry counts as visible; only NoGrid draws nothing.
     */
    public boolean isVisible() {
        return getGridType() != GridType.NoGrid;
    }

    /**
     * With hideOnBlack false and starting at NoGrid with White, the cycle is NoGrid, Dense,
     * Sparse, Dense (Red), Sparse, Dense (Black), Sparse, Symmetry (White), NoGrid. The color
     * changes only when leaving Sparse.
     */
    public void toggleGridType() {
        switch (getGridType()) {
            case NoGrid:
                setGridType(GridType.Dense);
                break;
            case Dense:
                setGridType(GridType.Sparse);
                break;
            case Sparse:
                // The color is tested before cycleGridColor below changes it, so Black here is the
                // last color of its cycle.
                if (getGridColor() == GridColor.Black) {
                    if (hideOnBlack) {
                        setGridType(GridType.NoGrid);
                    } else {
                        setGridType(GridType.Symmetry);
                        // updateMirror pushes the crop only in Symmetry, so it has to run after
                        // the type is set.
                        updateMirror();
                    }
                } else {
                    setGridType(GridType.Dense);
                }

                cycleGridColor();
                break;
            case Symmetry:
                setGridType(GridType.NoGrid);
        }

    }

    private void cycleGridColor() {
        // Follows enum order: White, Red, Black, then back to White.
        int nextIndex = (getGridColor().ordinal() + 1) % GridColor.values().length;
        setGridColor(GridColor.values()[nextIndex]);
        applyGridColor();
    }

    public void alignGridWithBounds(FloatRect bounds, float bottomOffset, float topOffset) {
        clippedBounds.copyFrom(bounds);
        // Pixel offsets become the -1..1 vertical range. For example, height 1000 with
        // bottomOffset 200 gives bottomLimit -0.6, and topOffset 100 gives a top limit of 0.8.
        float topFraction = topOffset / (float) surfaceSize.getHeight();
        float bottomLimit = bottomOffset / (float) surfaceSize.getHeight() * 2.0F - 1.0F;
        // max and min only shrink the rect; edges already inside the limits are kept.
        clippedBounds.setBottom(Math.max(clippedBounds.getBottom(), bottomLimit));
        clippedBounds.setTop(Math.min(clippedBounds.getTop(), 1.0F - 2.0F * topFraction));
        updateGeometry(clippedBounds);
        updateMirror();
    }

    private void updateGeometry(FloatRect bounds) {
        gridBounds.copyFrom(bounds);
        // Keeps lines inside -1..1 on both axes even when the caller's rect extends past it.
        gridBounds.intersect(-1.0F, 1.0F, -1.0F, 1.0F);
        fillLines(SPARSE_LINE_COUNT, sparseBuffer, gridBounds);
        fillLines(DENSE_LINE_COUNT, denseBuffer, gridBounds);
        buildThirdsLines(gridBounds);
    }

    // Evenly spaced horizontal and vertical lines inside the bounds.
    private void fillLines(int lineCount, FloatBuffer buffer, FloatRect bounds) {
        // Writing from 0 lets each rebuild overwrite the same floats; the final rewind lets
        // glVertexAttribPointer read from the start.
        buffer.position(0);
        // Dividing by lineCount + 1 leaves the edges undrawn. With 8 lines over a width of 2 the
        // step is 2/9, so lines fall from left + 2/9 to left + 16/9.
        float stepX = bounds.getWidth() / (float) (lineCount + 1);
        float stepY = bounds.getHeight() / (float) (lineCount + 1);

        for (int i = 1; i <= lineCount; ++i) {
            float x = bounds.getLeft() + stepX * (float) i;
            float y = bounds.getBottom() + (float) i * stepY;
            // Eight floats per index: a horizontal segment at y, then a vertical one at x. So 8
            // lines fill the 64-float sparse buffer and 17 fill the 136-float dense one.
            VertexBuffers.INSTANCE.putFloats(buffer, bounds.getLeft(), y, bounds.getRight(), y, x, bounds.getBottom(), x, bounds.getTop());
        }

        buffer.position(0);
    }

    private void updateMirror() {
        // In other modes the mirror keeps its previous crop until Symmetry is entered again.
        if (getGridType() == GridType.Symmetry) {
            mirrorHelper.setCropBounds(clippedBounds);
        }

    }

    public void draw() {
        // Symmetry is drawn only by the mirror renderer, without fine or thirds lines.
        if (getGridType() == GridType.Symmetry) {
            mirrorHelper.draw();
        } else {
            if (getGridType() == GridType.NoGrid) {
                return;
            }

            GLES20.glUseProgram(shaderProgram);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending, needed because every pass draws with alpha below 1.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // The shadow pass is shifted by 1.5 over the surface size, positive in x and negative
            // in y, and drawn first so the main pass covers it.
            float shiftX = 1.5F / (float) surfaceSize.getWidth();
            float shiftY = -1.5F / (float) surfaceSize.getHeight();
            drawGridLines(shadowColor, 0.5F, shiftX, shiftY);
            drawGridLines(colorRgba, 1.0F, 0.0F, 0.0F);
        }

    }

    /**
     * Draws one pass: fine lines for Sparse or Dense, then the thirds quads. With alpha 1 the main
     * pass uses 0.4 for fine lines and 0.7 for thirds; the shadow pass uses 0.2 and 0.35.
     */
    private void drawGridLines(float[] color, float alphaFactor, float shiftX, float shiftY) {
        // Writing into the shared array means the alpha set by applyGridColor is always replaced
        // before it reaches the shader.
        color[3] = alpha * 0.4F * alphaFactor;
        int colorLocation = GLES20.glGetUniformLocation(shaderProgram, "vColor");
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(shaderProgram, "vShift"), shiftX, shiftY);
        int positionLocation = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        FloatBuffer buffer;
        // draw calls this only for Sparse or Dense, so one of these two branches always runs.
        if (getGridType() == GridType.Sparse) {
            GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, (Buffer) sparseBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
            buffer = sparseBuffer;
            // Each vertex is two floats: sparse 64 / 2 = 32 vertices,
            // dense 136 / 2 = 68.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, buffer.capacity() / 2);
        } else if (getGridType() == GridType.Dense) {
            GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, (Buffer) denseBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
            buffer = denseBuffer;
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, buffer.capacity() / 2);
        }

        // Thirds bars reuse the same uniform location and shift, but are drawn stronger than the
        // fine lines.
        color[3] = alpha * 0.7F * alphaFactor;
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, (Buffer) thirdsBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Four quads of six vertices give 24, which fills the 48 floats of
        // thirdsBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 24);
    }

    // Thick rule-of-thirds lines, built as quads.
    private void buildThirdsLines(FloatRect bounds) {
        // For example, width 1000 gives 0.003, so each vertical bar is 0.006 wide in bounds units.
        // The size used is the one current when alignGridWithBounds last ran.
        float halfThicknessX = LINE_THICKNESS / (float) surfaceSize.getWidth() * 0.5F;
        float halfThicknessY = LINE_THICKNESS / (float) surfaceSize.getHeight() * 0.5F;
        // clear rewinds to 0 and resets the limit, so the four quads overwrite the previous ones.
        thirdsBuffer.clear();
        float stepX = bounds.getWidth() / 3.0F;
        float stepY = bounds.getHeight() / 3.0F;

        // i = 1 and 2 give the one-third and two-thirds positions. Each pass adds a full-width
        // horizontal bar and a full-height vertical bar.
        for (int i = 1; i <= 2; ++i) {
            float x = bounds.getLeft() + (float) i * stepX;
            float y = bounds.getBottom() + (float) i * stepY;
            VertexBuffers.INSTANCE.putQuad(thirdsBuffer, bounds.getLeft(), bounds.getRight(), y - halfThicknessY, y + halfThicknessY);
            VertexBuffers.INSTANCE.putQuad(thirdsBuffer, x - halfThicknessX, x + halfThicknessX, bounds.getBottom(), bounds.getTop());
        }

        thirdsBuffer.position(0);
    }

    @Override
    public void saveState(Bundle outState) {
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Only the enum is restored, so the RGB array is recomputed from it.
        StateOwner.DefaultImpls.restoreState(this, savedInstanceState);
        applyGridColor();
    }

    /**
     * Must run before draw, which binds shaderProgram; it also compiles the mirror renderer's
     * programs.
     */
    public void createProgram() {
        shaderProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.mrrw_grid_fragment);
        mirrorHelper.loadPrograms();
    }

    private void applyGridColor() {
        switch (getGridColor()) {
            case White:
                colorRgba[0] = 1.0F;
                colorRgba[1] = 1.0F;
                colorRgba[2] = 1.0F;
                colorRgba[3] = 1.0F;
                break;
            case Black:
                colorRgba[0] = 0.0F;
                colorRgba[1] = 0.0F;
                colorRgba[2] = 0.0F;
                colorRgba[3] = 1.0F;
                break;
            case Red:
                colorRgba[0] = 0.6796875F;
                colorRgba[1] = 0.19921875F;
                colorRgba[2] = 0.04296875F;
                colorRgba[3] = 1.0F;
        }

    }

    public MRRWGrid(FixedSurfaceSize mSurfaceSize, GridType gridType, boolean hideOnBlack) {
        surfaceSize = mSurfaceSize;
        this.hideOnBlack = hideOnBlack;
        gridTypeDelegate = createState(gridType);
        gridColorDelegate = createState(GridColor.White);
        // These values are replaced by applyGridColor at the end of the constructor.
        colorRgba = new float[]{1.0F, 0.0F, 0.0F, 0.5F};
        shadowColor = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
        clippedBounds = new FloatRect();
        gridBounds = new FloatRect();
        // Sizes match the geometry: 17 and 8 lines at eight floats each, and four thirds quads at
        // 12 floats each.
        denseBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(136);
        sparseBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(64);
        thirdsBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(48);
        mirrorHelper = new MirrorGridRenderer(surfaceSize);
        alpha = 1.0F;
        applyGridColor();
    }

    // Kotlin default-argument constructor.
    public MRRWGrid(FixedSurfaceSize mSurfaceSize, GridType gridType, boolean hideOnBlack, int mask, DefaultConstructorMarker marker) {
        // Bit 2 defaults gridType to NoGrid, and bit 4 defaults hideOnBlack to false.
        this(mSurfaceSize, (mask & 2) != 0 ? GridType.NoGrid : gridType, (mask & 4) != 0 ? false : hideOnBlack);
    }

    // Kotlin default-argument bridge for alignGridWithBounds.
    public static void alignGridWithBounds$default(MRRWGrid grid, FloatRect bounds, float bottomOffset, float topOffset, int mask, Object unused) {
        // With topOffset 0 the top limit is 1.0, so only the bottom offset and the -1..1 clamp
        // restrict the grid.
        if ((mask & 4) != 0) {
            topOffset = 0.0F;
        }

        grid.alignGridWithBounds(bounds, bottomOffset, topOffset);
    }

    /**
     * draw uses the new size for the shadow shift at once, but thirds thickness and offset limits
     * change only after the next alignGridWithBounds.
     */
    public void setSurfaceSize(FixedSurfaceSize newSurfaceSize) {
        surfaceSize = newSurfaceSize;
        mirrorHelper.setSurfaceSize(newSurfaceSize);
    }

    /**
     * Forwarded so Symmetry mode fades the same way as the line grid.
     */
    public void setAlpha(float newAlpha) {
        alpha = newAlpha;
        mirrorHelper.setAlpha(newAlpha);
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T value) {
        return StateOwner.DefaultImpls.nullableState(this, value);
    }

    /**
     * Property keys for the two state delegates: index 0 is the grid type, 1 the color.
     */
    static final KProperty[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWGrid.class, "mGridType", "getMGridType()Laccky/kreved/skrwt/skrwt/mrrw/MRRWGrid$GridType;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWGrid.class, "mGridColor", "getMGridColor()Laccky/kreved/skrwt/skrwt/mrrw/MRRWGrid$GridColor;", 0))};
    /**
     * Each line yields eight floats, and denseBuffer and sparseBuffer are sized to match these
     * counts.
     */
    private static final int DENSE_LINE_COUNT = 17;
    private static final int SPARSE_LINE_COUNT = 8;
    private static final int COORDS_PER_VERTEX = 2;
    /**
     * Thirds bar thickness, divided by the surface size in buildThirdsLines.
     */
    private static final float LINE_THICKNESS = 6.0F;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static enum GridType {
        Sparse,
        Dense,
        Symmetry,
        NoGrid;
    }

    /**
     * Declaration order sets the cycle used by cycleGridColor.
     */
    public static enum GridColor {
        White,
        Red,
        Black;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
