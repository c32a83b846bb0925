/*
 * Computes an x position on the line y = 0 from a quad of four vertices. It stretches y, tilts the
 * quad about the X axis and projects it. It then shifts the quad and turns it about the Y axis,
 * projects again and extrapolates from one corner. All steps share the static matrix and result
 * arrays and rewrite the caller's vertex array in place.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import android.opengl.Matrix;

public final class ProjectionUtils {
    public static final ProjectionUtils INSTANCE = new ProjectionUtils();
    private static final float[] matrix = new float[16];
    private static final float[] result = new float[2];

    private ProjectionUtils() {}

    /**
     * Each vertex needs x, y, z and w in its first four floats, since multiplyMV reads four values
     * and w is reset to 1 afterwards.
     */
    private void applyMatrix(float[] rotated, int strip) {
        int len = rotated.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            Matrix.multiplyMV(rotated, offset, matrix, 0, rotated, offset);
            rotated[offset + 3] = 1f;
        }
    }

    // Applies a fixed perspective projection and divides each vertex by its w
    public void projectToScreen(float[] rotated, int strip) {
        Matrix.perspectiveM(matrix, 0, 50f, 1f, 1f, 100f);
        Matrix.translateM(matrix, 0, 0f, 0f, 2f);
        int len = rotated.length / strip - 1;
        for (int i = 0; i <= len; i++) {
            int offset = i * strip;
            Matrix.multiplyMV(rotated, offset, matrix, 0, rotated, offset);
            rotated[offset] /= rotated[offset + 3];
            rotated[offset + 1] /= rotated[offset + 3];
            rotated[offset + 2] = 0f;
            rotated[offset + 3] = 1f;
        }
    }

    // Extrapolates from a corner chosen by the rotation signs along the slope to y = 0
    private void pickCoordinate(float slope, float rotY, float rotX, float[] rotated, int strip) {
        if (rotY < 0) {
            if (rotX < 0) {
                result[0] = rotated[0] - slope * rotated[1];
            } else {
                result[0] = rotated[2 * strip] + slope * rotated[2 * strip + 1];
            }
        } else {
            if (rotX < 0) {
                result[0] = rotated[strip] + slope * rotated[strip + 1];
            } else {
                result[0] = rotated[3 * strip] - slope * rotated[3 * strip + 1];
            }
        }
    }

    public void computeAcPoint(float[] rotated, int strip, float scaleX, float scaleY, FloatPoint outAcPoint) {
        // With both scales at 1 the quad turns 45° about Y and 55° about X. A negative scale flips
        // the sign, which changes the corner that pickCoordinate chooses.
        float rotY = 45f * scaleX;
        float rotX = 55f * scaleY;
        float slope = (rotated[strip] - rotated[0]) / (rotated[2 * strip + 1] - rotated[1]);
        // 1 / cos(rotX) cancels the cos(rotX) factor that the tilt applies to y where z is 0; at
        // 55° it is about 1.74.
        float scaleFactor = 1 / (float) Math.cos(Math.toRadians(rotX));
        VertexUtils.INSTANCE.scaleY(rotated, strip, scaleFactor);
        Matrix.setIdentityM(matrix, 0);
        Matrix.rotateM(matrix, 0, rotX, 1f, 0f, 0f);
        applyMatrix(rotated, strip);
        projectToScreen(rotated, strip);
        VertexUtils.INSTANCE.scaleY(rotated, strip, -1f);

        // Example: corner x gaps of 1.2 and 0.8 give xs = 0.8, so rotY = 45 shifts x by 0.4, while
        // rotY = 0 gives no shift.
        float xs = Math.min(Math.abs(rotated[0] - rotated[strip]),
                Math.abs(rotated[2 * strip] - rotated[3 * strip]));
        float offset = xs / 2 * Math.signum(rotY);
        Matrix.setIdentityM(matrix, 0);
        // Calling translateM and then rotateM builds T·R, so each vertex is turned about Y before
        // it is shifted.
        Matrix.translateM(matrix, 0, offset, 0f, 0f);
        Matrix.rotateM(matrix, 0, rotY, 0f, 1f, 0f);
        applyMatrix(rotated, strip);
        projectToScreen(rotated, strip);
        VertexUtils.INSTANCE.scaleY(rotated, strip, -1f);
        pickCoordinate(slope, rotY, rotX, rotated, strip);
        outAcPoint.setX(result[0]);
        outAcPoint.setY(0f);
    }
}
