package calsalia.kreved.skrwt.skrwt;

/**
 * Process-wide bounds kept in static fields; both are 0 until set. max is the bottom bar's height
 * and min the top bar's (the editor sets them as LayoutSizes; the renderer reads them as
 * ScreenInsets).
 */
public final class Range {

  private static int max;
  private static int min;

  public static final Range INSTANCE = new Range();

  private Range() {
  }

  public static final int getSpan() {
    return max + min;
  }

  public static final int getMax() {
    return max;
  }

  public static final int getCenter() {
    return (max - min) / 2;
  }

  public static final int getMin() {
    return min;
  }

  public static final void setMax(int i) {
    max = i;
  }

  public static final void setMin(int i) {
    min = i;
  }

  public static final int getBottomHeight() {
    return max;
  }

  public static final void setBottomHeight(int i) {
    max = i;
  }

  /**
   * The top bar's height: the margin the image's upper edge is compared against.
   */
  public static final int getTopBarHeight() {
    return min;
  }

  /**
   * The bottom bar's height: the margin the image's lower edge is compared against.
   */
  public static final int getBottomBarHeight() {
    return max;
  }
}
