/*
 * Draws a symmetry grid with GLES20 over a region given by crop bounds. The solid set has three
 * nested rectangle outlines at 0.8, 0.45 and 0.15 of the half extent, plus a small centre cross. A
 * second set, drawn with another fragment program, has bars from the innermost rectangle out to
 * the edge plus corner diagonals. reinitProgram must run on the GL thread to create the programs,
 * and updateWithCropParams must fill the buffers before draw. draw renders both sets twice, first
 * as an offset black copy at half opacity and then as the white copy on top, and setAlpha scales
 * the opacity of both passes.
 */
package calsalia.kreved.skrwt.skrwt.mrrw;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.Size;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class MRRWSymmetryGrid {

    /**
     * Line thickness in pixels; the generators turn half of it into a normalized half-thickness
     * for each axis.
     */
    public static final float BOLD_SIZE = 6f;
    /**
     * Fractions of the half extent for the three rectangles; the last entry also sets where the
     * dashed bars begin.
     */
    private static final float[] BORDERS = new float[]{0.8f, 0.45f, 0.15f};
    /**
     * Half-length of the centre cross bars in normalized units, adjusted by aspect ratio.
     */
    private static final float P = 0.04f;
    /**
     * The colour arrays are mutable, because each draw call overwrites their alpha slot.
     */
    private float[] mColor = new float[]{1f, 1f, 1f, 1f};
    private float[] mBlackColor = new float[]{0f, 0f, 0f, 1f};
    private int mMainProgram;
    private int mDashedLineProgram;
    private Size mSurfaceSize;
    private FloatBuffer mMainBuffer;
    private FloatBuffer mDashedLineBuffer;
    private float mAlpha = 1f;

    /**
     * The main buffer holds 14 rectangles (four edges for each of the three borders, plus two
     * cross bars), which is 168 floats. The dashed buffer holds 4 bars and 4 diagonal quads, which
     * is 96 floats. Both sizes must match exactly what the generate methods write, because the
     * draw calls use capacity as the vertex count.
     */
    public MRRWSymmetryGrid(Size surfaceSize) {
        mSurfaceSize = surfaceSize;
        // rectangles of 6 vertices with 2 floats each
        mMainBuffer = BufferUtils.allocateFloats((BORDERS.length * 4 + 2) * 6 * 2);
        mDashedLineBuffer = BufferUtils.allocateFloats((4 + 4) * 6 * 2);
    }

    /**
     * Uses the same blend setup as drawSolid and also passes half the surface size as uCX and uCY.
     * It draws capacity/2 = 48 vertices, so the buffer must be fully written first.
     */
    private void drawDashed(float[] color, float alpha, float sx, float sy) {
        GLES20.glUseProgram(mDashedLineProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int mPositionHandle = GLES20.glGetAttribLocation(mDashedLineProgram, "vPosition");
        int mColorHandle = GLES20.glGetUniformLocation(mDashedLineProgram, "vColor");
        int cx = GLES20.glGetUniformLocation(mDashedLineProgram, "uCX");
        int cy = GLES20.glGetUniformLocation(mDashedLineProgram, "uCY");

        GLES20.glUniform1f(cx, mSurfaceSize.getWidth() / 2f);
        GLES20.glUniform1f(cy, mSurfaceSize.getHeight() / 2f);

        // Final alpha is 0.8 × mAlpha × alpha; the shadow pass, with alpha 0.5 and mAlpha 1, gets
        // 0.4.
        color[3] = 0.8f * mAlpha * alpha;
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mDashedLineBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mDashedLineProgram, "vShift"), sx, sy);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mDashedLineBuffer.capacity() / 2);

    }

    private void drawSolid(float[] color, float alpha, float sx, float sy) {
        GLES20.glUseProgram(mMainProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int mPositionHandle = GLES20.glGetAttribLocation(mMainProgram, "vPosition");
        int mColorHandle = GLES20.glGetUniformLocation(mMainProgram, "vColor");

        color[3] = 0.8f * mAlpha * alpha;
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mMainBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mMainProgram, "vShift"), sx, sy);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mMainBuffer.capacity() / 2);
    }

    /**
     * Here the bar thickness xb and yb is multiplied by the half extent dx or dy, unlike in the
     * main buffer, so these lines get thinner as the crop shrinks. It writes four bars from the
     * innermost border to the outer edge, then four two-triangle quads joining the innermost
     * rectangle's corners to the outer corners.
     */
    private void generateScaledDashedBuffer(float ocx, float ocy, float dx, float dy) {

        // Half of BOLD_SIZE over the pixel size. With width 1000 this is 0.003, which is 1.5
        // pixels in a -1..1 range spanning 1000 pixels, so the bars come out 3 pixels thick.
        float xb = (BOLD_SIZE / mSurfaceSize.getWidth()) * 0.5f;
        float yb = (BOLD_SIZE / mSurfaceSize.getHeight()) * 0.5f;

        mDashedLineBuffer.clear();

        float border = BORDERS[BORDERS.length - 1];

        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, ocx - border * dx, ocx - dx, ocy - yb * dy, ocy + yb * dy);
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, ocx + border * dx, ocx + dx, ocy - yb * dy, ocy + yb * dy);

        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, ocx - xb * dx, ocx + xb * dx, ocy - border * dy, ocy - dy);
        BufferUtils.addRectangleToBuffer(mDashedLineBuffer, ocx - xb * dx, ocx + xb * dx, ocy + border * dy, ocy + dy);


        BufferUtils.putAllToBuffer(mDashedLineBuffer,
                ocx + border * dx, ocy + (border - yb) * dy, ocx + dx, ocy + (1 - yb) * dy, ocx + (border - xb) * dx, ocy + (border + yb) * dy, ocx + dx, ocy + (1 - yb) * dy, ocx + (border - xb) * dx, ocy + (border + yb) * dy, ocx + (1 - xb) * dx, ocy + (1 + yb) * dy,
                ocx - dx, ocy + (-1 - yb) * dy, ocx - border * dx, ocy + (-border - yb) * dy, ocx + (-1 - xb) * dx, ocy + (-1 + yb) * dy, ocx - border * dx, ocy + (-border - yb) * dy, ocx + (-1 - xb) * dx, ocy + (-1 + yb) * dy, ocx + (-border + xb) * dx, ocy + (-border + yb) * dy,
                ocx - dx, ocy + (1 - yb) * dy, ocx - border * dx, ocy + (border - yb) * dy, ocx + (-1 + xb) * dx, ocy + (1 + yb) * dy, ocx - border * dx, ocy + (border - yb) * dy, ocx + (-1 + xb) * dx, ocy + (1 + yb) * dy, ocx + (-border + xb) * dx, ocy + (border + yb) * dy,
                ocx + border * dx, ocy + (-border - yb) * dy, ocx + dx, ocy + (-1 - yb) * dy, ocx + (border + xb) * dx, ocy + (-border + yb) * dy, ocx + dx, ocy + (-1 - yb) * dy, ocx + (border + xb) * dx, ocy + (-border + yb) * dy, ocx + (1 + xb) * dx, ocy + (-1 + yb) * dy
        );

        // Rewinds so glVertexAttribPointer reads from the first vertex; the puts left the position
        // at the end of the data.
        mDashedLineBuffer.position(0);
    }

    private void generateScaledMainBuffer(float ocx, float ocy, float dx, float dy) {
        float xb = (BOLD_SIZE / mSurfaceSize.getWidth()) * 0.5f;
        float yb = (BOLD_SIZE / mSurfaceSize.getHeight()) * 0.5f;

        mMainBuffer.clear();

        // Each border adds four bars. The horizontal bars span x0 - xb to x1 + xb, so they cover
        // the corners of the vertical bars.
        for (float border : BORDERS) {

            float x0 = ocx - border * dx;
            float x1 = ocx + border * dx;

            float y0 = ocy - border * dy;
            float y1 = ocy + border * dy;

            BufferUtils.addRectangleToBuffer(mMainBuffer, x0 - xb, x0 + xb, y0 - yb, y1 + yb);
            BufferUtils.addRectangleToBuffer(mMainBuffer, x1 - xb, x1 + xb, y0 - yb, y1 + yb);
            BufferUtils.addRectangleToBuffer(mMainBuffer, x0 - xb, x1 + xb, y0 - yb, y0 + yb);
            BufferUtils.addRectangleToBuffer(mMainBuffer, x0 - xb, x1 + xb, y1 - yb, y1 + yb);
        }

        float ar = mSurfaceSize.aspectRatio();
        float pX;
        float pY;

        // Example: ar = 2 gives pX = 0.04 and pY = 0.02; ar = 0.5 gives pX = 0.02 and pY = 0.04.
        if (ar > 1) {
            pX = P;
            pY = P / ar;
        } else {
            pX = P * ar;
            pY = P;
        }

        // Adds a vertical bar with half-width xb and half-height pX, then a horizontal bar with
        // half-width pY and half-height yb.
        BufferUtils.addRectangleToBuffer(mMainBuffer, ocx - xb, ocx + xb, ocy - pX, ocy + pX);
        BufferUtils.addRectangleToBuffer(mMainBuffer, ocx - pY, ocx + pY, ocy - yb, ocy + yb);

        mMainBuffer.position(0);
    }

    /**
     * Clamps the bounds to -1..1 so the grid stays on the surface, then passes the centre and half
     * extents on. Example: left -1.5 and right 0.5 give x0 = -1, ocx = -0.25 and a half extent of
     * 0.75.
     */
    private void scaleVertices(Bounds bounds) {
        float x0 = bounds.left;
        float x1 = bounds.right;
        float y0 = bounds.bottom;
        float y1 = bounds.top;

        x0 = Math.max(x0, -1);
        x1 = Math.min(x1, 1);
        y0 = Math.max(y0, -1);
        y1 = Math.min(y1, 1);

        float dx = x1 - x0;
        float dy = y1 - y0;

        float ocx = (x0 + x1) / 2;
        float ocy = (y0 + y1) / 2;

        generateScaledMainBuffer(ocx, ocy, dx / 2, dy / 2);
        generateScaledDashedBuffer(ocx, ocy, dx / 2, dy / 2);
    }

    public void draw() {

        // Sets a shadow shift of 1.5 pixels in normalized units, with the y sign negated. The
        // shadow is drawn first so the white pass lies over it.
        float sx = 1.5f / mSurfaceSize.getWidth();
        float sy = -1.5f / mSurfaceSize.getHeight();

        drawSolid(mBlackColor, 0.5f, sx, sy);
        drawDashed(mBlackColor, 0.5f, sx, sy);

        drawSolid(mColor, 1f, 0f, 0f);
        drawDashed(mColor, 1f, 0f, 0f);
    }

    public void reinitProgram() {
        mMainProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.mrrw_grid_fragment, new int[0]);
        mDashedLineProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.mrrw_grid_symmetry_fragment, new int[0]);
    }

    public void setAlpha(float alpha) {
        this.mAlpha = alpha;
    }

    public void updateWithCropParams(Bounds cropParams) {
        scaleVertices(cropParams);
    }

    /**
     * Only stores the size. Line thickness based on it takes effect at the next
     * updateWithCropParams.
     */
    public void updateWithSize(Size outSize) {
        mSurfaceSize = outSize;
    }

}
