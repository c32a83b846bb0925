package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds the view holder of an item for its inflated view.
 */
public interface ViewHolderFactory<VH extends RecyclerView.ViewHolder> {
  VH create(View view);
}
