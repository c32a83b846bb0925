/*
 * Shows one MediaItem, read from the fragment arguments, as a full-page image, and delays a
 * loading indicator so that it only appears when loading is slow. onCreateView starts a
 * ThumbnailLoadTask and schedules the indicator. The load callback sets indicatorShown and hides
 * the indicator, and the delayed runnable checks that flag before fading the indicator in. The
 * Handler and pendingHide are shared across showIndicator calls, so each call cancels the previous
 * schedule. Instances are created with Companion.newInstance so that the item is present in the
 * arguments.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class GalleryPageFragment extends Fragment {
  /**
   * The last runnable posted by showIndicator. It is kept so that a later call can remove it
   * before posting a new one.
   */
  private Runnable pendingHide;
  /**
   * Set to true by the load callback once the image has loaded. The delayed runnable and
   * showIndicatorIfNeeded both skip showing the indicator when it is true.
   */
  private boolean indicatorShown;
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
   * every delayed runnable runs there.
   */
  private final Handler handler = new Handler();
  private static final String itemArgKey = "item";
  private HashMap cache;
  public static final GalleryPageFragment.Companion Companion = new GalleryPageFragment.Companion(null);

  private final void showIndicator(final ImageView indicator) {
    ViewUtilsKt.makeGone(indicator);
    // Removing the earlier runnable keeps repeated calls from stacking several fade-ins.
    Runnable previous = this.pendingHide;
    if (previous != null) {
      this.handler.removeCallbacks(previous);
    }

    // reveal the indicator only if loading takes longer than the delay
    this.pendingHide = new Runnable() {
      @Override
      public final void run() {
        if (!indicatorShown) {
          ViewUtilsKt.makeVisible(indicator);
          indicator.setAlpha(0.0F);
          ViewPropertyAnimator animator = indicator.animate().alpha(1.0F);
          Intrinsics.checkNotNullExpressionValue(animator, "indicator.animate().alpha(1f)");
          animator.setDuration(200L);
        }

      }
    };
    Handler handler = this.handler;
    Runnable pending = this.pendingHide;
    Intrinsics.checkNotNull(pending);
    // After 1000 ms the runnable fades the indicator in over 200 ms, unless the load has already
    // finished.
    handler.postDelayed(pending, 1000L);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    View v = inflater.inflate(R.layout.image_pager_item, container, false);
    Intrinsics.checkNotNullExpressionValue(v, "v");
    final ImageView indicator = (ImageView)v.findViewById(R.id.indicator);
    Bundle args = this.getArguments();
    if (args != null) {
      // If there are no arguments or no item, the page inflates empty and neither a load nor the
      // indicator is started.
      MediaItem item = (MediaItem)args.getParcelable(itemArgKey);
      if (item != null) {
        Intrinsics.checkNotNullExpressionValue(indicator, "indicator");
        this.showIndicator(indicator);
        ImageView imageView = (ImageView)v.findViewById(R.id.image_view);
        Intrinsics.checkNotNullExpressionValue(imageView, "v.image_view");
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        final class OnImageLoaded extends Lambda implements Function0 {
          OnImageLoaded() {
            super(0);
          }

          public final void runOnLoaded() {
            indicatorShown = true;
            ImageView view = indicator;
            Intrinsics.checkNotNullExpressionValue(view, "indicator");
            ViewUtilsKt.makeGone(view);
          }

          @Override
          public Object invoke() {
            this.runOnLoaded();
            return Unit.INSTANCE;
          }
        }
        // Passes 1080 as the size argument of the load task. onLoaded runs when the task reports
        // completion, and it marks the page as loaded.
        OnImageLoaded onLoaded = new OnImageLoaded();
        (new ThumbnailLoadTask(imageView, context, 1080, onLoaded)).execute(new MediaItem[]{item});
      }
    }

    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this._$_clearFindViewByIdCache();
  }

  public void _$_clearFindViewByIdCache() {
    HashMap cache = this.cache;
    if (cache != null) {
      cache.clear();
    }

  }

  /**
   * Schedules the indicator again for a page whose view exists and whose image has not loaded yet.
   * It does nothing before onCreateView or after onDestroyView, when getView returns null.
   */
  public final void showIndicatorIfNeeded() {
    View view = this.getView();
    ImageView indicator = view != null ? (ImageView)view.findViewById(R.id.indicator) : null;
    if (indicator != null) {
      if (this.indicatorShown) {
        return;
      }

      this.showIndicator(indicator);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Stores the item under the "item" key, which onCreateView reads back with getParcelable.
     */
    public static final GalleryPageFragment newInstance(MediaItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      GalleryPageFragment fragment = new GalleryPageFragment();
      Bundle args = new Bundle();
      args.putParcelable(GalleryPageFragment.Companion.getItemArgKey(), item);
      fragment.setArguments(args);
      return fragment;
    }

    public final String getItemArgKey() {
      return GalleryPageFragment.itemArgKey;
    }

  }
}
