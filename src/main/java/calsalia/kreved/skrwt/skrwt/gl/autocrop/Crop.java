/*
 * Computes an auto-crop rectangle of a given aspect ratio inside a quad of normalized vertices. It
 * converts them to surface pixels and runs AutocropUtil from the quad's central point. State is
 * static, so every call returns and overwrites the same Bounds. If getCentralPoint returns null or
 * a point outside the quad, the Bounds keeps its previous value.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider;
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;

import android.graphics.Point;

public class Crop {
    
    private static int[] mBoundingVertices = new int[8];
    private static Bounds mBounds = new Bounds();

    /**
     * Swaps the last two input vertices when filling the int array.
     */
    private static final int[] INDEX_MAPPING = {
            0,1,3,2
    };

    public static Bounds calculateBounds(float[] vertices, int offset, float ratio, ISizeProvider sizeProvider) {
        setBoundingQuad(vertices, offset, sizeProvider);
        calculateRectangle(ratio);
        return mBounds;
    }
    
    private static void calculateRectangle(float ratio) {
        Point center = AutocropUtil.getCentralPoint(mBoundingVertices);
        if (center != null) {
            FloatPoint point = new FloatPoint(center.x, center.y);
            if (AutocropUtil.isInside(mBoundingVertices, point)) {
                OptRectangle optRectangle = new OptRectangle(center);
                optRectangle.aspectRatio = ratio;
                AutocropUtil.optimizeRectangle(optRectangle, mBoundingVertices);
                // Shrinks by 0.1%, e.g. len 500 to 499.5.
                optRectangle.len *= 0.999f;
                optRectangle.updateBounds(mBounds);
            }
        }
    }
    
    private static void setBoundingQuad(float[] vertices, int offset, ISizeProvider sizeProvider) {
        for (int i=0;i<INDEX_MAPPING.length;i++) {
            int index = INDEX_MAPPING[i];
            float x = vertices[index * offset];
            float y = vertices[index * offset + 1];
            // Maps -1..1 to 0..1 before scaling to pixels, e.g. 0.5 on a 1000-wide surface gives
            // 750.
            x = (1 + x) / 2.0f;
            y = (1 + y) / 2.0f;
            x *= sizeProvider.getWidth();
            y *= sizeProvider.getHeight();
            mBoundingVertices[i * 2] = (int) x;
            mBoundingVertices[i * 2 + 1] = (int) y;
        }
    }
}
