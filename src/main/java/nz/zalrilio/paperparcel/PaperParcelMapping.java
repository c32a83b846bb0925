/*
 * Registers, for each of ImageDBItem and CollectionItem, one delegator that converts between the
 * item and its parcel wrapper and creates typed arrays of the item. Each delegator goes into two
 * maps: FROM_ORIGINAL, keyed by the item class, and FROM_PARCELABLE, keyed by the wrapper class. A
 * lookup from either side therefore finds the same object. The static block fills both maps once,
 * at class initialization.
 */
package nz.zalrilio.paperparcel;

import calsalia.kreved.skrwt.skrwt.gallery.CollectionItem;
import calsalia.kreved.skrwt.skrwt.gallery.CollectionItemParcel;
import calsalia.kreved.skrwt.skrwt.gallery.ImageDBItem;
import calsalia.kreved.skrwt.skrwt.gallery.ImageDBItemParcel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PaperParcelMapping {

  /**
   * LinkedHashMap keeps the registration order when iterated; classes not registered below have no
   * entry.
   */
  private static final Map<Class, PaperParcels.Delegator> FROM_ORIGINAL =
          new LinkedHashMap<>();
  private static final Map<Class, PaperParcels.Delegator> FROM_PARCELABLE =
          new LinkedHashMap<>();

  static {
    PaperParcels.Delegator<ImageDBItem, ImageDBItemParcel> imageDBItemParcelDelegator = new PaperParcels.Delegator<ImageDBItem, ImageDBItemParcel>() {
      @Override public ImageDBItem[] newArray(int size) {
        return new ImageDBItem[size];
      }

      @Override
      public ImageDBItem unwrap(ImageDBItemParcel input) {
        // Unwrapping returns the data field held by the wrapper, while wrap builds a new wrapper
        // around the item.
        return input.data;
      }

      @Override
      public ImageDBItemParcel wrap(ImageDBItem input) {
        return new ImageDBItemParcel(input);
      }
    };
    FROM_ORIGINAL.put(ImageDBItem.class, imageDBItemParcelDelegator);
    FROM_PARCELABLE.put(ImageDBItemParcel.class, imageDBItemParcelDelegator);
    PaperParcels.Delegator<CollectionItem, CollectionItemParcel> collectionItemParcelDelegator = new PaperParcels.Delegator<CollectionItem, CollectionItemParcel>() {
      @Override public CollectionItem[] newArray(int size) {
        return new CollectionItem[size];
      }

      @Override
      public CollectionItem unwrap(CollectionItemParcel input) {
        return input.data;
      }

      @Override
      public CollectionItemParcel wrap(CollectionItem input) {
        return new CollectionItemParcel(input);
      }
    };
    FROM_ORIGINAL.put(CollectionItem.class, collectionItemParcelDelegator);
    FROM_PARCELABLE.put(CollectionItemParcel.class, collectionItemParcelDelegator);
  }
}
