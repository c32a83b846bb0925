/*
 * A gallery list entry for picking from Google Photos. Its selected flag mirrors the google flag
 * in StoragePrefs: the constructor reads it and onChange writes it back. In edit mode the eye icon
 * toggles the flag and its visibility in place, and storing the flag is left to onChange.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gallery.activity.StoragePrefs;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GooglePhotosItem extends AbstractGalleryItem {
  private boolean selected;

  @Override
  public int getType() {
    return ViewType.GooglePhotos.ordinal();
  }

  @Override
  public void onChange() {
    StoragePrefs.INSTANCE.setGoogle(this.isSelected());
  }

  @Override
  public boolean isSelected() {
    return this.selected;
  }

  public GooglePhotosItem() {
    this.selected = StoragePrefs.INSTANCE.getGoogle();
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public void bindView(final GalleryViewHolder holder, final List<Object> payloads) {
    Intrinsics.checkNotNullParameter(holder, "holder");
    super.bindView(holder, payloads);
    holder.getText().setText(R.string.pick_from_google_photos);
    ImageView icon = holder.getIcon();
    // The dimension is read in pixels, truncated to int, and applied to all four sides.
    int padding = (int)icon.getResources().getDimension(R.dimen.google_photos_icon_padding);
    icon.setImageDrawable(GooglePhotosPicker.instance.getIcon());
    icon.setPadding(padding, padding, padding, padding);
    holder.setEyeVisible(this.isSelected());
    holder.setModeVisible(this.isEditMode());
    // The listener is cleared first because holders are reused. Without this, a holder bound in
    // edit mode would keep toggling after edit mode ends.
    holder.getEye().setOnClickListener(null);
    if (this.isEditMode()) {
      holder.getEye().setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
          setSelected(!isSelected());
          holder.setEyeVisible(isSelected());
        }
      });
    }
  }
}
