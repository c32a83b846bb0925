/*
 * A header row for a FastAdapter list that shows one string resource as its title. Subclasses
 * supply the view type and pass the title resource to the constructor. Holders are built through a
 * factory that wraps the shared ViewHolderConstructor lambda, and bindView writes the title into
 * the layout's title TextView.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract class CollectionHeaderItem extends AbstractItem<CollectionHeaderItem, CollectionHeaderItem.ViewHolder> {
  /**
   * String resource id that is written into the title view on every bind.
   */
  private final int titleRes;
  private final ViewHolderFactory<ViewHolder> viewHolderFactory;

  @Override
  public int getLayoutRes() {
    return R.layout.collection_header_item;
  }

  public ViewHolderFactory<? extends ViewHolder> getFactory() {
    return viewHolderFactory;
  }

  @Override
  public ViewHolder getViewHolder(View view) {
    return getFactory().create(view);
  }

  @Override
  public void bindView(ViewHolder holder, List<Object> payloads) {
    Intrinsics.checkNotNullParameter(holder, "holder");
    super.bindView(holder, payloads);
    View itemView = holder.itemView;
    Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
    ((TextView)itemView.findViewById(R.id.title)).setText(this.titleRes);
  }

  /**
   * Wraps ViewHolderConstructor.INSTANCE in a FactoryAdapter, so getViewHolder reaches its invoke
   * with the inflated view.
   */
  public CollectionHeaderItem(int titleRes) {
    this.titleRes = titleRes;
    ViewHolderConstructor constructor = ViewHolderConstructor.INSTANCE;
    Object factory = constructor;
    viewHolderFactory = (ViewHolderFactory)(factory != null ?
        new FactoryAdapter(constructor) :
        factory);
  }

  public static final class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }
}
