/*
 * Draws a crop overlay on the default framebuffer with OpenGL ES 2.0: three nested rectangle
 * outlines with a center cross, four bars along the box's center lines, and four diagonal bars
 * toward its corners. updateCrop turns a crop quad in surface pixels into a box in normalized
 * device coordinates and rewrites the three vertex buffers. draw then renders those buffers twice,
 * first a black offset shadow pass and then a white pass on top. initPrograms must run with a
 * current GL context before draw, and draw only reads whatever geometry updateCrop last built.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;
import calsalia.kreved.skrwt.skrwt.exif.VertexUtils;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class CropOverlayRenderer {
    public static final Companion Companion = new Companion();
    /**
     * The build methods turn this into a half-thickness of HANDLE_SIZE / size * 0.5 in normalized
     * units; on a 1000-pixel width that is 0.003, so a grid line spans 0.006 of the 2-unit range,
     * three pixels.
     */
    private static final float HANDLE_SIZE = 6f;
    /**
     * Fractions of the half-width and half-height at which buildGridLines draws its three
     * outlines; the last entry, 0.15, is also where the edge and corner bars begin.
     */
    private static final float[] handleScales = new float[]{0.8f, 0.45f, 0.15f};
    /**
     * Length of the center cross's longer arm in normalized units, independent of the crop box
     * size.
     */
    private static final float minHandleRatio = 0.04f;

    private final SurfaceSize surfaceSize;
    private final FloatBuffer gridBuffer;
    private final FloatBuffer edgeBuffer;
    private final FloatBuffer cornerBuffer;
    private int gridProgram;
    /**
     * Program built with grid_symmetry_fragment and used for edges and corners; it is zero until
     * initPrograms runs.
     */
    private int symmetryGridProgram;
    private final float[] highlightColor;
    private final float[] shadowColor;
    /**
     * Multiplied into the alpha of every pass, so a new value takes effect at the next draw.
     */
    private float overlayAlpha;

    public CropOverlayRenderer(SurfaceSize surfaceSize) {
        this.surfaceSize = surfaceSize;
        // 168 floats hold the 14 quads buildGridLines writes at 12 floats each (two triangles of
        // x/y pairs); the edge buffer holds four such quads and the corner buffer 24 vertices, 48
        // floats each.
        gridBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(168);
        edgeBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(48);
        cornerBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(48);
        highlightColor = new float[]{1f, 1f, 1f, 1f};
        shadowColor = new float[]{0f, 0f, 0f, 1f};
        overlayAlpha = 1f;
    }

    private final void drawCorners(float[] cropQuad, float[] cropBounds, float[] color, float alpha, float shiftX, float shiftY) {
        drawWithProgram(cropQuad, cropBounds, color, alpha, shiftX, shiftY, cornerBuffer);
    }

    private final void drawEdges(float[] cropQuad, float[] cropBounds, float[] color, float alpha, float shiftX, float shiftY) {
        drawWithProgram(cropQuad, cropBounds, color, alpha, shiftX, shiftY, edgeBuffer);
    }

    /**
     * Binds the symmetry program, sets its uniforms and draws every vertex of the given buffer as
     * triangles. uCX and uCY get the surface center in pixels, for example 540 and 960 on a 1080
     * by 1920 surface. Attribute and uniform locations are looked up again on each call.
     */
    private final void drawWithProgram(float[] cropQuad, float[] cropBounds, float[] color, float alpha, float shiftX, float shiftY, FloatBuffer buffer) {
        GLES20.glUseProgram(symmetryGridProgram);
        // Blending stays enabled after return.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int positionId = GLES20.glGetAttribLocation(symmetryGridProgram, "vPosition");
        int colorId = GLES20.glGetUniformLocation(symmetryGridProgram, "vColor");
        int quadId = GLES20.glGetUniformLocation(symmetryGridProgram, "cropQuad");
        int cxId = GLES20.glGetUniformLocation(symmetryGridProgram, "uCX");
        int cyId = GLES20.glGetUniformLocation(symmetryGridProgram, "uCY");

        float cx = surfaceSize.getWidth() / 2f;
        GLES20.glUniform1f(cxId, cx);
        float cy = surfaceSize.getHeight() / 2f;
        GLES20.glUniform1f(cyId, cy);

        // The alpha is written into the caller's array, so shadowColor and highlightColor keep the
        // last value; with overlayAlpha 1 the shadow pass gets 0.5 * 0.8 = 0.4 and the main pass
        // 0.8.
        color[3] = overlayAlpha * 0.8f * alpha;
        GLES20.glUniform4fv(colorId, 1, color, 0);

        // The count is cropQuad.length floats, so the whole array fills the cropQuad uniform
        // array.
        GLES20.glUniform1fv(quadId, cropQuad.length, cropQuad, 0);
        // Two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(positionId, 2, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(positionId);

        int boundsId = GLES20.glGetUniformLocation(symmetryGridProgram, "uCropBounds");
        GLES20.glUniform1fv(boundsId, cropBounds.length, cropBounds, 0);

        int shiftId = GLES20.glGetUniformLocation(symmetryGridProgram, "vShift");
        GLES20.glUniform2f(shiftId, shiftX, shiftY);

        // The vertex count is capacity()/2, not the number of floats written, so each build method
        // must fill its buffer exactly. Every three x/y pairs form one triangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 2);
    }

    /**
     * Same steps as drawWithProgram but with gridProgram and gridBuffer, and without the uCX and
     * uCY uniforms.
     */
    private final void drawGridLines(float[] cropQuad, float[] cropBounds, float[] color, float alpha, float shiftX, float shiftY) {
        GLES20.glUseProgram(gridProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int positionId = GLES20.glGetAttribLocation(gridProgram, "vPosition");
        int colorId = GLES20.glGetUniformLocation(gridProgram, "vColor");
        int quadId = GLES20.glGetUniformLocation(gridProgram, "cropQuad");

        color[3] = overlayAlpha * 0.8f * alpha;
        GLES20.glUniform4fv(colorId, 1, color, 0);
        GLES20.glUniform1fv(quadId, cropQuad.length, cropQuad, 0);

        GLES20.glVertexAttribPointer(positionId, 2, GLES20.GL_FLOAT, false, 0, gridBuffer);
        GLES20.glEnableVertexAttribArray(positionId);

        int boundsId = GLES20.glGetUniformLocation(gridProgram, "uCropBounds");
        GLES20.glUniform1fv(boundsId, cropBounds.length, cropBounds, 0);

        int shiftId = GLES20.glGetUniformLocation(gridProgram, "vShift");
        GLES20.glUniform2f(shiftId, shiftX, shiftY);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, gridBuffer.capacity() / 2);
    }

    /**
     * Fills edgeBuffer with four bars on the box's center lines, each running from 0.15 of the
     * half-extent out to the box edge: two horizontal bars on either side of centerX and two
     * vertical bars on either side of centerY. Here the half-thickness is the pad times the
     * half-extent, so these bars get thinner as the box shrinks, unlike the grid lines.
     */
    private final void buildEdgeQuads(float centerX, float centerY, float halfWidth, float halfHeight) {
        float padX = (HANDLE_SIZE / surfaceSize.getWidth()) * 0.5f;
        float padY = (HANDLE_SIZE / surfaceSize.getHeight()) * 0.5f;

        edgeBuffer.clear();
        float outerScale = handleScales[handleScales.length - 1];
        float outerHalfWidth = outerScale * halfWidth;
        float edgeHeight = padY * halfHeight;

        VertexBuffers.INSTANCE.putQuad(edgeBuffer, centerX - outerHalfWidth, centerX - halfWidth,
                centerY - edgeHeight, centerY + edgeHeight);
        VertexBuffers.INSTANCE.putQuad(edgeBuffer, centerX + outerHalfWidth, centerX + halfWidth,
                centerY - edgeHeight, centerY + edgeHeight);

        float edgeWidthX = padX * halfWidth;
        float edgeHeightY = outerScale * halfHeight;
        VertexBuffers.INSTANCE.putQuad(edgeBuffer, centerX - edgeWidthX, centerX + edgeWidthX,
                centerY - edgeHeightY, centerY - halfHeight);
        VertexBuffers.INSTANCE.putQuad(edgeBuffer, centerX - edgeWidthX, centerX + edgeWidthX,
                centerY + edgeHeightY, centerY + halfHeight);

        // Rewinding matters because glVertexAttribPointer reads from the buffer's current
        // position, which would otherwise sit past the last vertex.
        edgeBuffer.position(0);
    }

    /**
     * Fills cornerBuffer with two triangles per corner, in the sign order (+x,+y), (-x,-y),
     * (-x,+y), (+x,-y). Each pair forms a thin diagonal band from 0.15 of the half-extents out to
     * the box corner, with its width set by padX and padY times the half-extents.
     */
    private final void buildCornerQuads(float centerX, float centerY, float halfWidth, float halfHeight) {
        float padX = (HANDLE_SIZE / surfaceSize.getWidth()) * 0.5f;
        float padY = (HANDLE_SIZE / surfaceSize.getHeight()) * 0.5f;

        cornerBuffer.clear();
        float outerScale = handleScales[handleScales.length - 1];
        // Two triangles per corner, as x/y pairs
        float[] quads = new float[]{
                centerX + (outerScale * halfWidth), centerY + (outerScale - padY) * halfHeight,
                centerX + halfWidth, centerY + (1 - padY) * halfHeight,
                centerX + (outerScale - padX) * halfWidth, centerY + (outerScale + padY) * halfHeight,
                centerX + halfWidth, centerY + (1 - padY) * halfHeight,
                centerX + (outerScale - padX) * halfWidth, centerY + (outerScale + padY) * halfHeight,
                centerX + (1 - padX) * halfWidth, centerY + (1 + padY) * halfHeight,
                centerX - halfWidth, centerY + (-1 - padY) * halfHeight,
                centerX - (outerScale * halfWidth), centerY + (-outerScale - padY) * halfHeight,
                centerX + (-1 - padX) * halfWidth, centerY + (-1 + padY) * halfHeight,
                centerX - (outerScale * halfWidth), centerY + (-outerScale - padY) * halfHeight,
                centerX + (-1 - padX) * halfWidth, centerY + (-1 + padY) * halfHeight,
                centerX + (-outerScale - padX) * halfWidth, centerY + (-outerScale + padY) * halfHeight,
                centerX - halfWidth, centerY + (1 - padY) * halfHeight,
                centerX - (outerScale * halfWidth), centerY + (outerScale - padY) * halfHeight,
                centerX + (-1 + padX) * halfWidth, centerY + (1 + padY) * halfHeight,
                centerX - (outerScale * halfWidth), centerY + (outerScale - padY) * halfHeight,
                centerX + (-1 + padX) * halfWidth, centerY + (1 + padY) * halfHeight,
                centerX + (-outerScale + padX) * halfWidth, centerY + (outerScale + padY) * halfHeight,
                centerX + (outerScale * halfWidth), centerY + (-outerScale - padY) * halfHeight,
                centerX + halfWidth, centerY + (-1 - padY) * halfHeight,
                centerX + (outerScale + padX) * halfWidth, centerY + (-outerScale + padY) * halfHeight,
                centerX + halfWidth, centerY + (-1 - padY) * halfHeight,
                centerX + (outerScale + padX) * halfWidth, centerY + (-outerScale + padY) * halfHeight,
                centerX + (1 + padX) * halfWidth, centerY + (-1 + padY) * halfHeight
        };

        VertexBuffers.INSTANCE.putFloats(cornerBuffer, quads);
        cornerBuffer.position(0);
    }

    /**
     * For each handleScales entry, writes four thin quads outlining a rectangle at that fraction
     * of the half-extents: left and right verticals, then bottom and top horizontals, each
     * stretched by the pad so the corners overlap. With centerX 0 and halfWidth 0.5, the 0.8
     * outline has its vertical lines at -0.4 and 0.4. The two cross quads follow, making 14 quads,
     * which must match the buffer capacity.
     */
    private final void buildGridLines(float centerX, float centerY, float halfWidth, float halfHeight) {
        float padX = (HANDLE_SIZE / surfaceSize.getWidth()) * 0.5f;
        float padY = (HANDLE_SIZE / surfaceSize.getHeight()) * 0.5f;

        gridBuffer.clear();
        for (float scale : handleScales) {
            float innerLeft = centerX - scale * halfWidth;
            float innerRight = centerX + scale * halfWidth;
            float innerBottom = centerY - scale * halfHeight;
            float innerTop = centerY + scale * halfHeight;

            VertexBuffers.INSTANCE.putQuad(gridBuffer, innerLeft - padX, innerLeft + padX,
                    innerBottom - padY, innerTop + padY);
            VertexBuffers.INSTANCE.putQuad(gridBuffer, innerRight - padX, innerRight + padX,
                    innerBottom - padY, innerTop + padY);
            VertexBuffers.INSTANCE.putQuad(gridBuffer, innerLeft - padX, innerRight + padX,
                    innerBottom - padY, innerBottom + padY);
            VertexBuffers.INSTANCE.putQuad(gridBuffer, innerLeft - padX, innerRight + padX,
                    innerTop - padY, innerTop + padY);
        }

        // Center cross, its arms scaled by the surface aspect ratio
        float aspectRatio = surfaceSize.getAspectRatio();
        float crossHalfHeight;
        float crossHalfWidth;
        // With aspect ratio 2 the vertical arm reaches 0.04 and the horizontal arm 0.02; with 0.5
        // the horizontal arm is 0.04 and the vertical arm 0.02.
        if (aspectRatio > 1) {
            crossHalfHeight = minHandleRatio;
            crossHalfWidth = crossHalfHeight / aspectRatio;
        } else {
            crossHalfWidth = minHandleRatio;
            crossHalfHeight = aspectRatio * crossHalfWidth;
        }

        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX - padX, centerX + padX,
                centerY - crossHalfHeight, centerY + crossHalfHeight);
        VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX - crossHalfWidth, centerX + crossHalfWidth,
                centerY - padY, centerY + padY);
        gridBuffer.position(0);
    }

    /**
     * Takes the crop quad's bounding box (x/y pairs, stride 2), intersects it with
     * scaledCropBounds, maps it to normalized coordinates clamped to [-1, 1], and rebuilds all
     * three buffers around the resulting center and half-extents.
     */
    private final void rebuildGeometry(float[] cropQuad, FloatRect scaledCropBounds) {
        float left = VertexUtils.INSTANCE.minX(cropQuad, 2);
        float right = VertexUtils.INSTANCE.maxX(cropQuad, 2);
        float top = VertexUtils.INSTANCE.minY(cropQuad, 2);
        float bottom = VertexUtils.INSTANCE.maxY(cropQuad, 2);

        float scaledLeft = Math.max(left, scaledCropBounds.getLeft());
        float scaledRight = Math.min(right, scaledCropBounds.getRight());

        float transTop = Math.max(top, scaledCropBounds.getTop()) + 0.0f;
        float transBottom = Math.min(bottom, scaledCropBounds.getBottom()) + 0.0f;

        float leftRatio = scaledLeft / surfaceSize.getWidth();
        float rightRatio = scaledRight / surfaceSize.getWidth();
        float topRatio = transTop / surfaceSize.getHeight();
        float bottomRatio = transBottom / surfaceSize.getHeight();

        // Pixel coordinates to normalized device coordinates
        float halfL = (leftRatio * 2f) - 1f;
        float halfT = (rightRatio * 2f) - 1f;
        float centerL = (topRatio * 2f) - 1f;
        float centerR = (bottomRatio * 2f) - 1f;

        float clampLeft = Math.max(halfL, -1f);
        float clampRight = Math.min(halfT, 1f);
        float clampTop = Math.max(centerL, -1f);
        float clampBottom = Math.min(centerR, 1f);

        float centerX = (clampRight + clampLeft) / 2f;
        float centerY = (clampBottom + clampTop) / 2f;
        float halfWidth = (clampRight - clampLeft) / 2f;
        float halfHeight = (clampBottom - clampTop) / 2f;

        buildGridLines(centerX, centerY, halfWidth, halfHeight);
        buildEdgeQuads(centerX, centerY, halfWidth, halfHeight);
        buildCornerQuads(centerX, centerY, halfWidth, halfHeight);
    }

    /**
     * cropVertices and scaledCropBounds only feed shader uniforms here; the vertex geometry comes
     * from the last updateCrop.
     */
    public final void draw(float[] cropVertices, float[] scaledCropBounds) {
        // Binding 0 targets the default framebuffer, so the overlay goes
        // to the screen and not to whatever target was bound before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Shadow pass shifted by a few pixels, then the main pass on top
        float shadowOffsetX = 4f / surfaceSize.getWidth();
        // On a 1000 by 1000 surface the shadow shift is (0.004, -0.004); the corner shadow gets no
        // x shift and twice the y shift, (0, -0.008). Every shadow pass uses alpha 0.5, drawn
        // before the main pass so the main pass blends over it.
        float shadowOffsetY = -(4f / surfaceSize.getHeight());
        drawGridLines(cropVertices, scaledCropBounds, shadowColor, 0.5f, shadowOffsetX, shadowOffsetY);
        drawEdges(cropVertices, scaledCropBounds, shadowColor, 0.5f, shadowOffsetX, shadowOffsetY);
        drawCorners(cropVertices, scaledCropBounds, shadowColor, 0.5f, 0f, shadowOffsetY * 2f);

        drawGridLines(cropVertices, scaledCropBounds, highlightColor, 1f, 0f, 0f);
        drawEdges(cropVertices, scaledCropBounds, highlightColor, 1f, 0f, 0f);
        drawCorners(cropVertices, scaledCropBounds, highlightColor, 1f, 0f, 0f);
    }

    /**
     * Both programs share grid_vertex and differ only in the fragment shader; this needs a current
     * GL context and must run before draw.
     */
    public final void initPrograms() {
        gridProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.grid_fragment);
        symmetryGridProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.grid_symmetry_fragment);
    }

    public final void setOverlayAlpha(float alpha) {
        overlayAlpha = alpha;
    }

    /**
     * Call this whenever the crop or the surface size changes, because line thickness and the
     * pixel-to-normalized mapping both read surfaceSize.
     */
    public final void updateCrop(float[] cropVertices, FloatRect scaledCropBounds) {
        rebuildGeometry(cropVertices, scaledCropBounds);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
