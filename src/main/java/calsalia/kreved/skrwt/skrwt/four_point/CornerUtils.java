/*
 * Tests groups of four corner-selection flags. Indices 0 and 1 form the top pair, 2 and 3 the
 * bottom, 0 and 2 the left and 1 and 3 the right. The "Only" checks pair a fully selected side
 * with a fully unselected opposite side.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public class CornerUtils {
    /**
     * Every check reads indices 0 to 3, so an array shorter than four throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isTopSelected(boolean[] active_corners) {
        return active_corners[0] && active_corners[1];
    }

    public static boolean isBottomSelected(boolean[] active_corners) {
        return active_corners[2] && active_corners[3];
    }

    public static boolean isLeftSelected(boolean[] active_corners) {
        return active_corners[0] && active_corners[2];
    }

    public static boolean isRightSelected(boolean[] active_corners) {
        return active_corners[1] && active_corners[3];
    }

    public static boolean isAllSelected(boolean[] active_corners) {
        return active_corners[0] && active_corners[1] && active_corners[2] && active_corners[3];
    }

    public static boolean isTopNotSelected(boolean[] active_corners) {
        return !active_corners[0] && !active_corners[1];
    }

    public static boolean isBottomNotSelected(boolean[] active_corners) {
        return !active_corners[2] && !active_corners[3];
    }

    public static boolean isLeftNotSelected(boolean[] active_corners) {
        return !active_corners[0] && !active_corners[2];
    }

    public static boolean isRightNotSelected(boolean[] active_corners) {
        return !active_corners[1] && !active_corners[3];
    }

    /**
     * Example: {true, true, false, false} passes. {true, true, true, false} fails because one
     * bottom corner is set, and that array also fails isBottomOnlySelected.
     */
    public static boolean isTopOnlySelected(boolean[] active_corners) {
        return isTopSelected(active_corners) && isBottomNotSelected(active_corners);
    }

    public static boolean isBottomOnlySelected(boolean[] active_corners) {
        return isBottomSelected(active_corners) && isTopNotSelected(active_corners);
    }

    public static boolean isLeftOnlySelected(boolean[] active_corners) {
        return isLeftSelected(active_corners) && isRightNotSelected(active_corners);
    }

    public static boolean isRightOnlySelected(boolean[] active_corners) {
        return isRightSelected(active_corners) && isLeftNotSelected(active_corners);
    }
}
