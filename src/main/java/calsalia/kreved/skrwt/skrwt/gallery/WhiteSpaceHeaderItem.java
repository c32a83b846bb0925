/*
 * A header row that reuses CollectionHeaderItem with the white_space string and reports the
 * SDCardHeader view type to the adapter.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

public final class WhiteSpaceHeaderItem extends CollectionHeaderItem {

    @Override
    public int getType() {
        return ViewType.SDCardHeader.ordinal();
    }

    public WhiteSpaceHeaderItem() {
        super(R.string.white_space);
    }
}
