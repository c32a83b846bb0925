/*
 * Lets the user move quad corners by touch. The area between the renderer's top and bottom insets
 * is split into a 3x3 grid, and the cell under each finger picks which corners are active. Moves
 * go to FourPointSurface as drags, plus scale and rotation when two fingers are down. Cells are
 * captured when fingers land, and mActiveCorners is rebuilt from them on every move until
 * mActionFinished ends the gesture.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.util.Log;
import android.view.MotionEvent;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static java.lang.Math.hypot;

public class TouchControlDetector {
    private float mPrevX0;
    private float mPrevY0;
    private float mPrevX1;
    private float mPrevY1;
    private FourPointSurface mSurface;
    private boolean mActionFinished = true;
    /**
     * Cells captured when the first and second fingers landed; they stay fixed for the rest of the
     * gesture.
     */
    private ActiveField mFirstField = null;
    private ActiveField mSecondField = null;
    /**
     * The same array is passed to every surface callback and rewritten on the next move, so a
     * receiver that keeps it sees later changes.
     */
    private boolean[] mActiveCorners = new boolean[]{false, false, false, false};

    public TouchControlDetector(FourPointSurface surface) {
        mSurface = surface;
    }

    private ActiveField fieldForPoint(int x, int y) {
        // Column is x divided by a third of the width, using integer division. A width below 3
        // divides by zero and throws ArithmeticException.
        int hDetect = x / (mSurface.getWidth() / 3);
        int vDetect = y - FourPointRenderer.topInset;
        int height = mSurface.getHeight() - FourPointRenderer.bottomInset - FourPointRenderer.topInset;
        // Rows split the inset-adjusted height at 38.3% and 61.7%, so a height of 1000 ends the
        // rows at 383 and 617. A touch above the top inset counts as row 0, and one below the
        // bottom inset as row 2.
        if (vDetect < height * 0.383) vDetect = 0;
        else if (vDetect < height * 0.617) vDetect = 1;
        else vDetect = 2;
        // When the width isn't a multiple of 3, the last pixels give column 3. For example, width
        // 1000 makes columns 333 wide, and x 999 gives 3, which is clamped here to 2.
        if (hDetect > 2) hDetect = 2;

        // Relies on ActiveField's row-major order: row 1, column 2 gives index 5, which is Right.
        ActiveField field = ActiveField.values()[3 * vDetect + hDetect];

        return field;
    }

    private void log(String format, Object... args) {
        Log.d("AAA", String.format(format, args));
    }

    /**
     * Needed before each recompute because setActiveCorners only ever sets flags and never clears
     * them.
     */
    private void resetActiveCorners() {
        mActiveCorners[0] = false;
        mActiveCorners[1] = false;
        mActiveCorners[2] = false;
        mActiveCorners[3] = false;
    }

    /**
     * Corner indices follow CornerFlags: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private void setActiveCorners(ActiveField field) {
        switch (field) {
            case TopLeft:
                mActiveCorners[0] = true;
                break;
            case Top:
                mActiveCorners[0] = true;
                mActiveCorners[1] = true;
                break;
            case TopRight:
                mActiveCorners[1] = true;
                break;
            case Left:
                mActiveCorners[0] = true;
                mActiveCorners[2] = true;
                break;
            case Center:
                mActiveCorners[0] = true;
                mActiveCorners[1] = true;
                mActiveCorners[2] = true;
                mActiveCorners[3] = true;
                break;
            case Right:
                mActiveCorners[1] = true;
                mActiveCorners[3] = true;
                break;
            case BottomLeft:
                mActiveCorners[2] = true;
                break;
            case Bottom:
                mActiveCorners[2] = true;
                mActiveCorners[3] = true;
                break;
            case BottomRight:
                mActiveCorners[3] = true;
                break;
        }
    }

    /**
     * Equal cells, or Center paired with another cell, use the single non-Center cell. Opposite
     * corners select all four. A corner paired with the middle cell of the far side selects that
     * corner's row or column: TopLeft with Right gives Top, and TopLeft with Bottom gives Left.
     * Any other pair is the union, e.g. TopLeft with BottomLeft gives indices 0 and 2, and Top
     * with Bottom gives all four.
     */
    private void setActiveCorners(ActiveField field1, ActiveField field2) {
        if (field1 == field2) setActiveCorners(field1);
        else if (field1 == ActiveField.Center) setActiveCorners(field2);
        else if (field2 == ActiveField.Center) setActiveCorners(field1);
        else if (field1 == ActiveField.TopLeft && field2 == ActiveField.BottomRight
                || field2 == ActiveField.TopLeft && field1 == ActiveField.BottomRight
                || field1 == ActiveField.TopRight && field2 == ActiveField.BottomLeft
                || field2 == ActiveField.TopRight && field1 == ActiveField.BottomLeft)
            setActiveCorners(ActiveField.Center);
        else if (field1 == ActiveField.TopLeft && field2 == ActiveField.Right
                || field2 == ActiveField.TopLeft && field1 == ActiveField.Right
                || field1 == ActiveField.TopRight && field2 == ActiveField.Left
                || field2 == ActiveField.TopRight && field1 == ActiveField.Left)
            setActiveCorners(ActiveField.Top);

        else if (field1 == ActiveField.BottomLeft && field2 == ActiveField.Right
                || field2 == ActiveField.BottomLeft && field1 == ActiveField.Right
                || field1 == ActiveField.BottomRight && field2 == ActiveField.Left
                || field2 == ActiveField.BottomRight && field1 == ActiveField.Left)
            setActiveCorners(ActiveField.Bottom);

        else if (field1 == ActiveField.TopLeft && field2 == ActiveField.Bottom
                || field2 == ActiveField.TopLeft && field1 == ActiveField.Bottom
                || field1 == ActiveField.BottomLeft && field2 == ActiveField.Top
                || field2 == ActiveField.BottomLeft && field1 == ActiveField.Top)
            setActiveCorners(ActiveField.Left);

        else if (field1 == ActiveField.TopRight && field2 == ActiveField.Bottom
                || field2 == ActiveField.TopRight && field1 == ActiveField.Bottom
                || field1 == ActiveField.BottomRight && field2 == ActiveField.Top
                || field2 == ActiveField.BottomRight && field1 == ActiveField.Top)
            setActiveCorners(ActiveField.Right);
        else {
            setActiveCorners(field1);
            setActiveCorners(field2);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        switch (event.getActionMasked()) {
            case ACTION_DOWN:
                mActionFinished = false;
                mFirstField = fieldForPoint((int) event.getX(), (int) event.getY());
                mPrevX0 = event.getX();
                mPrevY0 = event.getY();
                break;
            case ACTION_UP:
                mActionFinished = true;
                break;
            case ACTION_POINTER_UP:
                // Only the first pointer lifting ends the gesture. If the second lifts, one-finger
                // moves continue from the first finger's position, which the two-finger branch
                // kept current.
                if (pointerIndex == 0) mActionFinished = true;
                break;
            case ACTION_POINTER_DOWN:
                // Only a second pointer is tracked. A third is ignored here, and moves with three
                // or more pointers match neither branch below.
                if (pointerCount == 2) {
                    mSecondField = fieldForPoint((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                    mPrevX1 = event.getX(pointerIndex);
                    mPrevY1 = event.getY(pointerIndex);
                }
                break;

            case ACTION_MOVE:
                // After ACTION_UP or the first pointer lifting, moves are ignored until the next
                // ACTION_DOWN.
                if (mActionFinished) break;
                if (pointerCount == 1) {
                    resetActiveCorners();
                    // One finger always uses the field where the first finger landed. Unlike
                    // TouchGestureDetector, there is no start delay or pixel threshold.
                    setActiveCorners(mFirstField);
                    float diffX = event.getX() - mPrevX0;
                    float diffY = event.getY() - mPrevY0;
                    mSurface.onCornersDragged(diffX, diffY, mActiveCorners, pointerCount);

                    mPrevX0 = event.getX();
                    mPrevY0 = event.getY();
                } else if (pointerCount == 2) {
                    float curX0 = event.getX(0);
                    float curY0 = event.getY(0);
                    float curX1 = event.getX(1);
                    float curY1 = event.getY(1);

                    float prevAvgX = (mPrevX0 + mPrevX1) * 0.5f;
                    float prevAvgY = (mPrevY0 + mPrevY1) * 0.5f;

                    // Current over previous finger spacing: 150 px now against 100 px before gives
                    // 1.5. A previous spacing of zero yields infinity or NaN in float division.
                    float scaleCoeff = (float) hypot(curX0 - curX1, curY0 - curY1) / (float) hypot(mPrevX0 - mPrevX1, mPrevY0 - mPrevY1);
                    float angle = TouchGestureDetector.angleBetween(curX1 - curX0, curY1 - curY0, mPrevX1 - mPrevX0, mPrevY1 - mPrevY0);
                    resetActiveCorners();
                    // Corners are recomputed on every move from the two stored fields.
                    // onCornersMoved runs before onCornersDragged for the same event.
                    setActiveCorners(mFirstField, mSecondField);
                    mSurface.onCornersMoved(scaleCoeff, angle, mActiveCorners);

                    // Midpoint shift, e.g. fingers moving from (0,0),(100,0) to (10,0),(110,0)
                    // give diffX 10.
                    float diffX = (curX0 + curX1) * 0.5f - prevAvgX;
                    float diffY = (curY0 + curY1) * 0.5f - prevAvgY;
                    mSurface.onCornersDragged(diffX, diffY, mActiveCorners, pointerCount);
                    mPrevX0 = curX0;
                    mPrevY0 = curY0;
                    mPrevX1 = curX1;
                    mPrevY1 = curY1;


                }
                break;
        }
        return true;
    }


    /**
     * Declared row by row, top to bottom and left to right. fieldForPoint indexes values() by this
     * order, so reordering changes which corners a touch selects.
     */
    private enum ActiveField {
        TopLeft,
        Top,
        TopRight,
        Left,
        Center,
        Right,
        BottomLeft,
        Bottom,
        BottomRight
    }
}
