/*
 * Holds a crop rectangle in surface units with y pointing up, and lets touch gestures resize it by
 * a corner or edge handle or move it whole. Every step keeps the rectangle inside an image
 * rectangle, and a non-free crop ratio also keeps its width-to-height ratio. The caller picks a
 * handle with pickHandle on touch down, feeds each movement to dragHandle, and ends the gesture
 * with clearHandle. mapToDisplay derives displayBounds from cropBounds, and dragHandle's image
 * checks read displayBounds, so re-mapping after each change keeps those checks current.
 * saveBounds and restoreSavedBounds keep and restore a snapshot of the four crop coordinates.
 */
package calsalia.kreved.skrwt.skrwt.gl.crop;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.gl.SurfaceSize;

import android.os.Bundle;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

public final class CropController implements StateOwner {
    /**
     * Property reference that getCropRatio and setCropRatio pass to the state holder as the key
     * for cropRatio.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropController.class, "cropRatio", "getCropRatio()Laccky/kreved/skrwt/skrwt/gl/autocrop/CropRatio;", 0))};
    private final SurfaceSize surfaceSize;
    /**
     * Crop rectangle in surface units with bottom below top; dragHandle edits it, and
     * initCropBounds, resetCropBounds and setCropBounds overwrite it.
     */
    private final FloatRect cropBounds;
    /**
     * cropBounds after mapToDisplay's scale and offset; pickHandle measures touches against it,
     * and dragHandle tests moved edges from it.
     */
    private final FloatRect displayBounds;
    /**
     * Limits in display units; a drag step whose moved display edge falls outside this rectangle
     * is dropped.
     */
    private final FloatRect imageBounds;
    /**
     * Handle chosen by pickHandle; None means no resize or center drag is in progress.
     */
    private CropHandle activeHandle;
    /**
     * Holder returned by createState, read and written only through getCropRatio and setCropRatio.
     */
    private final StateDelegate cropRatioHolder;

    /**
     * True when the ratio is free; dragHandle negates it into keepRatio, so the ratio is enforced
     * only for a non-free CropRatio.
     */
    private final boolean isRatioLocked() {
        return getCropRatio().isFreeRatio();
    }

