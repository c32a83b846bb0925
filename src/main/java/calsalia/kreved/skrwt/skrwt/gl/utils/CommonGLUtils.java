/*
 * Static GL helpers for flat vertex arrays in which each vertex takes stride floats, with x at
 * offset 0 and y at offset 1. They compute per-vertex factors for perspective-correct texturing of
 * a quad, measure distances, create textures, convert colors, reorder vertices and map coordinates
 * between spaces.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import java.nio.FloatBuffer;

public class CommonGLUtils {
    /**
     * Reads vertices 0, 3, 2 and 1 as P1 to P4. ua is the parameter where line P1P2 meets line
     * P3P4, so P5 is their crossing point. Each factor is a full segment length divided by the
     * distance from P5 to one end. For example, with P1 (0,0), P2 (1,1), P3 (1,0) and P4 (0,1), ua
     * is 0.5, P5 is (0.5,0.5) and all four factors are 2. Parallel lines make the denominator
     * zero, which turns ua and the factors into infinity or NaN.
     */
    public static void calculateDistortionFixValues(final float[] texPoints, int stride, FloatBuffer buffer) {
            //notice that we should fix our texCoord for opposite order
            synchronized (CommonGLUtils.class) {
                float px1 = texPoints[stride * 0],
                        py1 = texPoints[stride * 0 + 1],
                        px2 = texPoints[stride * 3],
                        py2 = texPoints[stride * 3 + 1],
                        px3 = texPoints[stride * 2],
                        py3 = texPoints[stride * 2 + 1],
                        px4 = texPoints[stride * 1],
                        py4 = texPoints[stride * 1 + 1];

                float ua = ((px4 - px3) * (py1 - py3) - (py4 - py3) * (px1 - px3)) / ((py4 - py3) * (px2 - px1) - (px4 - px3) * (py2 - py1));
                float px5 = px1 + ua * (px2 - px1);
                float py5 = py1 + ua * (py2 - py1);

                float DU = distance(px1, py1, px2, py2);
                float DV = distance(px3, py3, px4, py4);

                float DUprim = distance(px5, py5, px1, py1);
                float DUbis = distance(px5, py5, px2, py2);

                float DVprim = distance(px5, py5, px3, py3);
                float DVbis = distance(px5, py5, px4, py4);

                if (buffer != null) {
                    buffer.clear();
                    // Writes four floats in this order, then rewinds the buffer to position 0 so
                    // it is read from its start.
                    BufferUtils.putAllToBuffer(buffer, DU / DUbis, DV / DVprim, DV / DVbis, DU / DUprim);
                    buffer.position(0);
                }
            }
    }


    /*
    * Calculate distance between 2 pairs of coordinates
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance(FloatPoint p1, FloatPoint p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }


    /**
     * Like the other GLES20 calls here, this needs a GL context current on the calling thread.
     */
    public static int[] generateNTextures(int count) {
        final int[] res = new int[count];

        GLES20.glGenTextures(count, res, 0);

        return res;
    }

    public static int getMaxTextureSize() {
        int[] maxTexSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
        return maxTexSize[0];
    }

    /**
     * Converts each channel to the range 0 to 1, in RGBA order.
     */
    public static void putColorToArray(@ColorInt final int color, final float[] target) {
        target[0] = Color.red(color) / 255f;
        target[1] = Color.green(color) / 255f;
        target[2] = Color.blue(color) / 255f;
        target[3] = Color.alpha(color) / 255f;
    }

    /**
     * Output vertex i takes source vertex INDEX_MAPPING[i], so order 0,1,2,3 becomes 0,1,3,2 and
     * the last two vertices swap.
     */
    private static final int[] INDEX_MAPPING = {0, 1, 3, 2};

    /**
     * Copies only x and y of each of the four vertices. Other components of dest are left
     * untouched.
     */
    public static void rearrange(final float[] src, int srcStride, final float[] dest, int dstStride) {
        for (int i = 0; i < INDEX_MAPPING.length; ++i) {
            int index = INDEX_MAPPING[i] * srcStride;
            dest[i * dstStride] = src[index];
            dest[i * dstStride + 1] = src[index + 1];
        }
    }

    public static void setClearColor(Context context, @ColorRes int colorResId) {
        int color = ContextCompat.getColor(context, colorResId);
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1.0f);
    }

    public static void setClearColorInt(@ColorInt int color) {
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1.0f);
    }

    /**
     * Scales normalized coordinates by w and h and truncates them toward zero, packing two ints
     * per vertex. For example, (0.5, 0.25) with w 800 and h 600 gives (400, 150).
     */
    public static void toRealCoordinates(final float[] src, int stride, final int[] dest, float w, float h) {
        for (int j = 0; j < src.length / stride; ++j) {
            dest[j * 2] = (int) (src[j * stride] * w);
            dest[j * 2 + 1] = (int) (src[j * stride + 1] * h);
        }
    }

    /**
     * Undoes a scale followed by a translation: (v - d) / scale. For example, x 5 with dx 1 and
     * scale 2 gives 2. The single-array overload works in place, because each component is read
     * before it is overwritten.
     */
    public static void translateAndScale(final float[] src, int srcStride, final float[] dest, int dstStride, float scale, float dx, float dy) {
        for (int j = 0; j < src.length / srcStride; ++j) {
            dest[j * dstStride] = (src[j * srcStride] - dx) / scale;
            dest[j * dstStride + 1] = (src[j * srcStride + 1] - dy) / scale;
        }
    }

    public static void translateAndScale(final float[] src, int srcStride, float scale, float dx, float dy) {
        translateAndScale(src, srcStride, src, srcStride, scale, dx, dy);
    }


}
