/*
 * Warps a quad's vertices in place to imitate tilting the image: a pitch about the x axis, then a
 * roll about the y axis, each followed by a perspective projection. It also reports an x position
 * used for autocropping. Vertices need at least four floats each (x, y, z, w), because
 * Matrix.multiplyMV reads and writes four components. mRotMat and point are static scratch arrays
 * that every call overwrites.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import android.opengl.Matrix;

public class PerspectiveCorrectionUtil {

    private static final float[] mRotMat = new float[16];
    private static final float[] point = new float[2];


    /**
     * Multiplies each vertex by mRotMat and then resets w to 1.
     */
    private static void applyMatrix(float[] array, int stride) {
        for (int i = 0; i < array.length / stride; ++i) {
            Matrix.multiplyMV(array, i * stride, mRotMat, 0, array, i * stride);
            array[i * stride + 3] = 1.0f;
        }
    }

    public static void correctPerspectiveVSCO(float[] points, int stride, float kx, float ky, FloatPoint autocropPoint) {
        // kx and ky of ±1 map to 45° of roll and 55° of pitch.
        float angleRoll = kx * 45;
        float anglePitch = ky * 55;


        // Rotating about x shrinks projected heights by cos(pitch), so y is first stretched by its
        // inverse. For example, at 55° the cosine is about 0.574 and the stretch is about 1.74.
        float rotMatDet = (float) Math.cos(Math.toRadians(anglePitch));

        // The width (vertex 1 x minus vertex 0 x) over the height (vertex 2 y minus vertex 0 y) is
        // taken before any transform, for use by getAutocropPoint.
        float dx =  (points[stride] - points[0]);
        float dy =  (points[stride * 2 + 1] - points[1]);

        float autoCropRatio = dx / dy;

        // Scale Y to compensate for the pitch rotation
        VertexArrayUtils.scaleOnY(points, stride, 1 / rotMatDet);


        Matrix.setIdentityM(mRotMat, 0);
        Matrix.rotateM(mRotMat, 0, (float) anglePitch, 1, 0, 0);
        applyMatrix(points, stride);

        projectWithPerspective(points, stride);

        VertexArrayUtils.scaleOnY(points, stride, -1); //flip Y

        // The shift is half the narrower of the two horizontal edges, signed like the roll, so
        // zero roll gives no shift. translateM followed by rotateM applies the rotation to the
        // vertices first and the shift second.
        dx = Math.min(Math.abs(points[0] - points[stride]), Math.abs(points[2 * stride] - points[3 * stride]));

        float offset = dx / 2;
        offset *=  Math.signum(angleRoll);

        Matrix.setIdentityM(mRotMat, 0);
        Matrix.translateM(mRotMat, 0, offset, 0, 0);
        Matrix.rotateM(mRotMat, 0, (float) angleRoll, 0, 1, 0);
        applyMatrix(points, stride);

        projectWithPerspective(points, stride);

        VertexArrayUtils.scaleOnY(points, stride, -1); //flip Y

       // Must run after both projections, because it reads the final corner positions.
       getAutocropPoint(autoCropRatio, angleRoll, anglePitch, points, stride);

        autocropPoint.x = point[0];
        autocropPoint.y = 0;

    }

    /**
     * Picks one corner by the signs of roll and pitch and computes x from that corner's
     * coordinates and autoCropRatio. Only point[0] is written; the caller sets y to 0.
     */
    private static void getAutocropPoint(float autoCropRatio, float angleRoll, float anglePitch, float[] points, int stride) {

        if (angleRoll < 0) {
            if (anglePitch < 0) {
                point[0] = points[0] - autoCropRatio * points[1]; // x = x1 - ratio * y1 ; y = 0
            } else {
                point[0] =  autoCropRatio * points[stride * 2 + 1] + points[stride * 2]; // x = x3 + ratio * y3 ; y = 0
            }
        } else {
            if (anglePitch < 0) {
                point[0] =  autoCropRatio * points[stride + 1] + points[stride]; // x = x2 + ratio * y2 ; y = 0
            } else {
                point[0] = -autoCropRatio * points[stride * 3 + 1] + points[stride * 3]; // x = x4 - ratio * y4 ; y = 0
            }
        }
    }

    /**
     * Builds a 50° vertical field of view with aspect 1, near 1 and far 100. translateM
     * post-multiplies, so each vertex is moved +2 along z before projection. x and y are divided
     * by w, then z is set to 0 and w to 1. mRotMat is overwritten, so a rotation must be rebuilt
     * after every call.
     */
    public static void projectWithPerspective(float[] rect, int stride) {
        float imgPlaneZZoom = 2;
        Matrix.perspectiveM(mRotMat, 0,  50f, 1, 1, 100);
        Matrix.translateM(mRotMat, 0, 0, 0, imgPlaneZZoom);
        for (int i = 0; i < rect.length / stride; ++i) {
            Matrix.multiplyMV(rect, i * stride, mRotMat, 0, rect, i * stride);
            rect[i * stride] /= rect[i * stride + 3];
            rect[i * stride + 1] /= rect[i * stride + 3];
            rect[i * stride + 2] = 0;
            rect[i * stride + 3] = 1.0f;
        }
    }
}