    @Override
    public void saveState(Bundle outState) {
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    public final float[] getDisplayVertices() {
        return displayBounds.getCoords();
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    public final float[] getSavedBounds() {
        return savedBounds;
    }

    @Override
    public void restoreState(Bundle bundle) {
        StateOwner.DefaultImpls.restoreState(this, bundle);
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T o) {
        return StateOwner.DefaultImpls.nullableState(this, o);
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    /**
     * Starts with new rectangles, no handle and a CropRatio built from (true, 1.0f); cropBounds
     * gets real values only from initCropBounds, resetCropBounds or setCropBounds.
     */
    public CropController(SurfaceSize surfaceSize) {
        this.surfaceSize = surfaceSize;
        this.cropBounds = new FloatRect();
        this.displayBounds = new FloatRect();
        this.imageBounds = new FloatRect();
        this.savedBounds = new float[4];
        this.activeHandle = CropHandle.None;
        this.cropRatioHolder = createState(new CropRatio(true, 1.0f));
    }

    /**
     * Applies one movement step of dx, dy display units, with scale converting them to crop units.
     * Returns true when the step belongs to the crop, even if a bounds check rejected it. Returns
     * false only when no resize handle or Center is active and pointerCount is not 2.
     */
    public final boolean dragHandle(float dx, float dy, int pointerCount, float scale) {
        CropHandle handle = this.activeHandle;
        // Resize the crop area by the grabbed corner or edge
        if (handle != CropHandle.None && handle != CropHandle.Center) {
            // With scale 2, a 10-unit display drag moves a crop edge by 5 units.
            float scaledDx = dx / scale;
            float scaledDy = dy / scale;
            boolean keepRatio = !isRatioLocked();
            // Smallest allowed width or height, a sixteenth of the surface width; it is also the
            // gap each moved edge must keep from the opposite edge.
            float minSize = this.surfaceSize.getWidth() / 16;
            float left = this.cropBounds.getLeft();
            float right = this.cropBounds.getRight();
            float bottom = this.cropBounds.getBottom();
            float top = this.cropBounds.getTop();
            switch (handle) {
                case LowerLeft: {
                    // With a kept ratio, the horizontal delta drives both axes and the height
                    // changes by scaledDx / ratio. With ratio 2 and scaledDx 10, left moves out by
                    // 10 and bottom down by 5, so the width grows by 10 and the height by 5.
                    float offsetY = keepRatio ? -scaledDx / getCropRatio().getRatio() : scaledDy;
                    float newLeft = left - scaledDx;
                    float newBottom = bottom + offsetY;
                    // The step applies only if both edges keep minSize from their opposites and
                    // the moved display corner lies in imageBounds; otherwise nothing changes, yet
                    // true is still returned.
                    if (right - minSize > newLeft && top - minSize > newBottom
                            && this.imageBounds.containsPoint(this.displayBounds.getLeft() - dx, this.displayBounds.getBottom() + offsetY * scale)) {
                        this.cropBounds.setLeft(newLeft);
                        this.cropBounds.setBottom(newBottom);
                    }
                    return true;
                }
                case UpperLeft: {
                    // The sign is flipped because top grows upward: moving left out by scaledDx
                    // raises top by scaledDx / ratio.
                    float offsetY = keepRatio ? scaledDx / getCropRatio().getRatio() : scaledDy;
                    float newLeft = left - scaledDx;
                    float newTop = top + offsetY;
                    if (right - minSize > newLeft && bottom + minSize < newTop
                            && this.imageBounds.containsPoint(this.displayBounds.getLeft() - dx, this.displayBounds.getTop() + offsetY * scale)) {
                        this.cropBounds.setLeft(newLeft);
                        this.cropBounds.setTop(newTop);
                    }
                    return true;
                }
                case UpperRight: {
                    // Right moves by -scaledDx, and top moves the same way by scaledDx / ratio, so
                    // width and height shrink or grow together.
                    float offsetY = keepRatio ? -scaledDx / getCropRatio().getRatio() : scaledDy;
                    float newRight = right - scaledDx;
                    float newTop = top + offsetY;
                    if (left + minSize < newRight && bottom + minSize < newTop
                            && this.imageBounds.containsPoint(this.displayBounds.getRight() - dx, this.displayBounds.getTop() + offsetY * scale)) {
                        this.cropBounds.setRight(newRight);
                        this.cropBounds.setTop(newTop);
                    }
                    return true;
                }
                case LowerRight: {
                    // Right moves by -scaledDx and bottom by +scaledDx / ratio, so width and
                    // height again change together.
                    float offsetY = keepRatio ? scaledDx / getCropRatio().getRatio() : scaledDy;
                    float newRight = right - scaledDx;
                    float newBottom = bottom + offsetY;
                    if (left + minSize < newRight && top - minSize > newBottom
                            && this.imageBounds.containsPoint(this.displayBounds.getRight() - dx, this.displayBounds.getBottom() + offsetY * scale)) {
                        this.cropBounds.setRight(newRight);
                        this.cropBounds.setBottom(newBottom);
                    }
                    return true;
                }
                case TopEdge:
                    // With a kept ratio the width also changes by ratio * scaledDy, split between
                    // left and right. Ratio 1.5 and scaledDy 4 move each side by 3. The new width
                    // must also keep minSize.
                    if (bottom + minSize < top + scaledDy && this.imageBounds.containsY(this.displayBounds.getTop() + dy)) {
                        // Both widened display sides must stay within imageBounds' x range; if
                        // either fails, the top does not move either.
                        if (keepRatio) {
                            float halfWidthChange = getCropRatio().getRatio() * scaledDy * 0.5f;
                            float halfDisplayChange = dy * getCropRatio().getRatio() * 0.5f;
                            if (this.imageBounds.containsX(this.displayBounds.getRight() + halfDisplayChange)
                                    && this.imageBounds.containsX(this.displayBounds.getLeft() - halfDisplayChange)
                                    && right - left + 2 * halfWidthChange > minSize) {
                                this.cropBounds.setTop(this.cropBounds.getTop() + scaledDy);
                                this.cropBounds.setLeft(this.cropBounds.getLeft() - halfWidthChange);
                                this.cropBounds.setRight(this.cropBounds.getRight() + halfWidthChange);
                            }
                            return true;
                        }
                        // With a free ratio, only the top edge moves.
                        this.cropBounds.setTop(this.cropBounds.getTop() + scaledDy);
                    }
                    return true;
                case BottomEdge:
                    // Mirror of the top edge: a positive scaledDy raises the bottom, so a kept
                    // ratio narrows the width by ratio * scaledDy, half from each side.
                    if (top - minSize > bottom + scaledDy && this.imageBounds.containsY(this.displayBounds.getBottom() + dy)) {
                        if (keepRatio) {
                            float halfWidthChange = getCropRatio().getRatio() * scaledDy * 0.5f;
                            float halfDisplayChange = dy * getCropRatio().getRatio() * 0.5f;
                            if (this.imageBounds.containsX(this.displayBounds.getRight() - halfDisplayChange)
                                    && this.imageBounds.containsX(this.displayBounds.getLeft() + halfDisplayChange)
                                    && right - left - 2 * halfWidthChange > minSize) {
                                this.cropBounds.setBottom(this.cropBounds.getBottom() + scaledDy);
                                this.cropBounds.setLeft(this.cropBounds.getLeft() + halfWidthChange);
                                this.cropBounds.setRight(this.cropBounds.getRight() - halfWidthChange);
                            }
                            return true;
                        }
                        this.cropBounds.setBottom(this.cropBounds.getBottom() + scaledDy);
                    }
                    return true;
                case LeftEdge:
                    // With a kept ratio the height changes by scaledDx / ratio, split between
                    // bottom and top. The new height must also keep minSize.
                    if (right - minSize > left - scaledDx && this.imageBounds.containsX(this.displayBounds.getLeft() - dx)) {
                        if (keepRatio) {
                            // With ratio 2 and scaledDx 8, left moves out by 8 and bottom and top
                            // each move out by 2, so the height grows by 4.
                            float halfHeightChange = scaledDx / getCropRatio().getRatio() * 0.5f;
                            float halfDisplayChange = dx / getCropRatio().getRatio() * 0.5f;
                            if (this.imageBounds.containsY(this.displayBounds.getBottom() - halfDisplayChange)
                                    && this.imageBounds.containsY(this.displayBounds.getTop() + halfDisplayChange)
                                    && top - bottom + 2 * halfHeightChange > minSize) {
                                this.cropBounds.setLeft(this.cropBounds.getLeft() - scaledDx);
                                this.cropBounds.setBottom(this.cropBounds.getBottom() - halfHeightChange);
                                this.cropBounds.setTop(this.cropBounds.getTop() + halfHeightChange);
                            }
                            return true;
                        }
                        this.cropBounds.setLeft(this.cropBounds.getLeft() - scaledDx);
                    }
                    return true;
                case RightEdge:
                    // Right moves by -scaledDx; with a kept ratio, bottom rises and top falls by
                    // half of scaledDx / ratio each, so the height changes in step with the width.
                    if (left + minSize < right - scaledDx && this.imageBounds.containsX(this.displayBounds.getRight() - dx)) {
                        if (keepRatio) {
                            float halfHeightChange = scaledDx / getCropRatio().getRatio() * 0.5f;
                            float halfDisplayChange = dx / getCropRatio().getRatio() * 0.5f;
                            if (this.imageBounds.containsY(this.displayBounds.getBottom() + halfDisplayChange)
                                    && this.imageBounds.containsY(this.displayBounds.getTop() - halfDisplayChange)
                                    && top - bottom - 2 * halfHeightChange > minSize) {
                                this.cropBounds.setRight(this.cropBounds.getRight() - scaledDx);
                                this.cropBounds.setBottom(this.cropBounds.getBottom() + halfHeightChange);
                                this.cropBounds.setTop(this.cropBounds.getTop() - halfHeightChange);
                            }
                            return true;
                        }
                        this.cropBounds.setRight(this.cropBounds.getRight() - scaledDx);
                    }
                    return true;
                default:
                    return true;
            }
        }
        // Move the whole crop area with two pointers or by its center
        if (pointerCount != 2 && handle != CropHandle.Center) {
            return false;
        }
        float panX = dx / scale;
        float panY = dy / scale;
        // Candidate display edges after the move. The x and y axes are tested separately, so a pan
        // blocked at an image side can still slide along it.
        float left = this.displayBounds.getLeft() - dx;
        float right = this.displayBounds.getRight() - dx;
        float bottom = this.displayBounds.getBottom() + dy;
        float top = this.displayBounds.getTop() + dy;
        // Both shifted sides must lie in imageBounds or the horizontal part is dropped; for
        // example, display left 5 with dx 10 gives -5, outside an image whose left is 0.
        if (this.imageBounds.containsX(left) && this.imageBounds.containsX(right)) {
            this.cropBounds.setLeft(this.cropBounds.getLeft() - panX);
            this.cropBounds.setRight(this.cropBounds.getRight() - panX);
        }
        if (this.imageBounds.containsY(bottom) && this.imageBounds.containsY(top)) {
            this.cropBounds.setBottom(this.cropBounds.getBottom() + panY);
            this.cropBounds.setTop(this.cropBounds.getTop() + panY);
        }
        return true;
    }

    public final void clearHandle() {
        this.activeHandle = CropHandle.None;
    }

    /**
     * Chooses the handle under a surface touch at x, y, within a tolerance of a sixteenth of the
     * surface width. Corners are tested first, then edge midpoints, then the center, so the
     * earlier zone wins where zones overlap. On a miss, or on a center hit with centerDisabled,
     * activeHandle keeps its earlier value, so clearHandle must run first for a miss to leave
     * None.
     */
    public final void pickHandle(float x, float y, boolean centerDisabled) {
        CropHandle lowerLeft;
        // Touch y runs downwards, the bounds' y upwards
        float flippedY = this.surfaceSize.getHeight() - y;
        // A 1600-wide surface gives 100, so a touch 30 right of the display left edge and 50 above
        // its bottom picks LowerLeft.
        float width = this.surfaceSize.getWidth() / 16;
        float distLeft = Math.abs(x - this.displayBounds.getLeft());
        float distRight = Math.abs(x - this.displayBounds.getRight());
        float distBottom = Math.abs(flippedY - this.displayBounds.getBottom());
        float distTop = Math.abs(flippedY - this.displayBounds.getTop());
        float distCenterX = Math.abs(x - this.displayBounds.getCenterX());
        float distCenterY = Math.abs(flippedY - this.displayBounds.getCenterY());
        if (distLeft < width && distBottom < width) {
            lowerLeft = CropHandle.LowerLeft;
        } else if (distLeft < width && distTop < width) {
            lowerLeft = CropHandle.UpperLeft;
        } else if (distRight < width && distTop < width) {
            lowerLeft = CropHandle.UpperRight;
        } else if (distRight < width && distBottom < width) {
            lowerLeft = CropHandle.LowerRight;
        } else if (distCenterX < width && distBottom < width) {
            lowerLeft = CropHandle.BottomEdge;
        } else if (distCenterX < width && distTop < width) {
            lowerLeft = CropHandle.TopEdge;
        } else if (distCenterY < width && distLeft < width) {
            lowerLeft = CropHandle.LeftEdge;
        } else if (distCenterY < width && distRight < width) {
            lowerLeft = CropHandle.RightEdge;
        } else if (!(distCenterY < width)) {
            return;
        } else {
            if (!(distCenterX < width)) {
                return;
            }
            if (centerDisabled) {
                return;
            }
            lowerLeft = CropHandle.Center;
        }
        this.activeHandle = lowerLeft;
    }

    public final boolean hasActiveHandle() {
        return this.activeHandle != CropHandle.None;
    }

    /**
     * Copies the four values stored by saveBounds into the array cropBounds.getCoords() returns;
     * without an earlier saveBounds they are the zeros of the new array.
     */
    public final void restoreSavedBounds() {
        float[] savedBounds = this.savedBounds;
        System.arraycopy(savedBounds, 0, this.cropBounds.getCoords(), 0, savedBounds.length);
    }

    /**
     * Crop covers the whole surface, with bottom at 0 and top at the surface height because y
     * points up.
     */
    public final void resetCropBounds() {
        this.cropBounds.setLeft(0f);
        this.cropBounds.setRight(this.surfaceSize.getWidth());
        this.cropBounds.setBottom(0f);
        this.cropBounds.setTop(this.surfaceSize.getHeight());
    }

    /**
     * Snapshots the first four cropBounds coordinates for restoreSavedBounds.
     */
    public final void saveBounds() {
        float[] coords = this.cropBounds.getCoords();
        float[] saved = this.savedBounds;
        System.arraycopy(coords, 0, saved, 0, saved.length);
    }

    /**
     * Each edge maps as crop * scale + offset, so left 100 with scale 0.5 and offsetX 20 gives
     * display left 70. dragHandle's scale divisor is expected to be this same scale so its crop
     * and display deltas agree.
     */
    public final void mapToDisplay(float scale, float offsetX, float offsetY) {
        this.displayBounds.setLeft((this.cropBounds.getLeft() * scale) + offsetX);
        this.displayBounds.setRight((this.cropBounds.getRight() * scale) + offsetX);
        this.displayBounds.setBottom((this.cropBounds.getBottom() * scale) + offsetY);
        this.displayBounds.setTop((this.cropBounds.getTop() * scale) + offsetY);
    }

    public final CropRatio getCropRatio() {
        return ((CropRatio)this.cropRatioHolder.getValue(this, $$delegatedProperties[0]));
    }

    public final void setCropRatio(CropRatio cropRatio) {
        this.cropRatioHolder.setValue(this, $$delegatedProperties[0], cropRatio);
    }

    private final float[] savedBounds;

    /**
     * Loads the rectangle from vertices starting at offset and passes it through
     * stretchFromNormalized with surfaceSize. It then insets every side by 1, so a 0 to 1080 span
     * becomes 1 to 1079.
     */
    public final void initCropBounds(float[] vertices, int offset) {
        this.cropBounds.setFromVertices(vertices, offset);
        this.cropBounds.stretchFromNormalized(surfaceSize);
        this.cropBounds.setLeft(this.cropBounds.getLeft() + 1);
        this.cropBounds.setRight(this.cropBounds.getRight() - 1);
        this.cropBounds.setBottom(this.cropBounds.getBottom() + 1);
        this.cropBounds.setTop(this.cropBounds.getTop() - 1);
    }

    /**
     * Touch target chosen by pickHandle: four corners, four edge midpoints, the center, or None.
     */
    enum CropHandle {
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
     * Returns the field itself, so changes made by the caller alter the crop directly.
     */
    public final FloatRect getCropBounds() {
        return cropBounds;
    }

    public final FloatRect getDisplayBounds() {
        return displayBounds;
    }

    public final void setImageBounds(FloatRect bounds) {
        imageBounds.copyFrom(bounds);
    }

    public final void setCropBounds(FloatRect cropBounds) {
        this.cropBounds.copyFrom(cropBounds);
    }
}
