/*
 * Marks each corner of a bounds rectangle that falls outside a four-vertex quad with a small right
 * triangle in a solid colour. updateWithBoundsAndQuad insets the bounds and tests each corner
 * against the quad with isInside. It writes one triangle per outside corner and counts them in
 * mCount, and draw renders only those triangles.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;

import static android.opengl.GLES20.*;
import android.support.annotation.ColorInt;

import java.nio.FloatBuffer;

public class OutsideCorners {
    private FloatBuffer mBuffer;
    private float[] mColor = new float[4];
    private int mProgram;
    private Bounds mTempBounds = new Bounds();
    private float[] mTempVerts = new float[8];
    private int mCount = 0;

    public OutsideCorners(@ColorInt int color) {
        CommonGLUtils.putColorToArray(color, mColor);
        mProgram = GLProgramUtil.initializeProgram(R.raw.simple_vertex, R.raw.simple_colored_fragment);
        // Room for four triangles of three x,y vertices each.
        mBuffer = BufferUtils.allocateFloats(24);
    }

    // Even-odd ray casting test of a point against the quad
    private boolean isInside(float[] verts, FloatPoint p) {
        boolean c = false;

        for (int i = 0, j = 4 - 1; i < 4; j = i++) {
            // The straddle test guarantees that the two y values differ, so the intersection
            // division never divides by zero. A point lying exactly on an edge may fall on either
            // side.
            if ((verts[i * 2 + 1] > p.y) != (verts[j * 2 + 1] > p.y) && (p.x < (verts[j * 2] - verts[i * 2]) * (p.y - verts[i * 2 + 1]) / (verts[j * 2 + 1] - verts[i * 2 + 1]) + verts[i * 2])) {
                if (c == false) {
                    c = true;
                } else {
                    c = false;
                }
            }
        }
        return c;
    }

    public void draw() {
        glUseProgram(mProgram);
        glDisable(GL_BLEND);

        int positionLocation = glGetAttribLocation(mProgram, "vPosition");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, mBuffer);
        glEnableVertexAttribArray(positionLocation);
        int colorLocation = glGetUniformLocation(mProgram, "uColor");
        glUniform4fv(colorLocation, 1, mColor, 0);
        glDrawArrays(GL_TRIANGLES, 0, mCount * 3);
    }

    public void updateWithBoundsAndQuad(Bounds bounds, float verts[], float scale) {
        mTempBounds.updateWithBounds(bounds);
        float buffer_offset = 0.002f * scale;
        // The inset is 0.002 horizontally and 0.002 times scale vertically. It is applied to
        // mTempBounds, so the caller's Bounds object is untouched.
        mTempBounds.left += 0.002f;
        mTempBounds.right -= 0.002f;
        mTempBounds.bottom += buffer_offset;
        mTempBounds.top -= buffer_offset;
        CommonGLUtils.rearrange(verts, 2, mTempVerts, 2);

        FloatPoint bl = new FloatPoint(mTempBounds.left, mTempBounds.bottom), br = new FloatPoint(mTempBounds.right, mTempBounds.bottom), tr = new FloatPoint(mTempBounds.right, mTempBounds.top), tl = new FloatPoint(mTempBounds.left, mTempBounds.top);
        // mCount restarts at zero, so draw renders between 0 and 4 triangles of three vertices
        // each.
        mCount = 0;
        mBuffer.clear();
        // Horizontal legs are fixed at 0.06, while vertical legs are 0.06 times scale, so scale 2
        // gives 0.12. Each triangle points inward from its corner.
        float l = 0.06f * scale;
        if(!isInside(mTempVerts, bl)) {
            BufferUtils.putAllToBuffer(mBuffer, bl.x, bl.y, bl.x + 0.06f, bl.y, bl.x, bl.y + l);
            mCount += 1;
        }
        if(!isInside(mTempVerts, br)) {
            BufferUtils.putAllToBuffer(mBuffer, br.x, br.y, br.x - 0.06f, br.y, br.x, br.y + l);
            mCount += 1;
        }
        if(!isInside(mTempVerts, tr)) {
            BufferUtils.putAllToBuffer(mBuffer, tr.x, tr.y, tr.x - 0.06f, tr.y, tr.x, tr.y - l);
            mCount += 1;
        }
        if(!isInside(mTempVerts, tl)) {
            BufferUtils.putAllToBuffer(mBuffer, tl.x, tl.y, tl.x + 0.06f, tl.y, tl.x, tl.y - l);
            mCount += 1;
        }
        mBuffer.position(0);
    }
}
