/*
 * Fills a bounds rectangle with one two-triangle mesh shaded by a checkers fragment shader.
 * updateWithBounds rewrites the vertex buffer, and draw replays whatever was last written, so a
 * change of bounds appears only after an update.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;

import static android.opengl.GLES20.*;

import java.nio.FloatBuffer;

public class BackgroundRectangle {
    private int mProgram = -1;
    /**
     * Twelve floats hold six x,y vertices, which form the rectangle's two triangles.
     */
    private FloatBuffer mBuffer = BufferUtils.allocateFloats(12);

    public BackgroundRectangle() {
        mProgram = GLProgramUtil.initializeProgram("shaders/4point/active_points.vert", "shaders/4point/checkers.frag");
    }

    public void draw() {
        glUseProgram(mProgram);
        glDisable(GL_BLEND);

        int positionLocation = glGetAttribLocation(mProgram, "vPosition");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, mBuffer);
        glEnableVertexAttribArray(positionLocation);
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    public void updateWithBounds(Bounds bounds) {
        mBuffer.clear();
        BufferUtils.addRectangleToBuffer(mBuffer, bounds.left, bounds.right, bounds.bottom, bounds.top);
        // Rewinds to zero because glVertexAttribPointer reads from the buffer's current position,
        // and the puts left that position at the end.
        mBuffer.position(0);
    }
}
