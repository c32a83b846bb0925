/*
 * Works on flat float arrays of interleaved vertices: each vertex starts every strip floats, with
 * x at offset 0 and y at offset 1, and other components are left alone. The query methods scan x
 * or y for extremes, centers and ranges, fitBounds fills a FloatRect, and the translate and scale
 * methods change the array in place. Each loop covers length / strip whole vertices, so trailing
 * floats short of a full vertex are skipped. A strip of 0 throws ArithmeticException everywhere;
 * an empty array makes the query methods throw, since they read vertex 0 first, while the in-place
 * methods do nothing.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;

import java.nio.FloatBuffer;

public final class VertexUtils {
    public static final VertexUtils INSTANCE = new VertexUtils();

    private VertexUtils() {}

    /**
     * Starts from vertex 0 and widens from there. Top takes the largest y and bottom the smallest,
     * so the rect is y-up. Example: vertices (0,0), (2,1) and (-1,3) give left -1, right 2, top 3,
     * bottom 0.
     */
    public void fitBounds(FloatRect outBounds, float[] vertices, int strip) {
        outBounds.setLeft(vertices[0]);
        outBounds.setRight(vertices[0]);
        outBounds.setTop(vertices[1]);
        outBounds.setBottom(vertices[1]);
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            int offset = i * strip;
            float x = vertices[offset];
            float y = vertices[offset + 1];

            outBounds.setLeft(Math.min(outBounds.getLeft(), x));
            outBounds.setRight(Math.max(outBounds.getRight(), x));
            outBounds.setTop(Math.max(outBounds.getTop(), y));
            outBounds.setBottom(Math.min(outBounds.getBottom(), y));
        }
    }

    /**
     * Returns the midpoint of the x extremes, not the mean: for x values 0, 2 and -1 it is (2 +
     * -1) / 2 = 0.5.
     */
    public float centerX(float[] vertices, int strip) {
        float min = vertices[0];
        float max = vertices[0];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            float x = vertices[i * strip];
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        return (max + min) / 2;
    }

    public float centerY(float[] vertices, int strip) {
        float min = vertices[1];
        float max = vertices[1];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            float y = vertices[i * strip + 1];
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        return (max + min) / 2;
    }

    /**
     * The width as max minus min x; it is never negative, and it is 0 for a single vertex.
     */
    public float rangeX(float[] vertices, int strip) {
        float min = vertices[0];
        float max = vertices[0];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            float x = vertices[i * strip];
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        return max - min;
    }

    public float rangeY(float[] vertices, int strip) {
        float min = vertices[1];
        float max = vertices[1];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            float y = vertices[i * strip + 1];
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        return max - min;
    }

    public float maxX(float[] vertices, int strip) {
        float max = vertices[0];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            max = Math.max(max, vertices[i * strip]);
        }
        return max;
    }

    public float maxY(float[] vertices, int strip) {
        float max = vertices[1];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            max = Math.max(max, vertices[i * strip + 1]);
        }
        return max;
    }

    /**
     * Reads by absolute index and counts vertices from capacity(), so the buffer's position and
     * limit play no part.
     */
    public float maxYBuffer(FloatBuffer vertices, int strip) {
        float max = vertices.get(1);
        int len = vertices.capacity() / strip - 1;
        for (int i = 1; i <= len; i++) {
            max = Math.max(max, vertices.get(i * strip + 1));
        }
        return max;
    }

    public float minX(float[] vertices, int strip) {
        float min = vertices[0];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            min = Math.min(min, vertices[i * strip]);
        }
        return min;
    }

    public float minY(float[] vertices, int strip) {
        float min = vertices[1];
        int len = vertices.length / strip - 1;
        for (int i = 1; i <= len; i++) {
            min = Math.min(min, vertices[i * strip + 1]);
        }
        return min;
    }

    /**
     * Uses the same absolute, capacity-based scan as maxYBuffer, keeping the smallest y.
     */
    public float minYBuffer(FloatBuffer vertices, int strip) {
        float min = vertices.get(1);
        int len = vertices.capacity() / strip - 1;
        for (int i = 1; i <= len; i++) {
            min = Math.min(min, vertices.get(i * strip + 1));
        }
        return min;
    }

    /**
     * Shifts in place; z and any later components keep their values.
     */
    public void translate(float[] vertices, int strip, float dx, float dy) {
        int len = vertices.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            vertices[offset] += dx;
            vertices[offset + 1] += dy;
        }
    }

    public void translateY(float[] vertices, int strip, float dy) {
        int len = vertices.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            vertices[offset + 1] += dy;
        }
    }

    public void scaleX(float[] vertices, int strip, float value) {
        int len = vertices.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            vertices[offset] *= value;
        }
    }

    /**
     * Scales x and y by the same factor about the origin, not about the center, so with value 0.5
     * a vertex at (2, 1) becomes (1, 0.5).
     */
    public void scale(float[] vertices, int strip, float value) {
        int len = vertices.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            vertices[offset] *= value;
            vertices[offset + 1] *= value;
        }
    }

    /**
     * A value of -1 mirrors y about 0, as computeAcPoint does after each projection.
     */
    public void scaleY(float[] vertices, int strip, float value) {
        int len = vertices.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            vertices[offset + 1] *= value;
        }
    }
}
