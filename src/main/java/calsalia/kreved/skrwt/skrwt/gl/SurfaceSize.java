/*
 * Declares a surface's width, height and aspect ratio; the helper computes width divided by
 * height.
 */
package calsalia.kreved.skrwt.skrwt.gl;

public interface SurfaceSize {
    float getAspectRatio();

    float getHeight();

    float getWidth();

    final class DefaultImpls {
        public static float getAspectRatio(SurfaceSize surfaceSize) {
            return surfaceSize.getWidth() / surfaceSize.getHeight();
        }
    }
}
