/*
 * Fits a CropFrame inside a quad stored as eight ints x0,y0 to x3,y3. fitRect first grows the
 * frame's half size in shrinking steps while all four of its corners stay inside the quad. It then
 * moves the centre to any neighbouring position that allows more growth and stops when no move
 * helps. isInsideQuad and lineIntersection are the geometric tests underneath.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;

import android.graphics.Point;

public final class QuadCropper {
    public static final QuadCropper INSTANCE = new QuadCropper();

    private static final int[] STEPS = new int[]{256, 64, 16, 4, 1};
    private static final int[] DIRECTIONS = new int[]{-1, 0, 1};

    private QuadCropper() {
    }

    // Shifts the rect in every direction, from large to small steps, until it can grow again
    private final boolean nudgeRect(CropFrame rect, int[] verticles) {
        for (int step : STEPS) {
            for (int dx : DIRECTIONS) {
                for (int dy : DIRECTIONS) {
                    if (!(dx == 0 && dy == 0)) {
                        int oldX = (int) rect.getCenterX();
                        int oldY = (int) rect.getCenterY();
                        rect.setCenterX(rect.getCenterX() + dx * step);
                        rect.setCenterY(rect.getCenterY() + dy * step);
                        if (growRect(rect, verticles)) {
                            return true;
                        }
                        // A shift that allows no growth is undone before the next direction is
                        // tried.
                        rect.setCenterX(oldX);
                        rect.setCenterY(oldY);
                    }
                }
            }
        }
        return false;
    }

    public final Point intersection(int[] quad) {
        // Intersects the segment joining the midpoints of sides 0-1 and 2-3 with the one joining
        // sides 1-2 and 3-0. Integer division truncates the midpoints.
        return lineIntersection((quad[0] + quad[2]) / 2, (quad[1] + quad[3]) / 2, (quad[4] + quad[6]) / 2, (quad[5] + quad[7]) / 2, (quad[2] + quad[4]) / 2, (quad[3] + quad[5]) / 2, (quad[6] + quad[0]) / 2, (quad[7] + quad[1]) / 2);
    }

    // Enlarges the rect, restarting from the largest step after each success, while it stays inside the quad
    public final boolean growRect(CropFrame rect, int[] verticles) {
        boolean status = false;
        while (true) {
            boolean grown = false;
            for (int step : STEPS) {
                // Example: half size 100, where 170 is the largest that fits. +64 gives 164, +4
                // gives 168, then +1 twice gives 170. After that every step fails and true is
                // returned.
                int oldHalfSize = (int) rect.getHalfSize();
                rect.setHalfSize(rect.getHalfSize() + step);
                if (isRectInside(rect, verticles)) {
                    status = true;
                    grown = true;
                    break;
                }
                rect.setHalfSize(oldHalfSize);
            }
            if (!grown) {
                return status;
            }
        }
    }

    public final boolean isInsideQuad(int[] cropQuad, FloatPoint p) {
        boolean inside = false;
        int k = 3;
        for (int i = 0; i < 4; k = i++) {
            int vk = k * 2;
            int vi = i * 2;
            int ak = cropQuad[vk + 1];
            int ai = cropQuad[vi + 1];
            // Even-odd ray cast: an edge counts when it straddles p's y and crosses to the right
            // of p. The straddle test makes ak and ai differ, so the division is never by zero.
            if ((ai > p.getY() != (ak > p.getY()))
                    &&
                    (p.getX() < (cropQuad[vk] - cropQuad[vi]) * (p.getY() - ai) / (ak - ai) + cropQuad[vi])) {
                inside = !inside;
            }
        }
        return inside;
    }

    public final boolean isRectInside(CropFrame rect, int[] verticles) {
        if (!isInsideQuad(verticles, rect.getTopLeft())) {
            return false;
        }
        if (!isInsideQuad(verticles, rect.getBottomLeft())) {
            return false;
        }
        if (!isInsideQuad(verticles, rect.getBottomRight())) {
            return false;
        }
        return isInsideQuad(verticles, rect.getTopRight());
    }

    public final Point lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        float det = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // A zero determinant means parallel or collinear lines, which are reported as no
        // intersection.
        if (((double) det) == 0) {
            return null;
        }
        float t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / det;
        float u = ((x1 - x3) * (y1 - y2) - (y1 - y3) * (x1 - x2)) / det;
        // A t or u outside 0..1 puts the crossing beyond a segment. For example, (0,0)-(10,0)
        // against (5,-5)-(5,5) gives det 100 and t = u = 0.5, so the result is (5,0).
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point((int) (x1 + t * (x2 - x1)), (int) (y1 + t * (y2 - y1)));
    }

    public final void fitRect(CropFrame rect, int[] verticles) {
        growRect(rect, verticles);
        // Each successful nudge raises the half size by at least 1, and the frame must stay inside
        // the quad, so the loop ends.
        while (this.nudgeRect(rect, verticles)) {
        }
    }
}
