/*
 * Turns a single drag into stretch calls for one side of the surface. ACTION_DOWN stores the touch
 * point and time. The first move more than 60 ms later locks a direction, chosen by the dominant
 * axis and by which half of the surface the touch started in. Later moves send half of the signed
 * movement since the previous event to the matching listener method. ACTION_UP clears the
 * direction, and the previous-point fields carry state from one event to the next.
 */
package calsalia.kreved.skrwt.skrwt.mrrw;

import android.view.MotionEvent;

public class StretchGestureDetector {
    private MRRWGLSurface mMRRWGLSurface;
    private StretchGestureDetectorListener mListener;
    private MovementDirection mCurrentDirection;
    private float mPrevX;
    private float mPrevY;
    private long mTouchStart;

    public StretchGestureDetector(MRRWGLSurface mrrwglSurface, StretchGestureDetectorListener listener) {
        this.mMRRWGLSurface = mrrwglSurface;
        this.mListener = listener;
    }

    /**
     * With no listener every event is ignored; the listener is set only in the constructor.
     */
    public void onTouchEvent(MotionEvent e) {
        if (mListener == null)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mCurrentDirection = MovementDirection.None;
                mPrevX = e.getX();
                mPrevY = e.getY();
                mTouchStart = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                mCurrentDirection = MovementDirection.None;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mCurrentDirection == MovementDirection.None) {
                    // Moves within 60 ms of the press are skipped without updating the previous
                    // point, so the direction test measures from the press point.
                    if (System.currentTimeMillis() - mTouchStart > 60) {
                        float dx = Math.abs(e.getX() - mPrevX);
                        float dy = Math.abs(e.getY() - mPrevY);
                        if (dx == 0 && dy == 0)
                            break;
                        // Horizontal wins only when strictly larger, so dx 5 and dy 5 take the
                        // vertical branch. A start x past half the surface width picks Right,
                        // otherwise Left. A start y greater than getCenterY() picks Top, otherwise
                        // Bottom.
                        if (dx > dy) {
                            if (mPrevX > mMRRWGLSurface.getWidth() / 2) {
                                mCurrentDirection = MovementDirection.Right;
                            } else {
                                mCurrentDirection = MovementDirection.Left;
                            }
                        } else {
                            if (mPrevY > mMRRWGLSurface.getCenterY()) {
                                mCurrentDirection = MovementDirection.Top;
                            } else {
                                mCurrentDirection = MovementDirection.Bottom;
                            }
                        }
                        // Resets the reference point so the movement used to choose the direction
                        // is not also reported as stretch.
                        mPrevX = e.getX();
                        mPrevY = e.getY();
                    }
                    break;
                }

                // Halves the signed deltas: moving from x 100 to 120 in Left mode calls
                // onStretchLeft(10). Left and Right get only dx; Top and Bottom get only dy.
                float dx = (e.getX() - mPrevX);
                float dy = e.getY() - mPrevY;
                dx = dx * 0.5f;
                dy = dy * 0.5f;
                switch (mCurrentDirection) {
                    case Left: {
                        mListener.onStretchLeft(dx);
                        break;
                    }
                    case Right: {
                        mListener.onStretchRight(dx);
                        break;
                    }
                    case Top: {
                        mListener.onStretchTop(dy);
                        break;
                    }
                    case Bottom: {
                        mListener.onStretchBottom(dy);
                        break;
                    }
                }
                mPrevX = e.getX();
                mPrevY = e.getY();
                break;
            }
        }
    }

    public interface StretchGestureDetectorListener {
        void onStretchLeft(float delta);

        void onStretchRight(float delta);

        void onStretchTop(float delta);

        void onStretchBottom(float delta);
    }
    private enum MovementDirection {
        None, Left, Right, Top, Bottom
    }

}
