/*
 * A header item for the RegularHeader view type, titled with the white_space string resource.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

public final class RegularHeaderItem extends CollectionHeaderItem {
  @Override
  public int getType() {
    return ViewType.RegularHeader.ordinal();
  }

  public RegularHeaderItem() {
    super(R.string.white_space);
  }
}
