/*
 * Produces a small album icon on a worker thread. It reuses a disk cache file when that file is
 * newer than the source and regenerates it otherwise. Paths ending in dng, tif or tiff go through
 * RawDecoder, which tries the embedded preview before a full decode; other files go through
 * BitmapLoader. The result is written as JPEG to the cache and then posted to the main thread. It
 * is shown only if the ImageView still carries this album as its tag, which the constructor sets.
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
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Generates and/or fetches micro thumbnail icon from file system.
 * Works for both image files (already compressed) and raw image
 */
public final class MicroThumbnailTask implements Runnable {
  private final AlbumItem item;
  /**
   * Held weakly so that a pending task does not keep a destroyed view alive; showBitmap does
   * nothing once the reference is cleared.
   */
  private final WeakReference<ImageView> imageViewRef;
  /**
   * The limit in pixels for the longer side of raw results, and the size passed to BitmapLoader
   * for other files. It is fixed at 512.
   */
  private final int size;
  private final List<String> extensions;

  private final void showBitmap(final Bitmap bitmap) {
    final class ShowMicroThumbnail extends Lambda implements Function0 {
      ShowMicroThumbnail() {
        super(0);
      }

      public final void showBitmapOnView() {
        ImageView view = MicroThumbnailTask.this.imageViewRef.get();
        if (view != null) {
          if (bitmap != null) {
            // the view may have been recycled for another album meanwhile
            if (Intrinsics.areEqual(MicroThumbnailTask.this.item, view.getTag())) {
              view.setImageBitmap(bitmap);
              view.setAlpha(0.0F);
              view.animate().alpha(1f).setDuration(300L);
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
    ViewUtilsKt.runOnMainThread(new ShowMicroThumbnail());
  }

  @Override
  public void run() {
    Thread thread = Thread.currentThread();
    // Interruption is checked only here, before any work; once started, the task runs to the end.
    if (!thread.isInterrupted()) {
      String path = item.getIconPath();
      // Albums without an icon path get no icon, and the view keeps whatever image it already had.
      if (path != null) {
        File cacheFile = ThumbnailCache.INSTANCE.getMicroFile(item.getIconKey());
        File originalFile = new File(path);
        Bitmap bitmap;
        // a cached thumbnail newer than the original is used as is
        if (cacheFile.lastModified() > originalFile.lastModified()) {
          Uri cacheUri = Uri.fromFile(cacheFile);
          Intrinsics.checkNotNullExpressionValue(cacheUri, "Uri.fromFile(cacheFile)");
          bitmap = BitmapLoader.loadSampledDefault(BitmapLoader.INSTANCE, cacheUri, 0, 2, null);
          this.showBitmap(bitmap);
        } else {
          boolean isRaw = false;
          List<String> extensions;
          if (!(extensions = this.extensions).isEmpty()) {
            Iterator<String> iterator = extensions.iterator();
            do {
              if (!iterator.hasNext()) {
                break;
              }

              String extension = iterator.next();
              // The match is case-sensitive and has no leading dot, so "photo.DNG" is not treated
              // as raw, while any path ending in "tif" is.
              if (StringsKt.endsWith(path, extension, false)) {
                isRaw = true;
                break;
              }
            } while(true);
          }

          if (isRaw) {
            boolean usedThumb = false;
            byte[] bytes = FilesKt.readBytes(originalFile);
            RawDecoder decoder = RawDecoder.INSTANCE;
            // usedThumb records that the embedded preview was used, and only that case gets EXIF
            // rotation below. A full decode is tried only when decodeThumb returns null.
            bitmap = decoder.decodeThumb(bytes);
            if (bitmap == null) {
              bitmap = decoder.decodeFile(originalFile);
            } else {
              usedThumb = true;
            }

            if (bitmap != null) {
              int origH = bitmap.getHeight();
              int origW = bitmap.getWidth();
              int longest = this.size;
              if (origW > longest || origH > longest) {
                // Scales the image so that its longer side becomes size. For example, 4000 x 3000
                // gives a ratio of 4000 / 512 = 7.8125 and a result of 512 x 384. Images already
                // within the limit are kept as they are.
                float ratio = (float)Math.max(origW, origH) / (float)longest;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)origW / ratio), (int)((float)origH / ratio), true);
              }

              AppUtilsKt.logDebug("raw thumbnail resolution: " + origW + " x " + origH);
              if (usedThumb) {
                bitmap = ExifRotator.INSTANCE.rotateBitmapFromPath(path, bitmap);
              }
            }
          } else {
            Uri originalUri = Uri.fromFile(originalFile);
            Intrinsics.checkNotNullExpressionValue(originalUri, "Uri.fromFile(originalFile)");
            bitmap = BitmapLoader.INSTANCE.loadSampled(originalUri, size);
            bitmap = ExifRotator.INSTANCE.rotateBitmapFromPath(path, bitmap);
          }

          try {
            if (bitmap != null) {
              boolean written;
              try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                // JPEG at quality 85. A false result deletes the partly written file so that a
                // later run does not take it as a fresh cache.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
              }
              if (!written) {
                cacheFile.delete();
              }
            }

            Log.d("MICRO GENERATED", cacheFile.toString());
          } catch (Exception e) {
            e.printStackTrace();
            cacheFile.delete();
          }

          // May pass null when decoding failed; showBitmap then leaves the view unchanged.
          this.showBitmap(bitmap);
        }
      }
    }
  }

  public MicroThumbnailTask(ImageView imageView, AlbumItem item) {
    Intrinsics.checkNotNullParameter(imageView, "imageView");
    Intrinsics.checkNotNullParameter(item, "item");
    this.item = item;
    this.imageViewRef = new WeakReference<>(imageView);
    this.size = 512;
    this.extensions = CollectionsKt.listOf(new String[]{"dng", "tif", "tiff"});
    // showBitmap compares against this tag, so a view that is rebound to another album ignores
    // this task's result.
    imageView.setTag(item);
  }
}
