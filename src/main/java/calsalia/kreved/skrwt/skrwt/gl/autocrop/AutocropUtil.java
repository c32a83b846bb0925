/*
 * Fits a largest axis-aligned OptRectangle of fixed aspect ratio inside a four-corner region given
 * as an int array of x,y pairs. The rectangle starts where the lines joining midpoints of opposite
 * sides cross. It then grows its len by steps from 256 down to 1 while all four corners pass an
 * even-odd point-in-polygon test. optimizeRectangle also shifts the centre in eight directions
 * whenever that lets the rectangle grow further, mutating the passed rectangle in place.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop;

import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;

import android.graphics.Point;

public class AutocropUtil {
    /**
     * Coarse to fine, so growth and moves try big jumps first and settle with 1.
     */
    private final static int[] steps = new int[] {
           256, 64, 16, 4, 1
    };

    private final static int[] deltas = new int[] {
            -1, 0, 1
    };

    /**
     * Joins the midpoints of edges 0-1 and 2-3, and those of edges 1-2 and 3-0; the square
     * (0,0),(100,0),(100,100),(0,100) gives (50,50). Returns null when the two segments do not
     * cross.
     */
    public static Point getCentralPoint(int[] v) {
        return lineIntersect((v[0] + v[2]) / 2, (v[1] + v[3]) / 2, (v[4] + v[6]) / 2, (v[5] + v[7]) / 2, (v[2] + v[4]) / 2, (v[3] + v[5]) / 2, (v[6] + v[0]) / 2, (v[7] + v[1]) / 2);
    }

    public static OptRectangle getClippingWindow(int[] boundingVertices, float ratio) {
        Point center = AutocropUtil.getCentralPoint(boundingVertices);
        OptRectangle optRectangle = null;
        if (center != null) {
            optRectangle = new OptRectangle(center);
            optRectangle.aspectRatio = ratio;
            AutocropUtil.increaseRectSize(optRectangle, boundingVertices);
        }
        return optRectangle;
    }

    /**
     * Each pass keeps the first step that still fits and restarts from 256. A region allowing 300
     * from len 0 goes 256, 272, 288, 292, 296, 300, then stops when +1 fails. Reverting stores the
     * int-truncated old len.
     */
    public static boolean increaseRectSize(OptRectangle rectangle, int[] boundingVertices) {
        boolean modified = false;
        boolean previousModified;
        do {
            previousModified = false;
            for (int step : steps) {
                int oldLen = (int) rectangle.len;
                rectangle.len += step;
                boolean inBounds = isRectInside(rectangle, boundingVertices);
                if (inBounds) {
                    modified = true;
                    previousModified = true;
                    break;
                } else {
                    rectangle.len = oldLen;
                }
            }
        } while (previousModified);
        return modified;
    }

    public static boolean isInside(int[] vertices, FloatPoint point) {
        boolean result = false;
        int i,j;
        int count = 4;
        for (i = 0, j = count - 1; i < count; j = i++) {
            int iY = vertices[i*2 + 1];
            int jY = vertices[j*2 + 1];
            int iX = vertices[i*2];
            int jX = vertices[j*2];
            // Counts edges crossed by a rightward ray from the point. The two comparisons differ
            // only when the edge spans point.y, which also keeps jY - iY nonzero; each crossing
            // flips the result.
            if ((iY > point.y) != (jY > point.y)
                    && (point.x < (jX - iX) * (point.y - iY) / (jY - iY) + iX)) {
                result = !result;
            }
        }
        return result;
    }
    
    /**
     * Only corners are tested, which covers the whole rectangle when the region is convex.
     */
    public static boolean isRectInside(OptRectangle optRectangle, int[] boundingVertices) {
        return isInside(boundingVertices, optRectangle.getPoint1()) &&
                isInside(boundingVertices, optRectangle.getPoint2()) &&
                isInside(boundingVertices, optRectangle.getPoint3()) &&
                isInside(boundingVertices, optRectangle.getPoint4());
    }
    
    /**
     * 
     * @param x1 x coord of 1st point of line 1
     * @param y1 y coord of 1st point of line 1
     * @param x2 x coord of 2nd point of line 1
     * @param y2 y coord of 2nd point of line 1
     * @param x3 x coord of 1st point of line 2
     * @param y3 y coord of 1st point of line 2
     * @param x4 x coord of 2nd point of line 2
     * @param y4 y coord of 2nd point of line 2
     * @return Point of intersection, or null if they do not intersect
     */
    public static Point lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        Point pt = null;
        // A zero cross product means parallel or degenerate lines. u and v are positions along
        // each segment, and both lying in [0,1] means the segments cross.
        int denom = (y4-y3)*(x2-x1) - (x4-x3)*(y2-y1);
        if (denom != 0) {
            float xnumer = (x4-x3)*(y1-y3) - (y4-y3)*(x1-x3);
            float ynumer = (x2-x1)*(y1-y3) - (y2-y1)*(x1-x3);
            float u = xnumer / denom;
            float v = ynumer / denom;
            if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
                pt = new Point((int) (x1 + (x2 - x1) * u), (int) (y1 + (y2 - y1) * u));
            }
        }
        return pt;
    }
    
    /**
     * Returns at the first shift after which the rectangle grows; failed shifts restore the centre
     * as truncated ints.
     */
    private static boolean moveAndIncrease(OptRectangle optRectangle, int[] boundingVertices) {
        for (int step : steps) {
            for (int xMove : deltas) {
                for (int yMove : deltas) {
                    if (xMove != 0 || yMove != 0) {
                        int oldX = (int)optRectangle.x;
                        int oldY = (int)optRectangle.y;
                        optRectangle.x += xMove * step;
                        optRectangle.y += yMove * step;
                        boolean inBounds = increaseRectSize(optRectangle, boundingVertices);
                        if (inBounds) {
                            return true;  
                        } else {
                            optRectangle.x = oldX;
                            optRectangle.y = oldY;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * For each step, slides by (x,y) times the step until a corner leaves the region, then backs
     * off one step.
     */
    public static void moveTowards(OptRectangle optRectangle, int[] boundingVertices, float x, float y) {
        for (int step : steps) {
            float oldX, oldY;
            do {
                oldX = optRectangle.x;
                oldY = optRectangle.y;
                optRectangle.x += x * step;
                optRectangle.y += y * step;
            } while (isRectInside(optRectangle, boundingVertices));
            optRectangle.x = oldX;
            optRectangle.y = oldY;
        }
    }
    
    /**
     * Each successful round adds at least 1 to len, and len stays bounded while the rectangle
     * stays inside.
     */
    public static void optimizeRectangle(OptRectangle optRectangle, int[] boundingVertices) {
        AutocropUtil.increaseRectSize(optRectangle, boundingVertices);
        boolean inBounds;
        do {
            inBounds = moveAndIncrease(optRectangle, boundingVertices);
        } while (inBounds);
    }
}
