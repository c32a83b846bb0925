/*
 * Runs the four-corner editing screen: corner buttons and a touch-control button pick which
 * corners of the image the rendering surface moves, and a toolbar swipe moves all four together.
 * The selection is one four-element boolean array, indexed top-left, top-right, bottom-left,
 * bottom-right, kept in a state delegate. Each handler writes that array, then calls
 * refreshCorners to sync the button views and redraw, and then sets the surface mode.
 * onSaveInstanceState and onRestoreInstanceState carry the selection, the touch-control flag, the
 * renderer state and the tutorial flag across recreation. Export, reset and import hooks for the
 * base activity pass through to the renderer.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.AboutActivity;
import calsalia.kreved.skrwt.skrwt.four_point.prefs.FourPointsPrefs;
import calsalia.kreved.skrwt.skrwt.mirror.RenderHandler;
import calsalia.kreved.skrwt.skrwt.mirror.SaveImageActivity;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ExportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;
import calsalia.kreved.skrwt.skrwt.util.SocialIntents;
import calsalia.kreved.skrwt.skrwt.views.SwipeInterceptingLinearLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;


import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

public final class FourPointActivity extends SaveImageActivity implements Corners, TutorialDialogFragment.TutorialListener, StateOwner {
    public static final Companion Companion = new Companion(null);
    // Property references handed to the state delegates
    static final KProperty<?>[] delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointActivity.class, "mSelectedCorners", "getMSelectedCorners()[Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointActivity.class, "savedTouchControl", "getSavedTouchControl()Z", 0))};
    /**
     * Selection flags in the order of getCornerViews (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right). They start all false and are saved and restored by the StateOwner methods.
     */
    private final StateDelegate selectedCornersProperty = createState(new boolean[]{false, false, false, false});

    /**
     * Holds the touch-control button state only across recreation: it is written just before
     * saving and read just after restoring, not kept in step while the screen runs.
     */
    private final StateDelegate savedTouchControlProperty = createState(Boolean.TRUE);

    /**
     * Set while a bottom-bar fade runs, so updateOverlay ignores requests until the fade's end
     * callback clears it.
     */
    private boolean animating;

    /**
     * True once the bottom bar has faded to half opacity, false after it has faded back to full.
     */
    private boolean overlayVisible;
    /**
     * Persisted under "tutorial_state" so a recreated screen does not show the tutorial dialog a
     * second time.
     */
    private boolean tutorialShown;

    /**
     * Holds no members; the marker constructor just forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final void saveTouchControlState(boolean value) {
        this.savedTouchControlProperty.setValue(this, delegatedProperties[1], Boolean.valueOf(value));
    }

    /**
     * Corner mode is chosen when at least one corner is selected.
     */
    private final void updateSurfaceMode() {
        if (anyCornerSelected()) {
            getSurface().setDragMode();
        } else {
            getSurface().setScaleMode();
        }
    }

    /**
     * Index i of the selection drives the view at index i, so both arrays must keep the same
     * corner order. The redraw lets the surface show the new selection.
     */
    private final void refreshCorners() {
        for (int i = 0; i <= 3; i++) {
            getCornerViews()[i].setSelected(getSelectedCorners()[i]);
        }
        getSurface().requestRender();
    }

    private final void updateViewHeights() {
        // Posted so the heights are read after layout; read straight away in onCreate they would
        // still be zero. Each post stores one inset and redraws with it.
        getTopBar().post(new Runnable() {
            @Override
            public final void run() {
                FourPointRenderer.topInset = FourPointActivity.this.getTopBar().getHeight();
                FourPointActivity.this.getSurface().requestRender();
            }
        });
        getBottomBar().post(new Runnable() {
            @Override
            public final void run() {
                FourPointRenderer.bottomInset = FourPointActivity.this.getBottomBar().getHeight();
                FourPointActivity.this.getSurface().requestRender();
            }
        });
    }

    private final void setupBeforeAfterTouch() {
        // Returning true consumes the down event, so the matching up comes back to this listener
        // and turns the preview off.
        getBeforeAfterView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                int actionMasked = motionEvent.getActionMasked();
                // The preview shows only while the button is held.
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked == MotionEvent.ACTION_UP) {
                        view.setPressed(false);
                        FourPointRenderer renderer = FourPointActivity.this.getRenderer();
                        renderer.setShowingPreview(false);
                    }
                } else {
                    view.setPressed(true);
                    FourPointRenderer renderer = FourPointActivity.this.getRenderer();
                    renderer.setShowingPreview(true);
                }
                return true;
            }
        });
    }

    /**
     * Runs through runOnUiThread so it can be called off the UI thread. The fade takes 200 ms, and
     * the end callback is posted back to the UI thread as well. A null view starts no fade and
     * never calls endRunnable.
     */
    private final void animateAlpha(final View view, final float alpha, final Runnable endRunnable) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                View target = view;
                if (target != null) {
                    target.animate().alpha(alpha).setDuration(200L).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (endRunnable != null) {
                                FourPointActivity.this.runOnUiThread(endRunnable);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fades the bottom bar to 0.5 alpha when visible is true, and back to 1.0 when it is false. A
     * request that matches the current state, or that arrives while a fade is running, is dropped.
     * The flags change only when the fade ends.
     */
    public final void updateOverlay(boolean visible) {
        if (!this.animating) {
            if (!this.overlayVisible && visible) {
                this.animating = true;
                animateAlpha(getBottomBar(), 0.5f, new Runnable() {
                    @Override
                    public final void run() {
                        FourPointActivity.this.overlayVisible = true;
                        FourPointActivity.this.animating = false;
                    }
                });
            } else if (this.overlayVisible && !visible) {
                this.animating = true;
                animateAlpha(getBottomBar(), 1.0f, new Runnable() {
                    @Override
                    public final void run() {
                        FourPointActivity.this.overlayVisible = false;
                        FourPointActivity.this.animating = false;
                    }
                });
            }
        }
    }

    /**
     * Fills the array in place rather than replacing it, so whatever reads the selection sees the
     * cleared flags.
     */
    private final void clearCorners() {
        ArraysKt.fill(getSelectedCorners(), false, 0, getSelectedCorners().length);
    }

    /**
     * Returns true when any corner is selected.
     */
    private final boolean anyCornerSelected() {
        return ArraysKt.contains(getSelectedCorners(), true);
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T t) {
        return StateOwner.DefaultImpls.nullableState(this, t);
    }

    @Override
    public <T> StateDelegate<T> createState(T t) {
        return StateOwner.DefaultImpls.createState(this, t);
    }

    @Override
    public void restoreState(Bundle bundle) {
        StateOwner.DefaultImpls.restoreState(this, bundle);
    }

    @Override
    public void saveState(Bundle outState) {
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    private final ImageView getBeforeAfterView() {
        return findViewById(R.id.before_after);
    }

    /**
     * Builds a new array on each call, in the same corner order as the selection flags.
     */
    private final ImageView[] getCornerViews() {
        ImageView[] imageViewArr = new ImageView[4];
        imageViewArr[0] = findViewById(R.id.top_left);
        imageViewArr[1] = findViewById(R.id.top_right);
        imageViewArr[2] = findViewById(R.id.bottom_left);
        imageViewArr[3] = findViewById(R.id.bottom_right);
        return imageViewArr;
    }

    private final FourPointRenderer getRenderer() {
        return getSurface().getRenderer();
    }

    /**
     * Reads the delegate on each call. The click handlers write into the returned array by index
     * and do not store it back.
     */
    private final boolean[] getSelectedCorners() {
        return (boolean[]) this.selectedCornersProperty.getValue(this, delegatedProperties[0]);
    }

    private final FourPointSurface getSurface() {
        return findViewById(R.id.surface);
    }

    private final ImageView getTouchControlView() {
        return findViewById(R.id.touch_control);
    }

    private final boolean isTouchControlSelected() {
        return getTouchControlView().isSelected();
    }

    private final boolean getSavedTouchControl() {
        return ((Boolean) this.savedTouchControlProperty.getValue(this, delegatedProperties[1])).booleanValue();
    }

    /**
     * A plain click selects only this corner: touch control is turned off and the others are
     * cleared before index 2 is set. updateSurfaceMode then picks drag mode, since a corner is now
     * selected.
     */
    public final void onBottomLeftClicked(View view) {
        getTouchControlView().setSelected(false);
        clearCorners();
        getSelectedCorners()[2] = true;
        refreshCorners();
        updateSurfaceMode();
    }

    /**
     * Same as the bottom-left click, but for index 3.
     */
    public final void onBottomRightClicked(View view) {
        getTouchControlView().setSelected(false);
        clearCorners();
        getSelectedCorners()[3] = true;
        refreshCorners();
        updateSurfaceMode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so the views inflated there use the chosen theme.
        if (AboutPrefs.instance.getGreyModeOn()) {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_four_point);
        setupLongClicks();
        updateViewHeights();
        updateLeftButton();
        // The screen starts in touch-control mode with no corner selected.
        getTouchControlView().setSelected(true);
        getSurface().setTouchControlMode();
        // The renderer reads the selection from its first frame on, so it is set here; the
        // renderer takes this activity as its host from the surface's context.
        getRenderer().setSelectedCornersProvider(this);
        // Each drawn frame calls refresh, which fades the opening overlay out and runs a pending
        // save.
        getRenderer().setRenderHandler(new RenderHandler() {
            @Override
            public void onFrameDrawn() {
                FourPointActivity.this.refresh();
            }
        });
        setupBeforeAfterTouch();
        // Without a saved bundle this starts false, so a fresh launch asks the prefs whether to
        // show the tutorial.
        this.tutorialShown = savedInstanceState != null ? savedInstanceState.getBoolean("tutorial_state", false) : false;
        boolean shouldShowTutorial = FourPointsPrefs.instance.shouldShowTutorial();
        boolean shown = this.tutorialShown;
        if (shouldShowTutorial && !shown) {
            // Marked as shown before the dialog opens, so a save during the dialog stores true.
            this.tutorialShown = true;
            applyWindowFlags();
            TutorialDialogFragment.Companion.newInstance("4pnts").show(getSupportFragmentManager(), null);
        }
        // Horizontal swipes on the toolbar move all four corners together
        ((SwipeInterceptingLinearLayout) findViewById(R.id.toolbar)).setOnTouchListener(new View.OnTouchListener() {
            // X of the previous move event. It is not reset on down; the first move of a gesture
            // only records it (see below), so a stale value never turns into a jump.
            private float lastX;
            // All four flags set: the swipe passes every corner to the renderer, whatever the
            // buttons have selected.
            private final boolean[] selected = {true, true, true, true};

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int actionMasked = motionEvent.getActionMasked();
                // An up ends the gesture and only a move drives corners. Returning false on up
                // leaves the event to other handlers.
                if (actionMasked == MotionEvent.ACTION_UP) {
                    // After a swipe the renderer records an undo step and schedules the grid to
                    // hide.
                    FourPointActivity.this.getRenderer().pushHistory();
                    FourPointActivity.this.getRenderer().scheduleGridHide();
                    return false;
                } else if (actionMasked != 2) {
                    return false;
                } else {
                    float x = motionEvent.getX();
                    // Each move applies only the change since the previous event, so the corners
                    // follow the finger step by step.
                    float deltaX = x - this.lastX;
                    this.lastX = motionEvent.getX();
                    // On the first move of a gesture the grid is shown and lastX is primed, but no
                    // corners move. The flag is cleared so the next move drives them.
                    if (((SwipeInterceptingLinearLayout) FourPointActivity.this.findViewById(R.id.toolbar)).getFirstTouch()) {
                        FourPointActivity.this.getRenderer().showGrid();
                        ((SwipeInterceptingLinearLayout) FourPointActivity.this.findViewById(R.id.toolbar)).setFirstTouch(false);
                        return true;
                    }
                    // Half the horizontal pixel change is taken as degrees and turned into
                    // radians: a 20 px move gives 10 degrees, about 0.1745 rad.
                    FourPointRenderer.applyCornerScale$default(FourPointActivity.this.getRenderer(), (float) Math.toRadians(deltaX / 2.0d), 0.0f, this.selected, 2, null);
                    return true;
                }
            }
        });
    }

    public final void onGridIconClicked(View view) {
        getRenderer().flashGrid();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSurface().onPause();
    }

    public final void onResetClicked(View view) {
        new ResetDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The order matters: restoreState must run before getSavedTouchControl so the button gets
        // the restored flag and not the default TRUE. refreshCorners then syncs the corner views
        // with the restored array.
        getSurface().restoreRendererState(savedInstanceState);
        restoreState(savedInstanceState);
        getTouchControlView().setSelected(getSavedTouchControl());
        refreshCorners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSurface().onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written into the delegate before saveState runs, so the current button state goes into
        // the bundle.
        saveTouchControlState(isTouchControlSelected());
        getSurface().saveRendererState(outState);
        saveState(outState);
        // Uses the same key that onCreate reads.
        outState.putBoolean("tutorial_state", this.tutorialShown);
        super.onSaveInstanceState(outState);
    }

    public final void onStepBackClicked(View view) {
        getRenderer().undo();
    }

    public final void onTitleClicked(View view) {
        startActivity(new Intent(this, AboutActivity.class));
        overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty);
    }

    /**
     * Exclusive selection of index 0, like the other plain corner clicks.
     */
    public final void onTopLeftClicked(View view) {
        getTouchControlView().setSelected(false);
        clearCorners();
        getSelectedCorners()[0] = true;
        refreshCorners();
        updateSurfaceMode();
    }

    /**
     * Exclusive selection of index 1.
     */
    public final void onTopRightClicked(View view) {
        getTouchControlView().setSelected(false);
        clearCorners();
        getSelectedCorners()[1] = true;
        refreshCorners();
        updateSurfaceMode();
    }

    /**
     * Switching touch control off falls back to scale mode. Switching it on first clears any
     * selected corners, so touch control and a corner selection are never active at once.
     */
    public final void onTouchControlClicked(View view) {
        if (isTouchControlSelected()) {
            getTouchControlView().setSelected(false);
            getSurface().setScaleMode();
        } else {
            if (anyCornerSelected()) {
                clearCorners();
                refreshCorners();
            }
            getTouchControlView().setSelected(true);
            getSurface().setTouchControlMode();
        }
        getSurface().requestRender();
    }

    public final void readyClicked(View view) {
        new ExportDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    public void onTutorialChoice(boolean openLink, boolean dontShowAgain) {
        // Takes the overlay view, if there is one, out of the root and drops the reference, so a
        // second call does nothing.
        if (getOverlay() != null) {
            getRootView().removeView(getOverlay());
            setOverlay(null);
        }
        if (dontShowAgain) {
            FourPointsPrefs.instance.setShouldShowTutorial(false);
        }
        if (openLink) {
            SocialIntents.openFPNTSTutorial(this);
        }
    }

    /**
     * A long press on a corner adds that corner without clearing the others, so several corners
     * can be dragged together. A long press on touch control clears every corner and returns to
     * touch-control mode.
     */
    public final void setupLongClicks() {
        findViewById(R.id.touch_control).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                FourPointActivity.this.clearCorners();
                FourPointActivity.this.refreshCorners();
                FourPointActivity.this.getTouchControlView().setSelected(true);
                FourPointActivity.this.getSurface().setTouchControlMode();
                FourPointActivity.this.getSurface().requestRender();
                return true;
            }
        });
        findViewById(R.id.top_left).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                FourPointActivity.this.getTouchControlView().setSelected(false);
                // Sets the flag without clearing, unlike onTopLeftClicked. Drag mode is set
                // directly, since at least this corner is now selected.
                FourPointActivity.this.getSelectedCorners()[0] = true;
                FourPointActivity.this.refreshCorners();
                FourPointActivity.this.getSurface().setDragMode();
                return true;
            }
        });
        findViewById(R.id.top_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                FourPointActivity.this.getTouchControlView().setSelected(false);
                FourPointActivity.this.getSelectedCorners()[1] = true;
                FourPointActivity.this.refreshCorners();
                FourPointActivity.this.getSurface().setDragMode();
                return true;
            }
        });
        findViewById(R.id.bottom_left).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                FourPointActivity.this.getTouchControlView().setSelected(false);
                FourPointActivity.this.getSelectedCorners()[2] = true;
                FourPointActivity.this.refreshCorners();
                FourPointActivity.this.getSurface().setDragMode();
                return true;
            }
        });
        findViewById(R.id.bottom_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                FourPointActivity.this.getTouchControlView().setSelected(false);
                FourPointActivity.this.getSelectedCorners()[3] = true;
                FourPointActivity.this.refreshCorners();
                FourPointActivity.this.getSurface().setDragMode();
                return true;
            }
        });
    }

    @Override
    protected String getDialogSubtitle() {
        String string = getString(R.string.fpnts_hashtag);
        return string;
    }

    @Override
    protected String getFileBaseName() {
        // Fixed base name that the save code in the base activity uses for exported files.
        return "4PNTS";
    }

    @Override
    protected Uri getSourceUri() {
        return getRenderer().getImageUri();
    }

    @Override
    protected boolean isTiff() {
        // The renderer's raw-image flag decides the TIFF path in the base activity.
        return getRenderer().isRawImage();
    }

    @Override
    protected Bitmap captureBitmap(boolean withPreview) {
        return getRenderer().exportBitmap(withPreview);
    }

    @Override
    protected void handleIntentUri(Uri uri) {
        // The held bitmap is chosen before the load starts, since the loader reads the flag.
        if (getIntent().hasExtra(IntentExtras.INSTANCE.getExtraHasBack())) {
            getRenderer().setReuseHeldBitmap(true);
        }
        getRenderer().loadImage(uri);
    }

    @Override
    protected void onImageSaved() {
        getRenderer().markSaved();
    }

    @Override
    protected void runOnBackground(Runnable event) {
        // Background work goes through the surface's queueEvent, so it is ordered with the other
        // events queued on that surface.
        getSurface().queueEvent(event);
    }

    public boolean isGridVisible() {
        return getRenderer().isGridVisible();
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    public void onCornersReset() {
    }

    @Override
    public boolean[] getCorners() {
        return getSelectedCorners();
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * Returns the screen to its starting state: no corner selected, touch control on, and the
     * renderer's corners reset. onFullReset goes through here.
     */
    public void resetToDefault() {
        clearCorners();
        refreshCorners();
        getTouchControlView().setSelected(true);
        getSurface().setTouchControlMode();
        getRenderer().resetCorners();
    }

    /**
     * Unsaved edits count as the backup that import offers to save first.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return getRenderer().isUnsaved();
    }

    @Override
    public void onFullReset() {
        resetToDefault();
    }

    /**
     * This editor keeps no bank, so there is nothing to reset to.
     */
    @Override
    public void onResetToBank() {
    }

    /**
     * Always false, which matches the empty onResetToBank.
     */
    @Override
    public boolean isBankAvailable() {
        return false;
    }

}
