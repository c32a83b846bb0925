/*
 * Wraps the GalleryViewHolder constructor as a Kotlin function from View to GalleryViewHolder, so
 * code taking such a function can use INSTANCE. Each invoke builds a new holder around the view it
 * receives.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class GalleryViewHolderConstructor extends Lambda<GalleryViewHolder> implements Function1<View, GalleryViewHolder> {

    public static final GalleryViewHolderConstructor INSTANCE = new GalleryViewHolderConstructor();

    GalleryViewHolderConstructor() {
        // Arity 1: the GalleryViewHolder(View) constructor as a function.
        super(1);
    }

    @Override
    public final GalleryViewHolder invoke(final View p1) {
        return new GalleryViewHolder(p1);
    }
}
