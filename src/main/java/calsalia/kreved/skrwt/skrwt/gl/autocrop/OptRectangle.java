/*
 * Holds an axis-aligned rectangle as a center (x, y), a half-width len and an aspect ratio, so the
 * half-height is len / aspectRatio. The corner getters reuse one cached FloatPoint each, so every
 * call overwrites the point an earlier call returned. For example, with center (0, 0), len 2 and
 * aspectRatio 2, the corners are (-2,-1), (-2,1), (2,1) and (2,-1).
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;

import android.graphics.Point;

public class OptRectangle {
    public float x;
    public float y;
    public float len;
    public float aspectRatio;

    /**
     * Starts with len 0 and aspect ratio 1, a rectangle collapsed onto its center point.
     */
    public OptRectangle(int i, int i1) {
        this(i, i1, 0, 1);
    }

    public OptRectangle(int x, int y, int len, int aspectRatio) {
        this.x = x;
        this.y = y;
        this.len = len;
        this.aspectRatio = aspectRatio;
    }

    public OptRectangle(Point p1) {
        this(p1.x, p1.y);
    }

    private FloatPoint p1 = new FloatPoint(0, 0);
    private FloatPoint p2 = new FloatPoint(0, 0);
    private FloatPoint p3 = new FloatPoint(0, 0);
    private FloatPoint p4 = new FloatPoint(0, 0);
    private FloatPoint cp = new FloatPoint(0, 0);

    public FloatPoint getCentralPoint() {
        cp.x = x;
        cp.y = y;

        return cp;
    }

    public FloatPoint getPoint1() {
        p1.x = x - len;
        p1.y = y - len / aspectRatio;
        return p1;
    }

    public FloatPoint getPoint2() {
        p2.x = x - len;
        p2.y = y + len / aspectRatio;
        return p2;
    }

    public FloatPoint getPoint3() {
        p3.x = x + len;
        p3.y = y + len / aspectRatio;
        return p3;
    }

    public FloatPoint getPoint4() {
        p4.x = x + len;
        p4.y = y - len / aspectRatio;
        return p4;
    }

    public void updateBounds(Bounds bounds) {
        // top gets the larger y and bottom the smaller, so y grows upward here.
        bounds.top = y + len / aspectRatio;
        bounds.bottom = y - len / aspectRatio;
        bounds.left = x - len;
        bounds.right = x + len;
    }
}
