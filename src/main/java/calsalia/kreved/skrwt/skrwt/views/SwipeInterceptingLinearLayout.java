/*
 * A LinearLayout that takes the touch stream away from its children once a gesture travels
 * horizontally beyond touchSlop. ACTION_DOWN records the start x and clears swiping. ACTION_MOVE
 * sets swiping once the distance exceeds the slop, and intercepting keeps returning true until the
 * next UP or DOWN resets it. firstTouch is set to true on each DOWN and otherwise changes only
 * through its setter.
 */
package calsalia.kreved.skrwt.skrwt.views;

import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

public final class SwipeInterceptingLinearLayout extends LinearLayout {
    private boolean firstTouch = true;
    private float startX;
    private boolean swiping;
    /**
     * The 30 dp threshold is converted to pixels once. Field initializers run after the super
     * constructor, so the view's context is already available here.
     */
    private final int touchSlop = ViewUtilsKt.viewDpToPx(this, 30);

    public SwipeInterceptingLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final boolean getFirstTouch() {
        return this.firstTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "ev");
        // Only horizontal travel is measured.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.swiping = false;
                this.firstTouch = true;
                this.startX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_UP:
                this.swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with startX 100, touchSlop 79 and x 190, the distance 90 exceeds
                // 79, so this and every later MOVE of the gesture intercept.
                if (Math.abs(this.startX - motionEvent.getX()) > ((float) this.touchSlop)) {
                    this.swiping = true;
                }
                return this.swiping;
        }
        return false;
    }

    public final void setFirstTouch(boolean firstTouch) {
        this.firstTouch = firstTouch;
    }
}
