package calsalia.kreved.skrwt.skrwt;

/**
 * Process-wide bounds kept in static fields; both are 0 until set.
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
}
