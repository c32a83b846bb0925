/*
 * Finds an axis-aligned crop rectangle inside a quad whose corners come in NDC. buildCropQuad
 * converts the corners to integer pixels, seeds a CropFrame where the quad's midlines cross, and
 * lets QuadCropper.fitRect grow and shift it. It then writes the bounds into one shared FloatRect.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;

import android.graphics.Point;

public final class CropQuadBuilder {
    public static final CropQuadBuilder INSTANCE = new CropQuadBuilder();

    private static final int[] quadPoints = new int[8];
    /**
     * Each call returns this same instance. When no seed point is found or the seed lies outside
     * the quad, the instance keeps what an earlier call wrote.
     */
    private static final FloatRect result = new FloatRect();
    private static final int[] CORNER_ORDER = {0, 1, 3, 2};

    private CropQuadBuilder() {
    }

    private final void refineCorner(float scaleSize) {

        QuadCropper crpr = QuadCropper.INSTANCE;
        Point p = crpr.intersection(quadPoints);
        if (p != null) {
            if (crpr.isInsideQuad(quadPoints, new FloatPoint(p.x, p.y))) {
                CropFrame cropRect = new CropFrame(p);
                cropRect.setScale(scaleSize);
                crpr.fitRect(cropRect, quadPoints);
                // Shrinks the fitted half size by 0.1%, so 200 becomes 199.8.
                cropRect.setHalfSize(cropRect.getHalfSize() * 0.999F);
                cropRect.fillBounds(result);
            }
        }

    }

    private final void convertToPixels(float[] vertices2d, int step, SurfaceSize size) {
        int count = CORNER_ORDER.length;
        for (int i = 0; i < count; i++) {
            // Vertices are read in the order 0, 1, 3, 2, and step is the float stride per vertex.
            // For example, x = 0.5 on a 1000-wide surface becomes pixel 750.
            int idx = CORNER_ORDER[i] * step;
            float x = vertices2d[idx];
            float y = vertices2d[idx + 1];
            float pixelX = (x + 1f) / 2f * size.getWidth();
            float pixelY = (y + 1f) / 2f * size.getHeight();
            int point = i * 2;
            quadPoints[point] = (int) (pixelX);
            quadPoints[point + 1] = (int) (pixelY);
        }
    }

    public final FloatRect buildCropQuad(float[] vertices2d, int vertexStep, float aspectRatio, SurfaceSize surface) {
        convertToPixels(vertices2d, vertexStep, surface);
        refineCorner(aspectRatio);
        return result;
    }
}
