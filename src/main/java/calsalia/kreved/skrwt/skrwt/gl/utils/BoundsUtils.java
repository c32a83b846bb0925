/*
 * Places an image of the given size centered in the view from sizeProvider. The scale min(2/w,
 * 2/h) makes the longer image side 2, so after halving the longer side is the fraction 1 and the
 * shorter side is its ratio to it. Each fraction is applied to the matching view dimension. For
 * example, a 400x200 image in a 1000x800 view gives left 0, right 1000, bottom 200 and top 600.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider;

public class BoundsUtils {
    public static void updateWithWidthAndHeight(Bounds bounds, float imageWidth, float imageHeight, ISizeProvider sizeProvider) {

        //determining scale
        float scale = Math.min(2 / imageWidth, 2 / imageHeight);

        float width = imageWidth * scale / 2f;
        float height = imageHeight * scale / 2f;

        bounds.left = sizeProvider.getWidth() / 2f - sizeProvider.getWidth() * width / 2;
        bounds.right = sizeProvider.getWidth() / 2f + sizeProvider.getWidth() * width / 2;

        bounds.bottom = sizeProvider.getHeight() / 2f - sizeProvider.getHeight() * height / 2;
        bounds.top = sizeProvider.getHeight() / 2f + sizeProvider.getHeight() * height / 2;
    }
}
