/*
 * Stores three boolean flags under the keys "raw", "google" and "sd" through one shared
 * BoolPrefStore instance. SearchFilter reads the "google" and "sd" flags to hide the picker header
 * and the spacer row.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import calsalia.kreved.skrwt.skrwt.gallery.prefs.BoolPrefStore;

public final class StoragePrefs extends BoolPrefStore {
   public static final StoragePrefs INSTANCE = new StoragePrefs();

   public final boolean getRaw() {
      return this.getBooleanByKey("raw");
   }

   public final void setRaw(boolean value) {
      this.putBooleanByKey("raw", value);
   }

   public final boolean getGoogle() {
      return this.getBooleanByKey("google");
   }

   public final void setGoogle(boolean value) {
      this.putBooleanByKey("google", value);
   }

   public final boolean getSd() {
      return this.getBooleanByKey("sd");
   }

   public final void setSd(boolean value) {
      this.putBooleanByKey("sd", value);
   }

   private StoragePrefs() {
      super(true);
   }
}
