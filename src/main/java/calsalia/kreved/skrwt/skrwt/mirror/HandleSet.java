/*
 * Groups the four corner points that a correction pass moves around. The getters return the stored
 * FloatPoint objects themselves, so callers mutate the corners in place. Every corner starts at
 * (0, 0).
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;

public final class HandleSet {
    private final FloatPoint bottomLeft = new FloatPoint(0.0F, 0.0F);
    private final FloatPoint bottomRight = new FloatPoint(0.0F, 0.0F);
    private final FloatPoint topLeft = new FloatPoint(0.0F, 0.0F);
    private final FloatPoint topRight = new FloatPoint(0.0F, 0.0F);

    public final FloatPoint getBottomLeft() {
        return this.bottomLeft;
    }

    public final FloatPoint getBottomRight() {
        return this.bottomRight;
    }

    public final FloatPoint getTopLeft() {
        return this.topLeft;
    }

    public final FloatPoint getTopRight() {
        return this.topRight;
    }
}
