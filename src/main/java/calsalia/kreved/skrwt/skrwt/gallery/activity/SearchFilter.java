package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.gallery.AbstractGalleryItem;
import calsalia.kreved.skrwt.skrwt.gallery.GooglePhotosHeaderItem;
import calsalia.kreved.skrwt.skrwt.gallery.WhiteSpaceHeaderItem;

import androidx.recyclerview.widget.RecyclerView;

import d.a.a.g_2;
import d.a.a.h;

// with a non-empty constraint, items that are hidden by the settings are filtered out
final class SearchFilter<Item extends g_2<Object, RecyclerView.e0>> implements h.a<g_2<? extends Object, ? extends RecyclerView.e0>> {
   public static final SearchFilter INSTANCE = new SearchFilter();

   @Override
   public final boolean a(g_2<? extends Object, ? extends RecyclerView.e0> item, CharSequence charSequence) {
      // Returns false for every item when the constraint is empty. Otherwise it returns true for
      // unselected gallery items, the Google header when google is off, and the spacer when sd is
      // off.
      return charSequence.length() != 0 && (item instanceof AbstractGalleryItem ? !((AbstractGalleryItem)item).isSelected() : (item instanceof GooglePhotosHeaderItem ? !StoragePrefs.INSTANCE.getGoogle() : (item instanceof WhiteSpaceHeaderItem && !StoragePrefs.INSTANCE.getSd())));
   }

   private SearchFilter() {
   }
}
