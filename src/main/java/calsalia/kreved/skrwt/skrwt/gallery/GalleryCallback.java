/*
 * A callback with two hooks, one for picking and one for clearing.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

public interface GalleryCallback {
  void onPick();

  void onClear();
}
