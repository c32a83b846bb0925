/*
 * Turns an AlbumItem into a gallery row whose eye toggle marks the album as selected. The starting
 * selection comes from StoragePrefs: per bucket id when the album has one, otherwise from the
 * single raw flag. In edit mode a click on the eye changes only the in-memory flag, and onChange
 * writes it back to the same preference. Each bind also queues a MicroThumbnailTask that fills the
 * icon off the main thread.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.gallery.activity.StoragePrefs;

import android.view.View;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CollectionItemModel extends AbstractGalleryItem {

    /**
     * Static, so one four-thread pool and one single thread serve every row; queued tasks are not
     * cancelled when a holder is rebound.
     */
    private static final ExecutorService fixedPool = Executors.newFixedThreadPool(4);
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    private final AlbumItem item;
    private boolean selected;

    public CollectionItemModel(final AlbumItem collectionItem) {
        super();
        item = collectionItem;
        // Reads the same preference slot that onChange writes, so a row rebuilt after onChange
        // shows the saved state.
        selected = item.getHasBucketId()
                ? StoragePrefs.INSTANCE.isBucketSelected(item.getBucketId())
                : StoragePrefs.INSTANCE.getRaw();
    }

    @Override
    public int getType() {
        return ViewType.Regular.ordinal();
    }

    @Override
    public void onChange() {
        if (item.getHasBucketId()) {
            StoragePrefs.INSTANCE.setBucketSelected(item.getBucketId(), isSelected());
        } else {
            StoragePrefs.INSTANCE.setRaw(isSelected());
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void bindView(final GalleryViewHolder holder, final List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.itemView.setHapticFeedbackEnabled(false);

        holder.getText().setText(item.getAlbumName());

        // Clears the image and padding that a recycled holder may still carry, for example from an
        // SdCardItem, before the thumbnail task sets a new one.
        holder.getIcon().setImageResource(0);
        holder.getIcon().setPadding(0, 0, 0, 0);

        holder.setEyeVisible(isSelected());
        holder.setModeVisible(isEditMode());

        // Drops any listener left on a recycled holder, so the eye is not clickable outside edit
        // mode.
        holder.getEye().setOnClickListener(null);
        if (isEditMode()) {
            holder.getEye().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Only flips the field; nothing is saved until onChange is called.
                    setSelected(!isSelected());
                    holder.setEyeVisible(isSelected());
                }
            });
        }

        // Bucket albums load their thumbnails in parallel, the others share one thread
        final ExecutorService es = item.getHasBucketId() ? fixedPool : singleExecutor;
        es.submit(new MicroThumbnailTask(holder.getIcon(), item));
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public final AlbumItem getItem() {
        return this.item;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final CollectionItemModel.Companion companion = new CollectionItemModel.Companion();
}
