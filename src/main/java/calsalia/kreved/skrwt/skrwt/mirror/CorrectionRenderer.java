/*
 * Renders a corrective pass that shrinks one edge of the unit texture quad toward the middle,
 * driven by two offsets set from outside. Each time the pass binds its uniforms, updateVertices
 * rebuilds the four corners in HandleSet from scratch and writes them as texture coordinates. It
 * also packs them into an eight-float array for GlMath, which fills uvzBuffer, and bindUniforms
 * feeds that buffer to the shader as the one-float-per-vertex attribute "aUVZ". Offsets only take
 * effect on the next draw.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.R;

import calsalia.kreved.skrwt.skrwt.gl.RenderPass;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class CorrectionRenderer extends RenderPass {
    /**
     * Holds 4 floats, one per quad vertex; GlMath refills it on every updateVertices call.
     */
    private FloatBuffer uvzBuffer;
    /**
     * Correction offsets stored by the setters and read only inside updateVertices; the sign
     * chooses which pair of corners moves.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Reused corner points, reset to the unit square on every update so offsets never accumulate
     * across frames.
     */
    private final HandleSet handles;
    /**
     * Scratch array of four x,y pairs handed to GlMath, avoiding an allocation per frame.
     */
    private final float[] coords;

    public CorrectionRenderer() {
        super(R.raw.mrrw_corr_vertex, R.raw.mrrw_corr_fragment);
        this.uvzBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(4);
        this.handles = new HandleSet();
        this.coords = new float[8];
    }

    // Moves the quad's corners inward by the correction offsets and refills the buffers.
    private final void updateVertices() {
        // Texture space here has y growing downward: bottom corners sit at y=1 and top corners at
        // y=0.
        this.handles.getBottomLeft().setX(0.0F);
        this.handles.getBottomLeft().setY(1.0F);
        this.handles.getBottomRight().setX(1.0F);
        this.handles.getBottomRight().setY(1.0F);
        this.handles.getTopLeft().setX(0.0F);
        this.handles.getTopLeft().setY(0.0F);
        this.handles.getTopRight().setX(1.0F);
        this.handles.getTopRight().setY(0.0F);
        // An offset of 0.4 moves each affected corner 0.1 inward.
        float factor = 0.25F;
        float shift;
        FloatPoint point;
        // Positive X narrows the bottom edge and negative X the top edge; a zero offset leaves
        // both untouched. For example, -0.8 gives shift 0.2, so top-left x becomes 0.2 and
        // top-right x becomes 0.8.
        if (this.offsetX > 0) {
            shift = this.offsetX * factor;
            point = this.handles.getBottomLeft();
            point.setX(point.getX() + shift);
            point = this.handles.getBottomRight();
            point.setX(point.getX() - shift);
        } else if (this.offsetX < 0) {
            shift = -factor * this.offsetX;
            point = this.handles.getTopLeft();
            point.setX(point.getX() + shift);
            point = this.handles.getTopRight();
            point.setX(point.getX() - shift);
        }

        // The X and Y steps are independent, so one corner can move on both axes. For example,
        // offsetY 0.4 moves bottom-right y from 1 to 0.9 and top-right y from 0 to 0.1.
        if (this.offsetY > 0) {
            shift = factor * this.offsetY;
            point = this.handles.getBottomRight();
            point.setY(point.getY() - shift);
            point = this.handles.getTopRight();
            point.setY(point.getY() + shift);
        } else if (this.offsetY < 0) {
            shift = -factor * this.offsetY;
            point = this.handles.getBottomLeft();
            point.setY(point.getY() - shift);
            point = this.handles.getTopLeft();
            point.setY(point.getY() + shift);
        }

        // Clearing first and rewinding to position 0 afterward lets GL read the eight new floats
        // from the start of the buffer.
        this.getTexCoordBuffer().clear();
        VertexBuffers.INSTANCE.putFloats(this.getTexCoordBuffer(), this.handles.getBottomLeft().getX(), this.handles.getBottomLeft().getY(), this.handles.getBottomRight().getX(), this.handles.getBottomRight().getY(), this.handles.getTopLeft().getX(), this.handles.getTopLeft().getY(), this.handles.getTopRight().getX(), this.handles.getTopRight().getY());
        this.getTexCoordBuffer().position(0);
        // The corner order here (TR, TL, BR, BL) differs from the texture buffer's order (BL, BR,
        // TL, TR).
        this.coords[0] = this.handles.getTopRight().getX();
        this.coords[1] = this.handles.getTopRight().getY();
        this.coords[2] = this.handles.getTopLeft().getX();
        this.coords[3] = this.handles.getTopLeft().getY();
        this.coords[4] = this.handles.getBottomRight().getX();
        this.coords[5] = this.handles.getBottomRight().getY();
        this.coords[6] = this.handles.getBottomLeft().getX();
        this.coords[7] = this.handles.getBottomLeft().getY();
        GlMath.INSTANCE.writeIntersection(this.coords, 2, this.uvzBuffer);
    }

    @Override
    protected void bindUniforms(int programId) {
        // Rebuilding here means every draw picks up the latest offsets before the attribute
        // pointer is set.
        this.updateVertices();
        int location = GLES20.glGetAttribLocation(this.getProgram(), "aUVZ");
        // One float per vertex, tightly packed with stride 0.
        GLES20.glVertexAttribPointer(location, 1, GLES20.GL_FLOAT, false, 0, this.uvzBuffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }
}
