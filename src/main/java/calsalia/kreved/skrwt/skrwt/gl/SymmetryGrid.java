/*
 * Draws a symmetry guide over the crop area: three concentric rectangle outlines, a small centre
 * cross, and arms and diagonals running from the inner rectangle to the outer edge.
 * updateWithCropParams turns the crop quad and bounds into a clip-space centre and half-extents
 * and fills two triangle buffers. draw renders each buffer with its own program, a dark offset
 * shadow pass first and the white pass on top. reinitProgram must run on the GL thread before
 * draw, and Grid forwards alpha changes through setAlpha.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;
import calsalia.kreved.skrwt.skrwt.gl.utils.VertexArrayUtils;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;

public class SymmetryGrid {


    /**
     * Half-width is BOLD_SIZE/width*0.5 clip units, so the main-buffer bars are about 3 pixels
     * wide.
     */
    public static final float BOLD_SIZE = 6f;
    /**
     * Half-length of a centre-cross arm in clip units, measured along the surface's longer axis.
     */
    private static final float GAP = 0.04f;
    /**
     * Outline sizes as fractions of the crop half-extents, from outer to inner; the last entry is
     * also where the arms and diagonals start.
     */
    private static final float[] BORDERS = {0.8f, 0.45f, 0.15f};


    /**
     * drawSolid and drawDashed overwrite the alpha slot of both colours.
     */
    private float[] mColor = new float[]{1f, 1f, 1f, 1f};
    private float[] mBlackColor = new float[]{0f, 0f, 0f, 1f};
    private float mAlpha = 1f;
    private ISizeProvider mSurfaceSize;
    private int mMainProgram;
    private FloatBuffer mMainBuffer;
    private FloatBuffer mDashedLineBuffer;
    private int mDashedLineProgram;

    /**
     * The main buffer holds 3 borders × 4 bars + 2 cross bars = 14 rectangles. The dashed buffer
     * holds 4 arm rectangles plus 8 triangles, the float count of 4 more rectangles. Each
     * rectangle is 2 triangles × 3 vertices × 2 floats.
     */
    public SymmetryGrid(ISizeProvider surfaceSize) {
        mSurfaceSize = surfaceSize;
        int numberOfRectangles = 2 * BORDERS.length + 1 + 3 + 4;
        mMainBuffer = BufferUtils.allocateFloats(numberOfRectangles * 3 * 2 * 2);

        numberOfRectangles = 4 + 4;
        mDashedLineBuffer = BufferUtils.allocateFloats(numberOfRectangles * 3 * 2 * 2);
    }

    /**
     * Draws the dashed buffer with its own program, passing half the surface size in pixels as uCX
     * and uCY; alpha is mAlpha × 0.8 × alphaMultiplier.
     */
    private void drawDashed(float[] quad, float[] cropBounds, float[] color, float alphaMultiplier, float vShiftX, float vShiftY) {
        glUseProgram(mDashedLineProgram);
        GLES20.glEnable(GL_BLEND);
        GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        int vPosition = GLES20.glGetAttribLocation(mDashedLineProgram, "vPosition");
        int vColor = GLES20.glGetUniformLocation(mDashedLineProgram, "vColor");
        int cropQuad = GLES20.glGetUniformLocation(mDashedLineProgram, "cropQuad");
        int uCX = GLES20.glGetUniformLocation(mDashedLineProgram, "uCX");
        int uCY = GLES20.glGetUniformLocation(mDashedLineProgram, "uCY");

        GLES20.glUniform1f(uCX, mSurfaceSize.getWidth() / 2f);
        GLES20.glUniform1f(uCY, mSurfaceSize.getHeight() / 2f);

        color[3] = mAlpha * 0.8f * alphaMultiplier;

        glUniform4fv(vColor, 1, color, 0);
        GLES20.glUniform1fv(cropQuad, quad.length, quad, 0);
        glVertexAttribPointer(vPosition, Grid.COORDS_PER_VERTEX, GL_FLOAT, false, 0, mDashedLineBuffer);
        glEnableVertexAttribArray(vPosition);

        // The cropQuad local is reused here to hold the uCropBounds location.
        cropQuad = glGetUniformLocation(mDashedLineProgram, "uCropBounds");
        GLES20.glUniform1fv(cropQuad, cropBounds.length, cropBounds, 0);
        GLES20.glUniform2f(glGetUniformLocation(mDashedLineProgram, "vShift"), vShiftX, vShiftY);
        glDrawArrays(GL_TRIANGLES, 0, mDashedLineBuffer.capacity() / 2);
    }

    /**
     * Same steps as drawDashed but with the main program and buffer and without the centre
     * uniforms.
     */
    private void drawSolid(float[] quad, float[] cropBounds, float[] color, float alphaMultiplier, float vShiftX, float vShiftY) {
        glUseProgram(mMainProgram);
        GLES20.glEnable(GL_BLEND);
        GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        int vPosition = GLES20.glGetAttribLocation(mMainProgram, "vPosition");
        int vColor = GLES20.glGetUniformLocation(mMainProgram, "vColor");
        int cropQuad = GLES20.glGetUniformLocation(mMainProgram, "cropQuad");
        color[3] = mAlpha * 0.8f * alphaMultiplier;

        glUniform4fv(vColor, 1, color, 0);

        GLES20.glUniform1fv(cropQuad, quad.length, quad, 0);
        glVertexAttribPointer(vPosition, Grid.COORDS_PER_VERTEX, GL_FLOAT, false, 0, mMainBuffer);
        glEnableVertexAttribArray(vPosition);

        cropQuad = glGetUniformLocation(mMainProgram, "uCropBounds");
        GLES20.glUniform1fv(cropQuad, cropBounds.length, cropBounds, 0);
        GLES20.glUniform2f(glGetUniformLocation(mMainProgram, "vShift"), vShiftX, vShiftY);
        glDrawArrays(GL_TRIANGLES, 0, mMainBuffer.capacity() / 2);
    }

    /**
     * Builds four axis arms from the innermost ratio (0.15) out to the full half-extent. bx and by
     * are multiplied by the half-extents here, so arm and strip thickness shrinks with the crop
     * area.
     */
    private void generateScaledDashedBuffer(float cx, float cy, float width, float height) {
        float bx = BOLD_SIZE / mSurfaceSize.getWidth() * 0.5f;
        float by = BOLD_SIZE / mSurfaceSize.getHeight() * 0.5f;

        mDashedLineBuffer.clear();

        float ratio = BORDERS[BORDERS.length - 1];
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, cx - ratio * width, cx - width, cy - by * height, cy + by * height);
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, cx + ratio * width, cx + width, cy - by * height, cy + by * height);
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, cx - bx * width, cx + bx * width, cy - ratio * height, cy - height);
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, cx - bx * width, cx + bx * width, cy + ratio * height, cy + height);

        // Diagonal strips as raw triangles, two per strip, in the order upper-right, lower-left,
        // upper-left, lower-right, each running from an inner corner to an outer corner.
        BufferUtils.putAllToBuffer(mDashedLineBuffer,
                cx + ratio * width, cy + (ratio - by) * height,
                cx + width, cy + (1f - by) * height,
                cx + (ratio - bx) * width, cy + (ratio + by) * height,

                cx + width, cy + (1f - by) * height,
                cx + (ratio - bx) * width, cy + (ratio + by) * height,
                cx + (1f - bx) * width, cy + (1f + by) * height,

                cx - width, cy + (-1f - by) * height,
                cx - ratio * width, cy + (-ratio - by) * height,
                cx + (-1f - bx) * width, cy + (-1f + by) * height,

                cx - ratio * width, cy + (-ratio - by) * height,
                cx + (-1f - bx) * width, cy + (-1f + by) * height,
                cx + (-ratio - bx) * width, cy + (-ratio + by) * height,

                cx - width, cy + (1f - by) * height,
                cx - ratio * width, cy + (ratio - by) * height,
                cx + (-1f + bx) * width, cy + (1f + by) * height,

                cx - ratio * width, cy + (ratio - by) * height,
                cx + (-1f + bx) * width, cy + (1f + by) * height,
                cx + (-ratio + bx) * width, cy + (ratio + by) * height,

                cx + ratio * width, cy + (-ratio - by) * height,
                cx + width, cy + (-1f - by) * height,
                cx + (ratio + bx) * width, cy + (-ratio + by) * height,

                cx + width, cy + (-1f - by) * height,
                cx + (ratio + bx) * width, cy + (-ratio + by) * height,
                cx + (1f + bx) * width, cy + (-1f + by) * height);

        mDashedLineBuffer.position(0);
    }

    /**
     * Each border gives left, right, bottom and top bars of fixed pixel thickness, lengthened by
     * the half-thickness so the corners overlap. With half-extent 0.5 and border 0.8, the outline
     * sits at cx ± 0.4.
     */
    private void generateScaledMainBuffer(float cx, float cy, float width, float height) {
        float bx = BOLD_SIZE / mSurfaceSize.getWidth() * 0.5f;
        float by = BOLD_SIZE / mSurfaceSize.getHeight() * 0.5f;

        mMainBuffer.clear();

        for (float border : BORDERS) {
            float minX = cx - border * width;
            float maxX = cx + border * width;
            float minY = cy - border * height;
            float maxY = cy + border * height;

            BufferUtils.addRectangleToBuffer(mMainBuffer, minX - bx, minX + bx, minY - by, maxY + by);
            BufferUtils.addRectangleToBuffer(mMainBuffer, maxX - bx, maxX + bx, minY - by, maxY + by);
            BufferUtils.addRectangleToBuffer(mMainBuffer, minX - bx, maxX + bx, minY - by, minY + by);
            BufferUtils.addRectangleToBuffer(mMainBuffer, minX - bx, maxX + bx, maxY - by, maxY + by);
        }
        // Keeps the two cross arms equal in pixels. On 1920×1080 (aspect 1.78) the vertical arm is
        // 0.04 × 540 = 21.6 px and the horizontal arm is 0.0225 × 960 = 21.6 px. Portrait swaps
        // which axis is scaled.
        float longEdge, shortEdge;
        float aspect = mSurfaceSize.aspectRatio();
        if (aspect > 1f) {
            longEdge = GAP;
            shortEdge = GAP / aspect;
        } else {
            longEdge = GAP * aspect;
            shortEdge = GAP;
        }
        BufferUtils.addRectangleToBuffer(mMainBuffer, cx - bx, cx + bx, cy - longEdge, cy + longEdge);
        BufferUtils.addRectangleToBuffer(mMainBuffer, cx - shortEdge, cx + shortEdge, cy - by, cy + by);
        mMainBuffer.position(0);
    }

    /**
     * Takes the quad's pixel bounding box, intersects it with cropBounds, maps it to clip space by
     * /size × 2 − 1 and clamps to -1..1. Example: x from 250 to 750 on a 1000-wide surface gives
     * -0.5..0.5, so cx is 0 and the half-width is 0.5.
     */
    private void scaleVertices(float[] vertices, Bounds cropBounds) {
        float cropMinX = VertexArrayUtils.getMinX(vertices, 2);
        float cropMaxX = VertexArrayUtils.getMaxX(vertices, 2);
        float cropMinY = VertexArrayUtils.getMinY(vertices, 2);
        float cropMaxY = VertexArrayUtils.getMaxY(vertices, 2);
        float minX = Math.max(cropMinX, cropBounds.left);
        float maxX = Math.min(cropMaxX, cropBounds.right);
        float minY = Math.max(cropMinY, cropBounds.bottom);
        float maxY = Math.min(cropMaxY, cropBounds.top);

        float scaledMinX = (minX / mSurfaceSize.getWidth()) * 2f - 1f;
        float scaledMaxX = (maxX / mSurfaceSize.getWidth()) * 2f - 1f;
        float scaledMinY = (minY / mSurfaceSize.getHeight()) * 2f - 1f;
        float scaledMaxY = (maxY / mSurfaceSize.getHeight()) * 2f - 1f;

        float trueMinX = Math.max(scaledMinX, -1f);
        float trueMaxX = Math.min(scaledMaxX, 1f);
        float trueMinY = Math.max(scaledMinY, -1f);
        float trueMaxY = Math.min(scaledMaxY, 1f);

        float width = trueMaxX - trueMinX;
        float height = trueMaxY - trueMinY;
        float cx = (trueMinX + trueMaxX) / 2f;
        float cy = (trueMinY + trueMaxY) / 2f;

        generateScaledMainBuffer(cx, cy, width/2f, height/2f);
        generateScaledDashedBuffer(cx, cy, width/2f, height/2f);
    }

    /**
     * First a black shadow pass at half alpha with a vShift offset, then the white pass with no
     * offset; each pass draws solid before dashed.
     */
    public void draw(final float[] cropQuad, float[] cropBounds) {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        final float aux_v = 1.5f;
        float vShiftX = aux_v / mSurfaceSize.getWidth();
        float vShiftY = -aux_v / mSurfaceSize.getHeight();


        drawSolid(cropQuad, cropBounds, mBlackColor, 0.5f, vShiftX, vShiftY);
        drawDashed(cropQuad, cropBounds, mBlackColor, 0.5f, vShiftX, vShiftY);

        drawSolid(cropQuad, cropBounds, mColor, 1f, 0f, 0f);
        drawDashed(cropQuad, cropBounds, mColor, 1f, 0f, 0f);
    }

    /**
     * Both programs share the grid vertex shader, and the dashed one uses its own fragment shader;
     * a current GL context is required.
     */
    public void reinitProgram() {
        mMainProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.grid_fragment);
        mDashedLineProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.grid_symmetry_fragment);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Must be called before draw and again whenever the crop changes, since only this fills the
     * two buffers.
     */
    public void updateWithCropParams(float[] cropVertices, Bounds cropBounds) {
        scaleVertices(cropVertices, cropBounds);
    }
}
