/*
 * Holds one quad's coordinate array by reference; getData returns that same array.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public final class Quad {
   private final float[] data;

   public final float[] getData() {
      return this.data;
   }

   public Quad(float[] data) {
      this.data = data;
   }
}
