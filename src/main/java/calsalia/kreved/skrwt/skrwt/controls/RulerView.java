/*
 * Draws a horizontally scrolling ruler and turns drags, flings, double taps and edge taps into a
 * position in ruler units, clamped to plus or minus 10·length. Each input path updates position,
 * calls invalidate so onDraw repaints, and calls scheduleRedraw, which posts one listener callback
 * carrying position divided by 20·length. The paths are the gesture listener, the fling's
 * self-reposting runnable, the animator through setPosition, and edge taps. onDraw puts the zero
 * mark at the view center shifted by -position·unit pixels. It then draws ten-unit blocks left and
 * right of that mark until they leave the screen.
 */
package calsalia.kreved.skrwt.skrwt.controls;

import calsalia.kreved.skrwt.skrwt.R;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;

public final class RulerView extends View {

    /**
     * Holds no members; the private constructor makes this field the only instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Called through the handler after a batch of position changes, with the normalized value
     * computed in redrawRunnable.
     */
    public interface Listener {
        void onPositionChanged(float position);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging left increases position
            // and moves the zero mark left with the finger; dividing by unit turns pixels into
            // units.
            position += toUnits(distanceX);
            // With length 20 the allowed range is -200 to 200 units; the int bounds widen to
            // float.
            position = clamp(position, -length * 10, length * 10);
            invalidate();
            scheduleRedraw();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap away from the edges animates the ruler back to zero
            if (e.getX() > getWidth() * 0.1 && e.getX() < getWidth() * 0.9) {
                // The property name "Position" makes ObjectAnimator call setPosition, animating
                // from the current value to 0 over 1.5 seconds and slowing towards the end.
                animator = ObjectAnimator.ofFloat(RulerView.this, "Position", new float[]{position, 0f});
                animator.setDuration((long) 1500);
                animator.setInterpolator(new DecelerateInterpolator(2f));
                animator.start();
                return true;
            }
            // Near the edges no animation starts; handleTouchUp, called on each ACTION_UP, nudges
            // the ruler instead.
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Dividing by the display density turns pixels per second into density-independent
            // units, then the result is capped at plus or minus 1800; for example 3000 px/s at
            // density 2 becomes 1500.
            float velocityInDPI = Math.max(-1800, Math.min(1800, velocityX / getContext().getResources().getDisplayMetrics().density));
            // The fling runs in pixel space from the current position, truncated to whole pixels.
            // Velocity is negated because position grows when the finger moves left. The x bounds
            // keep the result within plus or minus 10·length units, and y stays at 0.
            scroller.fling(
                    (int) toPixels(position),
                    0,
                    (int) -velocityInDPI,
                    0,
                    (int) toPixels(-10 * length),
                    (int) toPixels(10 * length),
                    0, 0);
            // Each pass advances the scroller one step, copies its x back into position as units,
            // and reposts itself while computeScrollOffset reports the fling still running. A
            // touch force-finishes the scroller, which ends the loop at the isFinished check.
            post(new Runnable() {
                @Override
                public void run() {
                    if (scroller.isFinished()) {
                        return;
                    }

                    boolean ready = scroller.computeScrollOffset();
                    position = toUnits(scroller.getCurrX());

                    invalidate();
                    scheduleRedraw();

                    if (ready) {
                        post(this);
                    }
                }
            });
            return true;
        }
    }

    private final TypedArray attributes;
    /**
     * Null until the first double tap in the middle area, which is why cancelAnimator checks it.
     */
    private ObjectAnimator animator;
    private final int backgroundColor;
    private final int centerLineColor;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private final Handler handler;
    private final int majorTickColor;
    private final int minorTickColor;
    private final int redLineColor;

    private GestureDetectorCompat gestureDetector;
    private int height;
    /**
     * Optional; while null, position changes are only drawn.
     */
    private Listener listener;
    /**
     * Number of ten-unit blocks on each side of zero; it sets both the clamp range (10·length) and
     * the normalization divisor (20·length).
     */
    private int length;
    private int lineWidth;
    private Scroller scroller;
    private int textSize;

    private Paint centerPaint;
    private Paint majorTickPaint;
    private Paint minorTickPaint;

    /**
     * Offset in ruler units; positive values move the zero mark left of the view center.
     */
    private float position;
    private final Runnable redrawRunnable;
    private Paint orangeSeparatorPaint;
    private int middlePoint;
    private int redLineHeight;
    private int redLineSpaceHeight;
    private int grayFifthLineHeight;
    private int orangeLineHeight;
    private int grayLineHeight;
    private int whiteLineHeight;
    /**
     * Pixels per ruler unit, so a ten-unit block is 10·unit pixels wide.
     */
    private float unit;
    private String suffix;
    private int redLineWidth;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RulerView);
        attributes = array;

        unit = dimenToPixels(R.dimen.ruler_unit);

        // Indices follow the order of R.styleable.RulerView. The default length of 20 gives
        // twenty ten-unit blocks on each side.
        length = attributes.getInteger(2, 20);
        position = (attributes.getFloat(4, 0f));
        centerLineColor = attributes.getColor(5, 0xFFAE330B);
        redLineColor = attributes.getColor(3, 0xFFDC902A);
        // -1 has all bits set, which as a color is opaque white.
        majorTickColor = attributes.getColor(6, -1);
        minorTickColor = attributes.getColor(1, 0xFF555555);
        backgroundColor = attributes.getColor(0, 0xFF282929);

        height = dimenToPixels(R.dimen.ruler_height);
        redLineWidth = dimenToPixels(R.dimen.ruler_red_line_width);
        lineWidth = dimenToPixels(R.dimen.ruler_line_width);
        textSize = dimenToPixels(R.dimen.ruler_text_size);
        middlePoint = dimenToPixels(R.dimen.ruler_line_middle_point);
        redLineHeight = dimenToPixels(R.dimen.ruler_red_line_height);
        redLineSpaceHeight = dimenToPixels(R.dimen.ruler_red_line_space_height);
        whiteLineHeight = dimenToPixels(R.dimen.ruler_white_line_height);
        grayFifthLineHeight = dimenToPixels(R.dimen.ruler_gray_fifth_line_height);
        grayLineHeight = dimenToPixels(R.dimen.ruler_gray_line_height);
        orangeLineHeight = dimenToPixels(R.dimen.ruler_orange_line_height);

        Paint prevCenterPaint = new Paint();
        prevCenterPaint.setColor(centerLineColor);
        prevCenterPaint.setStrokeWidth(redLineWidth);
        prevCenterPaint.setAntiAlias(false);
        centerPaint = prevCenterPaint;

        Paint prevOrangeSeparatorPaint = new Paint();
        prevOrangeSeparatorPaint.setColor(redLineColor);
        prevOrangeSeparatorPaint.setStrokeWidth(redLineWidth);
        prevOrangeSeparatorPaint.setAntiAlias(false);
        orangeSeparatorPaint = prevOrangeSeparatorPaint;

        Paint prevMajorTickPaint = new Paint();
        prevMajorTickPaint.setColor(majorTickColor);
        prevMajorTickPaint.setStrokeWidth(lineWidth);
        prevMajorTickPaint.setAntiAlias(false);
        majorTickPaint = prevMajorTickPaint;

        Paint prevMinorTickPaint = new Paint();
        prevMinorTickPaint.setColor(minorTickColor);
        prevMinorTickPaint.setStrokeWidth(lineWidth);
        prevMinorTickPaint.setAntiAlias(false);
        minorTickPaint = prevMinorTickPaint;

        handler = new Handler();
        // Reports the position normalized to the full ruler range
        redrawRunnable = new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    Listener listener = RulerView.this.listener;
                    // Dividing by 20·length maps the clamp range onto -0.5 to 0.5; with length 20,
                    // position 100 reports 0.25.
                    listener.onPositionChanged(position / (length * 20.0f));
                }
            }
        };

        // All attributes have been read by now; after recycling, the attributes field must not be
        // read again.
        attributes.recycle();
        // Must run after the paints are created, because it sets the typeface on majorTickPaint.
        initScroller();
    }

    private final void cancelAnimator() {
        ObjectAnimator prevAnimator = animator;
        if (prevAnimator != null) {
            prevAnimator.cancel();
        }
    }

    private float clamp(float value, float low, float high) {
        return Math.min(high, Math.max(low, value));
    }

    /**
     * Draws the half left of the zero mark at startFromX, where block i starts 10·i units further
     * left. The loop stops at the first block whose start lies off the left edge. Inside a block,
     * indices 0 to 10 step one unit left; x below 0 ends the block, and x at or past the width is
     * skipped.
     */
    private final void drawMajorTicks(Canvas canvas, float startFromX, int canvasWidth) {
        int tickIndex = 0;
        for (int count = length; tickIndex < count; ++tickIndex) {
            float nextStartX = startFromX - ((unit * 10f) * tickIndex);
            // The label is drawn before the off-screen test, so the first block starting past the
            // left edge still gets its label, which may show partly.
            drawEdgeLabels(canvas, tickIndex, nextStartX, startFromX, true);
            if (nextStartX < 0) {
                return;
            }
            int index = 0;
            // Index 10 of one block lands on index 0 of the next, so each block boundary is drawn
            // twice in the same major style.
            while (index <= 10) {
                float nextX = nextStartX - (unit * index);
                if (nextX < 0) {
                    break;
                } else {
                    if (nextX < canvasWidth) {
                        drawTick(canvas, index, nextX);
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Indices 0 and 10 use the major paint and white line height, and 5 uses the minor paint with
     * the fifth-line height. Other indices get the shortest gray line, and every tick is centered
     * vertically on middlePoint.
     */
    private final void drawTick(Canvas canvas, int tickIndex, float x) {
        Paint paintToUse;
        float topY;
        float bottomY;
        boolean isBigTick = ((tickIndex) % 5) == 0;
        if (((tickIndex) % 10 == 0 ? 1 : 0) != 0) {
            paintToUse = majorTickPaint;
            topY = middlePoint - (whiteLineHeight / 2f);
            bottomY = middlePoint + (whiteLineHeight / 2f);
        } else if (isBigTick) {
            paintToUse = minorTickPaint;
            topY = middlePoint - (grayFifthLineHeight / 2f);
            bottomY = middlePoint + (grayFifthLineHeight / 2f);
        } else {
            paintToUse = minorTickPaint;
            topY = middlePoint - (grayLineHeight / 2f);
            bottomY = middlePoint + (grayLineHeight / 2f);
        }
        canvas.drawLine(x, topY, x, bottomY, paintToUse);
    }

    private final void drawSeparator(Canvas canvas, float x) {
        // Starts below the bottom end of the center line plus a gap and runs orangeLineHeight
        // further down, at the zero mark.
        float startPoint = (middlePoint + redLineHeight / 2f) + redLineSpaceHeight;
        canvas.drawLine(x, startPoint + orangeLineHeight, x, startPoint, orangeSeparatorPaint);
    }

    private final void drawCenterLine(Canvas canvas, float centerX) {
        // Fixed at the view center, so the ticks scroll past it.
        canvas.drawLine(centerX, middlePoint - redLineHeight / 2f, centerX, middlePoint + redLineHeight / 2f, centerPaint);
    }

    /**
     * Mirrors drawMajorTicks for the right half: blocks step right from startX, drawing stops past
     * canvasWidth, and ticks at x 0 or less are skipped.
     */
    private final void drawMinorTicksRight(Canvas canvas, float startX, int canvasWidth) {
        int tickIndex = 0;
        for (int count = length; tickIndex < count; ++tickIndex) {
            float nextStartX = startX + (unit * 10.0f) * tickIndex;
            drawEdgeLabels(canvas, tickIndex, nextStartX, startX, false);
            if (nextStartX > canvasWidth) {
                return;
            }
            int index = 0;
            while (index <= 10) {
                float nextX = (unit * index) + nextStartX;
                if (nextX > canvasWidth) {
                    break;
                } else {
                    if (nextX > 0) {
                        drawTick(canvas, index, nextX);
                    }
                    ++index;
                }
            }
        }
    }

    private final void drawLabel(Canvas canvas, int value, float x) {
        String str = String.valueOf(value);
        if (suffix != null) {
            str = str + suffix;
        }
        // measureText returns the label's width, used to center the text on x; the baseline sits
        // at the bottom end of the separator.
        float textSize = majorTickPaint.measureText(str);
        // Anti-aliasing is on only while text is drawn and off again afterwards, so tick lines
        // drawn with this paint stay aliased.
        majorTickPaint.setAntiAlias(true);
        canvas.drawText(str, x - (textSize / 2), (middlePoint + redLineHeight / 2f) + redLineSpaceHeight + orangeLineHeight, majorTickPaint);
        majorTickPaint.setAntiAlias(false);
    }

    /**
     * Reached by name from the double-tap ObjectAnimator, so its name, float parameter and public
     * access must stay.
     */
    @SuppressLint("AnimatorKeep")
    public final void setPosition(float pos) {
        // Stored as given, without clamping.
        position = pos;
        invalidate();
        scheduleRedraw();
    }

    // Labels every ten-unit mark except zero; the last mark also gets the ruler's end value
    private final void drawEdgeLabels(Canvas canvas, int index, float x, float startPoint, boolean isLeft) {
        // With length 20, left-side index 3 draws "-3" at its block start. Index 19 also draws
        // "-20" 200 units left of the zero mark, a block the loop never reaches. Any suffix is
        // appended to both.
        float sign = isLeft ? -10f : 10f;
        int lowValue = isLeft ? -index : index;
        int maxValue = isLeft ? -length : length;
        int needDrawMax = 0;
        boolean needDrawNum = index != 0;
        if (needDrawNum && (index == length - 1 ? 1 : 0) != 0) {
            needDrawMax = 1;
        }
        if (needDrawNum) {
            drawLabel(canvas, lowValue, x);
        }
        if (needDrawMax != 0) {
            drawLabel(canvas, maxValue, startPoint + ((sign * unit) * length));
        }
    }

    private int dimenToPixels(int id) {
        Context context = getContext();
        // getDimensionPixelSize returns a whole number of pixels, so unit and all heights are
        // integers.
        return context.getResources().getDimensionPixelSize(id);
    }

    private void initScroller() {
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        scroller = new Scroller(getContext(), null, true);
        scroller.setFriction(0.004f);
        animator = null;
        // In edit mode the font asset is not loaded and the paint keeps its default typeface.
        if (isInEditMode()) {
            return;
        }
        Context context = getContext();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        majorTickPaint.setTypeface(typeface);
    }

    private final void scheduleRedraw() {
        // Removing the pending runnable first collapses several changes in one looper pass into a
        // single listener call that reads the latest position.
        handler.removeCallbacks(redrawRunnable);
        handler.post(redrawRunnable);
    }

    // A tap near either edge nudges the ruler by half a unit in that direction
    private void handleTouchUp(MotionEvent event) {
        // Runs on every ACTION_UP, including the end of a drag, so an up in the outer 10% nudges
        // by half a unit; with width 1000, x above 900 adds 0.5.
        if (event.getX() > getWidth() * 0.9) {
            position += 0.5f;
        } else if (event.getX() < getWidth() * 0.1) {
            position -= 0.5f;
        }
        // Keeps the nudged value inside plus or minus 10·length.
        position = clamp(position, -length * 10, length * 10);
        invalidate();
        scheduleRedraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        int canvasWidth = getWidth();
        float centerX = canvasWidth / 2f;
        majorTickPaint.setTextSize(textSize);
        // Example: width 1000, unit 10 px and position 20 give startX = 500 - 200 = 300, so the
        // zero mark is 300 px from the left.
        float startX = toPixels(-position) + centerX;
        // Each half is drawn only when the zero mark has not passed that half's far edge.
        if (startX > 0) {
            drawMajorTicks(canvas, startX, canvasWidth);
        }
        if (startX < canvasWidth) {
            drawMinorTicksRight(canvas, startX, canvasWidth);
        }
        drawCenterLine(canvas, centerX);
        // The separator follows the zero mark, unlike the fixed center line.
        drawSeparator(canvas, startX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width measured from the parent's spec and forces the height to the
        // ruler_height dimension.
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops a running fling; the fling runnable then sees isFinished and stops
        // reposting.
        scroller.forceFinished(true);
        switch (event.getActionMasked()) {
            // A down also stops a running double-tap animation.
            case MotionEvent.ACTION_DOWN: {
                cancelAnimator();
                break;
            }
            case MotionEvent.ACTION_UP: {
                handleTouchUp(event);
                break;
            }
        }
        GestureDetectorCompat detector = gestureDetector;
        detector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    public final void setLength(int rulerLength) {
        // Only stores the value; the current position is not re-clamped and no redraw is requested
        // until the next change.
        this.length = rulerLength;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setPositionNormalized(float position) {
        // Inverse of the listener's normalization: 0.25 with length 20 becomes position 100, and
        // like setPosition it does not clamp.
        setPosition(position * length * 20.0f);
    }

    public final void setSuffix(String str) {
        this.suffix = str;
    }

    private float toPixels(float f) {
        return f * unit;
    }

    private float toUnits(float f) {
        return f / unit;
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
