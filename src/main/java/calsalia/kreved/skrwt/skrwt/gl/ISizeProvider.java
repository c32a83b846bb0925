/*
 * Supplies the surface width, height and their ratio, used for pixel and clip-space conversions.
 */
package calsalia.kreved.skrwt.skrwt.gl;

public interface ISizeProvider {

    float aspectRatio();

    float getHeight();

    float getWidth();
}
