/*
 * Hosts the four-point editing view on an OpenGL ES 2 surface that renders only on request, and
 * turns touch gestures into calls on its FourPointRenderer. The current mode picks the detector:
 * TouchControl sends events to TouchControlDetector, and the other modes send them to
 * TouchGestureDetector. That detector's pan and scale callbacks either zoom and pan the view in
 * Scale mode or move and scale corners in Drag mode. Mode and zoom live in state delegates, so
 * saveRendererState and restoreRendererState persist them with the renderer's state in one Bundle.
 * On touch-up, history is pushed in TouchControl mode, or with a selection after a drag or a
 * nudging tap.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.graphics.PixelFormat;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import calsalia.kreved.skrwt.skrwt.gl.DefaultPassConfig;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class FourPointSurface extends GLSurfaceView implements StateOwner {
  public static final Companion companion = new Companion();
  /**
   * Descriptors handed to the state delegates: entry 0 backs the mode and entry 1 the zoom.
   */
  private static final KProperty[] properties = {
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointSurface.class, "mRecognizerState",
          "getMRecognizerState()Lcalsalia/kreved/skrwt/skrwt/four_point/FourPointSurface$FourPointsRecognizerState;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointSurface.class, "mScale", "getMScale()F", 0))
  };
  /**
   * Set by Drag-mode pan or scale callbacks and cleared on ACTION_DOWN, it tells handleActionUp
   * whether the touch was a drag or a tap.
   */
  private boolean dragged;
  private final FourPointRenderer renderer = new FourPointRenderer(this);
  private final TouchControlDetector touchControlDetector = new TouchControlDetector(this);
  private final TouchGestureDetector dragDetector = new TouchGestureDetector(this);
  /**
   * The defaults are Scale mode and a zoom of 0.94, the same value resetScale restores.
   */
  private final StateDelegate recognizerStateProperty = createState(FourPointsRecognizerState.Scale);
  private final StateDelegate scaleProperty = createState(0.94F);

  public static final class Companion {
    private Companion() {}
  }

  public FourPointSurface() {
    this(null, null);
  }

  public FourPointSurface(Context context, AttributeSet set) {
    super(context, set);
    // GLSurfaceView needs the client version and config chooser set before setRenderer, and
    // setRenderMode after it.
    setEGLContextClientVersion(2);
    setEGLConfigChooser(new DefaultPassConfig());
    getHolder().setFormat(PixelFormat.RGBA_8888);
    setRenderer(renderer);
    // A frame is drawn only when the renderer asks for one.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  public final FourPointRenderer getRenderer() {
    return this.renderer;
  }

  private final FourPointsRecognizerState getMRecognizerState() {
    return (FourPointsRecognizerState)this.recognizerStateProperty.getValue(this, properties[0]);
  }

  private final void setMRecognizerState(FourPointsRecognizerState state) {
    this.recognizerStateProperty.setValue(this, properties[0], state);
  }

  private final float getMScale() {
    return ((Number)this.scaleProperty.getValue(this, properties[1])).floatValue();
  }

  private final void setMScale(float scale) {
    this.scaleProperty.setValue(this, properties[1], scale);
  }

  public final boolean onPanGesture(float dx, float dy, int pointerCount) {
    FourPointsRecognizerState mode = this.getMRecognizerState();
    switch (mode) {
       case Scale: {
        this.renderer.pan(dx, dy);
          break;
       }
       case Drag: {
        this.dragged = true;
        // The full view width counts as 2 units, which are then divided by zoom. Example: width
        // 1000, dx 100 and zoom 2 give 0.1. dy is negated because screen y grows downward.
        float dxPercent = dx / (float)this.getWidth() * 2 / this.getMScale();
        float dyPercent = -dy / (float)this.getHeight() * 2 / this.getMScale();
        // Mask 8 leaves the fourth argument, the corner flags, at its default, and null is passed
        // in its place.
        FourPointRenderer.moveCorners$default(this.renderer, dxPercent, dyPercent, pointerCount, null, 8, null);
          break;
      }
       default:
          break;
    }

    return true;
  }

  public final boolean onScaleGesture(float scale, float angleDelta) {
    FourPointsRecognizerState mode = this.getMRecognizerState();
    switch (mode) {
       case Scale: {
        // Zoom stays within 0.5..3.0. The pan offset is multiplied by new/old scale to keep the
        // view anchored. Example: scale 1 to 2 doubles dx and dy.
        float newScale = ImageSaver.INSTANCE.clamp(this.getMScale() * scale, 0.5F, 3.0F);
        this.renderer.setOffset(this.renderer.getDx() / this.getMScale() * newScale, this.renderer.getDy() / this.getMScale() * newScale);
        // setOffset must come first, as it divides by the old zoom that getMScale still returns.
        this.setScale(newScale);
          break;
       }
       case Drag: {
        this.dragged = true;
        // The angle goes first and the scale second; mask 4 leaves the corner flags at their
        // default.
        FourPointRenderer.applyCornerScale$default(this.renderer, angleDelta, scale, null, 4, null);
          break;
      }
       default:
          break;
    }

    return true;
  }

  public final void setScaleMode() {
    this.setMRecognizerState(FourPointsRecognizerState.Scale);
  }

  public final void setTouchControlMode() {
    this.setMRecognizerState(FourPointsRecognizerState.TouchControl);
  }

  public final void setDragMode() {
    this.setMRecognizerState(FourPointsRecognizerState.Drag);
  }

  /**
   * Only the stored zoom changes here; the renderer keeps its current scale until setScale runs.
   */
  public final void resetScale() {
    this.setMScale(0.94F);
  }

   @Override
   public String getStateId() {
    return StateOwner.DefaultImpls.getStateId(this);
  }

   @Override
   public <T> NullableStateDelegate<T> nullableState(T defaultValue) {
    return StateOwner.DefaultImpls.nullableState(this, defaultValue);
  }

   @Override
   public <T> StateDelegate<T> createState(T defaultValue) {
    return StateOwner.DefaultImpls.createState(this, defaultValue);
  }

   @Override
   public void restoreState(Bundle state) {
    StateOwner.DefaultImpls.restoreState(this, state);
  }

   @Override
   public void saveState(Bundle outState) {
    StateOwner.DefaultImpls.saveState(this, outState);
  }

  /**
   * Renderer and view state are read from the same Bundle that saveRendererState filled.
   */
  public final void restoreRendererState(Bundle state) {
    this.renderer.restoreState(state);
    this.restoreState(state);
  }

  public final void saveRendererState(Bundle state) {
    this.renderer.saveState(state);
    this.saveState(state);
  }

  public final void setScale(float newValue) {
    this.setMScale(newValue);
    this.renderer.setScale(newValue);
  }

  public final void onCornersMoved(float dx, float dy, boolean[] corners) {
    this.renderer.applyCornerScale(dy, dx, corners);
  }

  public final void onCornersDragged(float dx, float dy, boolean[] corners, int pointerCount) {
    // This is the same pixel conversion as Drag panning, but the caller chooses which corners
    // move.
    float dxPercent = dx / (float)this.getWidth() * 2 / this.getMScale();
    float dyPercent = -dy / (float)this.getHeight() * 2 / this.getMScale();
    this.renderer.moveCorners(dxPercent, dyPercent, pointerCount, corners);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // While a preview shows, touches are declined, so no grid or gesture handling happens.
    if(this.renderer.isShowingPreview()) {
      return false;
    }else {
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         // Each touch shows the grid on down and schedules hiding it on up.
         this.dragged = false;
         this.renderer.showGrid();
         break;
      case MotionEvent.ACTION_UP:
         this.handleActionUp(event);
         break;
      default:
         break;
      }

      // DOWN and UP are forwarded too, after the bookkeeping above, so the chosen detector sees
      // every event.
      if(this.getMRecognizerState() == FourPointsRecognizerState.TouchControl) {
         this.touchControlDetector.onTouchEvent(event);
      } else {
         this.dragDetector.onTouchEvent(event);
      }

      return true;
     }
  }

  private void handleActionUp(MotionEvent event) {
    int pointerCount = event.getPointerCount();
    this.renderer.scheduleGridHide();
    if (this.getMRecognizerState() != FourPointsRecognizerState.TouchControl) {
      // Without a selection, nothing is nudged and no history is pushed.
      if (!this.renderer.hasSelection()) {
        return;
      }
      if (this.dragged) {
        this.renderer.pushHistory();
        return;
      }
      // A tap beside the middle of an edge nudges the corners a small step toward that edge.
      float topEdge = this.getHeight() / 3 - FourPointRenderer.bottomInset / 2 + FourPointRenderer.topInset / 2;
      // The view is split into thirds, and the two horizontal cuts are shifted by half of topInset
      // minus bottomInset. Example: height 900 with equal insets puts the cuts at 300 and 600.
      float bottomEdge = this.getHeight() * 2 / 3 - FourPointRenderer.bottomInset / 2 + FourPointRenderer.topInset / 2;
      float x = event.getX();
      float y = event.getY();
      // The step is 5 pixels as a fraction of the view, not divided by zoom. Example: width 1000
      // gives 0.005.
      float dx = 5.0F / this.getWidth();
      float dy = 5.0F / this.getHeight();
      boolean inMiddleColumn = x > this.getWidth() / 3 && x < this.getWidth() * 2 / 3;
      // The top-middle cell moves by (0, dy), bottom-middle by (0, -dy), left-middle by (-dx, 0)
      // and right-middle by (dx, 0).
      if (inMiddleColumn && y < topEdge) {
        dx = 0.0F;
      } else if (inMiddleColumn && y > bottomEdge) {
        dx = 0.0F;
        dy = -dy;
      } else {
        if (!(y > topEdge) || !(y < bottomEdge)) {
          // Taps in the four corner cells or the centre cell return here without calling
          // pushHistory.
          return;
        }
        if (x < this.getWidth() / 3) {
          dx = -dx;
          dy = 0.0F;
        } else if (x > this.getWidth() * 2 / 3) {
          dy = 0.0F;
        } else {
          return;
        }
      }
      FourPointRenderer.moveCorners$default(this.renderer, dx, dy, pointerCount, null, 8, null);
    }
    // Reached in TouchControl mode with no other checks, or after a nudge.
    this.renderer.pushHistory();
  }

  /**
   * Scale moves the view, Drag edits corners through TouchGestureDetector, and TouchControl routes
   * events to TouchControlDetector.
   */
  public enum FourPointsRecognizerState {
    Scale,
    Drag,
    TouchControl
  }
}
