/*
 * Keeps a CropFrame placed on the GL surface and draws it as an alpha-blended quad. setPosition
 * and refresh update the frame, then rebuild the four-vertex buffer from its corners divided by
 * the surface size. draw compiles the shader program on first use and renders the quad to the
 * default framebuffer. computePixelCoords turns normalized vertices into integer pixel corners,
 * which refresh hands to QuadCropper. computeBounds and transformVertices relate the frame to the
 * surface area left after subtracting Range.getSpan() from the height, with a 94% margin.
 */
package calsalia.kreved.skrwt.skrwt.render;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropFrame;
import calsalia.kreved.skrwt.skrwt.gl.crop.QuadCropper;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Autocropper {
    public static final Companion Companion = new Companion(null);
    /**
     * When true, setPosition uses 1/zoom as the frame scale instead of zoom.
     */
    private boolean flipped;
    private final SurfaceSize surfaceSize;
    private FloatBuffer vertexBuffer;
    /**
     * Four corners stored as x,y int pairs. computePixelCoords fills them and refresh reads them.
     */
    private final int[] pixelCoords;
    private double zoom;
    private CropFrame focus;
    /**
     * -1 means the program is not compiled yet; draw compiles it once and reuses it afterwards.
     * GLES20 calls need a current GL context on the calling thread.
     */
    private int program;

    public Autocropper(double zoom, SurfaceSize surfaceSize) {
        this.zoom = zoom;
        this.surfaceSize = surfaceSize;
        this.program = -1;
        // 8 floats hold 4 vertices of x,y each.
        this.vertexBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(8);
        this.pixelCoords = new int[8];
        CropFrame cropFrame = new CropFrame(0.0f, 0.0f);
        this.focus = cropFrame;
        // The first quad spans -0.2 to 0.2 on both axes until setPosition or refresh replaces it.
        setVertexRect(-0.2f, -0.2f, 0.2f, 0.2f);
    }

    private final void setVertexRect(float x1, float y1, float x2, float y2) {
        this.vertexBuffer.clear();
        // The order (x1,y1),(x2,y1),(x1,y2),(x2,y2) makes a triangle strip that covers the
        // rectangle with two triangles.
        VertexBuffers.INSTANCE.putFloats(this.vertexBuffer, x1, y1, x2, y1, x1, y2, x2, y2);
        // Rewinds the buffer after writing so glVertexAttribPointer reads from the first float.
        this.vertexBuffer.position(0);
    }

    // Fits the frame's aspect ratio into the surface (height reduced by Range.getSpan()), scaled to 94% and centred.
    public final void computeBounds(FloatRect floatRect) {
        float width = surfaceSize.getWidth();
        float height = surfaceSize.getHeight();
        float span = height - Range.getSpan();
        float frameWidth;
        // With a positive halfSize this test reduces to width > scale*span. Example: width 1000,
        // height 1600, span 1500, scale 1.5 gives 1000 < 2250, which is false, so the width is the
        // limit. Then span = 666.7, the frame is 1000x666.7, and after the 94% margin it becomes
        // left 30, right 970, bottom 486.7, top 1113.3.
        if (this.focus.getHalfSize() / width < this.focus.getHalfSize() / this.focus.getScale() / span) {
            frameWidth = this.focus.getScale() * span;
        } else {
            span = width / this.focus.getScale();
            frameWidth = width;
        }
        // Both dimensions shrink to 94% of the fitted size; the width gets the same factor a few
        // lines below.
        float frameHeight = span * 0.94f;
        float centerX = width / 2.0f;
        float halfWidth = (frameWidth * 0.94f) / 2.0f;
        floatRect.setLeft(centerX - halfWidth);
        floatRect.setRight(centerX + halfWidth);
        float centerY = height / 2.0f;
        float halfHeight = frameHeight / 2.0f;
        // Bottom takes the smaller y and top the larger, so y grows upward in this rectangle.
        floatRect.setBottom(centerY - halfHeight);
        floatRect.setTop(centerY + halfHeight);
    }

    public final void transformVertices(float[] vertices, int stride) {
        float halfSize = this.focus.getHalfSize() / this.surfaceSize.getWidth();
        // These are the same two ratios as in computeBounds: the frame's half-size relative to the
        // width, and relative to the height minus the span.
        float halfSize2 = (this.focus.getHalfSize() / this.focus.getScale()) / (this.surfaceSize.getHeight() - Range.getSpan());
        GlMath glMath = GlMath.INSTANCE;
        // Dividing the larger ratio by 0.94 matches the 94% margin used in computeBounds. The
        // centre is passed as fractions of the surface size.
        glMath.normalizeVertices(vertices, stride, Math.max(halfSize, halfSize2) / 0.94f, this.focus.getCenterX() / this.surfaceSize.getWidth(), this.focus.getCenterY() / this.surfaceSize.getHeight());
    }

    public final void draw() {
        if (this.program == -1) {
            this.program = ShaderCompiler.compileProgramFromResources(R.raw.simple_vertex, R.raw.simple_blue_fragment);
        }
        // Binding 0 makes the quad draw into the default framebuffer even if an offscreen target
        // was bound before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(this.program);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The quad is mixed over the existing pixels using its fragment alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int glGetAttribLocation = GLES20.glGetAttribLocation(this.program, "vPosition");
        GLES20.glVertexAttribPointer(glGetAttribLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(glGetAttribLocation);
        // Draws the 4 strip vertices written by setVertexRect.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public final void refresh() {
        // fitRect reads pixelCoords, so computePixelCoords must have filled them first.
        QuadCropper.INSTANCE.fitRect(this.focus, this.pixelCoords);
        applyRect(this.focus);
    }

    /**
     * Only setPosition reads zoom, so the new value takes effect on the next setPosition; refresh
     * ignores it.
     */
    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public final void computePixelCoords(float[] vertices, int stride) {
        // If vertices are in the strip order used by setVertexRect, reading 0,1,3,2 walks the
        // corners around the quad instead of zigzagging.
        int[] order = {0, 1, 3, 2};
        for (int corner = 0; corner < 4; corner++) {
            // stride counts floats. x sits at the offset and y directly after it.
            int offset = order[corner] * stride;
            float x = vertices[offset];
            float y = vertices[offset + 1];
            int[] coords = this.pixelCoords;
            int index = corner * 2;
            // The int cast truncates toward zero: x = 0.3337 on a surface 1080 wide gives 360.396,
            // which becomes 360.
            coords[index] = (int) (x * this.surfaceSize.getWidth());
            coords[index + 1] = (int) (y * this.surfaceSize.getHeight());
        }
    }

    public final void setPosition(float centerX, float centerY) {
        // zoom is a double and is narrowed to float. When flipped, zoom 2 gives a scale of 0.5.
        this.focus.setScale((float) (this.flipped ? 1 / this.zoom : this.zoom));
        this.focus.setCenterX(centerX);
        this.focus.setCenterY(centerY);
        this.focus.setHalfSize(1.0f);
        applyRect(this.focus);
    }

    private final void applyRect(CropFrame cropFrame) {
        FloatPoint topLeft = cropFrame.getTopLeft();
        FloatPoint bottomRight = cropFrame.getBottomRight();
        float x1 = topLeft.getX() / this.surfaceSize.getWidth();
        float y1 = topLeft.getY() / this.surfaceSize.getHeight();
        float x2 = bottomRight.getX() / this.surfaceSize.getWidth();
        // topLeft becomes (x1,y1) and bottomRight becomes (x2,y2) of the strip, both as fractions
        // of the surface size.
        setVertexRect(x1, y1, x2, bottomRight.getY() / this.surfaceSize.getHeight());
    }

    /**
     * Like setZoom, this only affects the next setPosition call.
     */
    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
