/*
 * Draws the outline of a bounds rectangle in one solid colour, as four thin opaque bars, one per
 * edge. updateWithBounds writes the bars into the vertex buffer, and draw renders them, setting
 * the colour uniform on each call.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;

import static android.opengl.GLES20.*;
import android.support.annotation.ColorInt;

import java.nio.FloatBuffer;

public class ForegroundFrame {
    private FloatBuffer mBuffer;
    private int mProgram = -1;
    private float[] mColor = new float[4];
    private float mAspectRatio;

    public ForegroundFrame(float aspectRatio, @ColorInt int color) {
        mAspectRatio = aspectRatio;
        CommonGLUtils.putColorToArray(color, mColor);
        // Four rectangles of six x,y vertices each: 48 floats, drawn as 24 vertices.
        mBuffer = BufferUtils.allocateFloats(48);
        mProgram = GLProgramUtil.initializeProgram("shaders/4point/active_points.vert", "shaders/4point/colored.frag");
    }

    public void draw() {
        glUseProgram(mProgram);
        glDisable(GL_BLEND);

        int colorLocation = glGetUniformLocation(mProgram, "uColor");
        glUniform4fv(colorLocation, 1, mColor, 0);

        int positionLocation = glGetAttribLocation(mProgram, "vPosition");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, mBuffer);
        glEnableVertexAttribArray(positionLocation);
        glDrawArrays(GL_TRIANGLES, 0, 24);
    }

    public void updateWithBounds(Bounds bounds) {
        mBuffer.clear();
        // The horizontal half-thickness is divided by the aspect ratio so vertical and horizontal
        // bars can match on screen. With aspect 2, offset_x is 0.00125 while offset_y stays
        // 0.0025.
        float offset_x = 0.0025f / mAspectRatio;
        float offset_y = 0.0025f;
        BufferUtils.addRectangleToBuffer(mBuffer, bounds.left - offset_x, bounds.left + offset_x, bounds.bottom - offset_y, bounds.top + offset_y);
        BufferUtils.addRectangleToBuffer(mBuffer, bounds.right - offset_x, bounds.right + offset_x, bounds.bottom - offset_y, bounds.top + offset_y);
        // The bottom and top bars extend offset_x past both sides, so they overlap the side bars
        // and close the corners.
        BufferUtils.addRectangleToBuffer(mBuffer, bounds.left - offset_x, bounds.right + offset_x, bounds.bottom - offset_y, bounds.bottom + offset_y);
        BufferUtils.addRectangleToBuffer(mBuffer, bounds.left - offset_x, bounds.right + offset_x, bounds.top - offset_y, bounds.top + offset_y);
        mBuffer.position(0);
    }
}
