/*
 * Produces a grid thumbnail for a MediaItem on a worker thread, with a fixed size of 512. It
 * follows the same rule as the album icons: reuse the disk cache file if it is newer than the
 * source, otherwise regenerate it. Items that report isLocal go through RawDecoder, and others go
 * through BitmapLoader. A newly built bitmap is written to the disk cache and also put into the
 * shared LruCache under the item key. Display is posted to the main thread and happens only if the
 * view is still alive and its tag equals this item.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder;
import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader;
import calsalia.kreved.skrwt.skrwt.util.ExifRotator;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import androidx.collection.LruCache;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ThumbnailTask implements Runnable {
  private final MediaItem item;
  private final WeakReference<ImageView> imageViewRef;
  /**
   * A shared in-memory cache keyed by the item key. It is filled only when a thumbnail is
   * generated, not when one is read back from the disk cache.
   */
  private final LruCache<String, Bitmap> memoryCache;

  private final void showBitmap(final Bitmap bitmap) {
    final class ShowThumbnail extends Lambda implements Function0 {
      ShowThumbnail() {
        super(0);
      }

      public final void showBitmapOnView() {
        if (bitmap != null) {
          ImageView view = ThumbnailTask.this.imageViewRef.get();
          if (view != null) {
            // the view may have been recycled for another item meanwhile
            if (Intrinsics.areEqual(ThumbnailTask.this.item, view.getTag())) {
              view.setImageBitmap(bitmap);
              view.setAlpha(0.0F);
              ViewPropertyAnimator animator = view.animate().alpha(1.0F);
              Intrinsics.checkNotNullExpressionValue(animator, "view.animate().alpha(1f)");
              animator.setDuration(300L);
            }
          }
        }
      }

      @Override
      public Object invoke() {
        this.showBitmapOnView();
        return Unit.INSTANCE;
      }
    }
    ViewUtilsKt.runOnMainThread(new ShowThumbnail());
  }

  @Override
  public void run() {
    Thread thread = Thread.currentThread();
    Intrinsics.checkNotNullExpressionValue(thread, "Thread.currentThread()");
    // Checked once at the start only; an interrupt during decoding does not stop the task.
    if (!thread.isInterrupted()) {
      File cacheFile = ThumbnailCache.INSTANCE.getMiniFile(this.item.getKey());
      File originalFile = new File(this.item.getPath());
      Bitmap bitmap;
      // a cached thumbnail newer than the original is used as is
      if (cacheFile.lastModified() > originalFile.lastModified()) {
        Uri cacheUri = Uri.fromFile(cacheFile);
        Intrinsics.checkNotNullExpressionValue(cacheUri, "Uri.fromFile(cacheFile)");
        bitmap = BitmapLoader.loadSampledDefault(BitmapLoader.INSTANCE, cacheUri, 0, 2, null);
        this.showBitmap(bitmap);
      } else {
        boolean usedThumb = false;
        // isLocal selects the raw decoding path. The embedded preview is tried first, and only the
        // preview is rotated by EXIF afterwards.
        if (this.item.isLocal()) {
          byte[] bytes = FilesKt.readBytes(originalFile);
          RawDecoder decoder = RawDecoder.INSTANCE;
          bitmap = decoder.decodeThumb(bytes);
          if (bitmap == null) {
            bitmap = decoder.decodeFile(originalFile);
          } else {
            usedThumb = true;
          }

          if (bitmap != null) {
            int origH = bitmap.getHeight();
            int origW = bitmap.getWidth();
            int longest = 512;
            if (origW > longest || origH > longest) {
              // Scales the longer side to 512. For example, 6000 x 4000 gives a ratio of 11.71875
              // and a result of 512 x 341 after truncation.
              float ratio = (float)Math.max(origW, origH) / (float)longest;
              bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)origW / ratio), (int)((float)origH / ratio), true);
            }

            AppUtilsKt.logDebug("raw thumbnail resolution: " + origW + " x " + origH);
            if (usedThumb) {
              bitmap = ExifRotator.INSTANCE.rotateBitmapFromPath(this.item.getPath(), bitmap);
            }
          }
        } else {
          Uri originalUri = Uri.fromFile(originalFile);
          Intrinsics.checkNotNullExpressionValue(originalUri, "Uri.fromFile(originalFile)");
          bitmap = BitmapLoader.INSTANCE.loadSampled(originalUri, 512);
          bitmap = ExifRotator.INSTANCE.rotateBitmapFromPath(this.item.getPath(), bitmap);
        }

        try {
          if (bitmap != null) {
            boolean written;
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
              // JPEG at quality 85. If compress reports false, the incomplete file is removed so
              // that it is not taken as fresh next time.
              written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            if (!written) {
              cacheFile.delete();
            }
          }

          Log.d("THUMBNAIL GENERATED", cacheFile.toString());
        } catch (Exception e) {
          e.printStackTrace();
          cacheFile.delete();
        }

        if (bitmap != null) {
          // Entries added here replace any earlier bitmap stored under the same key.
          Bitmap previous = this.memoryCache.put(this.item.getKey(), bitmap);
        }


        // A null result leaves the view unchanged.
        this.showBitmap(bitmap);
      }
    }
  }

  /**
   * showBitmap displays the result only if the view's tag equals item, and this constructor does
   * not set that tag.
   */
  public ThumbnailTask(ImageView imageView, MediaItem item, LruCache<String, Bitmap> memoryCache) {
    Intrinsics.checkNotNullParameter(imageView, "imageView");
    Intrinsics.checkNotNullParameter(item, "item");
    Intrinsics.checkNotNullParameter(memoryCache, "memoryCache");
    this.item = item;
    this.memoryCache = memoryCache;
    this.imageViewRef = new WeakReference<>(imageView);
  }
}
