/*
 * Static tests on a four-element boolean array of flags. allCornersSet needs all four flags set.
 * Each edge test needs one pair of flags set and the other pair clear, with pairs {2,3} against
 * {0,1}, {0,2} against {1,3}, {0,1} against {2,3}, and {1,3} against {0,2}.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public class CornerFlags {
   public static boolean allCornersSet(boolean[] corners) {
      return corners[0] && corners[1] && corners[2] && corners[3];
   }

   public static boolean isBottomEdge(boolean[] corners) {
      // Example: {false,false,true,true} passes, while {true,false,true,true} fails because flag 0
      // is set.
      return bottomRightSet(corners) && topCornersClear(corners);
   }

   public static boolean topCornersClear(boolean[] corners) {
      return !corners[0] && !corners[1];
   }

   public static boolean bottomRightSet(boolean[] corners) {
      return corners[2] && corners[3];
   }

   public static boolean isLeftEdge(boolean[] corners) {
      return topLeftSet(corners) && topRightClear(corners);
   }

   public static boolean topRightClear(boolean[] corners) {
      return !corners[1] && !corners[3];
   }

   public static boolean topLeftSet(boolean[] corners) {
      return corners[0] && corners[2];
   }

   public static boolean isTopEdge(boolean[] corners) {
      return topBottomSet(corners) && bottomCornersClear(corners);
   }

   public static boolean topBottomSet(boolean[] corners) {
      return corners[0] && corners[1];
   }

   public static boolean bottomCornersClear(boolean[] corners) {
      return !corners[2] && !corners[3];
   }

   public static boolean isRightEdge(boolean[] corners) {
      return bottomRightFlags(corners) && topLeftClear(corners);
   }

   public static boolean bottomRightFlags(boolean[] corners) {
      return corners[1] && corners[3];
   }

   public static boolean topLeftClear(boolean[] corners) {
      return !corners[0] && !corners[2];
   }
}
