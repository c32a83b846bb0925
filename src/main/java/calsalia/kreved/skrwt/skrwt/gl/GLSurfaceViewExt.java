/*
 * Shows an image through an OpenGL renderer and turns touch input into pan, pinch zoom, double-tap
 * zoom, fling momentum, crop-marker drags, overlay toggles, long-press editing and edge swipes.
 * Each event enters onTouchEvent, which handles press and release itself and then feeds both the
 * platform gesture detector (the inner GestureListener) and a TouchScaleDetector that calls back
 * into this view. The zoom factor lives in mScale, which a state delegate backs so that
 * saveInstanceState and restoreInstanceState carry it in a Bundle together with the renderer's
 * editor state. The pan offsets live in the CropRenderer obtained from the renderer. Animations
 * reach the view through the ObjectAnimator property names "Scale", "DxUpd" and "DyUpd", which
 * resolve to setScale, setDxUpd and setDyUpd.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.graphics.PixelFormat;
import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

/**
 * Acts as the TouchScaleDetector listener through canStartTap, onPan, onScale and onGestureEnd,
 * and as a StateOwner whose delegates are written to and read from a Bundle.
 */
public final class GLSurfaceViewExt extends GLSurfaceView implements TouchScaleDetector.GestureListener, StateOwner {
    /**
     * Created in the constructor with 1.0F, so the zoom starts at 1. It is read and written only
     * through getMScale and setMScale.
     */
    private final StateDelegate scaleDelegate;

