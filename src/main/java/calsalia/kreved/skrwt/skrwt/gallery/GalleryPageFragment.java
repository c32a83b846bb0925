package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ViewIds;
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

/**
 * Pager page that loads one MediaItem from its arguments and shows a delayed loading indicator.
 */
public final class GalleryPageFragment extends Fragment {
  private Runnable pendingHide;
  /**
   * Set once the image has loaded; despite the name it means the indicator is no longer needed.
   */
  private boolean indicatorShown;
  private final Handler handler = new Handler();
  private static final String itemArgKey = "item";
  private HashMap cache;
  public static final GalleryPageFragment.Companion Companion = new GalleryPageFragment.Companion(null);

  /**
   * Hides the indicator and cancels any earlier pending reveal, so at most one reveal is queued at
   * a time.
   */
  private final void showIndicator(final ImageView indicator) {
    ViewUtilsKt.makeGone(indicator);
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
          f.y.d.i.d(animator, "indicator.animate().alpha(1f)");
          animator.setDuration(200L);
        }

      }
    };
    Handler handler = this.handler;
    Runnable pending = this.pendingHide;
    f.y.d.i.c(pending);
    // A load that finishes within 1000 ms never shows the indicator; a slower one fades it in over
    // 200 ms.
    handler.postDelayed(pending, 1000L);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    f.y.d.i.e(inflater, "inflater");
    View v = inflater.inflate(R.layout.image_pager_item, container, false);
    f.y.d.i.d(v, "v");
    final ImageView indicator = (ImageView)v.findViewById(ViewIds.indicator);
    Bundle args = this.getArguments();
    // Without arguments or an item the page stays blank and no indicator is scheduled.
    if (args != null) {
      MediaItem item = (MediaItem)args.getParcelable(itemArgKey);
      if (item != null) {
        f.y.d.i.d(indicator, "indicator");
        this.showIndicator(indicator);
        ImageView imageView = (ImageView)v.findViewById(ViewIds.image_view);
        f.y.d.i.d(imageView, "v.image_view");
        Context context = this.requireContext();
        f.y.d.i.d(context, "requireContext()");
        final class OnImageLoaded extends f.y.d.j implements f.y.c.a {
          OnImageLoaded() {
            super(0);
          }

          public final void runOnLoaded() {
            // Flag is set before hiding, so a reveal that runs later sees it and stays hidden.
            indicatorShown = true;
            ImageView view = indicator;
            f.y.d.i.d(view, "indicator");
            ViewUtilsKt.makeGone(view);
          }

          @Override
          public Object invoke() {
            this.runOnLoaded();
            return f.s.a;
          }
        }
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
   * Does nothing before the view exists or after the image has loaded.
   */
  public final void showIndicatorIfNeeded() {
    View view = this.getView();
    ImageView indicator = view != null ? (ImageView)view.findViewById(ViewIds.indicator) : null;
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

    public Companion(f.y.d.e_2 marker) {
      this();
    }

    /**
     * The item goes into the arguments under itemArgKey, which onCreateView reads back.
     */
    public final GalleryPageFragment newInstance(MediaItem item) {
      f.y.d.i.e(item, "item");
      GalleryPageFragment fragment = new GalleryPageFragment();
      Bundle args = new Bundle();
      args.putParcelable(GalleryPageFragment.Companion.getItemArgKey(), item);
      f.s unit = f.s.a;
      fragment.setArguments(args);
      return fragment;
    }

    public final String getItemArgKey() {
      return GalleryPageFragment.itemArgKey;
    }

  }
}
