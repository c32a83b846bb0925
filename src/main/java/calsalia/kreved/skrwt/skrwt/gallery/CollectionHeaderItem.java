package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ViewIds;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Header row whose only content is a title string resource; subclasses supply the view type.
 */
public abstract class CollectionHeaderItem extends d.a.a.j.a<CollectionHeaderItem, CollectionHeaderItem.ViewHolder> {
  private final int titleRes;
  private final d.a.a.k.c_2<ViewHolder> viewHolderFactory;

  @Override
  public int a() {
    return R.layout.collection_header_item;
  }

  @Override
  public d.a.a.k.c_2<? extends ViewHolder> m() {
    return viewHolderFactory;
  }

  @Override
  public void e(ViewHolder holder) {
    f.y.d.i.e(holder, "holder");
    super.e(holder);
    View itemView = holder.itemView;
    f.y.d.i.d(itemView, "holder.itemView");
    ((TextView)itemView.findViewById(ViewIds.title)).setText(this.titleRes);
  }

  public CollectionHeaderItem(int titleRes) {
    this.titleRes = titleRes;
    ViewHolderConstructor constructor = ViewHolderConstructor.INSTANCE;
    // INSTANCE is assigned when the class is initialised, so this check always takes the
    // FactoryAdapter branch.
    Object factory = constructor;
    viewHolderFactory = (d.a.a.k.c_2)(factory != null ?
        new FactoryAdapter(constructor) :
        factory);
  }

  public static final class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }
}
