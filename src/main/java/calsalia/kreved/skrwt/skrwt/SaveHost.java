package calsalia.kreved.skrwt.skrwt;

/**
 * An editor whose image is saved: the name of the image it edits, and the album list for picking
 * a new one. Written from SKRWTActivity, its implementer.
 */
public interface SaveHost {
  String getImageName();

  void openCollections();
}
