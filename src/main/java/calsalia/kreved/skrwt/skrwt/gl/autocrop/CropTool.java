/*
 * Keeps an interactive crop box in unscaled units, plus an on-screen copy scaled by a zoom factor
 * and shifted by an offset, and edits the box from touch drags. handleTouchStarted hit-tests the
 * touch against the corners, edge midpoints and centre of the scaled box. handlePan then resizes
 * or moves the box by the drag divided by the zoom factor. It keeps a minimum size of width/16,
 * the aspect ratio unless free, and the moved edges inside mQuadBounds; handleTouchEnded releases
 * the handle. The scaled copy changes only in calculateScaledBounds, so hit tests and limit checks
 * see the box as of its last call.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop;

import calsalia.kreved.skrwt.skrwt.gl.Bounds;
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider;

public class CropTool {

    private enum Corner {
        None,
        LowerLeft,
        UpperLeft,
        UpperRight,
        LowerRight,
        TopEdge,
        BottomEdge,
        LeftEdge,
        RightEdge,
        Center
    }

    /**
     * Crop box in unscaled units, with x growing rightward and y upward, so top lies above bottom.
     */
    private Bounds mDarkenBounds = new Bounds();
    /**
     * Screen-space copy of mDarkenBounds; hit tests and limit checks use it.
     */
    private Bounds mScaledDarkenBounds = new Bounds();
    /**
     * These limits are compared against scaled coordinates, not against mDarkenBounds.
     */
    private Bounds mQuadBounds = new Bounds();
    /**
     * Snapshot of the four values from the box's array, written by store and read back by load.
     */
    private float[] mRememberedBounds = new float[4];
    private Corner mCurrentCropCorner = Corner.None;
    /**
     * Null counts as not free, so corner and edge resizes read its ratio; setCropRatio must be
     * called before those.
     */
    private CropRatio mCropRatio = null;
    private ISizeProvider mSurfaceSize;

    public CropTool(ISizeProvider sizeProvider) {
        mSurfaceSize = sizeProvider;
    }

    private boolean isFreeRatio() {
        return mCropRatio != null && mCropRatio.isFreeRatio();
    }

    /**
     * E.g. left 100, scale 2 and dx 10 give 210; bottom and top use dy.
     */
    public void calculateScaledBounds(float scaleFactor, float dx, float dy) {
        mScaledDarkenBounds.left = mDarkenBounds.left * scaleFactor + dx;
        mScaledDarkenBounds.right = mDarkenBounds.right * scaleFactor + dx;
        mScaledDarkenBounds.bottom = mDarkenBounds.bottom * scaleFactor + dy;
        mScaledDarkenBounds.top = mDarkenBounds.top * scaleFactor + dy;
    }

    public Bounds getDarkenBounds() {
        return mDarkenBounds;
    }

    public Bounds getScaledDarkenBounds() {
        return mScaledDarkenBounds;
    }

    public float[] getScaledData() {
        return mScaledDarkenBounds.getArray();
    }

    /**
     * dx and dy are in screen units and are divided by factor for the box. x edges subtract dx
     * while y edges add dy, so dx runs against the x axis and dy along the y axis. Returns true
     * whenever a handle other than None is held or state equals 2, even if limits rejected the
     * move.
     */
    public boolean handlePan(float dx, float dy, int state, float factor) {
        boolean handledEvent = false;
        if (mCurrentCropCorner != Corner.None && mCurrentCropCorner != Corner.Center) {
            float tmpDx = dx / factor;
            float tmpDy = dy / factor;

            // A locked ratio derives the second delta from the first, so width/height stays at the
            // ratio.
            boolean equalDxDy = !isFreeRatio();

            // E.g. a 1080-wide surface gives 67.5 units.
            float minSize = mSurfaceSize.getWidth() / 16.0f;
            float left = mDarkenBounds.left;
            float right = mDarkenBounds.right;
            float bottom = mDarkenBounds.bottom;
            float top = mDarkenBounds.top;
            switch (mCurrentCropCorner) {
                case LowerLeft:
                    if (equalDxDy) {
                        // With ratio 1.5 and tmpDx 30, left moves out by 30 and tmpDy is -20,
                        // which lowers bottom by 20, so the box grows 30 by 20.
                        tmpDy = -tmpDx / mCropRatio.getRatio();
                    }
                    left -= tmpDx;
                    bottom += tmpDy;
                    // Opposite sides must stay more than minSize apart, or the whole move is
                    // dropped.
                    if (right - minSize > left && top - minSize > bottom) {
                        // The new corner is checked in scaled units; dx and tmpDy*factor equal the
                        // box change times factor.
                        float scaledLeft = mScaledDarkenBounds.left - dx;
                        float scaledBottom = mScaledDarkenBounds.bottom + tmpDy * factor;
                        if (mQuadBounds.pointInBounds(scaledLeft, scaledBottom)) {
                            mDarkenBounds.left = left;
                            mDarkenBounds.bottom = bottom;
                        }
                    }
                    break;
                case UpperLeft:
                    if (equalDxDy) {
                        // Top grows upward, so the sign here is opposite to the lower-left case.
                        tmpDy = tmpDx / mCropRatio.getRatio();
                    }
                    left -= tmpDx;
                    top += tmpDy;
                    if (right - minSize > left && bottom + minSize < top) {
                        float scaledLeft = mScaledDarkenBounds.left - dx;
                        float scaledTop = mScaledDarkenBounds.top + tmpDy * factor;
                        if (mQuadBounds.pointInBounds(scaledLeft, scaledTop)) {
                            mDarkenBounds.left = left;
                            mDarkenBounds.top = top;
                        }
                    }
                    break;
                case UpperRight:
                    if (equalDxDy) {
                        // The sign pairs this corner's x and y movement so both grow or both
                        // shrink the box.
                        tmpDy = -tmpDx / mCropRatio.getRatio();
                    }
                    right -= tmpDx;
                    top += tmpDy;
                    if (left + minSize < right && bottom + minSize < top) {
                        float scaledRight = mScaledDarkenBounds.right - dx;
                        float scaledTop = mScaledDarkenBounds.top + tmpDy * factor;
                        if (mQuadBounds.pointInBounds(scaledRight, scaledTop)) {
                            mDarkenBounds.right = right;
                            mDarkenBounds.top = top;
                        }
                    }
                    break;
                case LowerRight:
                    if (equalDxDy) {
                        tmpDy = tmpDx / mCropRatio.getRatio();
                    }
                    right -= tmpDx;
                    bottom += tmpDy;
                    if (left + minSize < right && top - minSize > bottom) {
                        float scaledRight = mScaledDarkenBounds.right - dx;
                        float scaledBottom = mScaledDarkenBounds.bottom + tmpDy * factor;
                        if (mQuadBounds.pointInBounds(scaledRight, scaledBottom)) {
                            mDarkenBounds.right = right;
                            mDarkenBounds.bottom = bottom;
                        }
                    }
                    break;
                case TopEdge:
                    // Size is checked with the tentative top before the quad test.
                    if (bottom + minSize < top + tmpDy) {
                        if (mQuadBounds.yInBounds(mScaledDarkenBounds.top + dy)) {
                            if (equalDxDy) {
                                // With a locked ratio, the width changes by tmpDy*ratio, split
                                // half to each side to keep the box centred; ratio 2 and tmpDy 10
                                // move left by -10 and right by +10.
                                float tmpDx2 = tmpDy * mCropRatio.getRatio() * 0.5f;
                                float scaledDx2 = dy * mCropRatio.getRatio() * 0.5f;
                                // Both new side positions must fit in the quad, and the new width
                                // must exceed minSize.
                                if (mQuadBounds.xInBounds(mScaledDarkenBounds.right + scaledDx2)) {
                                    if (mQuadBounds.xInBounds(mScaledDarkenBounds.left - scaledDx2)
                                            && right - left + 2 * tmpDx2 > minSize) {
                                        mDarkenBounds.top += tmpDy;
                                        mDarkenBounds.left -= tmpDx2;
                                        mDarkenBounds.right += tmpDx2;
                                    }
                                }
                            } else {
                                top += tmpDy;
                                mDarkenBounds.top = top;
                            }
                        }
                    }
                    break;
                case BottomEdge:
                    if (top - minSize > bottom + tmpDy) {
                        if (mQuadBounds.yInBounds(mScaledDarkenBounds.bottom + dy)) {
                            if (equalDxDy) {
                                // Moving bottom up by tmpDy shrinks the height, so the width
                                // shrinks by the same split.
                                float tmpDx2 = tmpDy * mCropRatio.getRatio() * 0.5f;
                                float scaledDx2 = dy * mCropRatio.getRatio() * 0.5f;
                                if (mQuadBounds.xInBounds(mScaledDarkenBounds.right - scaledDx2)) {
                                    if (mQuadBounds.xInBounds(mScaledDarkenBounds.left + scaledDx2)
                                            && right - left - 2 * tmpDx2 > minSize) {
                                        bottom += tmpDy;
                                        mDarkenBounds.bottom = bottom;
                                        mDarkenBounds.left += tmpDx2;
                                        mDarkenBounds.right -= tmpDx2;
                                    }
                                }
                            } else {
                                bottom += tmpDy;
                                mDarkenBounds.bottom = bottom;

                            }
                        }
                    }
                    break;
                case LeftEdge:
                    if (right - minSize > left - tmpDx) {
                        if (mQuadBounds.xInBounds(mScaledDarkenBounds.left - dx)) {
                            if (equalDxDy) {
                                // Height changes by tmpDx/ratio, half above and half below,
                                // keeping the box centred vertically.
                                float tmpDy2 = tmpDx / mCropRatio.getRatio() * 0.5f;
                                float scaledDy2 = dx / mCropRatio.getRatio() * 0.5f;
                                if (mQuadBounds.yInBounds(mScaledDarkenBounds.bottom - scaledDy2)) {
                                    if (mQuadBounds.yInBounds(mScaledDarkenBounds.top + scaledDy2)
                                            && top - bottom + 2 * tmpDy2 > minSize) {
                                        left -= tmpDx;
                                        mDarkenBounds.left = left;
                                        mDarkenBounds.bottom -= tmpDy2;
                                        mDarkenBounds.top += tmpDy2;
                                    }
                                }
                            } else {
                                left -= tmpDx;
                                mDarkenBounds.left = left;
                            }
                        }
                    }
                    break;
                case RightEdge:
                    if (left + minSize < right - tmpDx) {
                        if (mQuadBounds.xInBounds(mScaledDarkenBounds.right - dx)) {
                            if (equalDxDy) {
                                // A positive tmpDx moves right inward, so top and bottom each
                                // close in by half the derived height.
                                float tmpDy2 = tmpDx / mCropRatio.getRatio() * 0.5f;
                                float scaledDy2 = dx / mCropRatio.getRatio() * 0.5f;
                                if (mQuadBounds.yInBounds(mScaledDarkenBounds.bottom + scaledDy2)) {
                                    if (mQuadBounds.yInBounds(mScaledDarkenBounds.top - scaledDy2)
                                            && top - bottom - 2 * tmpDy2 > minSize) {
                                        right -= tmpDx;
                                        mDarkenBounds.right = right;
                                        mDarkenBounds.bottom += tmpDy2;
                                        mDarkenBounds.top -= tmpDy2;
                                    }
                                }
                            } else {
                                right -= tmpDx;
                                mDarkenBounds.right = right;
                            }
                        }
                    }
                    break;
            }
            handledEvent = true;
        } else if (state == 2 || mCurrentCropCorner == Corner.Center) {
            float left = mScaledDarkenBounds.left - dx;
            float right = mScaledDarkenBounds.right - dx;
            float bottom = mScaledDarkenBounds.bottom + dy;
            float top = mScaledDarkenBounds.top + dy;

            if (mQuadBounds.xInBounds(left) && mQuadBounds.xInBounds(right)) {
                mDarkenBounds.left -= dx / factor;
                mDarkenBounds.right -= dx / factor;
            }

            if (mQuadBounds.yInBounds(bottom) && mQuadBounds.yInBounds(top)) {
                mDarkenBounds.bottom += dy / factor;
                mDarkenBounds.top += dy / factor;
            }
            handledEvent = true;
        }
        return handledEvent;
    }

    public void handleTouchEnded() {
        mCurrentCropCorner = Corner.None;
    }

    public void handleTouchStarted(float x, float y) {
        // Flips y against the surface height so it matches the box's upward y.
        y = mSurfaceSize.getHeight() - y;
        // Each handle has a square hit zone of half-size width/16 in scaled units. Corners are
        // tested first, then edge midpoints, then the centre, and the first match wins. On no
        // match the previous handle stays, which is None after handleTouchEnded.
        float minSize = mSurfaceSize.getWidth() / 16.0f;
        float xToLeft = Math.abs(x - mScaledDarkenBounds.left);
        float xToRight = Math.abs(x - mScaledDarkenBounds.right);
        float yToBottom = Math.abs(y - mScaledDarkenBounds.bottom);
        float yToTop = Math.abs(y - mScaledDarkenBounds.top);
        float centerX = mScaledDarkenBounds.getCenterX();
        float centerY = mScaledDarkenBounds.getCenterY();
        float xToCenterX = Math.abs(x - centerX);
        float yToCenterY = Math.abs(y - centerY);
        if (xToLeft < minSize && yToBottom < minSize) {
            mCurrentCropCorner = Corner.LowerLeft;
        } else if (xToLeft < minSize && yToTop < minSize) {
            mCurrentCropCorner = Corner.UpperLeft;
        } else if (xToRight < minSize && yToTop < minSize) {
            mCurrentCropCorner = Corner.UpperRight;
        } else if (xToRight < minSize && yToBottom < minSize) {
            mCurrentCropCorner = Corner.LowerRight;
        } else if (xToCenterX < minSize && yToBottom < minSize) {
            //Central points
            mCurrentCropCorner = Corner.BottomEdge;
        } else if (xToCenterX < minSize && yToTop < minSize) {
            mCurrentCropCorner = Corner.TopEdge;
        } else if (yToCenterY < minSize && xToLeft < minSize) {
            mCurrentCropCorner = Corner.LeftEdge;
        } else if (yToCenterY < minSize && xToRight < minSize) {
            mCurrentCropCorner = Corner.RightEdge;
        } else if (yToCenterY < minSize && xToCenterX < minSize) {
            mCurrentCropCorner = Corner.Center;
        }
    }

    public boolean isDraggingCropWindow() {
        return mCurrentCropCorner != Corner.None;
    }

    public void load() {
        // Copies the saved values into the box's array; updateFromArray then refreshes the fields
        // from it.
        System.arraycopy(mRememberedBounds, 0, mDarkenBounds.getArray(), 0, 4);
        mDarkenBounds.updateFromArray();
    }

    public void resetDarkenBox() {
        // Covers the full surface, 0..width by 0..height.
        mDarkenBounds.left = 0;
        mDarkenBounds.right = mSurfaceSize.getWidth();
        mDarkenBounds.bottom = 0;
        mDarkenBounds.top = mSurfaceSize.getHeight();
    }

    public void setCropRatio(CropRatio cropRatio) {
        mCropRatio = cropRatio;
    }

    public void store() {
        System.arraycopy(mDarkenBounds.getArray(), 0, mRememberedBounds, 0, 4);
    }

    public void updateQuadBounds(Bounds bounds) {
        // These bounds are later compared with scaled coordinates in handlePan.
        mQuadBounds.updateWithBounds(bounds);
    }

    public void updateWithBounds(Bounds bounds) {
        mDarkenBounds.updateWithBounds(bounds);
    }

    public void updateWithFreeRatio(float[] vertices, int offset) {
        // The quad is converted to pixels and then pulled in one unit on every side, e.g. 0..1080
        // becomes 1..1079.
        mDarkenBounds.updateWithQuad(vertices, offset);
        mDarkenBounds.convertQuadToPixels(mSurfaceSize);
        mDarkenBounds.left += 1;
        mDarkenBounds.right -= 1;
        mDarkenBounds.bottom += 1;
        mDarkenBounds.top -= 1;
    }

}
