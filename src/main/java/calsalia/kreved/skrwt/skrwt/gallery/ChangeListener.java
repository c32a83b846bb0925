package calsalia.kreved.skrwt.skrwt.gallery;

/**
 * Told when the album list leaves edit mode, so an item can store its state.
 */
public interface ChangeListener {
  void onChange();
}
