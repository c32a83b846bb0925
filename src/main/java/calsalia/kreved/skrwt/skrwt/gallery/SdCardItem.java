/*
 * A single gallery row for the SD card, with a fixed label and icon. Its eye toggle starts from
 * StoragePrefs.getSd, changes only the in-memory flag on click in edit mode, and is saved back
 * with setSd when onChange is called.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gallery.activity.StoragePrefs;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

public final class SdCardItem extends AbstractGalleryItem {

    private boolean selected;

    @Override
    public int getType() {
        return ViewType.SDCard.ordinal();
    }

    @Override
    public void onChange() {
        StoragePrefs.INSTANCE.setSd(isSelected());
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void bindView(final GalleryViewHolder holder, final List<Object> payloads) {
        super.bindView(holder, payloads);

        holder.getText().setText(R.string.sd_card);

        final ImageView iconView = holder.getIcon();
        iconView.setImageResource(R.drawable.ic_sd_storage);
        // getDimension returns pixels as a float, and the cast truncates, so 12.75 px becomes 12
        // px on each side.
        final int padding = (int) iconView.getResources().getDimension(R.dimen.google_photos_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);

        holder.setEyeVisible(isSelected());
        holder.setModeVisible(isEditMode());

        // Clears a listener left by an earlier bind so that, outside edit mode, the eye does
        // nothing.
        holder.getEye().setOnClickListener(null);
        if (isEditMode()) {
            holder.getEye().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Writes the field directly, which matches setSelected; the preference is
                    // updated only by onChange.
                    selected = !selected;
                    holder.setEyeVisible(selected);
                }
            });
        }
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public SdCardItem() {
        super();
        this.selected = StoragePrefs.INSTANCE.getSd();
    }
}
