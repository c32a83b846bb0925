/*
 * The main image-editing screen. A GL surface draws the image through ImageRenderer and its
 * CropRenderer scene, a horizontal tool strip picks a Tool, and a ruler, crop bar or lens buttons
 * adjust that tool. Picking a ruler tool hides the strip and shows confirm and cancel buttons.
 * Ruler moves preview through applyToolValue; confirm commits lastRulerValue and marks the image
 * unsaved, while cancel reapplies the committed value. Rendering, saving and exporting are queued
 * on the GL thread and report back through runOnUiThread, mostly via the SKRWTActivity$ helper
 * classes. On each resume a transition screen covers the view until a render completes.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.SaveHost;
import calsalia.kreved.skrwt.skrwt.IWhereToImportHandler;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ReplaceWarningDialog;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.ToolHost;
import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.activity.prefs.SKRWTTutorialDialogPrefs;
import calsalia.kreved.skrwt.skrwt.controls.CropBar;
import calsalia.kreved.skrwt.skrwt.controls.RulerView;
import calsalia.kreved.skrwt.skrwt.controls.EmptySeekBarListener;
import calsalia.kreved.skrwt.skrwt.controls.ToolsAdapter;
import calsalia.kreved.skrwt.skrwt.debug.DebugParams;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.BackDialog;
import calsalia.kreved.skrwt.skrwt.dialog.ExportDialog;
import calsalia.kreved.skrwt.skrwt.dialog.InfoDialog;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.dialog.ProgressDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.FailedDialog;
import calsalia.kreved.skrwt.skrwt.dialogs.SaveHandler;
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;
import calsalia.kreved.skrwt.skrwt.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.dialog.UnsavedImageDialog;
import calsalia.kreved.skrwt.skrwt.four_point.TutorialDialogFragment;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;
import calsalia.kreved.skrwt.skrwt.gl.GridOverlay;
import calsalia.kreved.skrwt.skrwt.gl.CropRenderer;
import calsalia.kreved.skrwt.skrwt.gl.TouchScaleDetector;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropRatio;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.mirror.LatchAnimationListener;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;
import calsalia.kreved.skrwt.skrwt.util.SocialIntents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

public final class SKRWTActivity
  extends BaseActivity
  implements GLSurfaceViewExt.Editor, GLSurfaceViewExt.SwipeHandler, RulerView.Listener, ToolHost, ImageRenderer.TransparencyListener, SaveHost, TutorialDialogFragment.TutorialListener, SaveHandler, BackDialog.BackListener, StateOwner, ReplaceWarningDialog.ReplaceListener, IWhereToImportHandler
{
  /**
   * Property keys passed to the StateDelegate getters and setters: index 0 is mToolValues and
   * index 1 is mUnsaved. Both delegates come from createState, so they belong to the StateOwner
   * state that saveState writes and restoreState reads.
   */
  static final KProperty[] $$delegatedProperties = {
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(SKRWTActivity.class, "mToolValues", "getMToolValues()[F", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(SKRWTActivity.class, "mUnsaved", "getMUnsaved()Z", 0)) };
  public static final Companion Companion = new Companion();
  private ToolsAdapter toolsAdapter;
  /**
   * Overlay that covers the root layout during screen switches. onResume and openEditor set it; it
   * is faded out after a render and cleared by SKRWTActivity$FadeOutListener or onTutorialChoice.
   */
  private View transitionScreen;
  /**
   * The latest ruler position after any inversion has been undone. The right button commits it to
   * the tool values, and finishEditing applies it.
   */
  private float lastRulerValue;
  private CropBar cropBar;
  /**
   * Set by updateAxisOrientation for the rotation tools when the image is turned. axesSwapped
   * means Rotx and Roty trade places; valueInverted means the ruler shows the negated value.
   */
  private boolean axesSwapped;
  private boolean valueInverted;
  /**
   * True while the grid is shown with a pending fade from showGridTemporarily. The fade's end
   * clears it.
   */
  private boolean gridShown;
  /**
   * Saved under tutorial_state so a recreated screen does not show the tutorial again.
   */
  private boolean tutorialShown;
  /**
   * The tool being edited with the ruler or crop bar, or null while the tool strip is up. After an
   * axis swap it can differ from the tool that was tapped.
   */
  private Tool currentTool;
  /**
   * The busy flags stop a second fade of skrwtText or the bottom layout from starting while one is
   * running. The matching visible flag becomes true once the view is dimmed to 0.35, and false
   * once it is back at 1.
   */
  private boolean skrwtTextBusy;
  private boolean bottomBusy;
  private boolean skrwtTextVisible;
  private boolean bottomVisible;
  /**
   * Cache for _$_findCachedViewById, created on first use.
   */
  private HashMap<Integer, View> _$_findViewCache;
  /**
   * True unless the launching intent carries the has-back extra. It picks the new-image or back
   * icon, and decides what the left button does when no tool is active.
   */
  private boolean isNewImage = true;
  /**
   * Views are looked up on first access, which must come after setContentView in onCreate.
   */
  private final Lazy<ImageView> leftButton;
  private final Lazy<ImageView> rightButton;
  private final Lazy<RecyclerView> toolsRecycler;
  private final Lazy<ImageView> leftEdgeIndicator;
  private final Lazy<ImageView> rightEdgeIndicator;
  private final Lazy<GLSurfaceViewExt> glSurface;
  private final Lazy<ImageView> skrwtText;
  private final Lazy<View> topBar;
  private final Lazy<TextView> lensButton1;
  private final Lazy<TextView> lensButton2;
  private final Lazy<TextView> lensButton3;
  private final Lazy<TextView> lensButton4;
  private final Lazy<TextView> autocropText;
  private final Lazy<ConstraintLayout> rootView;
  private final Lazy<RulerView> ruler;
  private final Lazy<LinearLayout> lensCorrectionButtons;
  private final Lazy<LinearLayout> bottomLayout;
  /**
   * Ruler length per Tool ordinal. resetToolValues fills it (20 for each tool, 45 for Rotz), and
   * the ruler receives the value when a tool is selected.
   */
  private final int[] rulerLengths;
  /**
   * Committed value per Tool ordinal, zeroed by resetToolValues and kept through the state
   * delegate.
   */
  private final StateDelegate<float[]> toolValues$delegate;
  /**
   * True while the tool strip is shown: showTools sets it and hideTools clears it. The left and
   * right buttons act on a current tool only when it is false. It starts as true.
   */
  private boolean toolsBusy;
  /**
   * Whether there are edits not yet written out. Confirming a tool sets it. A successful save,
   * export or editor hand-off clears it, and so does a revert. mergeChanges and onNewIntent check
   * it.
   */
  private final StateDelegate<Boolean> mUnsaved;
  /**
   * Fades the grid alpha from 1 to 0 over 300 ms, then hides the overlay and clears gridShown.
   * showGridTemporarily schedules it.
   */
  private final Runnable gridFadeRunnable;
  /**
   * Layout listener on the bottom layout that passes the layout's height on to Range.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener textListener;
  
  /**
   * The constructor only builds the lazy lookups, the arrays, the state delegates and the
   * callbacks. No view is touched until a lazy value is read.
   */
  public SKRWTActivity()
  {
    leftButton = LazyKt.lazy(new Function0<ImageView>()
    {
      @Override
      public ImageView invoke()
      {
        return (ImageView) findViewById(R.id.left_button);
      }
    });
    rightButton = LazyKt.lazy(new Function0<ImageView>()
    {
      @Override
      public ImageView invoke()
      {
        return (ImageView) findViewById(R.id.right_button);
      }
    });
    toolsRecycler = LazyKt.lazy(new Function0<RecyclerView>()
    {
      @Override
      public RecyclerView invoke()
      {
        return (RecyclerView) findViewById(R.id.recycler);
      }
    });
    leftEdgeIndicator = LazyKt.lazy(new Function0<ImageView>()
    {
      @Override
      public ImageView invoke()
      {
        return (ImageView) findViewById(R.id.left_edge_indicator);
      }
    });
    rightEdgeIndicator = LazyKt.lazy(new Function0<ImageView>()
    {
      @Override
      public ImageView invoke()
      {
        return (ImageView) findViewById(R.id.right_edge_indicator);
      }
    });
    glSurface = LazyKt.lazy(new Function0<GLSurfaceViewExt>()
    {
      @Override
      public GLSurfaceViewExt invoke()
      {
        return (GLSurfaceViewExt) findViewById(R.id.gl_surface);
      }
    });
    skrwtText = LazyKt.lazy(new Function0<ImageView>()
    {
      @Override
      public ImageView invoke()
      {
        return (ImageView) findViewById(R.id.skrwt_text);
      }
    });
    topBar = LazyKt.lazy(new Function0<View>()
    {
      @Override
      public View invoke()
      {
        return findViewById(R.id.topBar);
      }
    });
    lensButton1 = LazyKt.lazy(new Function0<TextView>()
    {
      @Override
      public TextView invoke()
      {
        return (TextView) findViewById(R.id.lens1);
      }
    });
    lensButton2 = LazyKt.lazy(new Function0<TextView>()
    {
      @Override
      public TextView invoke()
      {
        return (TextView) findViewById(R.id.lens2);
      }
    });
    lensButton3 = LazyKt.lazy(new Function0<TextView>()
    {
      @Override
      public TextView invoke()
      {
        return (TextView) findViewById(R.id.lens3);
      }
    });
    lensButton4 = LazyKt.lazy(new Function0<TextView>()
    {
      @Override
      public TextView invoke()
      {
        return (TextView) findViewById(R.id.lens4);
      }
    });
    autocropText = LazyKt.lazy(new Function0<TextView>()
    {
      @Override
      public TextView invoke()
      {
        return (TextView) findViewById(R.id.autocrop_text);
      }
    });
    rootView = LazyKt.lazy(new Function0<ConstraintLayout>()
    {
      @Override
      public ConstraintLayout invoke()
      {
        return (ConstraintLayout) findViewById(R.id.root_view);
      }
    });
    ruler = LazyKt.lazy(new Function0<RulerView>()
    {
      @Override
      public RulerView invoke()
      {
        return (RulerView) findViewById(R.id.ruler);
      }
    });
    lensCorrectionButtons = LazyKt.lazy(new Function0<LinearLayout>()
    {
      @Override
      public LinearLayout invoke()
      {
        return (LinearLayout) findViewById(R.id.lens_correction_buttons);
      }
    });
    bottomLayout = LazyKt.lazy(new Function0<LinearLayout>()
    {
      @Override
      public LinearLayout invoke()
      {
        return (LinearLayout) findViewById(R.id.bottom_layout);
      }
    });
    // Both arrays are indexed by Tool.ordinal(), so each is sized to the number of Tool values.
    rulerLengths = new int[Tool.values().length];
    toolValues$delegate = createState(new float[Tool.values().length]);
    toolsBusy = true;
    mUnsaved = createState(Boolean.FALSE);
    gridFadeRunnable = new Runnable()
    {
      @Override
      public final void run()
      {
        // ObjectAnimator drives "GridAlpha" as a property of the GL surface, so the surface needs
        // a matching setter.
        ObjectAnimator animator = ObjectAnimator.ofFloat(getGlSurface(), "GridAlpha", 1.0F, 0.0F);
        animator.setDuration(300L);
        animator.addListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            getScene().setOverlayVisible(false);
            gridShown = false;
          }
        });
        animator.start();
      }
    };
    textListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public final void onGlobalLayout()
      {
        int height = getBottomLayout().getHeight();
        // Refreshes only when the height actually changes, so ordinary layout passes do not
        // redraw. Example: the height goes from 300 to 360 px. Range stores 360, the scene
        // transform is rebuilt and a frame is requested; the next pass, still at 360, does
        // nothing.
        if (Range.getBottomHeight() != height) {
          Range.setBottomHeight(height);
          CropRenderer scene = getRenderer().getEditor();
          // On early layout passes the scene may not exist yet. The transform refresh is then
          // skipped, but a render is still requested.
          if (scene != null) {
            CropRenderer.refreshTransform$default(scene, false, 1, null);
          }
          requestRender();
        }
      }
    };
  }
  
  // Accessors for the helper classes of this activity
  public static final ConstraintLayout access$getRootLayout(SKRWTActivity activity)
  {
    return activity.getRootLayout();
  }
  
  public static final View access$getTransitionScreen$p(SKRWTActivity activity)
  {
    return activity.transitionScreen;
  }
  
  public static final void access$setTransitionScreen$p(SKRWTActivity activity, View view)
  {
    activity.transitionScreen = view;
  }
  
  public static final ImageRenderer access$getRenderer(SKRWTActivity activity)
  {
    return activity.getRenderer();
  }
  
  public static final GLSurfaceViewExt access$getGlSurface(SKRWTActivity activity)
  {
    return activity.getGlSurface();
  }
  
  public static final void access$setMUnsaved(SKRWTActivity activity, boolean unsaved)
  {
    activity.setMUnsaved(unsaved);
  }
  
  /**
   * Centers the renderer and registers this activity as the renderer's transparency listener and
   * as the GL surface's editor and swipe handler. This is how the callbacks of those interfaces
   * reach this activity.
   */
  private final void setupRenderer()
  {
    getRenderer().resetCenter();
    getRenderer().setTransparencyListener(this);
    getGlSurface().setEditor(this);
    getGlSurface().setSwipe_handler(this);
  }
  
  private final void initTools()
  {
    // The edge indicators start invisible; the swipe handlers show them and fade them out again.
    getLeftEdgeIndicator().setAlpha(0.0F);
    getRightEdgeIndicator().setAlpha(0.0F);
    // Horizontal and not reversed.
    LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    getToolsRecycler().setLayoutManager(manager);
    toolsAdapter = new ToolsAdapter(this, new Function2<Tool, View, Unit>()
    {
      @Override
      public Unit invoke(Tool tool, View view)
      {
        onToolSelected(tool, view);
        return Unit.INSTANCE;
      }
    });
    getToolsRecycler().setAdapter(toolsAdapter);
    manager.scrollToPosition(ToolsAdapter.Companion.getVirtualItemCount());
    getRuler().setListener(this);
    // The ruler, crop bar and lens buttons stay hidden until onToolSelected shows the one the
    // chosen tool needs.
    getRuler().setVisibility(View.GONE);
    LinearLayout cropBarLayout = (LinearLayout) _$_findCachedViewById(R.id.crop_bar);
    cropBarLayout.setVisibility(View.GONE);
    // The crop bar wraps the crop_bar layout and reports ratio picks to onCropRatioSelected.
    CropBar bar = new CropBar((LinearLayout) _$_findCachedViewById(R.id.crop_bar));
    cropBar = bar;
    bar.setOnRatioSelected(new Function1<CropRatio, Unit>()
    {
      @Override
      public Unit invoke(CropRatio it)
      {
        onCropRatioSelected(it);
        return Unit.INSTANCE;
      }
    });
    getLensCorrectionButtons().setVisibility(View.GONE);
    // Highlights the first lens button at start. onRestoreInstanceState later highlights the
    // button that matches the renderer's algorithm.
    int color = ContextCompat.getColor(this, R.color.lightGrey);
    ((TextView) findViewById(R.id.lens1)).setBackgroundColor(color);
    // Fills the ruler lengths before any tool can be chosen.
    resetToolValues();
  }
  
  private final void showDialog(DialogFragment dialog)
  {
    // No tag is given, so unlike the progress dialogs this one cannot be found again by tag.
    dialog.show(getSupportFragmentManager(), null);
  }
  
  private final void showExportDialog()
  {
    showDialog(new ExportDialog());
  }
  
  // Shows the grid and fades it out again after a delay
  private final void showGridTemporarily()
  {
    // Cancels any pending fade and reposts it 1500 ms later, so each call restarts the delay. Both
    // steps go through the handler of the window's focused view. With no focused view or no
    // handler, nothing is scheduled, yet gridShown is still set.
    Window window = getWindow();
    View currentFocus = window.getCurrentFocus();
    if (currentFocus != null) {
      Handler handler = currentFocus.getHandler();
      if (handler != null) {
        handler.removeCallbacks(gridFadeRunnable);
      }
    }
    View focus = getWindow().getCurrentFocus();
    if (focus != null) {
      Handler handler = focus.getHandler();
      if (handler != null) {
        handler.postDelayed(gridFadeRunnable, 1500L);
      }
    }
    gridShown = true;
  }
  
  /**
   * Resets zoom, tool values, the crop bar and the crop history on the UI thread, then shows the
   * merging dialog. On the GL thread it calls renderBankAndFinish when there are unsaved edits;
   * otherwise it only sleeps 800 ms, so the dialog still stays up for a moment. Back on the UI
   * thread the dialog is dismissed and a frame requested. mUnsaved is left as it was.
   */
  private final void mergeChanges()
  {
    getGlSurface().resetScale();
    resetToolValues();
    cropBar.reset();
    getScene().clearHadCrop();
    String message = getString(R.string.merging);
    final ProgressDialog dialog = ProgressDialog.Companion.withMessage(message);
    dialog.show(getSupportFragmentManager(), "progress_dialog_tag");
    getGlSurface().queueEvent(new Runnable()
    {
      @Override
      public final void run()
      {
        if (getMUnsaved()) {
          getRenderer().renderBankAndFinish();
        } else {
          try {
            Thread.sleep(800L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        runOnUiThread(new Runnable()
        {
          @Override
          public final void run()
          {
            dialog.dismissAllowingStateLoss();
            requestRender();
          }
        });
      }
    });
  }
  
  private final void registerLayoutListeners()
  {
    // Removing the listener before adding it keeps a single copy registered, even though
    // onPostResume calls this on every resume.
    getBottomLayout().getViewTreeObserver().removeOnGlobalLayoutListener(textListener);
    getBottomLayout().getViewTreeObserver().addOnGlobalLayoutListener(textListener);
    // The top bar height is read in a posted runnable, after the pending layout, and becomes
    // Range's minimum.
    getTopBar().post(new Runnable()
    {
      @Override
      public final void run()
      {
        Range.setMin(getTopBar().getHeight());
      }
    });
  }
  
  private final void resetToolValues()
  {
    // Restores each ruler length, then zeroes every committed tool value in place in the delegated
    // array.
    rulerLengths[Tool.Rotx.ordinal()] = 20;
    rulerLengths[Tool.Roty.ordinal()] = 20;
    rulerLengths[Tool.Rotz.ordinal()] = 45;
    rulerLengths[Tool.Vignette.ordinal()] = 20;
    rulerLengths[Tool.Lens.ordinal()] = 20;
    rulerLengths[Tool.Stretch.ordinal()] = 20;
    int length = getMToolValues().length;
    for (int index = 0; index < length; index++) {
      getMToolValues()[index] = 0.0F;
    }
  }
  
  private final void showAutocropState()
  {
    // Shows the autocrop on/off text. It fades in over 300 ms, holds for 200 ms as the second
    // animator's start delay, fades out over 300 ms, then turns GONE so it takes no space. That is
    // about 800 ms in all.
    TextView textView = getAutocropText();
    CropRenderer scene = getScene();
    textView.setText(getString(scene.isAutocropEnabled() ? R.string.autocrop_on : R.string.autocrop_off));
    getAutocropText().setAlpha(0.0F);
    getAutocropText().setVisibility(View.VISIBLE);
    ObjectAnimator animator = ObjectAnimator.ofFloat(getAutocropText(), "alpha", 0.0F, 1.0F);
    animator.setDuration(300L);
    ObjectAnimator animator2 = ObjectAnimator.ofFloat(getAutocropText(), "alpha", 1.0F, 0.0F);
    animator2.setDuration(300L);
    animator2.setStartDelay(200L);
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(animator, animator2);
    set.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        getAutocropText().setVisibility(View.GONE);
      }
    });
    set.start();
  }
  
  private final void resetAll()
  {
    // Returns to an unedited view. Zoom, tool values, centre, scene transforms and crop parameters
    // are reset, and autocrop is turned back on in both the scene and the tool strip. Callers
    // request the render themselves.
    getGlSurface().resetScale();
    resetToolValues();
    getRenderer().resetCenter();
    getScene().resetAll();
    getScene().resetCropParams();
    getScene().setAutocropAndReset(true);
    toolsAdapter.setAutocropState(true, null);
  }
  
  private final void animateAlpha(View view, float alpha, Runnable callback)
  {
    // Posts SKRWTActivity$FadeInRunnable to the UI thread. The callback runs there once the 200 ms
    // fade ends.
    runOnUiThread(new SKRWTActivity$FadeInRunnable(this, view, alpha, callback));
  }
  
  private final void discardCrop()
  {
    // Leaves crop mode without committing the crop. It resets and reapplies the scale, pans back
    // to the origin and cancels the crop bar. The left button and onSaveInstanceState use it.
    getScene().exitCropMode();
    getGlSurface().resetScale();
    getGlSurface().applyScale();
    getGlSurface().moveTo(0.0F, 0.0F);
    cropBar.cancel();
  }
  
  private final void loadImageFromIntent()
  {
    // Configures the renderer from the intent. The EXIF extra comes first. The image URI comes
    // from the intent data or, for ACTION_SEND, from EXTRA_STREAM.
    Intent intent = getIntent();
    ExifReader extras = ExifReader.INSTANCE;
    if (intent.hasExtra(extras.getExtraKey())) {
      ExifAttributes state = (ExifAttributes) getIntent().getParcelableExtra(extras.getExtraKey());
      if (state != null) {
        getRenderer().setExifData(state);
      }
    }
    if (getIntent().getData() != null) {
      getRenderer().setImageUri(getIntent().getData());
    } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
      Uri stream = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) {
        getRenderer().setImageUri(stream);
      }
    }
    // Falls back to the bundled test image resource only when no URI was found and there is no
    // EXIF extra. An intent with an EXIF extra but no URI leaves the image URI unset.
    if (getRenderer().getImageUri() == null && !getIntent().hasExtra(extras.getExtraKey())) {
      getRenderer().setImageUri(Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.test_image_to_use));
    }
    // The replace_uri extra is set by OpenEditorUiRunnable. When it is absent, the output URI
    // becomes null.
    getRenderer().setOutputUri((Uri) getIntent().getParcelableExtra("replace_uri"));
  }
  
  // Swaps or inverts the rotation axes when the image is turned
  private final void updateAxisOrientation()
  {
    // Called while currentTool is still the tapped tool. Traced by the value of getRotation90: 1
    // sets axesSwapped, and sets valueInverted only for Roty. 2 sets valueInverted only, for
    // either axis. 3 sets axesSwapped, and sets valueInverted only for Rotx. Any other value
    // changes nothing. Example: with rotation 1 and Roty tapped, the ruler edits Rotx and shows
    // the negated value.
    int orientation = getScene().getRotation90();
    if (orientation != 1) {
      if (orientation != 2) {
        if (orientation != 3) {
          return;
        }
        axesSwapped = true;
        if (currentTool != Tool.Rotx) {
          return;
        }
      }
    } else {
      axesSwapped = true;
      if (currentTool != Tool.Roty) {
        return;
      }
    }
    valueInverted = true;
  }
  
  private final void showConfirmButtons()
  {
    // While a tool is active the left button becomes cancel and the right one confirm;
    // showMainButtons restores both.
    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.xhdpi_btn_cancel_icon);
    getLeftButton().setImageDrawable(drawable);
    getRightButton().setImageResource(R.drawable.xhdpi_btn_confirm_icon);
  }
  
  private final TextView getAutocropText()
  {
    return autocropText.getValue();
  }
  
  private final void setupClickListeners()
  {
    getSkrwtText().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        openAbout();
      }
    });
    TextView[] lensButtons = { getLensButton1(), getLensButton2(), getLensButton3(), getLensButton4() };
    for (TextView button : lensButtons) {
      button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          lensClick(view);
        }
      });
    }
    getRightButton().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        onRightButtonClicked(null);
      }
    });
    getLeftButton().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        onLeftButtonClicked(null);
      }
    });
  }
  
  private final LinearLayout getBottomLayout()
  {
    return bottomLayout.getValue();
  }
  
  private final void applyToolValue(float value)
  {
    // Converts the ruler value into the form each tool takes. It is doubled for updateRotationX,
    // updateRotationY and setRotationFraction, shifted by 0.5 for vignette and lens, and becomes 1
    // - value for stretch. Example: 0.25 gives 0.5, 0.75 and 0.75, while 0 gives 0, 0.5 and 1. No
    // render is requested here.
    float shifted = 0.5F + value;
    float inverted = -value + 1;
    float doubled = value * 2;
    Tool tool = currentTool;
    // With no current tool, or a tool the table maps outside these six cases, nothing changes.
    if (tool != null) {
      switch (EditActionSwitchMap.$SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[tool.ordinal()]) {
        case 1:
          getScene().updateRotationX(doubled);
          break;
        case 2:
          getScene().updateRotationY(doubled);
          break;
        case 3:
          getScene().setRotationFraction(doubled);
          break;
        case 4:
          getRenderer().setVignette(shifted);
          break;
        case 5:
          getRenderer().setLensCorrection(shifted);
          break;
        case 6:
          getScene().setStretchValue(inverted);
          break;
        default:
          break;
      }
    }
  }
  
  private final GLSurfaceViewExt getGlSurface()
  {
    return glSurface.getValue();
  }
  
  private final void showMainButtons()
  {
    // Restores the new-image or back icon, chosen by isNewImage as in updateBackButton, together
    // with the export icon.
    Drawable drawable = ContextCompat.getDrawable(this,
        isNewImage ? R.drawable.xhdpi_btn_new_image_icon : R.drawable.xhdpi_btn_back_icon);
    getLeftButton().setImageDrawable(drawable);
    getRightButton().setImageResource(R.drawable.xhdpi_btn_export_icon);
  }
  
  private final GridOverlay getGrid()
  {
    // Null while the renderer has no editor scene.
    CropRenderer scene = getRenderer().getEditor();
    return scene != null ? scene.getOverlay() : null;
  }
  
  private final void selectLensButton(int selected)
  {
    // Highlights the button at the given index, sets that index as the lens algorithm, and turns
    // the rest dark grey. An index outside 0 to 3 greys all four buttons and leaves the algorithm
    // unchanged.
    int[] ids = { R.id.lens1, R.id.lens2, R.id.lens3, R.id.lens4 };
    for (int index = 0; index < 4; index++) {
      TextView button = (TextView) findViewById(ids[index]);
      if (index == selected) {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGrey));
        getRenderer().setLensAlgorithm(index);
      } else {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonDarkGrey));
      }
    }
  }
  
  private final ImageView getLeftButton()
  {
    return leftButton.getValue();
  }
  
  private final void setMUnsaved(boolean unsaved)
  {
    // Key index 1 selects the mUnsaved delegate.
    mUnsaved.setValue(this, $$delegatedProperties[1], Boolean.valueOf(unsaved));
  }
  
  private final ImageView getLeftEdgeIndicator()
  {
    return leftEdgeIndicator.getValue();
  }
  
  private final TextView getLensButton1()
  {
    return lensButton1.getValue();
  }
  
  private final void showLensButtons()
  {
    getLensCorrectionButtons().setVisibility(View.VISIBLE);
  }
  
  private final TextView getLensButton2()
  {
    return lensButton2.getValue();
  }
  
  private final void showSaveFailedDialog()
  {
    new FailedDialog().show(getSupportFragmentManager(), null);
  }
  
  private final TextView getLensButton3()
  {
    return lensButton3.getValue();
  }
  
  private final void showResetDialog()
  {
    new ResetDialog().show(getSupportFragmentManager(), null);
  }
  
  private final TextView getLensButton4()
  {
    return lensButton4.getValue();
  }
  
  private final LinearLayout getLensCorrectionButtons()
  {
    return lensCorrectionButtons.getValue();
  }
  
  private final ImageRenderer getRenderer()
  {
    return getGlSurface().getRenderer();
  }
  
  private final float[] getMToolValues()
  {
    return (float[]) toolValues$delegate.getValue(this, $$delegatedProperties[0]);
  }
  
  private final boolean getMUnsaved()
  {
    return (Boolean) mUnsaved.getValue(this, $$delegatedProperties[1]);
  }
  
  private final void saveImage(Runnable after, ImageFormat options)
  {
    // Shows the progress dialog first. SKRWTActivity$ReplaceAction then runs after the
    // storage-permission check, dismisses the dialog and runs the follow-up. options is null for
    // save, saveAndRevert and saveAndRestart.
    ProgressDialog dialog = ProgressDialog.Companion.create();
    dialog.show(getSupportFragmentManager(), "progress_dialog_tag");
    requestStoragePermissions(new SKRWTActivity$ReplaceAction(this, options, dialog, after));
  }
  
  private final ImageView getRightButton()
  {
    return rightButton.getValue();
  }
  
  private final ImageView getRightEdgeIndicator()
  {
    return rightEdgeIndicator.getValue();
  }
  
  private final ConstraintLayout getRootLayout()
  {
    return rootView.getValue();
  }
  
  private final RulerView getRuler()
  {
    return ruler.getValue();
  }
  
  private final ImageView getSkrwtText()
  {
    return skrwtText.getValue();
  }
  
  /**
   * The renderer's editor scene. It can be null before the renderer creates one, which
   * onToolSelected checks for.
   */
  private final CropRenderer getScene()
  {
    return getRenderer().getEditor();
  }
  
  private final RecyclerView getToolsRecycler()
  {
    return toolsRecycler.getValue();
  }
  
  private final View getTopBar()
  {
    return topBar.getValue();
  }
  
  private final void hideLensButtons()
  {
    getLensCorrectionButtons().setVisibility(View.GONE);
  }
  
  private final void setupSeekBars()
  {
    updateSeekBarLabels();
    // Debug sliders. Each maps its progress to 0..1 in DebugParams (250 of 1000 gives 0.25),
    // refreshes the labels, invalidates the renderer, rebuilds the scene transform and requests a
    // frame.
    SeekBar seekBarX = (SeekBar) _$_findCachedViewById(R.id.debug_slider1);
    seekBarX.setOnSeekBarChangeListener(new EmptySeekBarListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        DebugParams.valueX = (float) progress / seekBar.getMax();
        updateSeekBarLabels();
        getRenderer().invalidate();
        CropRenderer.refreshTransform$default(getScene(), false, 1, null);
        requestRender();
      }
    });
    SeekBar seekBarY = (SeekBar) _$_findCachedViewById(R.id.debug_slider2);
    seekBarY.setOnSeekBarChangeListener(new EmptySeekBarListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        DebugParams.valueY = (float) progress / seekBar.getMax();
        updateSeekBarLabels();
        getRenderer().invalidate();
        CropRenderer.refreshTransform$default(getScene(), false, 1, null);
        requestRender();
      }
    });
  }
  
  public View _$_findCachedViewById(int id)
  {
    // Caches findViewById results by id. A null result is stored but reads back as null, so a
    // missing view is looked up again on every call.
    if (_$_findViewCache == null) {
      _$_findViewCache = new HashMap<>();
    }
    View view = _$_findViewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      _$_findViewCache.put(id, view);
    }
    return view;
  }
  
  public final void updateBackButton()
  {
    // Recomputed from the current intent. onActivityResult and OpenEditorUiRunnable put the
    // has-back extra on the intents they launch, and that extra turns the left button into back.
    isNewImage = true;
    if (getIntent() != null && getIntent().hasExtra(IntentExtras.INSTANCE.getExtraHasBack())) {
      isNewImage = false;
    }
    Drawable drawable = ContextCompat.getDrawable(this,
        isNewImage ? R.drawable.xhdpi_btn_new_image_icon : R.drawable.xhdpi_btn_back_icon);
    getLeftButton().setImageDrawable(drawable);
  }
  
  @Override
  public <T> NullableStateDelegate<T> nullableState(T value)
  {
    return StateOwner.DefaultImpls.nullableState(this, value);
  }
  
  @Override
  public void onSaveAs(ImageFormat options)
  {
    openSaveDialog(options);
  }
  
  public final void onCropRatioSelected(CropRatio cropRatio)
  {
    getGlSurface().resetScale();
    // Pan and zoom are reset before the ratio changes the crop.
    getScene().resetMotion();
    getScene().setCropRatio(cropRatio);
    requestRender();
  }
  
  public final void showNewImageDialog()
  {
    WhereToImportDialog.Companion.show(this);
  }
  
  public final void onToolSelected(Tool tool, View view)
  {
    // Ignored until the renderer has an editor scene.
    if (getScene() == null) {
      return;
    }
    // Every tool panel is hidden first, and the branches below show the one they need.
    getRuler().setVisibility(View.GONE);
    LinearLayout cropBarLayout = (LinearLayout) _$_findCachedViewById(R.id.crop_bar);
    cropBarLayout.setVisibility(View.GONE);
    hideLensButtons();
    // Crop becomes the current tool. It gets scale-and-drag gestures, a reset view and crop mode
    // on, and skips the ruler setup.
    if (tool == Tool.Crop) {
      cropBar.show();
      currentTool = tool;
      ((LinearLayout) _$_findCachedViewById(R.id.crop_bar)).setVisibility(View.VISIBLE);
      getGlSurface().resetScale();
      getGlSurface().setTwoFingerDetectionType(TouchScaleDetector.GestureMode.ScaleAndDrag);
      getScene().resetMotion();
      getScene().setCropMode(true);
      requestRender();
      hideTools();
      return;
    }
    // One-shot actions. The reset dialog and merge return straight away and leave currentTool unchanged.
    switch (EditActionSwitchMap.$SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[tool.ordinal()]) {
      case 1:
        getScene().toggleAutocrop();
        getGlSurface().resetScale();
        getScene().resetMotion();
        toolsAdapter.setAutocropState(getScene().isAutocropEnabled(), view);
        showAutocropState();
        break;
      case 2:
        getScene().rotateClockwise();
        break;
      case 3:
        getScene().cycleMirror();
        break;
      case 4:
        {
          // The grid moves to its next type. If the overlay is already active and no timed display
          // is pending, it stays shown with no fade scheduled. Otherwise it is shown and faded
          // later by showGridTemporarily.
          GridOverlay grid = getGrid();
          if (grid != null) {
            grid.cycleGridType();
          }
          if (getScene().isOverlayActive() && !gridShown) {
            break;
          }
          getScene().setOverlayVisible(true);
          showGridTemporarily();
          break;
        }
      case 5:
        showResetDialog();
        return;
      case 6:
        mergeChanges();
        return;
      default:
        break;
    }
    // Tools that this second table sends to cases 1 to 4 end here with no current tool and a
    // redraw. Any other tool becomes the current ruler tool.
    switch (EditActionSwitchMap.$SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$[tool.ordinal()]) {
      case 1:
      case 2:
      case 3:
      case 4:
        currentTool = null;
        requestRender();
        return;
      default:
        {
          // Clears the last tool's axis flags before updateAxisOrientation may set them again.
          valueInverted = false;
          axesSwapped = false;
          currentTool = tool;
          float value;
          switch (EditActionSwitchMap.$SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[tool.ordinal()]) {
            case 1:
            case 2:
              updateAxisOrientation();
              // After a swap the ruler edits the other rotation axis, so the ruler length and the
              // stored value below come from that axis.
              if (axesSwapped) {
                if (currentTool == Tool.Rotx) {
                  currentTool = Tool.Roty;
                } else {
                  currentTool = Tool.Rotx;
                }
              }
              // falls through to the ruler setup
            case 3:
            case 4:
            case 5:
            case 6:
              // Only Rotz gets the degree-sign suffix.
              getRuler().setSuffix(currentTool == Tool.Rotz ? getString(R.string.degree_sign) : null);
              getRuler().setLength(rulerLengths[currentTool.ordinal()]);
              // The ruler shows the committed value, negated when inverted. onPositionChanged
              // negates it back.
              value = getMToolValues()[currentTool.ordinal()];
              if (valueInverted) {
                value = -value;
              }
              getRuler().setPositionNormalized(value);
              // While the ruler is shown, two fingers only zoom.
              getGlSurface().setTwoFingerDetectionType(TouchScaleDetector.GestureMode.ScaleOnly);
              break;
            default:
              break;
          }
          getRuler().setVisibility(View.VISIBLE);
          // Lens also needs its algorithm buttons.
          if (currentTool == Tool.Lens) {
            showLensButtons();
          }
          hideTools();
          // Ping-pong stays on while a ruler tool is active; both confirm and cancel turn it off
          // again.
          getScene().refreshOverlay(true);
          getRenderer().enablePingPong();
          requestRender();
          return;
        }
    }
  }
  
  public final boolean hasImage()
  {
    return getRenderer().getImageUri() != null;
  }
  
  public final boolean isUsingBank()
  {
    return getRenderer().isUsingBank();
  }
  
  public final void sendToInstagram()
  {
    // Rendered for sharing as in exportImage, then handed to Instagram (or its store page).
    requestStoragePermissions(new Function0<Unit>()
    {
      @Override
      public Unit invoke()
      {
        getGlSurface().queueEvent(new Runnable()
        {
          @Override
          public final void run()
          {
            final Uri uri = ImageRenderer.requestBank$default(getRenderer(), false, false, true, null, 11, null);
            // A null URI from the render ends the flow silently.
            if (uri != null) {
              runOnUiThread(new Runnable()
              {
                @Override
                public final void run()
                {
                  SocialIntents.openInInstagram(SKRWTActivity.this, uri);
                }
              });
            }
          }
        });
        return Unit.INSTANCE;
      }
    });
  }
  
  public final void performLeftAction()
  {
    // If a tool is current but isEditing does not count it, the swipe does nothing.
    if (isEditing()) {
      onLeftButtonClicked(null);
    } else if (currentTool == null) {
      showNewImageDialog();
    }
  }
  
  public final void revertChanges()
  {
    // Unlike resetEdits, this also resets the renderer's scale and clears the unsaved flag.
    resetAll();
    getRenderer().resetScale();
    requestRender();
    setMUnsaved(false);
  }
  
  public final void performRightAction()
  {
    // Runs when the right edge-swipe animation ends. It confirms the active tool or, with no tool,
    // opens the export dialog.
    if (isEditing()) {
      onRightButtonClicked(null);
    } else if (currentTool == null) {
      showExportDialog();
    }
  }
  
  public final void openAbout()
  {
    startActivity(new Intent(this, AboutActivity.class));
    // The about screen slides up from the bottom while this screen stays still.
    overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty);
  }
  
  @Override
  public void openCollections()
  {
    // onActivityResult matches request code 234.
    startActivityForResult(new Intent(this, CollectionsListActivity.class), 234);
    overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty);
  }
  
  // The new-image dialog's choice: pick the image from the albums.
  @Override
  public void onEditorTypeChosen()
  {
    openCollections();
  }

  // Confirmed in ReplaceWarningDialog: the renderer overwrites the original.
  @Override
  public void onReplace()
  {
    saveToGallery();
  }

  public final void openInOtherApp()
  {
    exportImage(false);
  }
  
  public final void openEditor(Class<?> activityClass)
  {
    // Covers the screen with a transition layout: transition_screen_mrrw for MRRWActivity,
    // transition_screen_4pnts otherwise. It slides the layout in, then renders and launches the
    // editor after the storage-permission check. The latch goes to the animation's listener, and
    // SKRWTActivity$OpenEditorRunnable waits up to 400 ms on it so the launch follows the
    // slide-in.
    LayoutInflater layoutInflater;
    int layout;
    if (activityClass == MRRWActivity.class) {
      layoutInflater = getLayoutInflater();
      layout = R.layout.transition_screen_mrrw;
    } else {
      layoutInflater = getLayoutInflater();
      layout = R.layout.transition_screen_4pnts;
    }
    View view = layoutInflater.inflate(layout, null);
    transitionScreen = view;
    // The transition screen covers the whole root.
    view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    getRootLayout().addView(transitionScreen);
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in);
    CountDownLatch latch = new CountDownLatch(1);
    animation.setAnimationListener(new LatchAnimationListener(latch));
    transitionScreen.startAnimation(animation);
    requestStoragePermissions(new SKRWTActivity$OpenEditorAction(this, latch, activityClass));
  }
  
  @Override
  public void onSwipeRight()
  {
    // Edge swipes are ignored in crop mode.
    if (getScene().isCropMode()) {
      return;
    }
    // Slides the right edge flag in from one width beyond its position over 100 ms. It then fades
    // out over 200 ms after a 100 ms delay, and performRightAction runs at the end. Example: a
    // flag at x=980 with width 60 moves from 1040 to 980.
    getRightEdgeIndicator().setAlpha(1.0F);
    float x = getRightEdgeIndicator().getX();
    ObjectAnimator animator = ObjectAnimator.ofFloat(getRightEdgeIndicator(), "x", getRightEdgeIndicator().getWidth() + x, x);
    animator.setDuration(100L);
    ObjectAnimator animator2 = ObjectAnimator.ofFloat(getRightEdgeIndicator(), "alpha", 1.0F, 0.0F);
    animator2.setDuration(200L);
    animator2.setStartDelay(100L);
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(animator, animator2);
    set.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        performRightAction();
      }
    });
    set.start();
  }
  
  @Override
  public void onPositionChanged(float value)
  {
    // Ruler callback, ignored while no tool is current. Example: a ruler at 0.3 with valueInverted
    // gives -0.3 for both lastRulerValue and the preview. A frame is requested after each move.
    if (currentTool == null) {
      return;
    }
    if (valueInverted) {
      value = -value;
    }
    lastRulerValue = value;
    applyToolValue(value);
    requestRender();
  }
  
  public final void showHelpDialog()
  {
    new InfoDialog().show(getSupportFragmentManager(), null);
  }
  
  @Override
  public void updateTransparency(boolean textOverlapped, boolean bottomOverlapped)
  {
    // Dims skrwtText and the bottom layout to 0.35 while the image overlaps them, and brings them
    // back to 1 when it no longer does. Each view has its own busy flag, so a change that arrives
    // mid-fade is ignored; the first call after the fade's callback catches up. Example:
    // overlapped text that is not dimmed and not busy sets busy, fades to 0.35, and then its
    // callback sets skrwtTextVisible and clears busy.
    if (!skrwtTextBusy) {
      boolean textVisible = skrwtTextVisible;
      if (!textVisible && textOverlapped) {
        skrwtTextBusy = true;
        animateAlpha(getSkrwtText(), 0.35F, new Runnable()
        {
          @Override
          public final void run()
          {
            skrwtTextVisible = true;
            skrwtTextBusy = false;
          }
        });
      } else if (textVisible && !textOverlapped) {
        skrwtTextBusy = true;
        animateAlpha(getSkrwtText(), 1.0F, new Runnable()
        {
          @Override
          public final void run()
          {
            skrwtTextVisible = false;
            skrwtTextBusy = false;
          }
        });
      }
    }
    if (!bottomBusy) {
      boolean bottomState = bottomVisible;
      if (!bottomState && bottomOverlapped) {
        bottomBusy = true;
        animateAlpha(getBottomLayout(), 0.35F, new Runnable()
        {
          @Override
          public final void run()
          {
            bottomVisible = true;
            bottomBusy = false;
          }
        });
      } else if (bottomState && !bottomOverlapped) {
        bottomBusy = true;
        animateAlpha(getBottomLayout(), 1.0F, new Runnable()
        {
          @Override
          public final void run()
          {
            bottomVisible = false;
            bottomBusy = false;
          }
        });
      }
    }
  }
  
  public final void requestRender()
  {
    getGlSurface().requestRender();
  }
  
  public final void restart()
  {
    // Relaunches this screen with its current intent, which onNewIntent has already replaced with
    // the new one.
    finish();
    startActivity(getIntent());
  }
  
  public final void saveAndRevert()
  {
    // The revert runs once the save finishes, whatever the result of the save.
    saveImage(new Runnable()
    {
      @Override
      public final void run()
      {
        revertChanges();
      }
    }, null);
  }
  
  public final void saveAndRestart()
  {
    // The restart runs once the save finishes, whatever the result of the save.
    saveImage(new Runnable()
    {
      @Override
      public final void run()
      {
        restart();
      }
    }, null);
  }
  
  public final void save()
  {
    saveImage(null, null);
  }
  
  @Override
  public void saveState(Bundle outState)
  {
    StateOwner.DefaultImpls.saveState(this, outState);
  }
  
  @Override
  public void onRenderComplete()
  {
    // Each finished render fades out any pending transition screen on the UI thread. Once
    // SKRWTActivity$FadeOutListener clears the field, later renders skip this.
    if (transitionScreen != null) {
      runOnUiThread(new SKRWTActivity$FadeOutRunnable(this));
    }
  }
  
  @Override
  public void onSave(ImageFormat options)
  {
    // Saves in the chosen format, with no follow-up.
    saveImage(null, options);
  }
  
  public final void exportImage(boolean openInViewer)
  {
    requestStoragePermissions(new SKRWTActivity$SaveImageAction(this, openInViewer));
  }
  
  @Override
  public String getStateId()
  {
    return StateOwner.DefaultImpls.getStateId(this);
  }
  
  @Override
  public void onSwipeLeft()
  {
    // Works like onSwipeRight but from the left edge. The flag shows cancel while editing and
    // import otherwise, slides from minus its width to 0 over 100 ms, and fades after a 200 ms
    // delay, after which performLeftAction runs.
    if (getScene().isCropMode()) {
      return;
    }
    ImageView view;
    int icon;
    if (isEditing()) {
      view = getLeftEdgeIndicator();
      icon = R.drawable.xhdpi_edge_flag_cancel_icon;
    } else {
      view = getLeftEdgeIndicator();
      icon = R.drawable.xhdpi_edge_flag_import_icon;
    }
    view.setImageResource(icon);
    getLeftEdgeIndicator().setAlpha(1.0F);
    ObjectAnimator animator = ObjectAnimator.ofFloat(getLeftEdgeIndicator(), "x", -(float) getLeftEdgeIndicator().getWidth(), 0.0F);
    animator.setDuration(100L);
    ObjectAnimator animator2 = ObjectAnimator.ofFloat(getLeftEdgeIndicator(), "alpha", 1.0F, 0.0F);
    animator2.setDuration(200L);
    animator2.setStartDelay(200L);
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(animator, animator2);
    set.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        performLeftAction();
      }
    });
    set.start();
  }
  
  public final void showTools()
  {
    // Slides the tool strip back to translationY 0 over 200 ms and restores the main buttons and
    // scale-and-tap gestures. Setting toolsBusy makes the buttons act as new-image or back, and as
    // export.
    getGlSurface().setTwoFingerDetectionType(TouchScaleDetector.GestureMode.ScaleAndTap);
    toolsBusy = true;
    showMainButtons();
    ViewPropertyAnimator animator = getToolsRecycler().animate().translationY(0.0F).setDuration(200L);
    animator.setInterpolator(new AccelerateInterpolator());
  }
  
  public final void resetEdits()
  {
    resetAll();
    requestRender();
  }
  
  @Override
  public <T> StateDelegate<T> createState(T value)
  {
    return StateOwner.DefaultImpls.createState(this, value);
  }
  
  public final void lensClick(View view)
  {
    // Matches the clicked view by identity. Its index, 0 to 3, becomes the lens algorithm, and
    // only that button is highlighted. A view that is none of the four greys them all and keeps
    // the current algorithm.
    TextView[] buttons = { getLensButton1(), getLensButton2(), getLensButton3(), getLensButton4() };
    for (int index = 0; index < buttons.length; index++) {
      TextView button = buttons[index];
      if (button == view) {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGrey));
        getRenderer().setLensAlgorithm(index);
      } else {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonDarkGrey));
      }
    }
    requestRender();
  }
  
  @Override
  public void startEditing()
  {
    // Editor callback that reapplies the current tool's committed value. currentTool must be
    // non-null here, because its ordinal is read.
    applyToolValue(getMToolValues()[currentTool.ordinal()]);
  }
  
  @Override
  public void restoreState(Bundle bundle)
  {
    StateOwner.DefaultImpls.restoreState(this, bundle);
  }
  
  public final void saveToGallery()
  {
    // Runs after the permission check. It shows the progress dialog and renders on the GL thread
    // with the first flag true. Back on the UI thread it dismisses the dialog, then either shows
    // the failure dialog for a null URI or clears the unsaved flag.
    requestStoragePermissions(new Function0<Unit>()
    {
      @Override
      public Unit invoke()
      {
        final ProgressDialog dialog = ProgressDialog.Companion.create();
        dialog.show(getSupportFragmentManager(), "progress_dialog_tag");
        getGlSurface().queueEvent(new Runnable()
        {
          @Override
          public final void run()
          {
            final Uri uri = ImageRenderer.requestBank$default(getRenderer(), true, false, false, null, 12, null);
            runOnUiThread(new Runnable()
            {
              @Override
              public final void run()
              {
                dialog.dismissAllowingStateLoss();
                if (uri == null) {
                  showSaveFailedDialog();
                } else {
                  setMUnsaved(false);
                }
              }
            });
          }
        });
        return Unit.INSTANCE;
      }
    });
  }
  
  public final void updateSeekBarLabels()
  {
    // Example: progress 250 of max 1000 prints 0.250.
    TextView labelX = (TextView) _$_findCachedViewById(R.id.debug_text1);
    SeekBar seekBarX = (SeekBar) _$_findCachedViewById(R.id.debug_slider1);
    float progressX = seekBarX.getProgress();
    labelX.setText(String.format("%.3f", progressX / seekBarX.getMax()));
    TextView labelY = (TextView) _$_findCachedViewById(R.id.debug_text2);
    SeekBar seekBarY = (SeekBar) _$_findCachedViewById(R.id.debug_slider2);
    float progressY = seekBarY.getProgress();
    labelY.setText(String.format("%.3f", progressY / seekBarY.getMax()));
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only a successful result from the collections screen, request code 234 from openCollections,
    // that carries a data URI opens a new editor. That editor is the current theme's activity
    // class, marked with has-back. A frame is requested in every case.
    if (resultCode == RESULT_OK && requestCode == 234 && intent != null) {
      Uri data = intent.getData();
      if (data != null) {
        Log.d("IMAGE URI", data.toString());
        Intent editorIntent = new Intent(this, AppUtilsKt.getCurrentTheme().getActivityClass());
        editorIntent.putExtra(IntentExtras.INSTANCE.getExtraHasBack(), true);
        editorIntent.setData(data);
        startActivity(editorIntent);
      }
    }
    requestRender();
  }
  
  @Override
  public void onBackPressed()
  {
    // Back never finishes the screen directly; it opens BackDialog instead.
    new BackDialog().show(getSupportFragmentManager(), null);
  }
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    // setContentView must come before any lazy view lookup. initTools creates toolsAdapter and
    // cropBar, which onRestoreInstanceState and onSaveInstanceState use later. The tutorial shows
    // only while its preference allows it and it has not yet been shown on this screen.
    super.onCreate(bundle);
    setContentView(R.layout.activity_skrwt);
    setupClickListeners();
    updateBackButton();
    initTools();
    setupRenderer();
    setupSeekBars();
    tutorialShown = bundle != null ? bundle.getBoolean("tutorial_state", false) : false;
    if (SKRWTTutorialDialogPrefs.INSTANCE.getShouldBeShown() && !tutorialShown) {
      tutorialShown = true;
      applyWindowFlags();
      TutorialDialogFragment.Companion.newInstance("skrwt").show(getSupportFragmentManager(), null);
    }
  }
  
  public final void onLeftButtonClicked(View view)
  {
    // With the strip hidden and a tool active, this cancels: a crop is discarded, other tools get
    // their committed value back, and ping-pong is turned off. Otherwise it opens the new-image
    // dialog, or the back dialog when the screen was launched with has-back.
    if (!toolsBusy && currentTool != null) {
      showTools();
      if (currentTool == Tool.Crop) {
        discardCrop();
      } else {
        applyToolValue(getMToolValues()[currentTool.ordinal()]);
        getRenderer().disablePingPong();
      }
      hideLensButtons();
      currentTool = null;
      requestRender();
    } else if (isNewImage) {
      showNewImageDialog();
    } else {
      new BackDialog().show(getSupportFragmentManager(), null);
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // The new intent replaces the old one first, so restart and any later loadImageFromIntent use
    // it. Unsaved edits bring up UnsavedImageDialog instead of an immediate restart.
    setIntent(intent);
    if (getMUnsaved()) {
      new UnsavedImageDialog().show(getSupportFragmentManager(), null);
    } else {
      restart();
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The GL surface pauses here, but resumes only in onPostResume after the permission check.
    getGlSurface().onPause();
  }
  
  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    // On every resume, after the storage-permission check, the image is reloaded from the intent.
    // The renderer then redraws, the GL surface resumes, the layout listeners are registered again
    // and a frame is requested.
    requestStoragePermissions(new Function0<Unit>()
    {
      @Override
      public Unit invoke()
      {
        loadImageFromIntent();
        getRenderer().requestRedraw();
        getGlSurface().onResume();
        registerLayoutListeners();
        requestRender();
        return Unit.INSTANCE;
      }
    });
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores in the same order onSaveInstanceState saved, then highlights the lens button for
    // the restored renderer algorithm.
    getGlSurface().restoreInstanceState(savedInstanceState);
    toolsAdapter.restoreInstanceState(savedInstanceState);
    cropBar.restoreInstanceState(savedInstanceState);
    restoreState(savedInstanceState);
    selectLensButton(getRenderer().getLensAlgorithm());
  }
  
  @Override
  protected void onResume()
  {
    // Any leftover progress dialog is dismissed before super.onResume; every progress dialog uses
    // progress_dialog_tag.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("progress_dialog_tag");
    if (fragment instanceof DialogFragment) {
      ((DialogFragment) fragment).dismissAllowingStateLoss();
    }
    super.onResume();
    // Any old transition screen is replaced with a fresh one that covers the root.
    // onRenderComplete fades it out when the next render completes.
    if (transitionScreen != null) {
      getRootLayout().removeView(transitionScreen);
      transitionScreen = null;
    }
    View view = getLayoutInflater().inflate(R.layout.transition_screen_skrwt, null);
    transitionScreen = view;
    view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    getRootLayout().addView(transitionScreen);
    if (cropBar != null) {
      cropBar.refresh();
    }
  }
  
  public final void onRightButtonClicked(View view)
  {
    // With the strip hidden and a tool active, this confirms. A crop turns autocrop off and calls
    // resetCrop; other tools store lastRulerValue as their committed value and turn ping-pong off.
    // In both cases the image becomes unsaved and the tool clears. Otherwise the button opens the
    // export dialog.
    if (!toolsBusy && currentTool != null) {
      showTools();
      if (currentTool == Tool.Crop) {
        toolsAdapter.setAutocropState(false, null);
        getScene().resetCrop();
        getGlSurface().resetScale();
        requestRender();
      } else {
        getMToolValues()[currentTool.ordinal()] = lastRulerValue;
        getRenderer().disablePingPong();
      }
      hideLensButtons();
      setMUnsaved(true);
      currentTool = null;
      requestRender();
    } else {
      showExportDialog();
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // An open crop is discarded first, so no half-made crop is saved. The GL surface, tool
    // adapter, crop bar and delegated state are then written in the order onRestoreInstanceState
    // reads them.
    if (currentTool == Tool.Crop) {
      discardCrop();
    }
    getGlSurface().saveInstanceState(outState);
    toolsAdapter.saveInstanceState(outState);
    cropBar.saveInstanceState(outState);
    saveState(outState);
    outState.putBoolean("tutorial_state", tutorialShown);
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public boolean isEditing()
  {
    // True only for a current tool that the switch table sends to one of its six cases. Null or
    // any other tool gives false. performLeftAction, performRightAction and onSwipeLeft depend on
    // it.
    Tool tool = currentTool;
    boolean active = false;
    if (tool == null) {
      return false;
    }
    switch (EditActionSwitchMap.$SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[tool.ordinal()]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        active = true;
        break;
      default:
        break;
    }
    return active;
  }
  
  @Override
  public Tool getCurrentTool()
  {
    return currentTool;
  }
  
  @Override
  public void finishEditing()
  {
    // Reapplies the last ruler position, not the committed value that startEditing uses.
    applyToolValue(lastRulerValue);
  }
  
  @Override
  public void onTutorialChoice(boolean openLink, boolean dontShowAgain)
  {
    // Removes the transition screen at once rather than waiting for a render. It then stores the
    // don't-show-again choice and opens the tutorial link if asked.
    if (transitionScreen != null) {
      getRootLayout().removeView(transitionScreen);
      transitionScreen = null;
    }
    if (dontShowAgain) {
      SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(false);
    }
    if (openLink) {
      SocialIntents.openSKRWTTutorial(this);
    }
  }
  
  @Override
  public String getImageName()
  {
    // Last path segment of the image URI, or null when there is no image.
    Uri uri = getRenderer().getImageUri();
    return uri != null ? uri.getLastPathSegment() : null;
  }

  @Override
  public String getDefaultType()
  {
    return getRenderer().getMimeType();
  }
  
  // The exit dialog's confirm button: the screen closes by sliding down.
  @Override
  public void close()
  {
    finish();
    overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
  }
  
  public final void hideTools()
  {
    // Slides the strip down by its own height over 200 ms and shows the confirm and cancel icons.
    // Clearing toolsBusy lets the buttons act on the current tool.
    toolsBusy = false;
    showConfirmButtons();
    ViewPropertyAnimator animator = getToolsRecycler().animate().translationYBy(getToolsRecycler().getHeight()).setDuration(200L);
    animator.setInterpolator(new AccelerateInterpolator());
  }
  
  @Override
  public void onDocumentPicked(Uri uri, ImageFormat options)
  {
    // Stores an export to the picked URI as the renderer's pending action.
    // SKRWTActivity$ExportAction starts the export when the renderer invokes it.
    getRenderer().setPendingAction(new SKRWTActivity$ExportAction(this, uri, options));
  }
  
  public static final class Companion
  {
    private Companion() {}
  }
}
