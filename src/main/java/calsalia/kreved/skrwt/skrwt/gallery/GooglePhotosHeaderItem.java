package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

/**
 * Section header under the Google Photos row.
 */
public final class GooglePhotosHeaderItem extends CollectionHeaderItem {
  @Override
  public int getType() {
    return ViewType.GooglePhotosHeader.ordinal();
  }

  public GooglePhotosHeaderItem() {
    super(R.string.google_photos);
  }
}
