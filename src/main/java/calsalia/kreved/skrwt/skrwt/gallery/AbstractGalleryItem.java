/*
 * Base for the gallery list rows in a FastAdapter list. Every row inflates item_collection_list,
 * and its GalleryViewHolder is built by a factory that wraps
 * GalleryViewHolderConstructor.INSTANCE, which getViewHolder calls for each inflated view.
 * Subclasses supply the selection state and the ChangeListener callback, and they read the shared
 * edit-mode flag when binding.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

import android.view.View;

import com.mikepenz.fastadapter.items.AbstractItem;

public abstract class AbstractGalleryItem extends AbstractItem<AbstractGalleryItem, GalleryViewHolder> implements ChangeListener {

    /**
     * Starts false and changes only through setEditMode; subclasses read it in bindView to decide
     * whether the eye toggle is shown and clickable.
     */
    private boolean editMode;
    private final ViewHolderFactory<GalleryViewHolder> holderFactory;

    public AbstractGalleryItem() {
        super();
        GalleryViewHolderConstructor ctor = GalleryViewHolderConstructor.INSTANCE;
        Object creator = ctor;
        // Wraps the view holder constructor as the adapter's holder factory
        holderFactory = (ViewHolderFactory<GalleryViewHolder>) (creator != null ? new ViewHolderCreator(ctor) : creator);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_collection_list;
    }

    public ViewHolderFactory<? extends GalleryViewHolder> getFactory() {
        return holderFactory;
    }

    @Override
    public GalleryViewHolder getViewHolder(final View view) {
        // The adapter calls this with the view inflated from getLayoutRes, so every subclass gets
        // the same holder type unless it overrides getFactory.
        return getFactory().create(view);
    }

    public final boolean isEditMode() {
        return editMode;
    }

    public abstract boolean isSelected();

    public final void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }
}
