/*
 * A singleton one-argument function that builds a CollectionHeaderItem.ViewHolder from an inflated
 * view. CollectionHeaderItem wraps it in a FactoryAdapter to create its holders.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class ViewHolderConstructor extends Lambda<CollectionHeaderItem.ViewHolder> implements Function1<View, CollectionHeaderItem.ViewHolder> {
  public static final ViewHolderConstructor INSTANCE = new ViewHolderConstructor();

  ViewHolderConstructor() {
    super(1);
  }

  @Override
  public final CollectionHeaderItem.ViewHolder invoke(View p1) {
    // A null view fails this Kotlin null check before any holder is constructed.
    Intrinsics.checkNotNullParameter(p1, "p1");
    return new CollectionHeaderItem.ViewHolder(p1);
  }
}
