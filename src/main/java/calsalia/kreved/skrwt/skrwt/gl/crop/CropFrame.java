/*
 * Describes a rectangle by its center, a horizontal half size and a scale, with half height
 * halfSize / scale, so scale is the width-to-height ratio. The corner getters give y-down
 * coordinates, where the top is numerically smaller than the center. fillBounds writes a y-up
 * FloatRect instead, with top at the larger y.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;

import android.graphics.Point;

public final class CropFrame {
    private float centerX;
    private float centerY;
    private float scale;
    /**
     * Half the width: halfSize 100 with scale 2 gives a 200 by 100 frame. It starts at 0, so all
     * corners equal the center until setHalfSize is called.
     */
    private float halfSize;
    private final FloatPoint topLeft;
    private final FloatPoint bottomLeft;
    private final FloatPoint bottomRight;
    private final FloatPoint topRight;
    private final FloatPoint center;

    public CropFrame(float x, float y) {
        this.centerX = x;
        this.centerY = y;

        scale = 1.0f;

        // Each getter overwrites and returns the same point object, so a caller that keeps a
        // corner must copy it before calling that getter again.
        topLeft = new FloatPoint(0.0f, 0.0f);
        bottomLeft = new FloatPoint(0.0f, 0.0f);
        bottomRight = new FloatPoint(0.0f, 0.0f);
        topRight = new FloatPoint(0.0f, 0.0f);
        center = new FloatPoint(0.0f, 0.0f);
    }

    public CropFrame(Point p){
        this((float) p.x, (float) p.y);
    }

    public final float getScale() {
        return this.scale;
    }

    public final float getHalfSize() {
        return this.halfSize;
    }

    public final FloatPoint getTopLeft() {
        this.topLeft.setX(this.centerX - this.halfSize);
        this.topLeft.setY(this.centerY - (this.halfSize / this.scale));

        return this.topLeft;
    }

    public final FloatPoint getBottomLeft() {
        this.bottomLeft.setX(this.centerX - this.halfSize);
        this.bottomLeft.setY(this.centerY + (this.halfSize / this.scale));

        return this.bottomLeft;
    }

    public final FloatPoint getBottomRight() {
        this.bottomRight.setX(this.centerX + this.halfSize);
        this.bottomRight.setY(this.centerY + (this.halfSize / this.scale));

        return this.bottomRight;
    }

    public final FloatPoint getTopRight() {
        this.topRight.setX(this.centerX + this.halfSize);
        this.topRight.setY(this.centerY - (this.halfSize / this.scale));

        return this.topRight;
    }

    public final float getCenterX() {
        return this.centerX;
    }

    public final float getCenterY() {
        return this.centerY;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setHalfSize(float halfSize) {
        this.halfSize = halfSize;
    }

    public final void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public final void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public final void fillBounds(FloatRect floatRect) {
        // Top gets centerY plus the half height, the opposite of getTopLeft, giving the
        // bottom-below-top order CropController's rectangles use.
        floatRect.setTop(this.centerY + (this.halfSize / this.scale));
        floatRect.setBottom(this.centerY - (this.halfSize / this.scale));
        floatRect.setLeft(this.centerX - this.halfSize);
        floatRect.setRight(this.centerX + this.halfSize);
    }
}
