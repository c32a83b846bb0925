/*
 * Copies the first eight floats of an array; shorter input throws.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public class HistoryItem {
    float[] mData = new float[8];

    public HistoryItem(float[] from) {
        System.arraycopy(from, 0, mData, 0, 8);
    }
}
