package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.gallery.AbstractGalleryItem;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosHeaderItem;
import calsalia.kreved.skrwt.skrwt.gallery.WhiteSpaceHeaderItem;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IItemAdapter;

// with a non-empty constraint, items that are hidden by the settings are filtered out
final class SearchFilter<Item extends IItem<Object, RecyclerView.ViewHolder>> implements IItemAdapter.Predicate<IItem<? extends Object, ? extends RecyclerView.ViewHolder>> {
   public static final SearchFilter INSTANCE = new SearchFilter();

   @Override
   public final boolean filter(IItem<? extends Object, ? extends RecyclerView.ViewHolder> item, CharSequence charSequence) {
      // true keeps the item. Returns true for every item when the constraint is empty (the adapter
      // does not call it then). Otherwise it returns false for unselected gallery items, the Google
      // header when google is off, and the spacer when sd is off.
      return !(charSequence.length() != 0 && (item instanceof AbstractGalleryItem ? !((AbstractGalleryItem)item).isSelected() : (item instanceof GooglePhotosHeaderItem ? !StoragePrefs.INSTANCE.getGoogle() : (item instanceof WhiteSpaceHeaderItem && !StoragePrefs.INSTANCE.getSd()))));
   }

   private SearchFilter() {
   }
}
