/*
 * Immutable crop aspect setting made of a free-ratio flag and a ratio, with value equality and
 * Parcel support.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import android.os.Parcel;
import android.os.Parcelable;

public final class CropRatio implements Parcelable {
    private final boolean freeRatio;
    private final float ratio;
    public static final Parcelable.Creator CREATOR = new CropRatioCreator();

    public CropRatio(boolean isFreeRatio, float ratio) {
        this.freeRatio = isFreeRatio;
        this.ratio = ratio;
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final boolean isFreeRatio() {
        return this.freeRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CropRatio) {
                CropRatio otherRatio = (CropRatio) other;
                // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f,
                // which agrees with the floatToIntBits used in hashCode.
                if (this.freeRatio == otherRatio.freeRatio && Float.compare(this.ratio, otherRatio.ratio) == 0) {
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
        int freeRatioHash = this.freeRatio ? 1 : 0;

        // The conditional yields freeRatioHash itself, so a free ratio adds 31 to the ratio's bit
        // pattern.
        return (freeRatioHash != 0 ? 1 : freeRatioHash) * 31 + Float.floatToIntBits(this.ratio);
    }

    @Override
    public String toString() {
        return "CropRatio(isFreeRatio=" + this.freeRatio + ", ratio=" + this.ratio + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order, int flag first and then float, must match createFromParcel.
        parcel.writeInt(this.freeRatio ? 1 : 0);
        parcel.writeFloat(this.ratio);
    }

    public static final class CropRatioCreator implements Parcelable.Creator {
        @Override
        public final Object createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them, and any non-zero int counts
            // as free.
            return new CropRatio(in.readInt() != 0, in.readFloat());
        }

        @Override
        public final Object[] newArray(int size) {
            return new CropRatio[size];
        }
    }
}
