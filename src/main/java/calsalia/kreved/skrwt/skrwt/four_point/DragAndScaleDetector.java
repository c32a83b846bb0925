/*
 * Turns raw touch events into pan and pinch callbacks on a FourPointSurface. One finger yields
 * scroll deltas; two fingers yield a scale ratio, a rotation angle and the movement of their
 * midpoint. Previous pointer positions are kept between events. The mUpped flag makes the first
 * move after a finger lands or lifts only record a new baseline, so a change in pointer count
 * causes no jump.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.view.MotionEvent;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static java.lang.Math.atan2;
import static java.lang.Math.hypot;
import static java.lang.Math.toDegrees;

public class DragAndScaleDetector {
    /**
     * Milliseconds after ACTION_DOWN during which single-finger moves are ignored entirely,
     * including the baseline update.
     */
    public static final int TIME_DELAY = 120;

    private float mPrevX0;
    private float mPrevY0;
    private float mPrevX1;
    private float mPrevY1;
    private FourPointSurface mSurface;
    /**
     * True when the stored previous positions may belong to a different set of fingers; the next
     * move then re-baselines instead of reporting.
     */
    private boolean mUpped = false;
    private long mTouchStartedMs = 0;

    public DragAndScaleDetector(FourPointSurface surface) {
        mSurface = surface;
    }

    /**
     * Returns the direction of the second vector minus that of the first, in degrees and without
     * wrapping, so results lie between -360 and 360. Example: first (1,0) at 0° and second (0,1)
     * at 90° give 90. onTouchEvent passes the current vector first, so its angle is previous minus
     * current.
     */
    public static float angleBetweenLines(float fX, float fY, float sX, float sY) {
        float angle1 = (float) atan2(fY, fX);
        float angle2 = (float) atan2(sY, sX);

        float angleDiff = (float)toDegrees(angle2 - angle1);

        return angleDiff;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        switch (event.getActionMasked()) {
            case ACTION_DOWN:
                mPrevX0 = event.getX();
                mPrevY0 = event.getY();
                mUpped = true;
                mTouchStartedMs = System.currentTimeMillis();
                break;
            case ACTION_POINTER_DOWN:
                if (pointerCount == 2) {
                    mPrevX0 = event.getX(0);
                    mPrevY0 = event.getY(0);
                    mPrevX1 = event.getX(1);
                    mPrevY1 = event.getY(1);
                }
                break;
            case ACTION_POINTER_UP:
                mUpped = true;
                break;

            case ACTION_MOVE:
                if (pointerCount == 1) {
                    if (System.currentTimeMillis() - mTouchStartedMs > TIME_DELAY) {
                        if (!mUpped) {
                            float diffX = event.getX() - mPrevX0;
                            float diffY = event.getY() - mPrevY0;
                            // A step under one pixel on both axes sends no scroll, but the
                            // baseline below still advances.
                            if (Math.abs(diffX) >= 1 || Math.abs(diffY) >= 1)
                                mSurface.onScroll(diffX, diffY, pointerCount);
                        }
                        mPrevX0 = event.getX();
                        mPrevY0 = event.getY();
                        mUpped = false;
                    }
                } else if (pointerCount == 2) {
                    float curX0 = event.getX(0);
                    float curY0 = event.getY(0);
                    float curX1 = event.getX(1);
                    float curY1 = event.getY(1);

                    if (!mUpped) {
                        float prevAvgX = (mPrevX0 + mPrevX1) * 0.5f;
                        float prevAvgY = (mPrevY0 + mPrevY1) * 0.5f;

                        // Ratio of current to previous finger spacing, e.g. 150 px now over 100 px
                        // before gives 1.5. A previous spacing of zero makes the float division
                        // yield infinity or NaN rather than throw.
                        float scaleCoeff = (float) hypot(curX0 - curX1, curY0 - curY1) / (float) hypot(mPrevX0 - mPrevX1, mPrevY0 - mPrevY1);
                        float angle = DragAndScaleDetector.angleBetweenLines(curX1 - curX0, curY1 - curY0, mPrevX1 - mPrevX0, mPrevY1 - mPrevY0);
                        mSurface.onScale(scaleCoeff, angle);

                        // Midpoint shift: fingers moving from (0,0),(100,0) to (10,0),(110,0) give
                        // diffX 10 with a scale of 1.
                        float diffX = (curX0 + curX1) * 0.5f - prevAvgX;
                        float diffY = (curY0 + curY1) * 0.5f - prevAvgY;
                        mSurface.onScroll(diffX, diffY, pointerCount);
                    }
                    mPrevX0 = curX0;
                    mPrevY0 = curY0;
                    mPrevX1 = curX1;
                    mPrevY1 = curY1;
                    mUpped = false;
                }
                break;
        }
        return true;
    }
}
