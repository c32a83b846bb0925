/*
 * Fits an axis-aligned crop rectangle of a given aspect ratio inside a four-corner quad and draws
 * it with alpha blending. setBoundingQuad turns normalized quad corners into surface pixels in
 * mBoundingVertices. calculateRectangle centers a rectangle in that quad, shrinks it until it fits
 * and slides it toward one corner. improveAndApplyRectangle passes it to AutocropUtil again and
 * writes it, normalized, into mBuffer, which draw renders. applyToCropBounds and applyToVertices
 * size other geometry from the same rectangle's len and aspectRatio, so setBoundingQuad must run
 * before calculateRectangle, and draw needs a current GL context.
 */
package calsalia.kreved.skrwt.skrwt.debug;

import calsalia.kreved.skrwt.skrwt.Bars;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider;
import calsalia.kreved.skrwt.skrwt.gl.autocrop.AutocropUtil;
import calsalia.kreved.skrwt.skrwt.gl.autocrop.OptRectangle;
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils;
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil;

import android.graphics.Point;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DebugAutocropOverlay {

    /**
     * Crop bounds are shrunk to 98% of the fitted size, and applyToVertices divides its scale by
     * the same factor.
     */
    public static final float BORDER_FACTOR = 0.98f;

    private FloatBuffer mBuffer;
    /**
     * Quad corners as int x,y pairs in surface pixels, in the order top-left, top-right,
     * bottom-right, bottom-left that calculateRectangle reads them.
     */
    private int[] mBoundingVertices = new int[8];
    /**
     * Left unchanged whenever calculateRectangle finds no center inside the quad, so a failed pass
     * keeps the previous rectangle in use.
     */
    private OptRectangle mRectangle = new OptRectangle(0, 0);
    private int mProgram;
    private double mAspectRatio;
    private ISizeProvider mSurfaceSize;
    private boolean mRotated = false;

    public DebugAutocropOverlay(double aspectRatio, ISizeProvider sizeProvider) {
        mAspectRatio = aspectRatio;
        mSurfaceSize = sizeProvider;

        // -1 means no GL program yet; draw builds it on its first call.
        mProgram = -1;
        initBuffer();
        // Placeholder square spanning -0.2 to 0.2 on both axes until a real rectangle is applied.
        setRectangle(-0.2f, -0.2f, 0.2f, 0.2f);
    }

    private void initBuffer() {
        // Eight floats of four bytes each hold four x,y vertices; a direct, native-order buffer is
        // what glVertexAttribPointer reads in place.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());

        mBuffer = bb.asFloatBuffer();
        ((Buffer) mBuffer).position(0);
    }

    private void setOptRectangle(OptRectangle rectangle) {
        FloatPoint topLeft = rectangle.getPoint1();
        FloatPoint bottomRight = rectangle.getPoint3();

        // Divides pixel corners by the surface size, e.g. (540, 960) on a 1080 by 1920 surface
        // becomes (0.5, 0.5); point1 and point3 serve as opposite corners.
        setRectangle(topLeft.x / mSurfaceSize.getWidth(), topLeft.y / mSurfaceSize.getHeight(),
                     bottomRight.x / mSurfaceSize.getWidth(), bottomRight.y / mSurfaceSize.getHeight());
    }

    private void setRectangle(float l, float t, float r, float b) {
        ((Buffer) mBuffer).clear();
        // The order left-top, right-top, left-bottom, right-bottom is what the four-vertex
        // GL_TRIANGLE_STRIP in draw needs to cover the rectangle, and rewinding to 0 makes GL
        // start at the first vertex.
        BufferUtils.putAllToBuffer(mBuffer, l, t,
                r, t,
                l, b,
                r, b);
        ((Buffer) mBuffer).position(0);
    }

    public void applyToCropBounds(Bounds bounds) {
        float surfaceWidth = mSurfaceSize.getWidth();
        float surfaceHeight = mSurfaceSize.getHeight();

        float availableHeight = surfaceHeight - Bars.getBarSum();
        float croppedHeight;
        float croppedWidth;

        // Fills whichever axis the rectangle uses more of, where height is measured against the
        // space left after the bars. Example: 1080 by 1920 surface, bars 320 so 1600 available,
        // len 500, aspect 1: 0.463 against 0.3125 picks the else branch, giving 1080 by 1080, then
        // 1058.4 by 1058.4 after the border factor.
        if (mRectangle.len / surfaceWidth < mRectangle.len / mRectangle.aspectRatio / availableHeight) {
            croppedHeight = availableHeight;
            croppedWidth = croppedHeight * mRectangle.aspectRatio;
        } else {
            croppedWidth = surfaceWidth;
            croppedHeight = croppedWidth / mRectangle.aspectRatio;
        }

        croppedHeight *= BORDER_FACTOR;
        croppedWidth *= BORDER_FACTOR;

        // Bounds are centered on the whole surface, with bottom holding the smaller y. For the
        // example above this gives left 10.8, right 1069.2, bottom 430.8 and top 1489.2.
        bounds.left = surfaceWidth / 2.0f - croppedWidth / 2.0f;
        bounds.right = surfaceWidth / 2.0f + croppedWidth / 2.0f;
        bounds.bottom = surfaceHeight / 2.0f - croppedHeight / 2.0f;
        bounds.top = surfaceHeight / 2.0f + croppedHeight / 2.0f;
    }

    public void applyToVertices(float[] vertices, int offset) {
        if (mRectangle != null) {
            float scale0 = mRectangle.len / mSurfaceSize.getWidth(); //width
            float scale1 = mRectangle.len / mRectangle.aspectRatio / (mSurfaceSize.getHeight() - Bars.getBarSum()); //height

            // The larger of the width and height shares, divided by 0.98, becomes one uniform
            // scale; with the numbers above it is about 0.472. The rectangle center, normalized by
            // surface size, is the translation.
            float size = Math.max(scale0, scale1) / BORDER_FACTOR;

            CommonGLUtils.translateAndScale(vertices, offset,
                    size,
                    mRectangle.x / mSurfaceSize.getWidth(),
                    mRectangle.y / mSurfaceSize.getHeight());
        }
    }

    public void calculateRectangle() {
        FloatPoint tl = new FloatPoint(mBoundingVertices[0], mBoundingVertices[1]);
        FloatPoint tr = new FloatPoint(mBoundingVertices[2], mBoundingVertices[3]);
        FloatPoint br = new FloatPoint(mBoundingVertices[4], mBoundingVertices[5]);
        FloatPoint bl = new FloatPoint(mBoundingVertices[6], mBoundingVertices[7]);

        float topEdge = CommonGLUtils.distance(tl, tr);
        float bottomEdge = CommonGLUtils.distance(br, bl);
        float leftEdge = CommonGLUtils.distance(tl, bl);
        float rightEdge = CommonGLUtils.distance(tr, br);

        float verticalEdgesRatio = topEdge / bottomEdge;
        float horizontalEdgesRatio = leftEdge / rightEdge;

        // Folding each ratio into (0, 1] keeps only how unequal the pair is, e.g. top 400 and
        // bottom 500 give 0.8 either way round.
        verticalEdgesRatio = verticalEdgesRatio < 1 ? verticalEdgesRatio : 1 / verticalEdgesRatio; //scale ratios
        horizontalEdgesRatio = horizontalEdgesRatio < 1 ? horizontalEdgesRatio : 1 / horizontalEdgesRatio;

        //pick the corner the rectangle is moved towards
        FloatPoint longestPoint;
        double maxLength;
        // Picks the corner where the shorter of top/bottom meets the shorter of left/right; ties
        // go to the bottom or right side.
        if (topEdge < bottomEdge) {
            if (leftEdge < rightEdge) {
                longestPoint = tl;
            } else {
                longestPoint = tr;
            }
        } else {
            if (leftEdge < rightEdge) {
                longestPoint = bl;
            } else {
                longestPoint = br;
            }
        }

        // The more unequal pair limits the size: with top 400, bottom 500 and both sides 600, 0.8
        // < 1 gives maxLength 400; otherwise the shorter side edge times the aspect ratio is used.
        if (verticalEdgesRatio < horizontalEdgesRatio) {
            maxLength = Math.min(topEdge, bottomEdge);
        } else {
            maxLength = Math.min(leftEdge, rightEdge) * mAspectRatio;
        }

        // When rotated, the length is divided by the aspect ratio, e.g. 400 with aspect 1.5
        // becomes about 266.7.
        if (mRotated) {
            maxLength /= mAspectRatio;
        }

        // Half of maxLength is the starting len, truncated to int below, e.g. 400 gives 200.
        double realSize = maxLength / 2;

        Point centralPoint = AutocropUtil.getCentralPoint(mBoundingVertices);

        if (centralPoint != null) {
            FloatPoint centes = new FloatPoint(centralPoint.x, centralPoint.y);
            if (AutocropUtil.isInside(mBoundingVertices, centes)) {

                mRectangle = new OptRectangle(centralPoint);
                // When rotated, the inverse ratio is used, e.g. 1.5 becomes about 0.667.
                mRectangle.aspectRatio = (float) (mRotated ? 1 / mAspectRatio : mAspectRatio);
                mRectangle.len = (int) realSize;

                //now shrink rectangle till it fits the bounding polygon
                while (!AutocropUtil.isRectInside(mRectangle, mBoundingVertices)) {
                    // Shrinks len one unit per pass, so it ends at the largest whole value not
                    // above the start that AutocropUtil accepts.
                    mRectangle.len--;
                }

                // Finds the rectangle corner nearest longestPoint; only a strictly smaller
                // distance replaces the current choice, so on ties the earlier corner wins.
                FloatPoint closest = mRectangle.getPoint1();
                float minDist = closest.distTo(longestPoint);
                FloatPoint[] points = new FloatPoint[]{
                        mRectangle.getPoint2(),
                        mRectangle.getPoint3(),
                        mRectangle.getPoint4(),
                };

                for (FloatPoint point : points) {
                    float distTo = point.distTo(longestPoint);
                    if (distTo < minDist) {
                        minDist = distTo;
                        closest = point;
                    }
                }

                float deltaX = longestPoint.x - closest.x;
                float deltaY = longestPoint.y - closest.y;
                // Dividing by the larger delta component makes the dominant axis step length 1,
                // e.g. delta (30, -10) gives direction (1, -0.333).
                float dstFactor = Math.max(Math.abs(deltaX), Math.abs(deltaY));

                //move the rectangle towards the chosen corner
                AutocropUtil.moveTowards(mRectangle, mBoundingVertices, deltaX / dstFactor, deltaY / dstFactor);

            }
        }
    }

    public void draw() {

        if (mProgram == -1) {
            mProgram = GLProgramUtil.initializeProgram(R.raw.simple_vertex, R.raw.simple_blue_fragment, new int[0]);
        }


        // Binding framebuffer 0 targets the default framebuffer even if an offscreen one was bound
        // before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glUseProgram(mProgram);

        GLES20.glEnable( GLES20.GL_BLEND );
        // Mixes the overlay with what is already drawn using the source alpha.
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

        int aPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        // Two floats per vertex, tightly packed (stride 0), read straight from mBuffer.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, mBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public FloatPoint getAutocropPoint() {
        return mRectangle.getCentralPoint();
    }

    /**
     * Lets AutocropUtil adjust the rectangle against the quad, then writes the result into mBuffer
     * so the next draw shows it.
     */
    public void improveAndApplyRectangle() {
        AutocropUtil.increaseRectSize(mRectangle, mBoundingVertices);
        setOptRectangle(mRectangle);
    }

    /**
     * Only later calculateRectangle and setCropWindowCenter calls read it; the current rectangle
     * is not changed.
     */
    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void setBoundingQuad(float[] perspectiveVertices, int offset) {
        //no changes expected - just clockwise/counterclockwise
        int[] points = new int[]{0, 1, 3, 2};
        // Reading vertices 0, 1, 3, 2 turns a triangle-strip corner order into the perimeter order
        // calculateRectangle expects; offset is the stride in floats, e.g. offset 4 reads vertex 3
        // at 12 and 13.
        for (int i = 0; i < points.length; i++) {
            int index = points[i];

            float icVtxX = perspectiveVertices[index * offset];
            float icVtxY = perspectiveVertices[index * offset + 1];

            float vx = icVtxX * mSurfaceSize.getWidth();
            float vy = icVtxY * mSurfaceSize.getHeight();

            mBoundingVertices[i * 2] = (int) vx;
            mBoundingVertices[i * 2 + 1] = (int) vy;
        }
    }

    public void setCropWindowCenter(float x, float y) {
        // Resets to a len 1 rectangle at the given center with the rotation-adjusted aspect ratio,
        // and uploads it right away.
        mRectangle.aspectRatio = (float) (mRotated ? 1 / mAspectRatio : mAspectRatio);
        mRectangle.x = x;
        mRectangle.y = y;
        mRectangle.len = 1.0f;
        setOptRectangle(mRectangle);
    }

    public void setRotated(boolean rotated) {
        // When true, calculateRectangle and setCropWindowCenter use the inverse aspect ratio.
        mRotated = rotated;
    }
}
