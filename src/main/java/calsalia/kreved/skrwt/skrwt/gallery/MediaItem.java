package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable gallery entry; id and path cannot change after construction.
 */
public final class MediaItem implements Parcelable {
  private long id;
  private long dateTaken;
  private String path;
  private long size;
  private boolean local;
  public static final Parcelable.Creator CREATOR = new MediaItem.MediaItemCreator();

  /**
   * Local items are keyed by md5 of the path, others by id, so two local items with one path share
   * cache entries.
   */
  public final String getKey() {
    String key;
    if (this.local) {
      key = ViewUtilsKt.md5(this.path);
    } else {
      key = String.valueOf(this.id);
    }

    return key;
  }

  public final long getDateTaken() {
    return this.dateTaken;
  }


  public final String getPath() {
    return this.path;
  }

  public final boolean isLocal() {
    return this.local;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public final long getSize() {
    return this.size;
  }

  public final void setDateTaken(long dateTaken) {
    this.dateTaken = dateTaken;
  }


  public final void setLocal(boolean local) {
    this.local = local;
  }



  public final void setSize(long size) {
    this.size = size;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    f.y.d.i.e(parcel, "parcel");
    parcel.writeLong(this.id);
    parcel.writeLong(this.dateTaken);
    parcel.writeString(this.path);
    parcel.writeLong(this.size);
    // The boolean travels as an int, 1 for true and 0 for false.
    parcel.writeInt(this.local ? 1 : 0);
  }

  public MediaItem(long id, long dateTaken, String path, long size, boolean local) {
    f.y.d.i.e(path, "path");
    this.id = id;
    this.dateTaken = dateTaken;
    this.path = path;
    this.size = size;
    this.local = local;
  }

  // bits of mask select which arguments fall back to their defaults
  public MediaItem(long id, long dateTaken, String path, long size, boolean local, int mask, f.y.d.e_2 marker) {
    this((mask & 1) != 0 ? 0L : id,
        (mask & 2) != 0 ? 0L : dateTaken,
        (mask & 4) != 0 ? "" : path,
        (mask & 8) != 0 ? 0L : size,
        (mask & 16) != 0 ? false : local);
  }

  public MediaItem() {
    // Mask 31 sets all five bits, so the null path is replaced before the primary constructor sees
    // it.
    this(0L, 0L, null, 0L, false, 31, null);
  }

  public static final class MediaItemCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
      f.y.d.i.e(in, "in");
      return new MediaItem(in.readLong(), in.readLong(), in.readString(), in.readLong(), in.readInt() != 0);
    }

    @Override
    public Object[] newArray(int size) {
      return new MediaItem[size];
    }
  }
}
