/*
 * Hosts the OpenGL mirror editor and turns touches into renderer changes. A touch moves through
 * TouchMode: DOWN resets to None, a second finger enters Scale for pinch zoom and pan, and a move
 * of over 3px enters Drag and shows the grid. The mode reached by UP decides what happens next: a
 * tool step, hiding the grid, or an animation that eases scale and pan back into bounds. Outside
 * Scale, events go to TouchDragHandler for the Stretch tool and to a GestureDetector otherwise,
 * whose scrolls reach handleScroll. Scale is kept in a state delegate, saved and restored together
 * with the renderer's own state.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import android.graphics.PixelFormat;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateInterpolator;

import androidx.core.view.GestureDetectorCompat;

import calsalia.kreved.skrwt.skrwt.gl.DefaultPassConfig;
import calsalia.kreved.skrwt.skrwt.gl.FixedSurfaceSize;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.ranges.RangesKt;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

public final class MRRWGLSurface extends GLSurfaceView implements StateOwner {
    /**
     * Property handle used as the key for reading and writing scale through scaleDelegate.
     */
    static final KProperty[] scaleProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWGLSurface.class, "mScale", "getMScale()F", 0))};
    public static final MRRWGLSurface.Companion Companion = new MRRWGLSurface.Companion(null);
    private float pinchCenterY;
    private float startPanX;
    private float startPanY;
    /**
     * Pan and scale endpoints set by animateBackInBounds and interpolated by setScaleAnimation.
     */
    private float targetPanX;
    private float targetPanY;
    private float startScale;
    private float targetScale;
    /**
     * Record which half the finger went down in, so mirror scrolls keep acting on that side even
     * after the finger crosses the middle.
     */
    private boolean startedLeft;
    private boolean startedTop;
    private float lastX;
    private float lastY;
    private float pinchDistance;
    private float pinchCenterX;
    private MRRWGLSurface.TouchMode mode = MRRWGLSurface.TouchMode.None;
    /**
     * Current zoom, backed by the state delegate so it survives saveState/restoreState; it starts
     * at 0.94.
     */
    private final StateDelegate scaleDelegate = createState(0.94F);
    private final MirrorRenderer renderer;
    private final TouchDragHandler stretchController;
    private final GestureDetectorCompat gestureDetector;
    private final Handler handler;
    private final Runnable resetModeTask;

    /**
     * Mask 3 sets both bits, so this calls the two-argument constructor with a null context and
     * null attributes.
     */
    public MRRWGLSurface() {
        this((Context)null, (AttributeSet)null, 3, (DefaultConstructorMarker)null);
    }

    public MRRWGLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version and config chooser before setRenderer, and the
        // render mode after it; reordering these calls throws.
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(new DefaultPassConfig());
        SurfaceHolder holder = this.getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        this.renderer = new MirrorRenderer(this);
        this.setRenderer(this.renderer);
        // Frames are drawn only after requestRender.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.stretchController = new TouchDragHandler(this, this.renderer);
        this.gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return MRRWGLSurface.this.handleScroll(distanceX, distanceY);
            }
        });
        this.handler = new Handler();
        // When run while no mode has been chosen, it marks the touch as Original, so the later UP
        // does nothing.
        this.resetModeTask = new Runnable() {
            @Override
            public final void run() {
                if (MRRWGLSurface.this.mode == MRRWGLSurface.TouchMode.None) {
                    MRRWGLSurface.this.mode = MRRWGLSurface.TouchMode.Original;
                }

            }
        };
    }

    // Bits of mask select which arguments fall back to null.
    public MRRWGLSurface(Context context, AttributeSet attrs, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : context, (mask & 2) != 0 ? null : attrs);
    }

    /**
     * Falls back to None when the context is not an MRRWActivity or when no tool is selected.
     */
    private final ToolType getCurrentTool() {
        Context context = this.getContext();
        MRRWActivity activity = (MRRWActivity)(!(context instanceof MRRWActivity) ? null : context);
        ToolType tool;
        if (activity != null) {
            tool = activity.getSelectedTool();
            if (tool != null) {
                return tool;
            }
        }

        tool = ToolType.None;
        return tool;
    }

    private final float getMScale() {
        return ((Number)this.scaleDelegate.getValue(this, scaleProperties[0])).floatValue();
    }

    public final MirrorRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * Bottom is the smaller y value here. For example, height 1000, topInset 100 and bottomInset
     * 200 give bottom 200 and top 900.
     */
    private final FloatRect getScreenBounds() {
        FloatRect bounds;
        bounds = new FloatRect();
        bounds.setLeft(0.0F);
        bounds.setRight((float)this.getWidth());
        bounds.setBottom(MirrorRenderer.bottomInset);
        bounds.setTop((float)this.getHeight() - MirrorRenderer.topInset);
        return bounds;
    }

    /**
     * Integer arithmetic: with the insets above and height 1000, this is 500 - 50 = 450.
     */
    public final int getCenterY() {
        return this.getHeight() / 2 - (MirrorRenderer.bottomInset - MirrorRenderer.topInset) / 2;
    }

    public final int getYShift() {
        return (MirrorRenderer.bottomInset - MirrorRenderer.topInset) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();

        // Handles a move: pinch zoom and pan while scaling, otherwise drag detection.
        final class TouchMoveHandler extends Lambda<Object> implements Function0<Object> {
            TouchMoveHandler() {
                super(0);
            }

            public final void update() {
                // Zoom follows the ratio of finger distances, for example 200px to 220px gives a
                // factor of 1.1. Pan follows how far the midpoint moved, and both reference values
                // are then updated for the next move.
                if (MRRWGLSurface.this.mode == MRRWGLSurface.TouchMode.Scale && pointerCount == 2) {
                    float distance = (float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    MRRWGLSurface.this.applyZoom(distance / MRRWGLSurface.this.pinchDistance);
                    MRRWGLSurface.this.pinchDistance = distance;
                    float centerX = (event.getX(0) + event.getX(1)) * 0.5F;
                    float centerY = (event.getY(0) + event.getY(1)) * 0.5F;
                    MRRWGLSurface.this.pan(centerX - MRRWGLSurface.this.pinchCenterX, centerY - MRRWGLSurface.this.pinchCenterY);
                    MRRWGLSurface.this.pinchCenterX = centerX;
                    MRRWGLSurface.this.pinchCenterY = centerY;
                } else {
                    // The threshold compares against the previous event, not the DOWN point,
                    // because lastX/lastY are updated on every move; only None can switch to Drag.
                    if (Math.abs(MRRWGLSurface.this.lastX - event.getX()) > 3.0F || Math.abs(MRRWGLSurface.this.lastY - event.getY()) > 3.0F) {
                        if (MRRWGLSurface.this.mode == MRRWGLSurface.TouchMode.None) {
                            MRRWGLSurface.this.mode = MRRWGLSurface.TouchMode.Drag;
                            MRRWGLSurface.this.getRenderer().fadeInGrid();
                        }
                    }

                    MRRWGLSurface.this.lastX = event.getX();
                    MRRWGLSurface.this.lastY = event.getY();
                }

            }

            @Override
            public Object invoke() {
                this.update();
                return Unit.INSTANCE;
            }
        }

        TouchMoveHandler handleTouch = new TouchMoveHandler();
        // Other actions only reach the forwarding below.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with no mode, so the previous gesture's Scale or Drag does
                // not carry over.
                this.mode = MRRWGLSurface.TouchMode.None;
                this.startedLeft = event.getX() < (float)(this.getWidth() / 2);
                this.startedTop = event.getY() < (float)this.getCenterY();
                this.lastX = event.getX();
                this.lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                switch(this.mode) {
                    case Original:
                        break;
                    case Drag:
                        this.renderer.scheduleGridHide();
                        break;
                    case Scale:
                        this.animateBackInBounds();
                        break;
                    default:
                        // Reached for None, meaning a release with no drag or pinch, which applies
                        // one fixed tool step at the release point.
                        this.applyToolDrag(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouch.update();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two pointers start a pinch. An ongoing Drag keeps its mode, so
                // pinch values are set but never used for zooming.
                if (pointerCount == 2) {
                    if (this.mode == MRRWGLSurface.TouchMode.None) {
                        this.mode = MRRWGLSurface.TouchMode.Scale;
                    }

                    this.pinchDistance = (float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    this.pinchCenterX = (event.getX(0) + event.getX(1)) * 0.5F;
                    this.pinchCenterY = (event.getY(0) + event.getY(1)) * 0.5F;
                }
        }

        // A pinch is kept from the tool handlers, so zooming never also stretches or scrolls.
        if (this.mode != MRRWGLSurface.TouchMode.Scale) {
            if (this.getCurrentTool() == ToolType.Stretch) {
                this.stretchController.onTouchEvent(event);
            } else {
                this.gestureDetector.onTouchEvent(event);
            }
        }

        // Always consuming the event keeps the MOVE and UP stream coming to this view.
        return true;
    }

    /**
     * Clamps scale to [0.5, 3] and rescales the pan so it keeps its ratio to scale. For example,
     * scale 1, dx 0.2 and factor 2 give scale 2 and dx 0.4. The old scale must be read before
     * setScale replaces it.
     */
    private final boolean applyZoom(float factor) {
        float newScale = ImageSaver.INSTANCE.clamp(this.getMScale() * factor, 0.5F, 3.0F);
        MirrorRenderer renderer = this.renderer;
        renderer.setOffset(renderer.getDx() / this.getMScale() * newScale, this.renderer.getDy() / this.getMScale() * newScale);
        this.setScale(newScale);
        return true;
    }

    // Animates scale back into [1, 2] and pans so the image covers the screen bounds.
    private final void animateBackInBounds() {
        this.startPanX = this.renderer.getDx();
        this.startPanY = this.renderer.getDy();
        // A pan target stays 0, which centres the image, on any axis where the content is no
        // larger than the screen.
        this.targetPanX = 0.0F;
        this.targetPanY = 0.0F;
        this.startScale = this.getMScale();
        this.targetScale = RangesKt.coerceIn(this.getMScale(), 1.0F, 2.0F);
        FloatRect screenBounds = this.getScreenBounds();
        FloatRect contentBounds = new FloatRect();
        contentBounds.copyFrom(this.renderer.getDrawBounds());
        contentBounds.scale(this.targetScale);
        // The content rectangle is placed in normalized units (offset by the current pan and by
        // the inset shift, where 2 spans the full height), then converted to pixels to compare
        // with the screen.
        contentBounds.offset(this.startPanX, this.startPanY);
        float ndcSpan = 2;
        contentBounds.offset(0.0F, ndcSpan * (float)this.getYShift() / (float)this.getHeight());
        contentBounds.scaleFromNormalized(new FixedSurfaceSize(this.getWidth(), this.getHeight()));
        if (contentBounds.getWidth() > screenBounds.getWidth()) {
            // A gap at one edge is closed by panning by that gap converted back to normalized
            // units. For example, a 50px gap on a 1000px-wide view moves the pan by 0.1.
            if (contentBounds.getLeft() > screenBounds.getLeft()) {
                this.targetPanX = this.startPanX - (contentBounds.getLeft() - screenBounds.getLeft()) / (float)this.getWidth() * ndcSpan;
            } else if (contentBounds.getRight() < screenBounds.getRight()) {
                this.targetPanX = this.startPanX + (screenBounds.getRight() - contentBounds.getRight()) / (float)this.getWidth() * ndcSpan;
            } else {
                this.targetPanX = this.startPanX / this.startScale * this.targetScale;
            }
        }

        if (contentBounds.getHeight() > screenBounds.getHeight()) {
            if (contentBounds.getBottom() > screenBounds.getBottom()) {
                this.targetPanY = this.startPanY - (contentBounds.getBottom() - screenBounds.getBottom()) / (float)this.getHeight() * ndcSpan;
            } else if (contentBounds.getTop() < screenBounds.getTop()) {
                this.targetPanY = this.startPanY + (screenBounds.getTop() - contentBounds.getTop()) / (float)this.getHeight() * ndcSpan;
            } else {
                this.targetPanY = this.startPanY / this.startScale * this.targetScale;
            }
        }

        // ObjectAnimator finds setScaleAnimation from the property name "ScaleAnimation", so
        // renaming that method stops the animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "ScaleAnimation", new float[]{0.0F, 1.0F});
        animator.setDuration(200L);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();
    }

    private final void setMScale(float scale) {
        scaleDelegate.setValue(this, scaleProperties[0], scale);
    }

    /**
     * Applies one fixed step per tap. For example, width 900 gives a correction step of 30 and a
     * mirror step of 10. The tap's side of the centre picks the direction or the mirrored half.
     */
    private final void applyToolDrag(float x, float y) {
        float correctionStep = (float)this.getWidth() / 30.0F;
        float mirrorStep = (float)this.getWidth() / 90.0F;
        ToolType tool = this.getCurrentTool();
        switch(tool) {
            case Vertical:
                this.renderer.adjustVertMirrorValue(-mirrorStep, y < (float)this.getCenterY());
                break;
            case Horizontal:
                this.renderer.adjustHorMirrorValue(mirrorStep, x > (float)(this.getWidth() / 2));
                break;
            case VCorr:
                this.renderer.adjustVertCorrection(y > (float)this.getCenterY() ? -correctionStep : correctionStep);
                break;
            case HCorr:
                this.renderer.adjustHorCorrection(x > (float)(this.getWidth() / 2) ? -correctionStep : correctionStep);
                break;
            default:
                break;
        }

    }

    private final void pan(float dx, float dy) {
        this.renderer.moveBy(dx, dy);
    }

    public final void restoreState(Bundle state) {
        this.renderer.restoreFullState(state);
        StateOwner.DefaultImpls.restoreState(this, state);
    }

    public final void saveState(Bundle state) {
        this.renderer.saveFullState(state);
        StateOwner.DefaultImpls.saveState(this, state);
    }

    /**
     * Stores the scale in the delegate and pushes it to the renderer, keeping the saved value and
     * the drawn value in step.
     */
    public final void setScale(float scale) {
        this.setMScale(scale);
        this.renderer.updateScale(scale);
    }

    public final void setScaleAnimation(float progress) {
        // Linear blend by progress 0..1. For example, start 2.5, target 2 and progress 0.5 give
        // 2.25.
        float scale = this.startScale + (this.targetScale - this.startScale) * progress;
        float panX = this.startPanX + (this.targetPanX - this.startPanX) * progress;
        float panY = this.startPanY + (this.targetPanY - this.startPanY) * progress;
        this.renderer.setOffset(panX, panY);
        this.setScale(scale);
    }

    /**
     * Mirror tools take half the scroll distance and use the side where the touch began;
     * correction tools take the full distance. The method always reports the scroll as handled.
     */
    public final boolean handleScroll(float distanceX, float distanceY) {
        ToolType tool = this.getCurrentTool();
        switch(tool) {
            case Vertical:
                this.renderer.adjustVertMirrorValue(0.5F * distanceY, this.startedTop);
                break;
            case Horizontal:
                this.renderer.adjustHorMirrorValue(0.5F * distanceX, this.startedLeft);
                break;
            case VCorr:
                this.renderer.adjustVertCorrection(distanceY);
                break;
            case HCorr:
                this.renderer.adjustHorCorrection(distanceX);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T value) {
        return StateOwner.DefaultImpls.nullableState(this, value);
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    /**
     * None means undecided, Original means the release is ignored, Drag means the finger moved,
     * and Scale means a pinch is active.
     */
    enum TouchMode {
        None,
        Original,
        Drag,
        Scale
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
