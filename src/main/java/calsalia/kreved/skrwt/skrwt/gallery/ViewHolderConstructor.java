package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

/**
 * Stateless singleton that builds a CollectionHeaderItem.ViewHolder from an inflated view.
 */
final class ViewHolderConstructor extends f.y.d.h implements f.y.c.l<View, CollectionHeaderItem.ViewHolder> {
  public static final ViewHolderConstructor INSTANCE = new ViewHolderConstructor();

  ViewHolderConstructor() {
    super(1, CollectionHeaderItem.ViewHolder.class, "<init>", "<init>(Landroid/view/View;)V", 0);
  }

  @Override
  public final CollectionHeaderItem.ViewHolder s(View p1) {
    f.y.d.i.e(p1, "p1");
    return new CollectionHeaderItem.ViewHolder(p1);
  }
}
