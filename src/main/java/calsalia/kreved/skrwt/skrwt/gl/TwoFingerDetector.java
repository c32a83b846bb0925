/*
 * Classifies a two-finger touch gesture as a tap, a pinch scale or a two-finger drag, and reports
 * it to TwoFingerListener. When the second finger lands, it records the finger distance and
 * midpoint and, in ScaleAndTap mode, posts a delayed tap check. Move events choose scale or drag
 * once DETECT_SCALE_TIME has passed, and that choice holds until ACTION_UP clears all state.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.os.Handler;
import android.view.MotionEvent;

public class TwoFingerDetector {

    private static final int DETECT_TAP_TIME = 300;
    public static final int DETECT_SCALE_TIME = 80;
    /**
     * Measured in the event's coordinate units.
     */
    public static final int SCALE_THRESHOLD = 15;

    private boolean mDragEvent = false;
    private boolean mScaleEvent = false;
    private boolean mTapEvent = false;
    private float mLastX;
    private float mLastY;
    private float mLastScaleDistance;
    private float mInitialScaleDistance;
    /**
     * A pending tap check does nothing once this is false.
     */
    private boolean mEventStarted = false;
    private boolean mMovedSinceStarted = false;
    private TwoFingerType mType = TwoFingerType.ScaleAndTap;
    private long mBeginTime = 0;

    /**
     * Built without a Looper argument, the Handler binds to the constructing thread, so the tap
     * check runs there.
     */
    private Handler mHandler = new Handler();
    private Runnable mTapRunnable = new Runnable() {
        @Override
        public void run() {
            // The tap counts only while the gesture is active, with no early motion and no pinch
            // detected.
            if (mEventStarted && !mMovedSinceStarted && !mScaleEvent) {
                // A true return stops move handling until the fingers lift.
                if (mListener.onTwoFingerTap()) {
                    mTapEvent = true;
                }
            }
        }
    };
    private TwoFingerListener mListener;

    public TwoFingerDetector(TwoFingerListener listener) {
        mListener = listener;
    }

    public boolean isDragging() {
        return mDragEvent;
    }

    public boolean isScaling() {
        return mScaleEvent;
    }

    /**
     * Returns true only for ACTION_POINTER_DOWN.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        int pointerCount = motionEvent.getPointerCount();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a pointer landing that brings the count to exactly two starts or restarts a
                // gesture; a third pointer changes nothing.
                if (pointerCount == 2) {
                    mInitialScaleDistance = (float)Math.hypot(motionEvent.getX(0) - motionEvent.getX(1),
                            motionEvent.getY(0) - motionEvent.getY(1));
                    mLastScaleDistance = mInitialScaleDistance;
                    mEventStarted = true;
                    mMovedSinceStarted = false;
                    mBeginTime = System.currentTimeMillis();
                    mLastX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
                    mLastY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
                    if (mType == TwoFingerType.ScaleAndTap) {
                        // Removing first keeps at most one pending check, so an earlier landing's
                        // check cannot fire on this gesture's timing.
                        mHandler.removeCallbacks(mTapRunnable);
                        mHandler.postDelayed(mTapRunnable, DETECT_TAP_TIME);
                    }
                }
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // onScaleEnd only follows a detected scale.
                if (mEventStarted && mScaleEvent) {
                    //On scale end...
                    mListener.onScaleEnd();
                }
                mEventStarted = false;
                mDragEvent = false;
                mTapEvent = false;
                mScaleEvent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Reads only pointers 0 and 1.
                if (!mTapEvent && mEventStarted && pointerCount > 1) {
                    float newX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
                    float newY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
                    float dx = newX - mLastX;
                    float dy = newY - mLastY;
                    mLastX = newX;
                    mLastY = newY;
                    float distance = (float) Math.hypot(motionEvent.getX(0) - motionEvent.getX(1),
                            motionEvent.getY(0) - motionEvent.getY(1));
                    // This is the ratio to the previous move, not to the start: distances 200, 220
                    // and 231 give 1.1 and then 1.05.
                    float scale = distance/mLastScaleDistance;
                    mLastScaleDistance = distance;
                    if (mDragEvent) {
                        mListener.onTwoFingerDrag(dx, dy);
                    } else {
                        if (mScaleEvent) {
                            mListener.onScale(scale);
                        } else if (System.currentTimeMillis() - mBeginTime > DETECT_SCALE_TIME){
                            if (Math.abs(distance - mInitialScaleDistance) > SCALE_THRESHOLD) {
                                //Detect scale...
                                mScaleEvent = true;
                                mListener.onScale(scale);
                            } else if (mType == TwoFingerType.ScaleAndDrag){
                                //Detect drag...
                                mDragEvent = true;
                            }
                        } else if (Math.abs(dx) > 0.01 || Math.abs(dy) > 0.01) {
                            //user started swiping, not doing two fingers tap...
                            mMovedSinceStarted = true;
                        }
                    }
                }
                break;
        }
        return handled;
    }

    public void setType(TwoFingerType type) {
        mType = type;
    }

    /**
     * ScaleOnly neither posts a tap check nor starts a drag.
     */
    public enum TwoFingerType {
        ScaleOnly,
        ScaleAndTap,
        ScaleAndDrag
    }

    /**
     * onTwoFingerTap is called from the Handler; the other callbacks are called from inside
     * onTouchEvent.
     */
    public interface TwoFingerListener {
        /**
         * Called when 2 finger is dragged at the screen with 2 fingers
         * Only when twoFingerType is ScaleAndDrag is set
         */
        void onTwoFingerDrag(float dx, float dy);

        /**
         * Called when user pinch-zoom-ed at the screen.
         * @param scale scaleFactor, where 1.0f is currentState
         * @return true if scale is possible at the point
         */
        boolean onScale(float scale);

        /**
         * Called when user stopped pinching at the screen
         */
        void onScaleEnd();

        /**
         * Called when user tapped at the screen with two fingers.
         * @return if the tap was handled
         */
        boolean onTwoFingerTap();
    }

}
