/*
 * Declares a single refresh() operation for implementers to define.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

public interface Refreshable {

    void refresh();

}
