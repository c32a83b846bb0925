/*
 * Draws a guide grid over the current crop area with OpenGL ES 2.0: dense or sparse thin lines
 * plus bold bars at the thirds. When the Symmetry type is selected it hands drawing to a
 * SymmetryGrid instead. Callers set the crop quad with setGridCroppingQuad and the pixel bounds
 * with updateCropBounds, which rebuilds every vertex buffer. draw then renders a dark offset
 * shadow pass followed by the coloured pass, so reinitProgram must have created the shader program
 * on the GL thread first. switchState cycles type and colour, both are persisted through a Bundle,
 * and the active tool can override visibility.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.Bars;
import calsalia.kreved.skrwt.skrwt.IToolProvider;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;
import calsalia.kreved.skrwt.skrwt.gl.utils.VertexArrayUtils;

import android.opengl.GLES20;
import android.os.Bundle;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_LINES;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;

public class Grid {

    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreState; the two methods
     * must use the same keys.
     */
    public static final String KEY_GRID_TYPE = "grid_type";
    public static final String KEY_GRID_COLOR = "grid_color";
    public static final String KEY_GRID_SHOW = "grid_show";
    /**
     * Half-width of a bold bar is GRID_BOLD_SIZE/width*0.5 clip units, so each bar is about 3
     * pixels wide when the viewport matches the surface.
     */
    public static final float GRID_BOLD_SIZE = 6f;
    /**
     * Interior lines per direction: 8 lines split the area into 9 cells and 17 lines into 18.
     */
    public static final int SPARSE_NUMBER = 8, DENSE_NUMBER = 17;
    /**
     * Each vertex is an x,y pair, so a buffer's capacity divided by this is the vertex count given
     * to glDrawArrays; SymmetryGrid relies on it too.
     */
    static final int COORDS_PER_VERTEX = 2;
    /**
     * Only the RGB slots come from updateColorArray; drawGrid overwrites the alpha slot on every
     * pass.
     */
    private float[] mColor = new float[]{1f, 0f, 0f, 0.5f};
    /**
     * Black shadow colour, whose alpha is likewise set inside drawGrid.
     */
    private float[] mAuxColor = new float[]{0f, 0f, 0f, 0f};
    private FloatBuffer mDenseBuffer, mSparseBuffer, mBoldsBuffer;
    private int mProgram;
    private GridType mGridType;
    private GridColor mGridColor;
    /**
     * Four crop-quad corners as x,y pairs in surface pixels; they are also sent to the shaders as
     * cropQuad.
     */
    private float[] mCropVertices = new float[8];
    private Bounds mCropBounds = new Bounds(), mTempBounds = new Bounds();
    /**
     * The clamped crop bounds sent as the uCropBounds uniform; SymmetryGrid receives this same
     * array.
     */
    private float[] mFinalCropBounds = new float[4];
    private float mAlpha = 1f;
    private ISizeProvider mSurfaceSize;
    private SymmetryGrid mSymmetryGrid;
    private boolean mShowGrid = false;
    private IToolProvider mToolProvider;

    /**
     * Buffer sizes must match what the generators write: dense 17 steps × 8 floats = 136, sparse 8
     * × 8 = 64, and bolds 24 vertices × 2 = 48. Defaults are Dense and White.
     */
    public Grid(ISizeProvider surfaceSize) {
        mSurfaceSize = surfaceSize;
        mGridType = GridType.Dense;
        mGridColor = GridColor.White;
        updateColorArray();
        mDenseBuffer = BufferUtils.allocateFloats(DENSE_NUMBER * 4 * COORDS_PER_VERTEX);
        mSparseBuffer = BufferUtils.allocateFloats((2 + 2) * SPARSE_NUMBER * COORDS_PER_VERTEX);
        mBoldsBuffer = BufferUtils.allocateFloats(4 * 3 * 2 * COORDS_PER_VERTEX);
        mSymmetryGrid = new SymmetryGrid(mSurfaceSize);
    }

    /**
     * One pass draws the thin lines at alpha mAlpha × 0.4 × gridAlpha, then the bold bars at 0.7.
     * The shadow pass uses gridAlpha 0.5, giving 0.2 and 0.35 at full mAlpha. The alpha of the
     * passed array is changed in place.
     */
    private void drawGrid(final float[] gridColor, final float gridAlpha, float vShiftX, float vShiftY) {
        gridColor[3] = mAlpha * 0.4f * gridAlpha;
        int vColor = glGetUniformLocation(mProgram, "vColor");
        glUniform4fv(vColor, 1, gridColor, 0);
        GLES20.glUniform1fv(glGetUniformLocation(mProgram, "cropQuad"), mCropVertices.length, mCropVertices, 0);
        GLES20.glUniform1fv(glGetUniformLocation(mProgram, "uCropBounds"), mFinalCropBounds.length, mFinalCropBounds, 0);
        GLES20.glUniform2f(glGetUniformLocation(mProgram, "vShift"), vShiftX, vShiftY);

        int vPosition = glGetAttribLocation(mProgram, "vPosition");
        if (mGridType == GridType.Sparse) {
            glVertexAttribPointer(vPosition, COORDS_PER_VERTEX, GL_FLOAT, false, 0, mSparseBuffer);
            glEnableVertexAttribArray(vPosition);
            // Vertex count is floats / 2, so 64 floats give 32 vertices, which is 16 line
            // segments.
            glDrawArrays(GL_LINES, 0, mSparseBuffer.capacity() / 2);
        } else if (mGridType == GridType.Dense) {
            glVertexAttribPointer(vPosition, COORDS_PER_VERTEX, GL_FLOAT, false, 0, mDenseBuffer);
            glEnableVertexAttribArray(vPosition);
            glDrawArrays(GL_LINES, 0, mDenseBuffer.capacity() / 2);
        }

        // The bold bars reuse the vColor location and repoint vPosition at the bolds buffer. Their
        // 24 vertices are four rectangles of two triangles each.
        gridColor[3] = mAlpha * 0.7f * gridAlpha;
        glUniform4fv(vColor, 1, gridColor, 0);
        glVertexAttribPointer(vPosition, COORDS_PER_VERTEX, GL_FLOAT, false, 0, mBoldsBuffer);
        glEnableVertexAttribArray(vPosition);
        glDrawArrays(GL_TRIANGLES, 0, 4 * 3 * 2);
    }

    /**
     * The area starts as the quad's bounding box, narrowed by the given pixel bounds, converted
     * with scaleDownWithSize and narrowed again to -1..1. The work happens in mTempBounds, so
     * mCropBounds keeps its pixel values.
     */
    private void generateGridVertices(Bounds bounds) {
        VertexArrayUtils.getBounds(mTempBounds, mCropVertices, COORDS_PER_VERTEX);
        mTempBounds.findMinBounds(bounds);
        mTempBounds.scaleDownWithSize(mSurfaceSize);
        mTempBounds.findMinBounds(-1f, 1f, -1f, 1f);
        generateVerticesScaled(SPARSE_NUMBER, mSparseBuffer, mTempBounds);
        generateVerticesScaled(DENSE_NUMBER, mDenseBuffer, mTempBounds);
        generateScaledBoldsBuffer(mTempBounds);
    }

    /**
     * Bars are centred at one and two thirds of the area. For bounds -1..1, dx = 2/3, so the
     * vertical bars sit at x = -1/3 and 1/3. Each bar runs across the whole -1..1 range, not only
     * the area.
     */
    private void generateScaledBoldsBuffer(Bounds bounds) {
        float bx = GRID_BOLD_SIZE / mSurfaceSize.getWidth() * 0.5f;
        float by = GRID_BOLD_SIZE / mSurfaceSize.getHeight() * 0.5f;

        mBoldsBuffer.clear();

        int numberOfGridPieces = 3;
        float dx = bounds.getWidth() / numberOfGridPieces;
        float dy = bounds.getHeight() / numberOfGridPieces;
        for (int i = 1; i <= numberOfGridPieces - 1; i++) {
            float x = bounds.left + i * dx;
            float y = bounds.bottom + i * dy;
            BufferUtils.addRectangleToBuffer(mBoldsBuffer, -1f, 1f, y - by, y + by);
            BufferUtils.addRectangleToBuffer(mBoldsBuffer, x - bx, x + bx, -1f, 1f);
        }
        // Rewind so glVertexAttribPointer reads from the first float.
        mBoldsBuffer.position(0);
    }

    /**
     * Splits the bounds into gridPieces+1 cells and writes one horizontal and one vertical segment
     * per interior step, edge to edge. With 8 pieces over width 2 the step is 2/9, putting lines
     * at -1+2/9, -1+4/9 and so on. The buffer capacity must equal gridPieces × 8 floats.
     */
    private void generateVerticesScaled(final int gridPieces, final FloatBuffer buffer, final Bounds bounds) {
        buffer.position(0);
        int amountOfPieces = gridPieces + 1;

        float longStepX = bounds.getWidth() / amountOfPieces;
        float longStepY = bounds.getHeight() / amountOfPieces;

        for (int i = 1; i < amountOfPieces; i++) {
            float x = bounds.left + i * longStepX;
            float y = bounds.bottom + i * longStepY;
            BufferUtils.putAllToBuffer(buffer, bounds.left, y, bounds.right, y, x, bounds.bottom, x, bounds.top);
        }
        buffer.position(0);
    }

    /**
     * Advances in declaration order White → Red → Black and wraps back to White.
     */
    private void setNextColor() {
        int next = (mGridColor.ordinal() + 1) % GridColor.values().length;
        mGridColor = GridColor.values()[next];
        updateColorArray();
    }

    /**
     * A null mGridColor makes this switch throw NullPointerException.
     */
    private void updateColorArray() {
        switch (mGridColor) {
            case Red:
                mColor[0] = 0.6796875f;
                mColor[1] = 0.19921875f;
                mColor[2] = 0.04296875f;
                mColor[3] = 1.0f;
                break;
            case Black:
                mColor[0] = 0.0f;
                mColor[1] = 0.0f;
                mColor[2] = 0.0f;
                mColor[3] = 1.0f;
                break;
            case White:
                mColor[0] = 1.0f;
                mColor[1] = 1.0f;
                mColor[2] = 1.0f;
                mColor[3] = 1.0f;
                break;
        }

    }

    /**
     * Draws only when willShowGrid allows it. Otherwise it draws into the default framebuffer with
     * standard alpha blending, shadow first so the coloured lines land on top.
     */
    public void draw() {
        if (willShowGrid()) {
            if (mGridType == GridType.Symmetry) {
                mSymmetryGrid.draw(mCropVertices, mFinalCropBounds);
            } else {
                glBindFramebuffer(GL_FRAMEBUFFER, 0);
                glUseProgram(mProgram);
                GLES20.glEnable(GL_BLEND);
                GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

                final float aux_v = 1.5f;
                // Shadow offset values scaled by the surface size and passed as vShift; the main
                // pass passes zero.
                float vShiftX = aux_v / mSurfaceSize.getWidth();
                float vShiftY = -aux_v / mSurfaceSize.getHeight();

                //black shadows
                drawGrid(mAuxColor, 0.5f, vShiftX, vShiftY);

                //main color
                drawGrid(mColor, 1f, 0f, 0f);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_GRID_TYPE, mGridType);
        outState.putSerializable(KEY_GRID_COLOR, mGridColor);
        outState.putBoolean(KEY_GRID_SHOW, mShowGrid);
    }

    /**
     * Needs a current GL context and must run before draw; it also rebuilds the symmetry programs.
     */
    public void reinitProgram() {
        mProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.grid_fragment);
        mSymmetryGrid.reinitProgram();
    }

    /**
     * The Bundle must hold the values saved by onSaveInstanceState. A missing colour comes back
     * null and then updateColorArray throws.
     */
    public void restoreState(Bundle savedInstanceState) {
        mGridType = (GridType) savedInstanceState.getSerializable(KEY_GRID_TYPE);
        mGridColor = (GridColor) savedInstanceState.getSerializable(KEY_GRID_COLOR);
        mShowGrid = savedInstanceState.getBoolean(KEY_GRID_SHOW);
        updateColorArray();
    }

    public void setAlpha(float mAlpha) {
        this.mAlpha = mAlpha;
        mSymmetryGrid.setAlpha(mAlpha);
    }

    /**
     * Copies four corners from quad at start, shifts them by 1 and scales by half the surface
     * size. This maps clip range -1..1 to pixels, so x = 0 on a 1080-wide surface becomes 540.
     */
    public void setGridCroppingQuad(float[] quad, int start) {
        CommonGLUtils.rearrange(quad, start, mCropVertices, COORDS_PER_VERTEX);
        VertexArrayUtils.moveOnXY(mCropVertices, COORDS_PER_VERTEX, 1f, 1f);
        VertexArrayUtils.scaleOnX(mCropVertices, COORDS_PER_VERTEX, mSurfaceSize.getWidth() / 2f);
        VertexArrayUtils.scaleOnY(mCropVertices, COORDS_PER_VERTEX, mSurfaceSize.getHeight() / 2f);
    }

    /**
     * Turning the grid on is ignored while the type is NoGrid; turning it off is always accepted.
     */
    public void setShowGrid(boolean showGrid) {
        if ((!showGrid || mGridType != GridType.NoGrid)) {
            mShowGrid = showGrid;
        }
    }

    public void setToolProvider(IToolProvider toolProvider) {
        mToolProvider = toolProvider;
    }

    /**
     * Dense goes to Sparse, and Sparse goes back to Dense with the next colour, or to Symmetry if
     * the colour was Black. From Dense/White a full loop takes eight calls: through Red and Black,
     * then Symmetry with the colour wrapped to White, then NoGrid, then Dense. updateSymmetry runs
     * after the type is set so the symmetry buffers exist on entry.
     */
    public void switchState() {
        switch (mGridType) {
            case Sparse:
                if (mGridColor == GridColor.Black) {
                    mGridType = GridType.Symmetry;
                    updateSymmetry();
                } else {
                    mGridType = GridType.Dense;
                }
                setNextColor();
                break;
            case Dense:
                mGridType = GridType.Sparse;
                break;
            case Symmetry:
                mGridType = GridType.NoGrid;
                break;
            case NoGrid:
                mGridType = GridType.Dense;
                break;
        }
    }

    /**
     * Clamps the pixel bounds between the bottom bar height and the surface top, copies them into
     * mFinalCropBounds and rebuilds every buffer.
     */
    public void updateCropBounds(Bounds bounds) {
        mCropBounds.updateWithBounds(bounds);

        float surfaceHeight = mSurfaceSize.getHeight();
        float bottomBarHeight = Bars.getBottomBarHeight();

        mCropBounds.bottom = Math.max(mCropBounds.bottom, bottomBarHeight);
        mCropBounds.top = Math.min(mCropBounds.top, surfaceHeight);

        System.arraycopy(mCropBounds.getArray(), 0, mFinalCropBounds, 0, 4);
        generateGridVertices(mCropBounds);
        updateSymmetry();
    }

    /**
     * Symmetry buffers are rebuilt only while that type is active, which is why switchState calls
     * this on entry.
     */
    public void updateSymmetry() {
        if (mGridType == GridType.Symmetry) {
            mSymmetryGrid.updateWithCropParams(mCropVertices, mCropBounds);
        }
    }

    /**
     * NoGrid always hides the grid. Rotation, stretch and lens tools force it on and crop and
     * vignette force it off. Any other tool, or no tool, falls back to mShowGrid.
     */
    public boolean willShowGrid() {
        boolean show;
        if (mGridType == GridType.NoGrid) {
            return false;
        }
        if (mToolProvider == null) {
            show = mShowGrid;
        } else {
            Tool currentTool = mToolProvider.getCurrentTool();
            if (currentTool == null) {
                show = mShowGrid;
            } else {
                switch (currentTool) {
                    case Rotx:
                    case Roty:
                    case Rotz:
                    case Stretch:
                    case Lens:
                        show = true;
                        break;
                    case Crop:
                    case Vignette:
                        show = false;
                        break;
                    default:
                        show = mShowGrid;
                }
            }
        }

        return show;
    }

    public enum GridType {
        Sparse, Dense, Symmetry, NoGrid
    }

    /**
     * Declaration order sets the cycle used by setNextColor.
     */
    public enum GridColor {
        White, Red, Black
    }
}
