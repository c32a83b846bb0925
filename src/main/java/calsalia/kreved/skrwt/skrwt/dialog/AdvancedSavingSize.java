/*
 * An immutable pair of width and height that compares by value, so two instances with the same
 * dimensions are equal and give the same hash code.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

public final class AdvancedSavingSize {
    private final int height;
    private final int width;

    public AdvancedSavingSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public int hashCode() {
        // The width is weighted by 31 and the height is added: 3x4 hashes to 3*31+4 = 97 and 4x3
        // to 127, so swapped dimensions do not collide.
        return (this.width * 31) + this.height;
    }

    public String toString() {
        return "AdvancedSavingSize(width=" + this.width + ", height=" + this.height + ")";
    }

    public boolean equals(Object obj) {
        // The same reference returns true at once. Otherwise the result is true only for another
        // AdvancedSavingSize with matching width and height, and false for null or any other type.
        if (this != obj) {
            if (obj instanceof AdvancedSavingSize) {
                AdvancedSavingSize advancedSavingSize = (AdvancedSavingSize) obj;
                if (this.width == advancedSavingSize.width && this.height == advancedSavingSize.height) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
