/*
 * Adapts a Kotlin one-argument function into the ViewHolderFactory that AbstractGalleryItem uses;
 * create passes the inflated view straight to that function.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class ViewHolderCreator implements ViewHolderFactory<GalleryViewHolder> {

    private final Function1<View, GalleryViewHolder> creator;

    ViewHolderCreator(final Function1<View, GalleryViewHolder> creator) {
        super();
        this.creator = creator;
    }

    @Override
    public final GalleryViewHolder create(final View view) {
        return creator.invoke(view);
    }
}
