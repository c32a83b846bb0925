/*
 * Sorts AlbumItem values in ascending order of the position saved in AlbumOrderPrefs. An album
 * with a bucket id is looked up by that id, and every album without one shares the single raw
 * value.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.gallery.AlbumItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// orders albums by their saved list position
public final class AlbumComparator<T> implements Comparator<T> {
   @Override
   public final int compare(T a, T b) {
      // Both arguments are cast to AlbumItem, so this comparator only works on lists of albums.
      AlbumItem first = (AlbumItem)a;
      Integer firstOrder = first.getHasBucketId() ? AlbumOrderPrefs.INSTANCE.getIntById(first.getBucketId()) : AlbumOrderPrefs.INSTANCE.getRaw();
      AlbumItem second = (AlbumItem)b;
      return ComparisonsKt.compareValues(firstOrder, second.getHasBucketId() ? AlbumOrderPrefs.INSTANCE.getIntById(second.getBucketId()) : AlbumOrderPrefs.INSTANCE.getRaw());
   }
}
