/*
 * A shared IntPrefStore that holds saved album list positions. Albums with a bucket id are stored
 * by id, and albums without one share the single "raw" key.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.gallery.prefs.IntPrefStore;

public final class AlbumOrderPrefs extends IntPrefStore {
   public static final AlbumOrderPrefs INSTANCE = new AlbumOrderPrefs();

   public final int getRaw() {
      return this.getIntByKey("raw");
   }

   public final void setRaw(int value) {
      this.putIntByKey("raw", value);
   }

   private AlbumOrderPrefs() {
      super(0, 1, null);
   }
}
