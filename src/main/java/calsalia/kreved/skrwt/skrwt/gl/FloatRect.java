/*
 * Keeps an axis-aligned rectangle as four floats in one array ordered left, right, bottom, top,
 * with y growing upward since top takes the largest y. Callers fill it from explicit edges,
 * another rectangle, a vertex array or a Parcel. They then move it between surface pixel
 * coordinates and the -1..1 normalized range, clip it with intersect, and query size, center and
 * containment. Every operation changes the array in place, and getCoords returns that same array,
 * so writes through it change the rectangle.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.exif.VertexUtils;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FloatRect implements Parcelable
{
    /**
     * Always four floats: index 0 is left, 1 right, 2 bottom, 3 top; every getter and setter goes
     * through these slots.
     */
    @NotNull private final float[] coords;
    public static final Companion COMPANION = new Companion(null);
    @NotNull public static final Parcelable.Creator<FloatRect> CREATOR = new Parcelable.Creator<FloatRect>() {
        @NotNull
        public FloatRect createFromParcel(@NotNull Parcel in) {
            return new FloatRect(in);
        }

        @NotNull
        public FloatRect[] newArray(int size) {
            return new FloatRect[size];
        }
    };

    public final void copyFrom(@NotNull FloatRect b)
    {
        setTop( b.getTop());
        setBottom( b.getBottom());
        setLeft( b.getLeft());
        setRight( b.getRight());
    }

    /**
     * Left and right take the smallest and largest x that VertexUtils reports from start, bottom
     * and top the smallest and largest y, giving the bounding box of those vertices.
     */
    public final void setFromVertices(@NotNull float[] vertices, int start)
    {
        VertexUtils vertexUtils = VertexUtils.INSTANCE;
        setLeft( vertexUtils.minX(vertices, start));
        setRight( vertexUtils.maxX(vertices, start));
        setBottom( vertexUtils.minY(vertices, start));
        setTop( vertexUtils.maxY(vertices, start));
    }

    /**
     * Inverse of toNormalized: each edge e becomes (e + 1) / 2 times the surface extent, so with
     * width 800 a left of -0.5 becomes (-0.5 + 1) / 2 * 800 = 200.
     */
    public final void stretchFromNormalized(@NotNull SurfaceSize size) {
        float shiftedLeft = this.getLeft() + (float) 1;
        float two = (float) 2;
        this.setLeft(shiftedLeft / two * (float) size.getWidth());
        this.setRight((this.getRight() + (float) 1) / two * (float) size.getWidth());
        this.setBottom((this.getBottom() + (float) 1) / two * (float) size.getHeight());
        this.setTop((this.getTop() + (float) 1) / two * (float) size.getHeight());
    }

    /**
     * Keeps the overlap by taking the larger left and bottom and the smaller right and top;
     * disjoint inputs leave right below left or top below bottom, so getWidth or getHeight comes
     * out negative.
     */
    public final void intersect(float left, float right, float bottom, float top)
    {
        setLeft( Math.max(getLeft(), left));
        setBottom( Math.max(getBottom(), bottom));
        setRight( Math.min(getRight(), right));
        setTop( Math.min(getTop(), top));
    }

    /**
     * Same clipping against another rectangle's edges; other is only read.
     */
    public final void intersect(@NotNull FloatRect other) {
        this.setLeft(Math.max(this.getLeft(), other.getLeft()));
        this.setBottom(Math.max(this.getBottom(), other.getBottom()));
        this.setRight(Math.min(this.getRight(), other.getRight()));
        this.setTop(Math.min(this.getTop(), other.getTop()));
    }

    @NotNull public final float[] getCoords()
    {
        return coords;
    }

    public int describeContents()
    {
        return 0;
    }

    public final float getBottom() {
        return this.coords[2];
    }

    public final float getCenterX() {
        return (this.getRight() + this.getLeft()) / (float) 2;
    }

    public final float getCenterY() {
        return (this.getTop() + this.getBottom()) / (float) 2;
    }

    public final float getHeight() {
        return this.getTop() - this.getBottom();
    }

    public final float getLeft() {
        return this.coords[0];
    }

    public final float getRight() {
        return this.coords[1];
    }

    public final float getTop()
    {
        return coords[3];
    }

    public final float getWidth()
    {
        return getRight() - getLeft();
    }

    /**
     * Points on an edge count as inside, unlike isStrictlyInside.
     */
    public final boolean containsX(float x) {
        return x >= this.getLeft() && x <= this.getRight();
    }

    public final boolean containsY(float y) {
        return y >= this.getBottom() && y <= this.getTop();
    }

    public final boolean containsPoint(float x, float y) {
        return this.containsX(x) && this.containsY(y);
    }

    public final void setBottom(float value) {
        this.coords[2] = value;
    }

    public final void setLeft(float value) {
        this.coords[0] = value;
    }

    public final void setRight(float value) {
        this.coords[1] = value;
    }

    public final void setTop(float value) {
        this.coords[3] = value;
    }

    /**
     * A zero height gives Infinity, or NaN when the width is also zero, since float division does
     * not throw.
     */
    public final float getAspectRatio()
    {
        return getWidth() / getHeight();
    }

    public String toString()
    {
        return "Left: " + getLeft() + ", Right " + getRight() + ", Bottom " + getBottom() + ", Top " + getTop();
    }

    /**
     * Maps pixel edges to -1..1 as e / extent * 2 - 1, so with width 800 a left of 200 becomes 200
     * / 800 * 2 - 1 = -0.5, 0 becomes -1 and 800 becomes 1.
     */
    public final void toNormalized(@NotNull SurfaceSize size) {
        float scaledLeft = this.getLeft() / (float) size.getWidth() * (float) 2;
        this.setLeft(scaledLeft - (float) 1);
        this.setRight(this.getRight() / (float) size.getWidth() * (float) 2 - (float) 1);
        this.setBottom(this.getBottom() / (float) size.getHeight() * (float) 2 - (float) 1);
        this.setTop(this.getTop() / (float) size.getHeight() * (float) 2 - (float) 1);
    }

    /**
     * Same mapping against a FixedSurfaceSize.
     */
    public final void toNormalized(@NotNull FixedSurfaceSize size) {
        float scaledLeft = this.getLeft() / (float) size.getWidth();
        float two = (float) 2;
        this.setLeft(scaledLeft * two - (float) 1);
        this.setRight(this.getRight() / (float) size.getWidth() * two - (float) 1);
        this.setBottom(this.getBottom() / (float) size.getHeight() * two - (float) 1);
        this.setTop(this.getTop() / (float) size.getHeight() * two - (float) 1);
    }

    /**
     * Same mapping as stretchFromNormalized, from -1..1 back to pixels.
     */
    public final void scaleFromNormalized(@NotNull SurfaceSize size) {
        float shiftedLeft = this.getLeft() + (float) 1;
        float two = (float) 2;
        this.setLeft(shiftedLeft / two * (float) size.getWidth());
        this.setRight((this.getRight() + (float) 1) / two * (float) size.getWidth());
        this.setBottom((this.getBottom() + (float) 1) / two * (float) size.getHeight());
        this.setTop((this.getTop() + (float) 1) / two * (float) size.getHeight());
    }

    /**
     * Same pixel mapping for a FixedSurfaceSize.
     */
    public final void scaleFromNormalized(@NotNull FixedSurfaceSize size) {
        float shiftedLeft = this.getLeft() + (float) 1;
        float two = (float) 2;
        this.setLeft(shiftedLeft / two * (float) size.getWidth());
        this.setRight((this.getRight() + (float) 1) / two * (float) size.getWidth());
        this.setBottom((this.getBottom() + (float) 1) / two * (float) size.getHeight());
        this.setTop((this.getTop() + (float) 1) / two * (float) size.getHeight());
    }

    /**
     * Scales about the origin, not the center, so edges at 1 and 3 scaled by 2 move to 2 and 6.
     */
    public final void scale(float factor) {
        this.setLeft(this.getLeft() * factor);
        this.setRight(this.getRight() * factor);
        this.setBottom(this.getBottom() * factor);
        this.setTop(this.getTop() * factor);
    }

    /**
     * Every edge must lie strictly within other, so a shared edge gives false.
     */
    public final boolean isStrictlyInside(@NotNull FloatRect other) {
        return this.getLeft() > other.getLeft() && this.getRight() < other.getRight() && this.getTop() < other.getTop() && this.getBottom() > other.getBottom();
    }

    /**
     * offsetX moves left and right, offsetY moves bottom and top, so the size is unchanged.
     */
    public final void offset(float offsetX, float offsetY) {
        this.setLeft(this.getLeft() + offsetX);
        this.setRight(this.getRight() + offsetX);
        this.setBottom(this.getBottom() + offsetY);
        this.setTop(this.getTop() + offsetY);
    }

    /**
     * A null parcel writes nothing; otherwise the whole array is written in slot order, and the
     * Parcel constructor reads it back in that order.
     */
    public final void writeToParcel(@Nullable Parcel parcel, int flags)
    {
        if(parcel != null)
            parcel.writeFloatArray(this.coords);
    }

    public FloatRect()
    {
        float[] initial = new float[4];
        ArraysKt.fill(initial, 0.0F, 0, initial.length);
        this.coords = initial;
    }

    public FloatRect(float left, float right, float bottom, float top)
    {
        this();
        this.setLeft(left);
        this.setRight(right);
        this.setBottom(bottom);
        this.setTop(top);
    }

    public FloatRect(@NotNull Parcel source) {
        this();
        // readFloatArray fills the existing four-slot array, so the parcel must hold an array of
        // exactly that length.
        source.readFloatArray(this.coords);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
