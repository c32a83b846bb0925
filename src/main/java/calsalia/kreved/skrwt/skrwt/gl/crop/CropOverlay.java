/*
 * Draws a crop overlay with OpenGL ES 2.0 onto the default framebuffer: a frame with edge ticks
 * and a centre cross, guides at the thirds, and corner and edge-midpoint handles. draw passes crop
 * bounds in surface pixels to updateGeometry, which converts them to normalized device coordinates
 * (NDC), refills every vertex buffer and calls updateHandleBuffers. It then paints grid, guides
 * and handles in that order, so the handles end up on top. The vertex buffers and corner-highlight
 * flags are instance state that each draw rewrites. The program ids come from loadPrograms, which
 * must run with a current GL context before draw.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class CropOverlay {
    private final SurfaceSize surfaceSize;

    private FloatBuffer gridBuffer;
    private FloatBuffer dashedHBuffer;
    private FloatBuffer dashedVBuffer;
    private FloatBuffer cornerBufferA;
    private FloatBuffer cornerBufferB;
    private FloatBuffer cornerBufferC;
    private FloatBuffer cornerBufferD;
    private FloatBuffer midBuffer;

    private int gridProgram;
    private int simpleProgram;
    private int dashedHProgram;
    private int dashedVProgram;
    private final float handleSize;
    private final float borderWidth;

    private final float[] redColor = {1f, 0f, 0f, 1f};
    private final float[] greenColor = {0f, 1f, 0f, 1f};
    private final float[] whiteColor = {1f, 1f, 1f, 1f};
    private final float[] blackColor = {0f, 0f, 0f, 1f};
    /**
     * Per-corner hit results in the order top-left, bottom-left, bottom-right, top-right, matching
     * cornerBufferA to D. drawHandles paints a true corner green and a false one red.
     */
    private final boolean [] cornerHighlighted = {false, false, false, false};

    public CropOverlay(SurfaceSize mSurfaceSize) {
        surfaceSize = mSurfaceSize;
        // Both sizes are in pixels: the handle is a thirty-second of the surface width and the
        // border a sixth of the handle. For example, width 1024 gives 32 and about 5.33.
        handleSize = surfaceSize.getWidth() / 32;
        borderWidth = handleSize / 6;


        // Every draw call uses capacity()/2 as its vertex count, at two floats per vertex. So the
        // grid draws 60 vertices, each two-quad buffer 12 and midBuffer 24, and the putQuad calls
        // have to fill each buffer to its capacity.
        gridBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 6 * 5);
        dashedHBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        dashedVBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        cornerBufferA = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        cornerBufferB = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        cornerBufferC = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        cornerBufferD = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 3 * 2);
        midBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(4 * 6 * 2);

    }

    /**
     * simpleProgram is given no vShift, so the handles get no shadow pass. The attribute is
     * enabled once and its pointer is re-aimed at each buffer before that buffer's draw.
     */
    private final void drawHandles() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(simpleProgram);

        int uColorHandle = GLES20.glGetUniformLocation(simpleProgram, "uColor");
        int vPositionHandle = GLES20.glGetAttribLocation(simpleProgram, "vPosition");

        GLES20.glEnableVertexAttribArray(vPositionHandle);
        GLES20.glUniform4fv(uColorHandle, 1, cornerHighlighted[0] ? greenColor : redColor, 0);
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, cornerBufferA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cornerBufferA.capacity() / 2);

        GLES20.glUniform4fv(uColorHandle, 1, cornerHighlighted[1] ? greenColor : redColor, 0);
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, cornerBufferB);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cornerBufferB.capacity() / 2);

        GLES20.glUniform4fv(uColorHandle, 1, cornerHighlighted[2] ? greenColor : redColor, 0);
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, cornerBufferC);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cornerBufferC.capacity() / 2);

        GLES20.glUniform4fv(uColorHandle, 1, cornerHighlighted[3] ? greenColor : redColor, 0);
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, cornerBufferD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cornerBufferD.capacity() / 2);

        // The four midpoint handles share one buffer and are always white, whatever the highlight
        // flags hold.
        GLES20.glUniform4fv(uColorHandle, 1, whiteColor, 0);
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, midBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, midBuffer.capacity() / 2);
    }

    private final void drawDashedGuides() {
        // NDC spans 2 units across the width in pixels, so 4/width is two pixels; width 1000 gives
        // 0.004. The black shifted passes run first so the unshifted white passes cover them.
        float shadowOffsetX = 4.0f / surfaceSize.getWidth();
        float shadowOffsetY = -4.0f / surfaceSize.getHeight();

        drawBufferWithProgram(dashedHProgram, dashedHBuffer, 0f, shadowOffsetY, blackColor);
        drawBufferWithProgram(dashedVProgram, dashedVBuffer, shadowOffsetX, 0f, blackColor);

        drawBufferWithProgram(dashedHProgram, dashedHBuffer, 0f, 0f, null);
        drawBufferWithProgram(dashedVProgram, dashedVBuffer, 0f, 0f, null);
    }

    private final void drawGrid() {
        float shadowOffsetX = 4.0f / surfaceSize.getWidth();
        float shadowOffsetY = -4.0f / surfaceSize.getHeight();

        drawGridLayer(blackColor, shadowOffsetX, shadowOffsetY);
        drawGridLayer(whiteColor, 0f, 0f);
    }

    /**
     * vShift is set on every pass because uniform values persist in a program, so the white pass
     * must reset the shadow shift to zero.
     */
    private final void drawGridLayer(float[] color, float shadowOffsetX, float shadowOffsetY) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(gridProgram);

        int vPositionHandle = GLES20.glGetAttribLocation(gridProgram, "vPosition");
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, gridBuffer);
        GLES20.glEnableVertexAttribArray(vPositionHandle);

        int vShiftHandle = GLES20.glGetUniformLocation(gridProgram, "vShift");
        GLES20.glUniform2f(vShiftHandle, shadowOffsetX, shadowOffsetY);

        int uColorHandle = GLES20.glGetUniformLocation(gridProgram, "uColor");
        GLES20.glUniform4fv(uColorHandle, 1, color, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, gridBuffer.capacity() / 2);
    }

    private final void drawBufferWithProgram(int activeProgram, FloatBuffer floatBuffer, float xShift, float yShift, float[] color) {
        float[] resColor = color != null ? color : whiteColor;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(activeProgram);

        int vPositionHandle = GLES20.glGetAttribLocation(activeProgram, "vPosition");
        GLES20.glVertexAttribPointer(vPositionHandle, 2, GLES20.GL_FLOAT, false, 0, floatBuffer);
        GLES20.glEnableVertexAttribArray(vPositionHandle);

        int vShiftHandle = GLES20.glGetUniformLocation(activeProgram, "vShift");
        GLES20.glUniform2f(vShiftHandle, xShift, yShift);

        int uColorHandle = GLES20.glGetUniformLocation(activeProgram, "uColor");
        GLES20.glUniform4fv(uColorHandle, 1, resColor, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, floatBuffer.capacity() / 2);
    }

    /**
     * In this code top has the smaller NDC value, so outward means subtracting from top and adding
     * to bottom. Edges move out by half a pixel (1/width in NDC) plus borderWidth pixels. For
     * example, width 1024 gives borderNDCX of about 0.0104 and handleNDCX of 0.0625.
     */
    private final void updateHandleBuffers(float leftNDC, float rightNDC, float topNDC, float bottomNDC) {
        float centerX = (rightNDC + leftNDC) / 2f;
        float centerY = (bottomNDC + topNDC) / 2f;

        float offsetPxX = 1.0f / surfaceSize.getWidth();
        float offsetPxY = 1.0f / surfaceSize.getHeight();

        float borderNDCX = (borderWidth / surfaceSize.getWidth()) * 2f;
        float borderNDCY = (borderWidth / surfaceSize.getHeight()) * 2f;

        float handleNDCX = (handleSize / surfaceSize.getWidth()) * 2f;
        float handleNDCY = (handleSize / surfaceSize.getHeight()) * 2f;

        float halfHandleNDCX = handleNDCX / 2f;
        float halfHandleNDCY = handleNDCY / 2f;

        // The inner x lies one border width inside the pushed-out edge, so each vertical arm is
        // borderWidth thick and sits just outside the crop line.
        float leftEdge = leftNDC - (offsetPxX + borderNDCX);
        float leftInner = leftEdge + borderNDCX;
        float rightEdge = rightNDC + (offsetPxX + borderNDCX);
        float rightInner = rightEdge - borderNDCX;
        float topEdge = topNDC - (offsetPxY + borderNDCY);
        float bottomEdge = bottomNDC + (offsetPxY + borderNDCY);

        float vertCornerOffsetY = handleNDCY;
        float horizCornerOffsetX = handleNDCX;

        // Top-left
        cornerBufferA.clear();
        // Each corner bracket is two quads from the outer corner: a vertical arm borderWidth wide
        // and handleSize long, and a horizontal arm handleSize long and borderWidth tall.
        VertexBuffers.INSTANCE.putQuad(cornerBufferA, leftEdge, leftInner, topEdge, topEdge + vertCornerOffsetY);
        VertexBuffers.INSTANCE.putQuad(cornerBufferA, leftEdge, leftEdge + horizCornerOffsetX, topEdge, topEdge + borderNDCY);
        // glVertexAttribPointer reads from the buffer's position, so the buffer is rewound after
        // the puts. The clear() before them makes writing start at 0.
        cornerBufferA.position(0);

        // Bottom-left
        cornerBufferB.clear();
        VertexBuffers.INSTANCE.putQuad(cornerBufferB, leftEdge, leftInner, bottomEdge, bottomEdge - vertCornerOffsetY);
        VertexBuffers.INSTANCE.putQuad(cornerBufferB, leftEdge, leftEdge + horizCornerOffsetX, bottomEdge, bottomEdge - borderNDCY);
        cornerBufferB.position(0);

        // Bottom-right
        cornerBufferC.clear();
        VertexBuffers.INSTANCE.putQuad(cornerBufferC, rightEdge, rightEdge - borderNDCX, bottomEdge, bottomEdge - vertCornerOffsetY);
        VertexBuffers.INSTANCE.putQuad(cornerBufferC, rightEdge, rightEdge - horizCornerOffsetX, bottomEdge, bottomEdge - borderNDCY);
        cornerBufferC.position(0);

        // Top-right
        cornerBufferD.clear();
        VertexBuffers.INSTANCE.putQuad(cornerBufferD, rightEdge, rightEdge - borderNDCX, topEdge, topEdge + vertCornerOffsetY);
        VertexBuffers.INSTANCE.putQuad(cornerBufferD, rightEdge, rightEdge - horizCornerOffsetX, topEdge, topEdge + borderNDCY);
        cornerBufferD.position(0);

        // Midpoints
        midBuffer.clear();

        // The midpoint handles are centred on each edge and span handleSize pixels along it.
        VertexBuffers.INSTANCE.putQuad(midBuffer, centerX - halfHandleNDCX, centerX + halfHandleNDCX, bottomEdge, bottomEdge - borderNDCY);
        VertexBuffers.INSTANCE.putQuad(midBuffer, centerX - halfHandleNDCX, centerX + halfHandleNDCX, topEdge, topEdge + borderNDCY);
        VertexBuffers.INSTANCE.putQuad(midBuffer, leftEdge, leftInner, centerY - halfHandleNDCY, centerY + halfHandleNDCY);
        VertexBuffers.INSTANCE.putQuad(midBuffer, rightEdge, rightInner, centerY - halfHandleNDCY, centerY + halfHandleNDCY);

        midBuffer.position(0);
    }

    private final void updateGeometry(float[] bounds, FloatBuffer quadBuffer) {
        // get reads capacity() floats from the current position and throws
        // BufferUnderflowException if fewer remain, so the caller's buffer must be at position 0.
        // It is rewound afterwards for the caller.
        float[] array = new float[quadBuffer.capacity()];
        quadBuffer.get(array);
        quadBuffer.position(0);


        // Each corner is tested one pixel inside the crop rectangle, top-left at (left+1, top+1),
        // against the copied quad. The result only picks the handle colour.
        cornerHighlighted[0] = CropHitTester.instance.hitTest(array, surfaceSize, (float) (bounds[0] + 1), (float) (bounds[2] + 1));
        cornerHighlighted[1] = CropHitTester.instance.hitTest(array, surfaceSize, (float) (bounds[0] + 1), (float) (bounds[3] - 1));
        cornerHighlighted[2] = CropHitTester.instance.hitTest(array, surfaceSize, (float) (bounds[1] - 1), (float) (bounds[3] - 1));
        cornerHighlighted[3] = CropHitTester.instance.hitTest(array, surfaceSize, (float) (bounds[1] - 1), (float) (bounds[2] + 1));

        // Pixels convert to NDC as x/width*2-1; 256 on a 1024-wide surface gives -0.5.
        float left2 = (bounds[0] / surfaceSize.getWidth()) * 2.0f - 1.0f;
        float right2 = (bounds[1] / surfaceSize.getWidth()) * 2.0f - 1.0f;
        float top2 = (bounds[2] / surfaceSize.getHeight()) * 2.0f - 1.0f;
        float bottom2 = (bounds[3] / surfaceSize.getHeight()) * 2.0f - 1.0f;

        float width2 = right2 - left2;
        float height2 = bottom2 - top2;
        float centerX2 = (right2 + left2) / 2f;
        float centerY2 = (bottom2 + top2) / 2f;

        // offsetX2 equals handleSize/2 pixels, since handleSize pixels is 2*handleSize/width in
        // NDC. offsetX3 is one pixel, so a quad spanning ±offsetX3 draws a line two pixels thick.
        float offsetX2 = handleSize / ((float) surfaceSize.getWidth());
        float offsetY2 = handleSize / ((float) surfaceSize.getHeight());

        float offsetX3 = (4.0f / surfaceSize.getWidth()) * 0.5f;
        float offsetY3 = (4.0f / surfaceSize.getHeight()) * 0.5f;

        gridBuffer.clear();
        // The grid has ten quads: four frame edges, an inward tick at the middle of each edge, and
        // two crossing bars at the centre.
        VertexBuffers.INSTANCE.putQuad(gridBuffer, left2 + offsetX3, left2 - offsetX3, top2, bottom2);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, right2 + offsetX3, right2 - offsetX3, top2, bottom2);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, left2, right2, top2 - offsetY3, top2 + offsetY3);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, left2, right2, bottom2 - offsetY3, bottom2 + offsetY3);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX2 - offsetX3, centerX2 + offsetX3, top2, top2 + offsetY2);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX2 - offsetX3, centerX2 + offsetX3, bottom2, bottom2 - offsetY2);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, left2, left2 + offsetX2, centerY2 - offsetY3, centerY2 + offsetY3);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, right2, right2 - offsetX2, centerY2 - offsetY3, centerY2 + offsetY3);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX2 - offsetX2, centerX2 + offsetX2, centerY2 - offsetY3, centerY2 + offsetY3);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX2 - offsetX3, centerX2 + offsetX3, centerY2 - offsetY2, centerY2 + offsetY2);
        gridBuffer.position(0);

        dashedHBuffer.clear();
        // These are horizontal lines at one and two thirds of the height; top -0.5 and bottom 0.5
        // put them at about -0.167 and 0.167.
        VertexBuffers.INSTANCE.putQuad(dashedHBuffer, left2, right2, top2 + (height2 / 3f) - offsetY3, top2 + (height2 / 3f) + offsetY3);
        VertexBuffers.INSTANCE.putQuad(dashedHBuffer, left2, right2, top2 + (height2 / 3f) * 2f - offsetY3, top2 + (height2 / 3f) * 2f + offsetY3);
        dashedHBuffer.position(0);

        dashedVBuffer.clear();
        VertexBuffers.INSTANCE.putQuad(dashedVBuffer, left2 + (width2 / 3f) - offsetX3, left2 + (width2 / 3f) + offsetX3, top2, bottom2);
        VertexBuffers.INSTANCE.putQuad(dashedVBuffer, left2 + (width2 / 3f) * 2f - offsetX3, left2 + (width2 / 3f) * 2f + offsetX3, top2, bottom2);
        dashedVBuffer.position(0);

        updateHandleBuffers(left2, right2, top2, bottom2);
    }

    public final void draw(float[] bounds, FloatBuffer quadBuffer) {

        updateGeometry(bounds, quadBuffer);
        drawGrid();
        drawDashedGuides();
        drawHandles();
    }

    /**
     * The grid program and both dashed programs share grid_vertex and receive vShift; the handles
     * use simple_vertex. The ids belong to the current GL context.
     */
    public final void loadPrograms() {
        gridProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.simple_colored_fragment);
        dashedHProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.dashed_h_fragment);
        dashedVProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.dashed_v_fragment);
        simpleProgram = ShaderCompiler.compileProgramFromResources(R.raw.simple_vertex, R.raw.simple_colored_fragment);
    }
}
