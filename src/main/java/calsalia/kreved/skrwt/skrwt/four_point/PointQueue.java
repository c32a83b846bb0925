/*
 * Bounded queue of Quad snapshots, oldest first, that can travel through a Parcel. add appends,
 * then drops entries from the head until the size is within capacity, so only the newest survive;
 * a capacity of 0 empties the queue after each add. The parcel holds capacity, then count, then
 * one float array per quad, and the Parcel constructor reads them back in that order.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public final class PointQueue extends LinkedList<Quad> implements Parcelable {
   public PointQueue(Parcel source) {
      // readFloatArray needs the written length, so each stored quad must hold 8 floats; the clone
      // stops every quad sharing the scratch array.
      this(source.readInt());

      int count = source.readInt();
      float[] coords = new float[8];

      for(int i = 0; i < count; ++i) {
         source.readFloatArray(coords);
         this.add(new Quad(coords.clone()));
      }
   }

   public PointQueue(int capacity) {
      this.capacity = capacity;
   }

   public boolean add(Quad element) {
      super.add(element);

      // Example: with capacity 3 and three quads held, adding a fourth removes the head, which is
      // the oldest.
      while(this.size() > this.capacity) {
         super.remove();
      }

      return true;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      if (dest != null) {
         dest.writeInt(this.capacity);
      }

      if (dest != null) {
         dest.writeInt(this.size());
      }

      int i = 0;

      for(int count = this.size(); i < count; ++i) {
         if (dest != null) {
            float[] data = this.get(i).getData();
            dest.writeFloatArray(data);
         }
      }

   }

   private final int capacity;
   public static final PointQueue.Companion Companion = new PointQueue.Companion();
   public static final Parcelable.Creator<PointQueue> CREATOR = new Parcelable.Creator<PointQueue>() {
      public PointQueue createFromParcel(Parcel source) {
         return new PointQueue(source);
      }

      public PointQueue[] newArray(int size) {
         return new PointQueue[size];
      }
   };

   public static final class Companion {
      private Companion() {}
   }
}
