/*
 * Tests whether a surface point lies inside a crop quad, using one shared instance and two static
 * buffers. hitTest reorders the quad's vertices into templateVertices, then scales them to
 * integers by the surface size into scratchIndices. It passes those integers to QuadCropper
 * together with the point, shifted so the surface center is the origin and then doubled.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.gl.CropRenderer;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;

public final class CropHitTester {
    private final static int[] scratchIndices;
    private final static float[] templateVertices;
    public static final CropHitTester instance = new CropHitTester();

    public final boolean hitTest(float[] vertices, SurfaceSize surfaceSize, float x, float y) {
        GlMath.INSTANCE.reorderQuad(vertices, CropRenderer.Companion.getCoordsPerVertex(), templateVertices, CropRenderer.Companion.getCoordsPerVertex());
        GlMath.INSTANCE.scaleToInts(templateVertices, CropRenderer.Companion.getCoordsPerVertex(), scratchIndices, surfaceSize.getWidth(), surfaceSize.getHeight());
        // With surface width 1000, x 600 becomes (600 - 500) * 2 = 200. Every call rewrites the
        // shared static arrays, so calls must not overlap.
        return QuadCropper.INSTANCE.isInsideQuad(scratchIndices, new FloatPoint((x - (((float)surfaceSize.getWidth()) / 2f)) * 2f, (y - (((float)surfaceSize.getHeight()) / 2f)) * 2f));
    }

    private CropHitTester() {}

    static {
        templateVertices = (float[])CropRenderer.Companion.getFullQuadVertices().clone();
        // Two ints for each vertex of the full quad.
        scratchIndices = new int[CropRenderer.Companion.getFullQuadVertices().length / CropRenderer.Companion.getCoordsPerVertex() * 2];
    }

}
