/*
 * Mutable 2D point of floats that can be rotated about the origin and passed between Android
 * components as a Parcelable. writeToParcel and FloatPointCreator must keep the same field order,
 * x then y.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import android.os.Parcel;
import android.os.Parcelable;

public final class FloatPoint implements Parcelable {
   private float x;
   private float y;
   public static final Parcelable.Creator CREATOR = (Parcelable.Creator)(new FloatPointCreator());

   public FloatPoint(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public final float getX() {
      return this.x;
   }

   public final void setX(float x) {
      this.x = x;
   }

   public final float getY() {
      return this.y;
   }

   public final void setY(float y) {
      this.y = y;
   }

   /**
    * The angle is in radians, as Math.sin and Math.cos take it. The original x is kept because
    * this.x is replaced only after both results exist.
    */
   public final void rotate(float radians) {
      double startX = this.x;
      double angle = radians;
      float rotatedX = (float)(startX * Math.cos(angle) - this.y * Math.sin(angle));
      float rotatedY = (float)(this.x * Math.sin(angle) + this.y * Math.cos(angle));
      this.x = rotatedX;
      this.y = rotatedY;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeFloat(this.x);
      parcel.writeFloat(this.y);
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof FloatPoint) {
            FloatPoint point = (FloatPoint)o;
            // Float.compare makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which matches the
            // floatToIntBits used in hashCode.
            if (Float.compare(this.x, point.x) == 0 && Float.compare(this.y, point.y) == 0) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      return Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
   }

   @Override
   public String toString() {
      return "FloatPoint(x=" + this.x + ", y=" + this.y + ")";
   }

   public static final class FloatPointCreator implements Parcelable.Creator {
      @Override
      public FloatPoint createFromParcel(Parcel in) {
         // Java evaluates arguments left to right, so the first float read becomes x, matching the
         // write order.
         return new FloatPoint(in.readFloat(), in.readFloat());
      }

      @Override
      public FloatPoint[] newArray(int size) {
         return new FloatPoint[size];
      }
   }
}
