/*
 * Reads and edits interleaved 2D vertex arrays. Each vertex takes stride floats, with x at offset
 * 0 and y at offset 1. The query methods start their result from vertex 0 and then scan the
 * remaining whole vertices, so floats after the last full stride are ignored and an array shorter
 * than two floats throws. The move and scale methods rewrite x and/or y in place and leave other
 * per-vertex floats untouched. getQuadArea instead reads exactly four vertices and turns them into
 * pixel units through a size provider.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider;

import java.nio.FloatBuffer;

public class VertexArrayUtils {

    /**
     * Fills in with the axis-aligned box of all vertices. top takes the largest y and bottom the
     * smallest, as in y-up coordinates. Example with stride 2 and {0,0, 2,-1, -1,3}: left -1,
     * right 2, top 3, bottom -1.
     */
    public static void getBounds(Bounds in, float[] buffer, int stride) {
        in.left = in.right = buffer[0];
        in.top = in.bottom = buffer[1];
        for (int i = 1; i < buffer.length / stride; i++) {
            int pos = stride * i;
            float xi = buffer[pos];
            float yi = buffer[pos + 1];
            in.left = Math.min(in.left, xi);
            in.right = Math.max(in.right, xi);
            in.top = Math.max(in.top, yi);
            in.bottom = Math.min(in.bottom, yi);
        }
    }

    /**
     * Returns the midpoint of the x range, not the mean: x values 0, 1 and 10 give (10 + 0) / 2 =
     * 5.
     */
    public static float getCX(float[] buffer, int stride) {
        float min = buffer[0];
        float max = buffer[0];
        for (int i = 1; i < buffer.length / stride; i++) {
            float xi = buffer[stride * i];
            min = Math.min(min, xi);
            max = Math.max(max, xi);
        }
        return (max + min) / 2;
    }

    public static float getCY(float[] buffer, int stride) {
        float min = buffer[1];
        float max = buffer[1];
        for (int i = 1; i < buffer.length / stride; i++) {
            float yi = buffer[stride * i + 1];
            min = Math.min(min, yi);
            max = Math.max(max, yi);
        }
        return (max + min) / 2;
    }

    /**
     * Returns the width of the x range, max minus min, which is 0 for a single vertex.
     */
    public static float getDX(float[] buffer, int stride) {
        float min = buffer[0];
        float max = buffer[0];
        for (int i = 1; i < buffer.length / stride; i++) {
            float xi = buffer[stride * i];
            min = Math.min(min, xi);
            max = Math.max(max, xi);
        }
        return max - min;
    }

    public static float getDY(float[] buffer, int stride) {
        float min = buffer[1];
        float max = buffer[1];
        for (int i = 1; i < buffer.length / stride; i++) {
            float yi = buffer[stride * i + 1];
            min = Math.min(min, yi);
            max = Math.max(max, yi);
        }
        return max - min;
    }

    public static float getMaxX(float[] buffer, int stride) {
        float res = buffer[0];
        for (int i = 1; i < buffer.length / stride; i++) {
            res = Math.max(res, buffer[i * stride]);
        }
        return res;
    }

    /**
     * Uses capacity() and absolute get(), so the buffer's position and limit are ignored and every
     * slot up to capacity counts as vertex data.
     */
    public static float getMaxY(FloatBuffer buffer, int stride) {
        float res = buffer.get(1);
        for (int i = 1; i < buffer.capacity() / stride; i++) {
            res = Math.max(res, buffer.get(i * stride + 1));
        }
        return res;
    }

    public static float getMaxY(float[] buffer, int stride) {
        float res = buffer[1];
        for (int i = 1; i < buffer.length / stride; i++) {
            res = Math.max(res, buffer[i * stride + 1]);
        }
        return res;
    }

    public static float getMinX(float[] buffer, int stride) {
        float res = buffer[0];
        for (int i = 1; i < buffer.length / stride; i++) {
            res = Math.min(res, buffer[i * stride]);
        }
        return res;
    }

    public static float getMinY(FloatBuffer buffer, int stride) {
        float res = buffer.get(1);
        for (int i = 1; i < buffer.capacity() / stride; i++) {
            res = Math.min(res, buffer.get(i * stride + 1));
        }
        return res;
    }

    public static float getMinY(float[] buffer, int stride) {
        float res = buffer[1];
        for (int i = 1; i < buffer.length / stride; i++) {
            res = Math.min(res, buffer[i * stride + 1]);
        }
        return res;
    }

    /**
     * Takes vertices 0, 1, 3 and 2 as corners A, B, C and D, in that order around the quad. It
     * scales the normalized coordinates by half the width and height to get pixel lengths, then
     * applies Brahmagupta's formula to the four side lengths. Example: corners at (±1, ±1) with
     * size 200×100 give sides 200, 100, 200 and 100, p = 300 and area sqrt(100·200·100·200) =
     * 20000.
     */
    public static float getQuadArea(float[] verts, int stride, ISizeProvider sizeProvider) {
        float halfWidth = sizeProvider.getWidth() / 2f;
        float halfHeight = sizeProvider.getHeight() / 2f;

        float A_X = verts[0] * halfWidth;
        float B_X = verts[stride] * halfWidth;
        float C_X = verts[stride * 3] * halfWidth;
        float D_X = verts[stride * 2] * halfWidth;

        float A_Y = verts[1] * halfHeight;
        float B_Y = verts[stride + 1] * halfHeight;
        float C_Y = verts[stride * 3 + 1] * halfHeight;
        float D_Y = verts[stride * 2 + 1] * halfHeight;

        float a = (float) Math.hypot(A_X - B_X, A_Y - B_Y);
        float b = (float) Math.hypot(B_X - C_X, B_Y - C_Y);
        float c = (float) Math.hypot(C_X - D_X, C_Y - D_Y);
        float d = (float) Math.hypot(D_X - A_X, D_Y - A_Y);

        float p = (a + b + c + d) / 2;

        float area = (float) Math.sqrt((p - a) * (p - b) * (p - c) * (p - d));
        return area;
    }

    /**
     * Shifts each vertex's x by dx in place; y and any extra per-vertex floats stay as they are.
     */
    public static void moveOnX(float[] verticesData, int stride, float dx) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posX = i * stride;
            verticesData[posX] += dx;
        }
    }

    public static void moveOnXY(float[] verticesData, int stride, float dx, float dy) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posX = i * stride;
            int posY = posX + 1;
            verticesData[posX] += dx;
            verticesData[posY] += dy;
        }
    }

    public static void moveOnY(float[] verticesData, int stride, float dy) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posY = i * stride + 1;
            verticesData[posY] += dy;
        }
    }

    /**
     * Multiplies x by scale about the origin, not about the shape's centre, so a shape away from 0
     * also moves.
     */
    public static void scaleOnX(float[] verticesData, int stride, float scale) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posX = i * stride;
            verticesData[posX] *= scale;
        }
    }

    public static void scaleOnXY(float[] verticesData, int stride, float scale) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posX = i * stride;
            int posY = posX + 1;
            verticesData[posX] *= scale;
            verticesData[posY] *= scale;
        }
    }

    public static void scaleOnY(float[] verticesData, int stride, float scale) {
        for (int i = 0; i < verticesData.length / stride; i++) {
            int posY = i * stride + 1;
            verticesData[posY] *= scale;
        }
    }


}
