/*
 * Mutable width and height pair with value equality, used by BitmapLoader.readBounds to report
 * decoded bounds.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BitmapSize {
   private int width;
   private int height;

   public BitmapSize() {
      this(0, 0, 3, null);
   }

   public BitmapSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   /**
    * Bit 1 of mask zeroes the width and bit 2 zeroes the height, so mask 3 gives 0 by 0; marker is
    * not read.
    */
   public BitmapSize(int width, int height, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? 0 : width, (mask & 2) != 0 ? 0 : height);
   }

   /**
    * Returns the same field as getWidth, as getHeightValue does for getHeight.
    */
   public final int getWidthValue() {
      return this.width;
   }

   public final int getHeightValue() {
      return this.height;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof BitmapSize) {
            BitmapSize size = (BitmapSize)other;
            if (this.width == size.width && this.height == size.height) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   @Override
   public int hashCode() {
      // Agrees with equals: for example, 2 by 3 hashes to 2 * 31 + 3 = 65.
      return this.width * 31 + this.height;
   }

   @Override
   public String toString() {
      return "BitmapSize(width=" + this.width + ", height=" + this.height + ")";
   }
}
