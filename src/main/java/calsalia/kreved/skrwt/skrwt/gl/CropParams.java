/*
 * Holds a crop rectangle as x, y, width and height floats plus one saved copy, which save and
 * restore copy in and out. reset and the defaulted constructors give x = 0, y = 0, width = 2,
 * height = 2. Only the four live values take part in equals, hashCode, toString and parceling. An
 * instance read back from a Parcel therefore starts with saved values 0, 0, 2, 2, whatever the
 * sender had saved.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CropParams implements Parcelable
{
    @NotNull public static final android.os.Parcelable.Creator CREATOR = new CropParamsCreator();
    private float x;
    private float y;
    private float width;
    private float height;
    private float savedWidth;
    private float savedHeight;
    private float savedX;
    private float savedY;

    public int describeContents()
    {
        return 0;
    }

    public final float getHeight()
    {
        return height;
    }

    public final float getWidth()
    {
        return width;
    }

    public final float getX()
    {
        return x;
    }

    public final float getY()
    {
        return y;
    }

    /**
     * Before any save the saved fields still hold 0, 0, 2, 2 from the constructor, so restore then
     * gives the same values as reset.
     */
    public final void restore()
    {
        x = savedX;
        y = savedY;
        width = savedWidth;
        height = savedHeight;
    }

    public final void setHeight(float value)
    {
        height = value;
    }

    public final void setWidth(float value)
    {
        width = value;
    }

    public final void setX(float value)
    {
        x = value;
    }

    public final void setY(float value)
    {
        y = value;
    }

    /**
     * Only one snapshot is kept; a second save overwrites the first.
     */
    public final void save()
    {
        savedX = x;
        savedY = y;
        savedWidth = width;
        savedHeight = height;
    }

    public final void reset()
    {
        x = (float) 0;
        y = (float) 0;
        width = 2.0F;
        height = 2.0F;
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CropParams(x=");
        builder.append(x);
        builder.append(", y=");
        builder.append(y);
        builder.append(", width=");
        builder.append(width);
        builder.append(", height=");
        builder.append(height);
        builder.append(")");
        return builder.toString();
    }

    /**
     * The order x, y, width, height must match the four readFloat calls in CropParamsCreator; the
     * flags argument is not used.
     */
    public void writeToParcel(@NotNull Parcel parcel, int p1)
    {
        parcel.writeFloat(x);
        parcel.writeFloat(y);
        parcel.writeFloat(width);
        parcel.writeFloat(height);
    }

    public int hashCode()
    {
        // Combines the raw float bits with the usual multiply-by-31 scheme. This agrees with
        // equals, which compares through Float.compare, so NaN equals NaN while 0.0 and -0.0
        // differ.
        return ((((Float.floatToIntBits(x) * 31) +
                Float.floatToIntBits(y)) * 31)
                + Float.floatToIntBits(width)) * 31
                + Float.floatToIntBits(height);
    }

    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof CropParams) {
                CropParams params = (CropParams) other;
                if (Float.compare(this.x, params.x) == 0 && Float.compare(this.y, params.y) == 0 && Float.compare(this.width, params.width) == 0 && Float.compare(this.height, params.height) == 0) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    public CropParams(float x, float y, float width, float height)
    {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // savedX and savedY stay at the Java default of 0.
        this.savedWidth = (float) 2;
        this.savedHeight = (float) 2;
    }

    // Each set bit of the mask replaces the matching argument with its default
    public CropParams(float x, float y, float width, float height, int mask, DefaultConstructorMarker constructorMarker) {
        // Mask 15 from the no-argument constructor sets all four bits, giving 0, 0, 2, 2; mask 4
        // alone would keep x, y and height and use a width of 2.
        this((mask & 1) != 0 ? 0.0F : x,
                (mask & 2) != 0 ? 0.0F : y,
                (mask & 4) != 0 ? 2.0F : width,
                (mask & 8) != 0 ? 2.0F : height);
    }

    public CropParams() {
        this(0.0F, 0.0F, 0.0F, 0.0F, 15, (DefaultConstructorMarker) null);
    }

    public static final class CropParamsCreator implements Parcelable.Creator {
        @NotNull
        public final Object createFromParcel(@NotNull Parcel in) {
            return new CropParams(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }

        @NotNull
        public final Object[] newArray(int size) {
            return new CropParams[size];
        }
    }
}
