package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

public abstract class AbstractGalleryItem extends d.a.a.j.a<AbstractGalleryItem, GalleryViewHolder> implements ChangeListener {

    /**
     * Starts false. Subclasses read it while binding to decide whether the eye toggle is shown and
     * clickable.
     */
    private boolean editMode;
    private final d.a.a.k.c_2<GalleryViewHolder> holderFactory;

    public AbstractGalleryItem() {
        super();
        ViewHolderConstructor ctor = ViewHolderConstructor.INSTANCE;
        Object creator = ctor;
        // Wraps the view holder constructor as the adapter's holder factory
        holderFactory = (d.a.a.k.c_2<GalleryViewHolder>) (creator != null ? new ViewHolderCreator(ctor) : creator);
    }

    @Override
    public int a() {
        // Every item type inflates this one layout, so the types differ only in what binding fills
        // in.
        return R.layout.item_collection_list;
    }

    @Override
    public d.a.a.k.c_2<? extends GalleryViewHolder> m() {
        return holderFactory;
    }

    public final boolean isEditMode() {
        return editMode;
    }

    public abstract boolean isSelected();

    public final void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }
}
