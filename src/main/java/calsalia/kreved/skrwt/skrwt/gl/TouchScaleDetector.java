/*
 * Turns two-finger touch events into step-by-step scale factors, or into pan deltas in
 * ScaleAndDrag mode, and reports them to a GestureListener. onTouchEvent runs a small state
 * machine on shared flags. A second finger down records the start span and center; later moves
 * choose between scaling and dragging after 80 ms, while in ScaleAndTap mode a delayed check can
 * mark a tap. The last finger up resets the flags. new Handler() binds to the constructing
 * thread's Looper, so the detector must be created on a thread that has one.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchScaleDetector {
    private GestureListener listener;
    private boolean isScaling = false;
    private boolean isDragging = false;
    private boolean isTapped = false;
    private float initialSpan;
    private float lastSpan;
    private float lastCenterX;
    private float lastCenterY;
    private boolean isPointerDown = false;
    private boolean isMoved = false;
    private GestureMode gestureMode = GestureMode.ScaleAndTap;
    private long gestureStartTime = 0;
    private Handler handler = new Handler();
    // Once this fires, further moves are ignored until the fingers are lifted
    private Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            // A tap registers only if, 300 ms after the second finger went down, the gesture is
            // still down, nothing moved in the first 80 ms, scaling has not begun and the listener
            // allows it.
            if (isPointerDown && !isMoved && !isScaling && listener.canStartTap()) {
                isTapped = true;
            }
        }
    };

    public TouchScaleDetector(GestureListener listener) {
        this.listener = listener;
    }

    public boolean isScaling() {
        return isScaling;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the change to exactly two pointers starts a gesture; a third finger does
                // not reset it.
                if (pointerCount == 2) {
                    initialSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    lastSpan = initialSpan;
                    isPointerDown = true;
                    isMoved = false;
                    gestureStartTime = System.currentTimeMillis();
                    lastCenterX = (event.getX(0) + event.getX(1)) / 2;
                    lastCenterY = (event.getY(0) + event.getY(1)) / 2;
                    if (gestureMode == GestureMode.ScaleAndTap) {
                        handler.removeCallbacks(tapRunnable);
                        handler.postDelayed(tapRunnable, 300);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the first two pointers are read. lastSpan and the center update on every
                // move, even ones that return false, so the first onScale factor covers only the
                // latest step. With initialSpan 200, a move to 210 stays under the 15-pixel
                // threshold, and a move to 220 then starts scaling with factor 220 / 210.
                if (!isTapped && isPointerDown && pointerCount > 1) {
                    float avgX = (event.getX(0) + event.getX(1)) / 2;
                    float avgY = (event.getY(0) + event.getY(1)) / 2;
                    float dx = avgX - lastCenterX;
                    float dy = avgY - lastCenterY;
                    lastCenterX = avgX;
                    lastCenterY = avgY;
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    float scaleFactor = span / lastSpan;
                    lastSpan = span;
                    if (isDragging) {
                        listener.onPan(dx, dy);
                    } else {
                        if (!isScaling) {
                            // Nothing is reported in the first 80 ms. During that time a dx or dy
                            // beyond 0.01 either way marks the gesture as moved, which blocks the tap.
                            if (System.currentTimeMillis() - gestureStartTime > 80) {
                                if (Math.abs(span - initialSpan) > 15) {
                                    isScaling = true;
                                } else {
                                    // After this, later moves go to onPan with the center delta
                                    // instead of to onScale.
                                    if (gestureMode == GestureMode.ScaleAndDrag) {
                                        isDragging = true;
                                    }
                                    return false;
                                }
                            } else if (Math.abs(dx) > 0.01 || Math.abs(dy) > 0.01) {
                                isMoved = true;
                                return false;
                            } else {
                                return false;
                            }
                        }
                        listener.onScale(scaleFactor);
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onGestureEnd fires only if scaling had started, so drags and taps end without
                // it. isMoved is left as is and cleared at the next two-finger down.
                // ACTION_POINTER_UP is not handled, so once one of two fingers lifts, pointerCount
                // is 1 and moves are ignored until ACTION_UP.
                if (isPointerDown && isScaling) {
                    listener.onGestureEnd();
                }
                handler.removeCallbacks(tapRunnable);
                isPointerDown = false;
                isScaling = false;
                isTapped = false;
                isDragging = false;
                return false;
            default:
                return false;
        }
    }

    public void setGestureMode(GestureMode gestureMode) {
        this.gestureMode = gestureMode;
    }

    public interface GestureListener {
        boolean onScale(float scaleFactor);

        boolean canStartTap();

        void onGestureEnd();

        void onPan(float dx, float dy);
    }

    public enum GestureMode {
        ScaleOnly,
        ScaleAndTap,
        ScaleAndDrag
    }
}
