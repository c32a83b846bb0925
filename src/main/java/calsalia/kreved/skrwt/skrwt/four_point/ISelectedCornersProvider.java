/*
 * Declares a single source for an array of corner-selection flags.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

public interface ISelectedCornersProvider {
    boolean[] getSelectedCorners();
}
