package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ViewHolderConstructor extends FunctionReferenceImpl implements Function1<View, GalleryViewHolder> {

    public static final ViewHolderConstructor INSTANCE = new ViewHolderConstructor();

    ViewHolderConstructor() {
        // Arity 1, owner class, JVM name and signature of the GalleryViewHolder(View) constructor.
        super(1, GalleryViewHolder.class, "<init>", "<init>(Landroid/view/View;)V", 0);
    }

    @Override
    public final GalleryViewHolder invoke(final View p1) {
        return new GalleryViewHolder(p1);
    }
}
