package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapts a creator to the holder factory; the creator must return a RecyclerView.ViewHolder or the
 * cast throws.
 */
final class FactoryAdapter implements d.a.a.k.c_2 {
  private final f.y.c.l creator;

  @Override
  public final RecyclerView.ViewHolder a(View view) {
    return (RecyclerView.ViewHolder)this.creator.s(view);
  }

  FactoryAdapter(f.y.c.l creator) {
    this.creator = creator;
  }
}
