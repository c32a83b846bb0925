/*
 * Lets a holder expose its current corner flags as a boolean array.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public interface Corners {
   boolean[] getCorners();
}
