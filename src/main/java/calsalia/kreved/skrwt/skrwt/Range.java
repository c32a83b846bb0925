package calsalia.kreved.skrwt.skrwt;

/**
 * Process-wide bar heights kept in static fields; both are 0 until set (the editor sets them as
 * max and min from LayoutSizes; the renderer reads them as
 * ScreenInsets).
 */
public final class Range {

  private static int bottomBarHeight;
  private static int topBarHeight;

  public static final Range INSTANCE = new Range();

  private Range() {
  }

  public static final int getSpan() {
    return bottomBarHeight + topBarHeight;
  }

  public static final int getMax() {
    return bottomBarHeight;
  }

  public static final int getCenter() {
    return (bottomBarHeight - topBarHeight) / 2;
  }

  public static final int getMin() {
    return topBarHeight;
  }

  public static final void setMax(int i) {
    bottomBarHeight = i;
  }

  public static final void setMin(int i) {
    topBarHeight = i;
  }

  public static final int getBottomHeight() {
    return bottomBarHeight;
  }

  public static final void setBottomHeight(int i) {
    bottomBarHeight = i;
  }

  /**
   * The top bar's height: the margin the image's upper edge is compared against.
   */
  public static final int getTopBarHeight() {
    return topBarHeight;
  }

  /**
   * The bottom bar's height: the margin the image's lower edge is compared against.
   */
  public static final int getBottomBarHeight() {
    return bottomBarHeight;
  }
}
