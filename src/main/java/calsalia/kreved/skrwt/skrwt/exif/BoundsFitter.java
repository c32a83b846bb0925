/*
 * Computes where an image should sit, centred and scaled to fit, inside a drawing surface, and
 * writes the edges into a FloatRect.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;

public final class BoundsFitter {
   public static final BoundsFitter INSTANCE = new BoundsFitter();

   private BoundsFitter() {
   }

   public final void fitToBounds(FloatRect bounds, float width, float height, SurfaceSize size) {
      // Scales the longer image side to 2, so its half-extent below is 1. For example, 400 by 200
      // gives ratio 0.005, imageWidth 1 and imageHeight 0.5.
      float ratio = Math.min((float)2 / (float)width, (float)2 / (float)height);
      float imageWidth = ratio * (float)width / (float)2;
      float imageHeight = ratio * (float)height / (float)2;
      float surfaceWidth = (float)size.getWidth();
      float surfaceHeight = (float)size.getHeight();
      float divisor = (float)2;
      bounds.setLeft((float)size.getWidth() / (float)2 - surfaceWidth * imageWidth / divisor);
      bounds.setRight((float)size.getWidth() / (float)2 + imageWidth * (float)size.getWidth() / divisor);
      // Bottom is below top, so y grows upward. On a 1000 by 800 surface the example above gives
      // left 0, right 1000, bottom 200 and top 600.
      bounds.setBottom((float)size.getHeight() / (float)2 - surfaceHeight * imageHeight / divisor);
      bounds.setTop((float)size.getHeight() / (float)2 + imageHeight * (float)size.getHeight() / divisor);
   }
}
