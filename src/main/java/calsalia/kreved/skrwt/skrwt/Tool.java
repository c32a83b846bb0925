/*
 * Names each tool or item the editor can select, in a fixed declaration order.
 */
package calsalia.kreved.skrwt.skrwt;

public enum Tool {
  Reset,
  Rotz,
  Rotx,
  Roty,
  Lens,
  Stretch,
  Mirror,
  Rotate90,
  Vignette,
  Autocrop,
  Crop,
  Grid,
  OrangeSeparator,
  Bank,
  RedSeparator,
}
