/*
 * A single no-argument callback, update, which implementers run when asked to refresh.
 */
package calsalia.kreved.skrwt.skrwt;

public interface Refreshable {
  void update();
}