    /**
     * Property reference passed to the delegate's getValue and setValue. Index 0 is the mScale
     * property.
     */
    static final KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(GLSurfaceViewExt.class, "mScale", "getMScale()F", 0))};
    public static final GLSurfaceViewExt.Companion companion = new GLSurfaceViewExt.Companion(null);


    /**
     * Set on ACTION_DOWN and cleared once a scroll or pinch begins. A long press acts only while
     * this is still true, so a press that became a drag or pinch does not start editing.
     */
    private boolean touchActive;
    /**
     * Set by a long press and consumed by the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean editPending;
    private GLSurfaceViewExt.Editor editor;
    private GLSurfaceViewExt.SwipeHandler swipeHandler;
    /**
     * Pointer count of the latest event. onScale acts only when it is 2, and onScroll pans only
     * when it is 1 or the two-finger detector reports dragging.
     */
    private int pointerCount;
    /**
     * True when a touch began within 5% of either side outside crop mode. It blocks onScroll until
     * release.
     */
    private boolean edgeDrag;
    /**
     * X in pixels of the last ACTION_DOWN, or -1 before any touch. onFling uses it to tell edge
     * swipes from pans.
     */
    private int downX;
    /**
     * savedDx and savedDy, with targetDx and targetDy, are the offset endpoints that setScale
     * interpolates between. Each is filled in before a "Scale" animation starts.
     */
    private float savedDx;
    private float savedDy;
    private float targetDx;
    private float targetDy;
    /**
     * startScale and targetScale are the zoom endpoints of the running "Scale" animation. setScale
     * turns the current zoom into a 0..1 progress from them.
     */
    private float startScale;
    private float targetScale;
    /**
     * The running snap-back animation, or null when none is running. onFling skips momentum while
     * it is non-null. Its end listeners reset it to null.
     */
    private Animator scaleAnimator;
    /**
     * The running double-tap zoom animation. Its end listener resets it to null.
     */
    private Animator doubleTapAnimator;

    private final TouchScaleDetector twoFingerDetector;

    private final GestureDetectorCompat gestureDetector;
    /**
     * Drives fling momentum in pixel units. Every ACTION_DOWN stops it.
     */
    private final OverScroller scroller;
    /**
     * 50dp in pixels. Flings use it as the allowed overscroll, and onScroll uses it as the
     * tolerance before an axis stops following the finger.
     */
    private int edgeMargin;

    private final ImageRenderer renderer;
    /**
     * The cast to Number holds because the delegate was created with a float.
     */
    private final float getMScale() {
        return ((Number) this.scaleDelegate.getValue(this, delegates[0])).floatValue();
    }

    private final void setMScale(float scale) {
        this.scaleDelegate.setValue(this, delegates[0], scale);
    }

    public final ImageRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * With a width of 1000, x below 50 or above 950 counts as near the edge. Exactly 50 does not.
     */
    public final boolean isNearEdge(float x) {
        double position = x;
        return position < (double)this.getWidth() * 0.05D || position > (double)this.getWidth() * 0.95D;
    }

    /**
     * Reads go through getDx and writes through setDx. setDx and setDy alone neither rebuild the
     * transform nor request a frame.
     */
    public final float getDx() {
        CropRenderer square = this.getSquare();
        return square.getDx();
    }

    public final void setDx(float dx) {
        CropRenderer square = this.getSquare();
        square.setDx(dx);
    }

    public final float getDy() {
        CropRenderer square = this.getSquare();
        return square.getDy();
    }

    public final GLSurfaceViewExt.SwipeHandler getSwipe_handler() {
        return this.swipeHandler;
    }

    public final void setSwipe_handler(GLSurfaceViewExt.SwipeHandler handler) {
        this.swipeHandler = handler;
    }

    public final void setDy(float dy) {
        CropRenderer square = this.getSquare();
        square.setDy(dy);
    }

    /**
     * Target of the "DxUpd" animations. Unlike setDx, each step rebuilds the transform and
     * requests a frame, so the motion is visible while it runs.
     */
    public final void setDxUpd(float dx) {
        CropRenderer square = this.getSquare();
        square.setDx(dx);
        square = this.getSquare();
        CropRenderer.refreshTransform$default(square, false, 1, null);
        this.requestRender();
    }

    public final void setDyUpd(float dy) {
        CropRenderer square = this.getSquare();
        square.setDy(dy);
        square = this.getSquare();
        CropRenderer.refreshTransform$default(square, false, 1, null);
        this.requestRender();
    }

    /**
     * Forwards the value to the crop overlay's setZoom and redraws.
     */
    public final void setGridAlpha(float alpha) {
        CropRenderer square = this.getSquare();
        square.getOverlay().setZoom(alpha);
        this.requestRender();
    }

    // Animated through the "Scale" property: interpolates the offset between the saved and target values
    public final void setScale(float scale) {
        this.setMScale(scale);
        // For example, with startScale 6, targetScale 5 and scale 5.5, progress is 0.5, so the
        // offsets land halfway between their saved and target values. Every animation this class
        // starts has different start and target scales, so the divisor is nonzero.
        float progress = (scale - this.startScale) / (this.targetScale - this.startScale);
        CropRenderer square = this.getSquare();
        square.setDx(this.savedDx + (this.targetDx - this.savedDx) * progress);
        square = this.getSquare();
        square.setDy(this.savedDy + (this.targetDy - this.savedDy) * progress);
        this.applyScale();
    }

    public final GLSurfaceViewExt.Editor getEditor() {
        return this.editor;
    }

    public final void setEditor(GLSurfaceViewExt.Editor editor) {
        this.editor = editor;
    }

    public final void setTwoFingerDetectionType(TouchScaleDetector.GestureMode type) {
        this.twoFingerDetector.setGestureMode(type);
    }

    /**
     * The StateOwner members all forward to the interface's DefaultImpls, which back createState
     * and the Bundle save and restore.
     */
    @Override
    public <T> NullableStateDelegate<T> nullableState(T value) {
        return StateOwner.DefaultImpls.nullableState(this, value);
    }

    @Override
    public void saveState(Bundle outState) {
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    @Override
    public void restoreState(Bundle bundle) {
        StateOwner.DefaultImpls.restoreState(this, bundle);
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    /**
     * In crop mode it refuses the tap. Otherwise toggling the overlay and redrawing happen here as
     * a side effect before returning true.
     */
    @Override
    public boolean canStartTap() {
        CropRenderer square = this.getSquare();
        if (square.isCropMode()) {
            return false;
        } else {
            square = this.getSquare();
            square.toggleOverlay();
            this.requestRender();
            return true;
        }
    }

    @Override
    public void onPan(float dx, float dy) {
        CropRenderer square = this.getSquare();
        square.onPanEnd(-dx, -dy);
        this.requestRender();
    }

    @Override
    public boolean onScale(float scale) {
        this.touchActive = false;
        if (this.pointerCount != 2) {
            return true;
        } else {
            // Floors the zoom at 0.6 while pinching. There is no ceiling here, because
            // onGestureEnd animates anything above 5 back down.
            float newScale = Math.max(this.getMScale() * scale, 0.6F);
            this.setDx(this.getDx() / this.getMScale() * newScale);
            this.setDy(this.getDy() / this.getMScale() * newScale);
            this.setMScale(newScale);
            this.applyScale();
            return true;
        }
    }

    @Override
    public void onGestureEnd() {
        if (this.getMScale() > 5.0F) {
            this.savedDx = this.getDx();
            this.savedDy = this.getDy();
            this.targetDx = this.getDx() / this.getMScale() * 5.0F;
            this.targetDy = this.getDy() / this.getMScale() * 5.0F;
            this.startScale = this.getMScale();
            this.targetScale = 5.0F;
            this.scaleAnimator = ObjectAnimator.ofFloat(this, "Scale", new float[]{this.getMScale(), 5.0F});
            Animator animator = this.scaleAnimator;
            animator.setDuration(200L);
            animator = this.scaleAnimator;
            animator.setInterpolator(new AccelerateInterpolator());
            animator = this.scaleAnimator;
            // Clearing the field when the animation finishes lets onFling run momentum again.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    GLSurfaceViewExt.this.scaleAnimator = null;
                }
            });
            animator = this.scaleAnimator;
            animator.start();
        } else if (this.getMScale() < 1.0F) {
            this.savedDx = this.getDx();
            this.savedDy = this.getDy();
            this.targetDx = 0.0F;
            this.targetDy = 0.0F;
            this.startScale = this.getMScale();
            this.targetScale = 1.0F;
            this.scaleAnimator = ObjectAnimator.ofFloat(this, "Scale", new float[]{this.getMScale(), 1.0F});
            Animator animator = this.scaleAnimator;
            animator.setDuration(200L);
            animator = this.scaleAnimator;
            animator.setInterpolator(new AccelerateInterpolator());
            animator = this.scaleAnimator;
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    GLSurfaceViewExt.this.scaleAnimator = null;
                }
            });
            animator = this.scaleAnimator;
            animator.start();
        } else {
            this.snapIntoBounds();
        }

    }

    /**
     * The renderer's editor. onTouchEvent returns false when it is null, and other methods here
     * use it without a check.
     */
    private final CropRenderer getSquare() {
        return this.renderer.getEditor();
    }

    public final void applyScale() {
        CropRenderer square = this.getSquare();
        square.setZoom(this.getMScale());
        this.requestRender();
    }

    /**
     * Display bounds grown by 15dp on every side. Top grows upward and bottom downward, so top is
     * the larger y. At density 2 each side moves 30px.
     */
    private final FloatRect getFinalBounds() {
        int padding = ViewUtilsKt.viewDpToPx(this, 15);
        FloatRect finalBounds = new FloatRect();
        CropRenderer square = this.getSquare();
        finalBounds.copyFrom(square.getDisplayBounds());
        finalBounds.setLeft(finalBounds.getLeft() - (float)padding);
        finalBounds.setBottom(finalBounds.getBottom() - (float)padding);
        finalBounds.setRight(finalBounds.getRight() + (float)padding);
        finalBounds.setTop(finalBounds.getTop() + (float)padding);
        return finalBounds;
    }

    /**
     * Spans the full width horizontally, with bottom at Range.getMax() and top at the height minus
     * Range.getMin(). The added and subtracted zeros do not change the values.
     */
    private final FloatRect getScreenBounds() {
        FloatRect screenBounds = new FloatRect();
        screenBounds.setLeft(0.0F);
        screenBounds.setRight((float)this.getWidth() - 0.0F);
        screenBounds.setBottom((float) Range.getMax() + 0.0F);
        int height = this.getHeight();
        screenBounds.setTop((float)height - (float)Range.getMin() - 0.0F);
        return screenBounds;
    }

    // Animates the image back so that it covers the screen edges it has left uncovered
    private final void snapIntoBounds() {
        FloatRect screen = this.getScreenBounds();
        FloatRect finalBounds = this.getFinalBounds();
        boolean wasChanged = false;
        // Does nothing when either rectangle lies strictly inside the other.
        if (!screen.isStrictlyInside(finalBounds) && !finalBounds.isStrictlyInside(screen)) {
            boolean bigHeight = finalBounds.getHeight() > screen.getHeight();
            boolean bigWidth = finalBounds.getWidth() > screen.getWidth();
            ObjectAnimator dyAnimator;
            if (bigHeight) {
                float val = this.getDy();
                if (finalBounds.getTop() < screen.getTop()) {
                    // Converts the pixel gap to offset units, where the full height spans 2. A
                    // 100px gap on a 1000px-high view adds 0.2.
                    val += (screen.getTop() - finalBounds.getTop()) / (float)this.getHeight() * 2.0F;
                    wasChanged = true;
                } else if (finalBounds.getBottom() > screen.getBottom()) {
                    val += (screen.getBottom() - finalBounds.getBottom()) / (float)this.getHeight() * 2.0F;
                    wasChanged = true;
                }

                dyAnimator = ObjectAnimator.ofFloat(this, "DyUpd", new float[]{this.getDy(), val});
            } else {
                // On an axis where the image fits, the offset animates back to 0. This plays only
                // if the other axis set wasChanged.
                dyAnimator = ObjectAnimator.ofFloat(this, "DyUpd", new float[]{this.getDy(), 0.0F});
            }

            ObjectAnimator dxAnimator;
            if (bigWidth) {
                float val = this.getDx();
                if (finalBounds.getRight() < screen.getRight()) {
                    val += (screen.getRight() - finalBounds.getRight()) / (float)this.getWidth() * 2.0F;
                    wasChanged = true;
                } else if (finalBounds.getLeft() > screen.getLeft()) {
                    val += (screen.getLeft() - finalBounds.getLeft()) / (float)this.getWidth() * 2.0F;
                    wasChanged = true;
                }

                dxAnimator = ObjectAnimator.ofFloat(this, "DxUpd", new float[]{this.getDx(), val});
            } else {
                dxAnimator = ObjectAnimator.ofFloat(this, "DxUpd", new float[]{this.getDx(), 0.0F});
            }

            // Only an edge correction sets wasChanged. Without one nothing starts, including any
            // recentring animator built above.
            if (wasChanged) {
                AnimatorSet set = new AnimatorSet();
                set.setDuration(200L);
                set.setInterpolator(new AccelerateInterpolator());
                set.playTogether(dyAnimator, dxAnimator);
                // Stored in scaleAnimator so that onFling does not start momentum during the snap.
                this.scaleAnimator = set;
                Animator animator = this.scaleAnimator;
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        GLSurfaceViewExt.this.scaleAnimator = null;
                    }
                });
                animator = this.scaleAnimator;
                animator.start();
            }
        }

    }

    /**
     * Sets both offsets at once, rebuilds the transform and redraws. The fling runnable calls it
     * on each step.
     */
    public final void moveTo(float dx, float dy) {
        CropRenderer square = this.getSquare();
        square.setDx(dx);
        square = this.getSquare();
        square.setDy(dy);
        square = this.getSquare();
        CropRenderer.refreshTransform$default(square, false, 1, null);
        this.requestRender();
    }

    /**
     * Changes only the stored zoom. The renderer is not updated and no frame is requested until
     * applyScale runs.
     */
    public final void resetScale() {
        this.setMScale(1.0F);
    }

    /**
     * Saves this view's delegates first, then the renderer's editor state. restoreInstanceState
     * reads them back in the same order.
     */
    public final void saveInstanceState(Bundle outState) {
        this.saveState(outState);
        this.renderer.saveEditorState(outState);
    }

    public final void restoreInstanceState(Bundle savedInstanceState) {
        this.restoreState(savedInstanceState);
        this.renderer.restoreState(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the platform delivers no further events of that
        // gesture to this view.
        if (this.getSquare() == null) {
            return false;
        } else {
            this.pointerCount = event.getPointerCount();
            // Every other action, including extra pointers, goes only to the detectors below.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stopping the scroller also ends the posted fling runnable, which then finds
                    // it finished and stops re-posting.
                    this.scroller.forceFinished(true);
                    this.downX = (int)event.getX();
                    CropRenderer square = this.getSquare();
                    boolean cropEnabled = square.isCropMode();
                    // In crop mode edgeDrag keeps its previous value, which the last release reset
                    // to false.
                    if (!cropEnabled) {
                        this.edgeDrag = this.isNearEdge((float)this.downX);
                    }

                    this.touchActive = true;
                    square = this.getSquare();
                    square.onPan(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.edgeDrag = false;
                    // Undoes the long-press setup. If the editor reports editing, finishEditing is
                    // called. Otherwise the transform is rebuilt and secondary output is turned
                    // back on after onLongPress turned it off.
                    if (this.editPending) {
                        this.editPending = false;
                        if (this.editor != null
                                ? this.editor.isEditing()
                                : false) {
                            if (this.editor != null) {
                                this.editor.finishEditing();
                            }
                        } else {
                            CropRenderer pressedSquare = this.getSquare();
                            CropRenderer.refreshTransform$default(pressedSquare, false, 1, null);
                            this.renderer.setSecondaryOutput(true);
                        }

                        this.requestRender();
                    }

                    CropRenderer releasedSquare = this.getSquare();
                    // Crop markers are cleared on every release or cancel, whether or not a long
                    // press happened.
                    releasedSquare.clearCropMarkers();
            }

            // Both detectors see every event, including the press and release handled above.
            // Returning true keeps the rest of the gesture coming to this view.
            this.gestureDetector.onTouchEvent(event);
            this.twoFingerDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * The renderer must exist before setRenderer is called. Creating scaleDelegate here with 1.0F
     * sets the starting zoom, and downX starts at -1 so no edge swipe is detected before a touch.
     */
    public GLSurfaceViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.renderer = new ImageRenderer(context, this);
        this.twoFingerDetector = new TouchScaleDetector(this);
        this.scaleDelegate = this.createState(1.0F);
        this.downX = -1;
        this.scroller = new OverScroller(context);
        float dp50 = 50.0F;
        final Resources resources = context.getResources();
        // The margin is 50dp, for example 150px at density 3.
        this.edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp50, resources.getDisplayMetrics());
        // The client version and config chooser must be set before setRenderer, and the render
        // mode only after it. That mode draws only on request, which is why every visible change here
        // calls requestRender.
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(new DefaultPassConfig());
        this.getHolder().setFormat(PixelFormat.RGBA_8888);
        this.setRenderer(this.renderer);
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Created last, wrapping the inner GestureListener that reads this view's fields.
        this.gestureDetector = new GestureDetectorCompat(context, new GLSurfaceViewExt.GestureListener());
    }

    /**
     * onFling calls onSwipeLeft for a fling that began near the left edge and onSwipeRight for one
     * that began near the right edge.
     */
    public interface SwipeHandler {
        void onSwipeRight();
        void onSwipeLeft();
    }

    /**
     * Consulted on long press and on release through isEditing. onTouchEvent calls finishEditing
     * when a pending long press is released while editing.
     */
    public interface Editor {
        void startEditing();
        boolean isEditing();
        void finishEditing();
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            if (GLSurfaceViewExt.this.touchActive) {
                GLSurfaceViewExt.this.editPending = true;
                if (GLSurfaceViewExt.this.getEditor() != null
                        ? GLSurfaceViewExt.this.getEditor().isEditing()
                        : false) {
                    if (GLSurfaceViewExt.this.getEditor() != null) {
                        GLSurfaceViewExt.this.getEditor().startEditing();
                    }
                } else {
                    CropRenderer square = GLSurfaceViewExt.this.getSquare();
                    square.prepareForCrop();
                    GLSurfaceViewExt.this.getRenderer().setSecondaryOutput(false);
                }

                GLSurfaceViewExt.this.requestRender();
            }

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            GLSurfaceViewExt.this.startScale = GLSurfaceViewExt.this.getMScale();
            GLSurfaceViewExt.this.savedDx = getDx();
            GLSurfaceViewExt.this.savedDy = getDy();
            if (GLSurfaceViewExt.this.getMScale() > 1.08F) {
                GLSurfaceViewExt.this.targetScale = 1.0F;
                GLSurfaceViewExt.this.targetDx = 0.0F;
                GLSurfaceViewExt.this.targetDy = 0.0F;
                GLSurfaceViewExt.this.doubleTapAnimator = ObjectAnimator.ofFloat(GLSurfaceViewExt.this, "Scale", new float[]{GLSurfaceViewExt.this.getMScale(), 1.0F});
                Animator animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.setDuration(300L);
                animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.setInterpolator(new AccelerateInterpolator());
                animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        GLSurfaceViewExt.this.doubleTapAnimator = null;
                    }
                });
            } else {
                GLSurfaceViewExt.this.targetScale = 5.0F;
                // Maps the tap to the -1..1 range. With a width of 1000 and x 750 this gives 0.5,
                // which the x step below turns into -2.5. With a height of 1000 and y 250 this
                // gives -0.5, which becomes -2.5 on y.
                GLSurfaceViewExt.this.targetDx = e.getX() / (float)GLSurfaceViewExt.this.getWidth() * 2.0F - 1.0F;
                GLSurfaceViewExt.this.targetDy = e.getY() / (float)GLSurfaceViewExt.this.getHeight() * 2.0F - 1.0F;
                GLSurfaceViewExt.this.targetDx = GLSurfaceViewExt.this.targetDx * -5.0F;
                GLSurfaceViewExt.this.targetDy = GLSurfaceViewExt.this.targetDy * 5.0F;
                FloatRect screenBounds = new FloatRect();
                screenBounds.setLeft(0.0F);
                int width = GLSurfaceViewExt.this.getWidth();
                screenBounds.setRight((float)width);
                screenBounds.setBottom((float)Range.getMax());
                int height = GLSurfaceViewExt.this.getHeight();
                screenBounds.setTop((float)height - (float)Range.getMin());
                FloatRect finalBounds = GLSurfaceViewExt.this.getFinalBounds();
                FixedSurfaceSize size = new FixedSurfaceSize(GLSurfaceViewExt.this.getWidth(), GLSurfaceViewExt.this.getHeight());
                screenBounds.toNormalized(size);
                finalBounds.toNormalized(size);
                // Predicts the image size after the zoom. From startScale 1 the bounds are scaled
                // by 5 in normalized units before the edge checks below.
                float finalScale = GLSurfaceViewExt.this.targetScale / GLSurfaceViewExt.this.startScale;
                finalBounds.scale(finalScale);
                // Keep the zoomed image covering the screen edges
                if (finalBounds.getLeft() + GLSurfaceViewExt.this.targetDx > screenBounds.getLeft()) {
                    GLSurfaceViewExt.this.targetDx = Math.max(screenBounds.getLeft() - finalBounds.getLeft(), 0.0F);
                }

                if (finalBounds.getRight() + GLSurfaceViewExt.this.targetDx < screenBounds.getRight()) {
                    GLSurfaceViewExt.this.targetDx = Math.min(screenBounds.getRight() - finalBounds.getRight(), 0.0F);
                }

                if (finalBounds.getBottom() + GLSurfaceViewExt.this.targetDy > screenBounds.getBottom()) {
                    GLSurfaceViewExt.this.targetDy = Math.max(screenBounds.getBottom() - finalBounds.getBottom(), 0.0F);
                }

                if (finalBounds.getTop() + GLSurfaceViewExt.this.targetDy < screenBounds.getTop()) {
                    GLSurfaceViewExt.this.targetDy = Math.min(screenBounds.getTop() - finalBounds.getTop(), 0.0F);
                }

                GLSurfaceViewExt.this.doubleTapAnimator = ObjectAnimator.ofFloat(GLSurfaceViewExt.this, "Scale", new float[]{GLSurfaceViewExt.this.getMScale(), 5.0F});
                Animator animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.setDuration(300L);
                animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.setInterpolator(new AccelerateInterpolator());
                animator = GLSurfaceViewExt.this.doubleTapAnimator;
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        GLSurfaceViewExt.this.doubleTapAnimator = null;
                    }
                });
            }

            // Whichever branch built the animator, it starts here.
            Animator animator = GLSurfaceViewExt.this.doubleTapAnimator;
            animator.start();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings during a pinch or two-finger drag are ignored. Every path except the edge
            // swipes returns false.
            if (!GLSurfaceViewExt.this.twoFingerDetector.isScaling() && !GLSurfaceViewExt.this.twoFingerDetector.isDragging()) {
                int w = GLSurfaceViewExt.this.getWidth();
                // Flings that start at the screen edges are swipes
                if (GLSurfaceViewExt.this.downX < w / 20) {
                    if (GLSurfaceViewExt.this.getSwipe_handler() != null) {
                        SwipeHandler handler = GLSurfaceViewExt.this.getSwipe_handler();
                        handler.onSwipeLeft();
                    }

                    return true;
                }

                if (GLSurfaceViewExt.this.downX > w - w / 20) {
                    if (GLSurfaceViewExt.this.getSwipe_handler() != null) {
                        SwipeHandler handler = GLSurfaceViewExt.this.getSwipe_handler();
                        handler.onSwipeRight();
                    }

                    return true;
                }

                // Momentum runs only when no snap animation is active and the renderer reports it
                // is zoomed in.
                if (GLSurfaceViewExt.this.scaleAnimator == null) {
                    CropRenderer square = GLSurfaceViewExt.this.getSquare();
                    if (square.isZoomedIn()) {
                        FloatRect screen = GLSurfaceViewExt.this.getScreenBounds();
                        FloatRect finalBounds = GLSurfaceViewExt.this.getFinalBounds();
                        float maxX;
                        float yBound;
                        int margin;
                        if (finalBounds.getHeight() > screen.getHeight()) {
                            yBound = finalBounds.getHeight() - screen.getHeight();
                            // The y limits are shifted by -Range.getCenter() * (mScale - 1). For
                            // example, a center of 100 at zoom 3 shifts both limits by -200px.
                            maxX = -Range.getCenter() * (GLSurfaceViewExt.this.getMScale() - 1.0F);
                            margin = GLSurfaceViewExt.this.edgeMargin;
                        } else {
                            yBound = 0.0F;
                            maxX = 0.0F;
                            margin = 0;
                        }

                        float xBound;
                        int marginXEdge;
                        if (finalBounds.getWidth() > screen.getWidth()) {
                            xBound = finalBounds.getWidth() - screen.getWidth();
                            marginXEdge = GLSurfaceViewExt.this.edgeMargin;
                        } else {
                            xBound = 0.0F;
                            marginXEdge = 0;
                        }

                        square = GLSurfaceViewExt.this.getSquare();
                        // Converts offsets to pixels, where 2 units span the view. A dx of 0.5 on
                        // a 1000px width gives 250.
                        int currX = (int)(square.getDx() / 2.0F * (float)GLSurfaceViewExt.this.getWidth());
                        square = GLSurfaceViewExt.this.getSquare();
                        int currY = (int)(square.getDy() / 2.0F * (float)GLSurfaceViewExt.this.getHeight());
                        // If the image is already past half its overflow plus half the margin,
                        // that axis's velocity is zeroed so the fling does not push it further.
                        // edgeMargin / 2 is integer division.
                        if ((float)currX > xBound / 2.0F + (float)(GLSurfaceViewExt.this.edgeMargin / 2) || (float)currX < -xBound / 2.0F - (float)(GLSurfaceViewExt.this.edgeMargin / 2)) {
                            velocityX = 0.0F;
                        }

                        if ((float)currY > (float)(GLSurfaceViewExt.this.edgeMargin / 2) + yBound / 2.0F || (float)currY < -yBound / 2.0F - (float)(GLSurfaceViewExt.this.edgeMargin / 2)) {
                            velocityY = 0.0F;
                        }

                        // X is limited to plus or minus half the horizontal overflow, and Y
                        // likewise around the maxX shift, with edgeMargin as overscroll only on
                        // axes that overflow. Y velocity is negated to match the offset direction.
                        GLSurfaceViewExt.this.scroller.fling(currX, currY, (int)velocityX, (int)(-velocityY), (int)(-xBound) / 2, (int)xBound / 2, (int)(-yBound / 2.0F + maxX), (int)(yBound / 2.0F + maxX), marginXEdge, margin);
                        // Step the fling on every frame until the scroller stops
                        GLSurfaceViewExt.this.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!GLSurfaceViewExt.this.scroller.isFinished()) {
                                    boolean active = GLSurfaceViewExt.this.scroller.computeScrollOffset();
                                    // Converts the scroller's pixels back to offset units. For
                                    // example, 250 * 2 / 1000 gives 0.5.
                                    float pointX = (float)GLSurfaceViewExt.this.scroller.getCurrX() * 2.0F / (float)GLSurfaceViewExt.this.getWidth();
                                    float pointY = (float)GLSurfaceViewExt.this.scroller.getCurrY() * 2.0F / (float)GLSurfaceViewExt.this.getHeight();
                                    GLSurfaceViewExt.this.moveTo(pointX, pointY);
                                    // Re-posts only while computeScrollOffset reports the fling is
                                    // still moving.
                                    if (active) {
                                        GLSurfaceViewExt.this.post(this);
                                    }
                                }

                            }
                        });
                    }
                }

                return false;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag that began at an edge is left to the swipe handling in onFling. Clearing
            // touchActive below keeps a later long press from starting an edit.
            if (GLSurfaceViewExt.this.edgeDrag) {
                return false;
            } else {
                GLSurfaceViewExt.this.touchActive = false;
                if (GLSurfaceViewExt.this.twoFingerDetector.isScaling()) {
                    return false;
                } else {
                    CropRenderer square = GLSurfaceViewExt.this.getSquare();
                    // While a crop marker is active, the raw drag goes to the renderer without the
                    // edge limits below.
                    boolean hasMarker = square.isCropActive();
                    if (hasMarker) {
                        square = GLSurfaceViewExt.this.getSquare();
                        square.onDrag(distanceX, distanceY, GLSurfaceViewExt.this.twoFingerDetector.isDragging());
                        GLSurfaceViewExt.this.requestRender();
                        return true;
                    } else {
                        // Pans only with one finger or a two-finger drag, but the event is
                        // consumed either way.
                        if (GLSurfaceViewExt.this.pointerCount == 1 || GLSurfaceViewExt.this.twoFingerDetector.isDragging()) {
                            FloatRect screen = GLSurfaceViewExt.this.getScreenBounds();
                            FloatRect finalImageBounds = GLSurfaceViewExt.this.getFinalBounds();
                            float margin = (float)GLSurfaceViewExt.this.edgeMargin;
                            // Scroll only along axes where the image is larger than the screen and not dragged past the margin
                            float scrollY = !(finalImageBounds.getHeight() > screen.getHeight())
                                    || finalImageBounds.getTop() < screen.getTop() - margin
                                    || finalImageBounds.getBottom() > screen.getBottom() + margin ? 0.0F : distanceY;
                            // Example: with the screen left at 0 and a 150px margin, an image
                            // whose left edge is at 160 stops scrolling horizontally.
                            float scrollX = !(finalImageBounds.getWidth() > screen.getWidth())
                                    || finalImageBounds.getLeft() > screen.getLeft() + margin
                                    || finalImageBounds.getRight() < screen.getRight() - margin ? 0.0F : distanceX;
                            square = GLSurfaceViewExt.this.getSquare();
                            square.onDrag(scrollX, scrollY, GLSurfaceViewExt.this.twoFingerDetector.isDragging());
                            GLSurfaceViewExt.this.requestRender();
                        }

                        return true;
                    }
                }
            }
        }

        GestureListener() {
        }
    }

    /**
     * Holds no members beyond its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter is ignored. It only forwards to the private constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
