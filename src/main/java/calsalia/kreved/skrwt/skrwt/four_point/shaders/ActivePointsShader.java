package calsalia.kreved.skrwt.skrwt.four_point.shaders;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws a circle on each of the four quad corners: a ring for a corner that is not selected, a
 * filled disc for a selected one. Corners and flags come in the same (storage) order.
 */
public final class ActivePointsShader {
    private final float[] color = new float[4];
    private final FloatBuffer corners;
    private final FloatBuffer selected;
    private float pointSize;
    private int program = -1;

    public ActivePointsShader(int color) {
        GlMath.INSTANCE.colorToFloats(color, this.color);
        corners = VertexBuffers.INSTANCE.allocateFloatBuffer(8);
        selected = VertexBuffers.INSTANCE.allocateFloatBuffer(4);
    }

    /**
     * Needs the GL context, so it runs from onSurfaceCreated.
     */
    public void init() {
        program = ShaderCompiler.compileProgramFromResources(R.raw.active_points_vertex, R.raw.active_points_fragment);
    }

    public void setSelected(boolean[] flags) {
        ((Buffer) selected).clear();
        for (int i = 0; i < 4; i++) {
            selected.put(flags[i] ? 1.0F : 0.0F);
        }
        ((Buffer) selected).position(0);
    }

    /**
     * corners holds four x, y pairs in clip space; the circle diameter is 6% of the shorter
     * screen side in pixels.
     */
    public void setCorners(float[] points, int width, int height) {
        ((Buffer) corners).clear();
        corners.put(points, 0, 8);
        ((Buffer) corners).position(0);
        pointSize = Math.min(width, height) * 0.06F;
    }

    public void draw() {
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, color, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uPointSize"), pointSize);
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, corners);
        GLES20.glEnableVertexAttribArray(position);
        int selection = GLES20.glGetAttribLocation(program, "aSelected");
        GLES20.glVertexAttribPointer(selection, 1, GLES20.GL_FLOAT, false, 0, selected);
        GLES20.glEnableVertexAttribArray(selection);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 4);
    }
}
