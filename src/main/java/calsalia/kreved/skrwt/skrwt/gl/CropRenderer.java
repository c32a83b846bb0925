/*
 * Draws one textured quad with OpenGL ES 2 and keeps the geometric edits for the image:
 * perspective tilt, free rotation, quarter turns, stretch, mirroring, zoom and pan, autocrop and a
 * user crop. Setters store values in state delegates and then call refreshTransform. It rebuilds
 * workVertices from the full quad, runs one of three transform pipelines, and passes the result to
 * updateVertexBuffer, which fills vertexBuffer, cropBounds and displayBounds. draw reads those
 * buffers and bounds as shader attributes and uniforms, then paints the grid or the crop overlay.
 * Crop editing runs from setCropMode(true) until setCropMode(false), resetCrop or exitCropMode,
 * with CropController holding the handle rectangle in pixels.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;

import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropController;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropOverlay;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropQuadBuilder;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropRatio;
import calsalia.kreved.skrwt.skrwt.exif.BoundsFitter;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.ProjectionUtils;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;
import calsalia.kreved.skrwt.skrwt.exif.VertexUtils;
import calsalia.kreved.skrwt.skrwt.render.Autocropper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.nio.FloatBuffer;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

/**
 * State values made with createState are written by saveToBundle and read back by
 * restoreFromBundle, through the StateOwner saveState and restoreState defaults. initGl has to run
 * before draw so that programId names a compiled program.
 */
public final class CropRenderer implements StateOwner {
    /**
     * Scale above which isZoomedIn reports true; with 1.02, a zoom of 1.01 still counts as not
     * zoomed, so onDrag will not pan on a single touch.
     */
    private static final float zoomThreshold;
    /**
     * Gate checked in draw before the Autocropper draws itself; its value is set in the static
     * block.
     */
    private static final boolean zoomAllowed;
    /**
     * Four vertices of x, y, z, w in triangle-strip order covering the whole NDC square;
     * applyAspectScale copies it to start every rebuild of workVertices.
     */
    private static final float[] fullQuadVertices;
    public static final Companion Companion = new Companion(null);
    /**
     * Floats per vertex in every position array here; multiplyVertices relies on index 3 of each
     * vertex being w.
     */
    private static final int coordsPerVertex = 4;
    /**
     * Matches the two floats per vertex in unitQuadVertices and texCoordBuffer.
     */
    private static final int texCoordsPerVertex = 2;
    /**
     * cycleMirror wraps modulo this count, giving state 0 for no mirror, 1 for x negated and 2 for
     * y negated.
     */
    private static final int mirrorStateCount = 3;
    // Property metadata used by the state delegates below
    static final KProperty[] delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mRotationDeg", "getMRotationDeg()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mRotationX", "getMRotationX()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mRotationY", "getMRotationY()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mAutocropOn", "getMAutocropOn()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mShowCropped", "getMShowCropped()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mScale", "getMScale()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "dx", "getDx()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "dy", "getDy()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "rotation90", "getRotation90()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mStretchValue", "getMStretchValue()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mirrorState", "getMirrorState()I", 0)),
            Reflection.property1(new PropertyReference1Impl(CropRenderer.class, "crop_params", "getCrop_params()Laccky/kreved/skrwt/skrwt/gl/CropParams;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mHadCrop", "getMHadCrop()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "savedImageRatio", "getSavedImageRatio()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "crop_x", "getCrop_x()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "crop_y", "getCrop_y()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "crop_w", "getCrop_w()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "crop_h", "getCrop_h()F", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(CropRenderer.class, "mRot90OnCrop", "getMRot90OnCrop()I", 0)),
    };
    /**
     * Width over height of the source image, as applyAspectScale treats it: below 1 narrows the
     * quad, above 1 flattens it. It is also handed to each new Autocropper.
     */
    private double imageRatio;
    private final SurfaceSize surfaceSize;
    private final float[] unitQuadVertices;
    private FloatBuffer vertexBuffer;
    private FloatBuffer rotatedVertexBuffer;
    private final StateDelegate rotationDegState;
    private final StateDelegate rotationXState;
    private final StateDelegate rotationYState;
    /**
     * Scratch quad that refreshTransform rebuilds. After updateVertexBuffer it holds the zoomed
     * and panned positions, which getAspectRatio, resetZoom, setCropRatio and refreshOverlay then
     * read.
     */
    private final float[] workVertices;
    /**
     * 4x4 matrix shared by the rotation helpers; each of them resets it to identity before
     * rotating, so nothing carries over between calls.
     */
    private final float[] rotationMatrix;
    private final StateDelegate autocropOnState;
    private final StateDelegate showCroppedState;
    private final StateDelegate scaleState;
    private final StateDelegate dxState;
    private final StateDelegate dyState;
    /**
     * Holds scale, dx and dy in that order, written by saveTransform and read by restoreTransform.
     */
    private final float[] savedTransform;
    private final StateDelegate rotation90State;
    private final StateDelegate stretchState;
    private final StateDelegate mirrorStateDelegate;
    private final GridOverlay overlay;
    private final CropOverlay cropOverlay;
    private Autocropper transformer;
    private final StateDelegate cropParamsState;
    private final StateDelegate hadCropState;
    /**
     * True while the crop is being edited; it forces the basic pipeline, the tighter 0.92 margin
     * in clampScale and the crop overlay in draw.
     */
    private boolean cropMode;
    private final CropController cropController;
    private final ShaderSurface viewportHelper;
    private boolean savedHadCrop;
    /**
     * Crop frame in surface pixels after zoom and pan mapping; sent to the shader as uCropBounds
     * and copied to displayBounds when a crop or autocrop is shown outside crop mode.
     */
    private final FloatRect cropBounds;
    /**
     * Pixel bounds of the visible image: filled by the Autocropper, or fitted to the crop size;
     * copied into cropBounds whenever no crop is shown.
     */
    private final FloatRect imageBounds;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer uvzBuffer;
    private final StateDelegate savedImageRatioState;
    /**
     * NDC bounds of a quad built from the saved image ratio, filled by applyCropLimits so the crop
     * can be stored relative to the image layout.
     */
    private final FloatRect imageLayoutBounds;
    /**
     * Crop center and size stored as fractions of imageLayoutBounds by updateRatioFromCrop and
     * turned back into crop params by updateCropRect.
     */
    private final StateDelegate cropXState;
    private final StateDelegate cropYState;
    private final StateDelegate cropWState;
    private final StateDelegate cropHState;
    private boolean savedShowCropped;
    /**
     * Four coordinates of imageBounds copied when crop mode opens, so that exitCropMode can put
     * them back.
     */
    private final float[] savedCropRect;
    /**
     * Point passed to ProjectionUtils.computeAcPoint and then moved through the same stretch,
     * rotation, display-scale and mirror steps as the vertices. The autocrop pipeline turns it
     * into the Autocropper position.
     */
    private final FloatPoint flipScale;
    /**
     * Crop center loaded from the crop params in applyRotatedTransform and then rotated and
     * mirrored along with the vertices; fitToSurface moves the quad by its negation.
     */
    private final FloatPoint mirrorScale;
    private final StateDelegate rot90OnCropState;
    /**
     * Pixel rectangle that onDrag and onPanEnd pass to the CropController as the image limits for
     * handle dragging.
     */
    private final FloatRect displayBounds;
    /**
     * Zero until initGl compiles the texture program.
     */
    private int programId;

    /**
     * Builds the buffers, overlays and state delegates, pushes a first transform through
     * initBuffers and refreshTransform, then clears the controller's crop bounds and the crop
     * params.
     */
    public CropRenderer(double imageRatio, SurfaceSize surfaceSize) {
        this.imageRatio = imageRatio;
        this.surfaceSize = surfaceSize;
        // Texture coordinates paired with fullQuadVertices: the vertex at y = -1 samples t = 1, so
        // the texture runs vertically opposite to NDC y.
        unitQuadVertices = new float[]{
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
        };
        cropBounds = new FloatRect();
        imageBounds = new FloatRect();
        displayBounds = new FloatRect();
        overlay = new GridOverlay(surfaceSize);
        VertexBuffers vertexBuffers = VertexBuffers.INSTANCE;
        // Both position buffers are sized for one full quad, 16 floats.
        vertexBuffer = vertexBuffers.allocateFloatBuffer(fullQuadVertices.length);
        rotatedVertexBuffer = vertexBuffers.allocateFloatBuffer(fullQuadVertices.length);
        rotationDegState = createState(0f);
        rotationXState = createState(0f);
        rotationYState = createState(0f);
        workVertices = new float[fullQuadVertices.length];
        rotationMatrix = new float[16];
        autocropOnState = createState(false);
        showCroppedState = createState(false);
        scaleState = createState(1f);
        dxState = createState(0f);
        dyState = createState(0f);
        savedTransform = new float[3];
        rotation90State = createState(0);
        stretchState = createState(1f);
        mirrorStateDelegate = createState(0);
        cropOverlay = new CropOverlay(surfaceSize);
        // The Autocropper receives the image ratio only here and in setImageRatio, so a ratio
        // change needs a new instance.
        transformer = new Autocropper(this.imageRatio, surfaceSize);
        cropParamsState = createState(new CropParams(0f, 0f, 0f, 0f, 15, null));
        hadCropState = createState(false);
        cropController = new CropController(surfaceSize);
        viewportHelper = new ShaderSurface(surfaceSize);
        savedImageRatioState = createState(0f);
        imageLayoutBounds = new FloatRect();
        cropXState = createState(0f);
        cropYState = createState(0f);
        cropWState = createState(2f);
        cropHState = createState(2f);
        flipScale = new FloatPoint(0f, 0f);
        mirrorScale = new FloatPoint(0f, 0f);
        initBuffers();
        refreshTransform$default(this, false, 1, null);
        cropController.resetCropBounds();
        resetCropParams();
        savedCropRect = new float[4];
        rot90OnCropState = createState(0);
    }

    public static final int getCoordsPerVertex() {
        return coordsPerVertex;
    }

    public static final float[] getFullQuadVertices() {
        return fullQuadVertices;
    }

    private final float getCropH() {
        return ((Number) this.cropHState.getValue(this, delegatedProperties[17])).floatValue();
    }

    private final float getCropW() {
        return ((Number) this.cropWState.getValue(this, delegatedProperties[16])).floatValue();
    }

    private final float getCropX() {
        return ((Number) this.cropXState.getValue(this, delegatedProperties[14])).floatValue();
    }

    private final float getCropY() {
        return ((Number) this.cropYState.getValue(this, delegatedProperties[15])).floatValue();
    }

    private final int getRot90OnCrop() {
        return ((Number) this.rot90OnCropState.getValue(this, delegatedProperties[18])).intValue();
    }

    public final int getMirrorState() {
        return ((Number) this.mirrorStateDelegate.getValue(this, delegatedProperties[10])).intValue();
    }

    private final float getStretch() {
        return ((Number) this.stretchState.getValue(this, delegatedProperties[9])).floatValue();
    }

    private final float getSavedImageRatio() {
        return ((Number) this.savedImageRatioState.getValue(this, delegatedProperties[13])).floatValue();
    }

    private final boolean isAutocropOn() {
        return ((Boolean) this.autocropOnState.getValue(this, delegatedProperties[3])).booleanValue();
    }

    public final boolean isShowCropped() {
        return ((Boolean) this.showCroppedState.getValue(this, delegatedProperties[4])).booleanValue();
    }

    public final float getDy() {
        return ((Number) this.dyState.getValue(this, delegatedProperties[7])).floatValue();
    }

    public final float getDx() {
        return ((Number) this.dxState.getValue(this, delegatedProperties[6])).floatValue();
    }

    /**
     * Share of the surface height left between the bars, with Range.getMin and Range.getMax taken
     * as the two bar heights in pixels. For example, height 2000, min 100 and max 300 give (2000 -
     * 100 - 300) / 2000 = 0.8, which clampScale compares with half the quad height.
     */
    private final float getAvailableRatio() {
        float bottomBar = Range.getMax();
        float topBar = Range.getMin();
        return (surfaceSize.getHeight() - topBar - bottomBar) / surfaceSize.getHeight();
    }

    private final void setScale(float value) {
        this.scaleState.setValue(this, delegatedProperties[5], Float.valueOf(value));
    }

    public final void setDx(float value) {
        this.dxState.setValue(this, delegatedProperties[6], Float.valueOf(value));
    }

    public final void setDy(float value) {
        this.dyState.setValue(this, delegatedProperties[7], Float.valueOf(value));
    }

    public final void setShowCropped(boolean value) {
        this.showCroppedState.setValue(this, delegatedProperties[4], Boolean.valueOf(value));
    }

    private final void setStretch(float value) {
        this.stretchState.setValue(this, delegatedProperties[9], Float.valueOf(value));
    }

    private final void setMirrorState(int value) {
        this.mirrorStateDelegate.setValue(this, delegatedProperties[10], Integer.valueOf(value));
    }

    private final void setSavedImageRatio(float value) {
        this.savedImageRatioState.setValue(this, delegatedProperties[13], Float.valueOf(value));
    }

    private final void setCropX(float value) {
        this.cropXState.setValue(this, delegatedProperties[14], Float.valueOf(value));
    }

    private final void setCropY(float value) {
        this.cropYState.setValue(this, delegatedProperties[15], Float.valueOf(value));
    }

    private final void setCropW(float value) {
        this.cropWState.setValue(this, delegatedProperties[16], Float.valueOf(value));
    }

    private final void setCropH(float value) {
        this.cropHState.setValue(this, delegatedProperties[17], Float.valueOf(value));
    }

    private final void setRot90OnCrop(int value) {
        this.rot90OnCropState.setValue(this, delegatedProperties[18], Integer.valueOf(value));
    }

    /**
     * Bar difference in NDC units: max 300, min 100 and height 2000 give 0.1. Shifting the quad by
     * 0.1 of its 2-unit span moves it 100 px, the same amount getHalfBarOffset gives in pixels, so
     * vertices and pixel rects move together.
     */
    private final float getNormalizedOffset() {
        return ((float) Range.getMax() - Range.getMin()) / surfaceSize.getHeight();
    }

    /**
     * Same shift in pixels: (300 - 100) / 2 = 100 for the example above.
     */
    private final float getHalfBarOffset() {
        return (((float) Range.getMax()) - Range.getMin()) / 2;
    }

    private final CropParams getCropParams() {
        return (CropParams) this.cropParamsState.getValue(this, delegatedProperties[11]);
    }

    private final boolean isHadCrop() {
        return ((Boolean) this.hadCropState.getValue(this, delegatedProperties[12])).booleanValue();
    }

    private final void setHadCrop(boolean value) {
        this.hadCropState.setValue(this, delegatedProperties[12], Boolean.valueOf(value));
    }

    /**
     * Odd when the current quarter turns plus those stored at crop time add up to an odd count.
     * For example, 1 + 0 swaps width and height, while 1 + 1 = 2 does not.
     */
    private final boolean isDimensionsSwapped() {
        return (getRotation90() + getRot90OnCrop()) % 2 == 1;
    }

    /**
     * True for quarter turns 1 and 3, the states in which the image's width and height trade
     * places on screen.
     */
    private final boolean isRotated90() {
        return getRotation90() % 2 == 1;
    }

    public final boolean isZoomedIn() {
        return getScale() > zoomThreshold;
    }

    /**
     * With no crop or autocrop shown, divides the quad's NDC width by its NDC height and
     * multiplies by the surface aspect ratio to get the on-screen ratio; otherwise it uses the
     * crop frame's ratio.
     */
    public final float getAspectRatio() {
        if (!isShowCropped() && !isAutocropOn()) {
            VertexUtils utils = VertexUtils.INSTANCE;
            float minX = utils.minX(workVertices, coordsPerVertex);
            float maxX = utils.maxX(workVertices, coordsPerVertex);
            float minY = utils.minY(workVertices, coordsPerVertex);
            return (maxX - minX) / (utils.maxY(workVertices, coordsPerVertex) - minY) * surfaceSize.getAspectRatio();
        }
        return cropBounds.getAspectRatio();
    }

    /**
     * Sizes cropBounds from the crop params and, unless skipCheck is set, makes the frame fit
     * between the bars, scaling coords by the same factor so the image and the frame stay aligned.
     */
    private final void fitCropToImage(float[] coords, boolean skipCheck) {
        if (!isDimensionsSwapped()) {
            BoundsFitter.INSTANCE.fitToBounds(cropBounds, getCropParams().getWidth(), getCropParams().getHeight(), surfaceSize);
        } else {
            // With an odd total of quarter turns, the crop width and height are exchanged and
            // corrected by the surface aspect ratio, so the frame matches the turned image.
            BoundsFitter.INSTANCE.fitToBounds(cropBounds, getCropParams().getHeight() / surfaceSize.getAspectRatio(), getCropParams().getWidth() * surfaceSize.getAspectRatio(), surfaceSize);
        }
        if (!skipCheck) {
            if (cropBounds.getHeight() > surfaceSize.getHeight() - Range.getSpan()) {
                // Example: height 2000, bar span 400 and a frame 1800 tall give 1600 / 1800 * 0.99
                // ≈ 0.88, leaving a 1% margin.
                float fitScale = ((surfaceSize.getHeight() - Range.getSpan()) / cropBounds.getHeight()) * 0.99f;
                float negativeWidth = -surfaceSize.getWidth();
                // Moves the frame so the surface center sits at the origin, scales it, then moves
                // it back, so it shrinks around the surface center as the NDC coords do around 0.
                cropBounds.offset(negativeWidth / 2f, -surfaceSize.getHeight() / 2f);
                cropBounds.scale(fitScale);
                cropBounds.offset(surfaceSize.getWidth() / 2f, surfaceSize.getHeight() / 2f);
                VertexUtils.INSTANCE.scale(coords, coordsPerVertex, fitScale);
            }
            // Both the frame and the vertices are shifted by the half-bar offset, in pixels and in
            // NDC, so they stay centered in the area between the bars.
            cropBounds.offset(0f, getHalfBarOffset());
            VertexUtils.INSTANCE.translateY(coords, coordsPerVertex, getNormalizedOffset());
        }
    }

    /**
     * In plain view or crop mode, displayBounds becomes the pixel bounds of the current quad; with
     * a crop or autocrop shown it takes the crop frame, so handle dragging is limited to what is
     * visible.
     */
    private final void resetMotionOrCropRects() {
        if ((!isAutocropOn() && !isShowCropped()) || cropMode) {
            VertexUtils.INSTANCE.fitBounds(displayBounds, workVertices, coordsPerVertex);
            displayBounds.scaleFromNormalized(surfaceSize);
        } else {
            displayBounds.copyFrom(cropBounds);
        }
    }

    /**
     * Autocrop pipeline: the geometric steps of the basic path, then the Autocropper rewrites the
     * vertices and reports the image bounds. It does not normalize or clamp the quad.
     */
    private final void applyCroppedTransform(float[] coords, boolean skipCheck) {
        transformer.setZoom((float) imageRatio);
        transformer.setFlipped(isRotated90());
        applyStretch(coords);
        rotateByRotationDeg(coords);
        rotateBy90Steps(coords);
        applyDisplayScale(coords);
        applyMirror(coords);
        // The Autocropper receives the vertices in pixels and a position taken from flipScale,
        // scaled from NDC-sized units to the surface's width and height, before refresh and
        // transformVertices work on them.
        transformer.computePixelCoords(coords, coordsPerVertex);
        transformer.setPosition(flipScale.getX() * surfaceSize.getWidth(), flipScale.getY() * surfaceSize.getHeight());
        transformer.refresh();
        transformer.transformVertices(coords, coordsPerVertex);
        transformer.computeBounds(imageBounds);
        // skipCheck, set when offsets are reset, leaves out the bar shift for both the vertices
        // and imageBounds.
        if (!skipCheck) {
            VertexUtils.INSTANCE.translateY(coords, coordsPerVertex, getNormalizedOffset());
            imageBounds.setBottom(imageBounds.getBottom() + getHalfBarOffset());
            imageBounds.setTop(imageBounds.getTop() + getHalfBarOffset());
        }
    }

    /**
     * Lays out the image for crop editing from the aspect ratio, quarter turns, display scale and
     * mirror only. It leaves out perspective, free rotation and stretch, then frames the whole
     * surface as the crop. applyAspectScale first resets workVertices from the full quad.
     */
    public final synchronized void prepareForCrop() {
        applyAspectScale(workVertices);
        rotateBy90Steps(workVertices);
        applyDisplayScale(workVertices);
        applyMirror(workVertices);
        normalizeScale(workVertices);
        clampScale(workVertices);
        applyUvzMatrix(workVertices);
        vertexBuffer.clear();
        vertexBuffer.put(workVertices);
        vertexBuffer.position(0);
        overlay.setCropQuad(workVertices, coordsPerVertex);
        cropBounds.setLeft(0f);
        cropBounds.setRight(surfaceSize.getWidth());
        cropBounds.setTop(0f);
        cropBounds.setBottom(surfaceSize.getHeight());
    }

    /**
     * Shows a committed crop. The quad is first placed as it was when the crop was drawn, undoing
     * the quarter turns stored at crop time. The crop center is then moved to the origin and
     * enlarged, and the current quarter turns are reapplied.
     */
    private final void applyRotatedTransform(float[] coords) {
        applyStretch(coords);
        rotateByRotationDeg(coords);
        // The crop center stored in the params has the mirror undone by updateCropParams;
        // applyMirror below applies it again, so mirrorScale matches the mirrored vertices.
        mirrorScale.setX(getCropParams().getX());
        mirrorScale.setY(getCropParams().getY());
        // Inverse rotation by the quarter turns recorded in rot90OnCrop; the matching forward call
        // after fitToSurface undoes it.
        rotateVertices90(coords, true);
        applyDisplayScale(coords);
        applyMirror(coords);
        normalizeScale(coords);
        clampScale(coords);
        // Moves the crop center to the origin and scales so the crop fills the NDC square.
        fitToSurface(coords);
        // Removes the surface aspect correction before the quad is turned back, so the turn acts
        // on unscaled coordinates; applyDisplayScale reapplies it at the end.
        applyInverseDisplayScale(coords);
        rotateVertices90(coords, false);
        rotateBy90Steps(coords);
        applyDisplayScale(coords);
    }

    /**
     * Plain-view pipeline: stretch, free rotation, quarter turns, aspect correction, mirror, then
     * scale so the larger side spans 2. Unless skipCheck is set, clampScale fits the result
     * between the bars.
     */
    private final synchronized void applyBasicTransform(float[] coords, boolean skipCheck) {
        applyStretch(coords);
        rotateByRotationDeg(coords);
        rotateBy90Steps(coords);
        applyDisplayScale(coords);
        applyMirror(coords);
        normalizeScale(coords);
        if (!skipCheck) {
            clampScale(coords);
        }
    }

    /**
     * Maps cropBounds from unzoomed pixels into zoomed, panned pixels. A vertex at NDC x maps to x
     * * scale + dx, which in pixels is p * scale + ((dx + 1 - scale) * w) / 2. For example, scale
     * 2, dx 0 and width 1000 give surfaceX = -500, so left 250 becomes 250 * 2 - 500 = 0. The
     * controller gets the same mapping.
     */
    private final void updateOverlayPositions() {
        float surfaceX = (((getDx() + 1.0f) - getScale()) * surfaceSize.getWidth()) / 2;
        float surfaceY = (((getDy() + 1.0f) - getScale()) * surfaceSize.getHeight()) / 2;
        cropController.mapToDisplay(getScale(), surfaceX, surfaceY);
        cropBounds.setLeft((cropBounds.getLeft() * getScale()) + surfaceX);
        cropBounds.setRight((cropBounds.getRight() * getScale()) + surfaceX);
        cropBounds.setTop((cropBounds.getTop() * getScale()) + surfaceY);
        cropBounds.setBottom((cropBounds.getBottom() * getScale()) + surfaceY);
    }

    /**
     * Fills uvzBuffer with one value per vertex from GlMath.writeIntersection; draw feeds them to
     * the one-float attribute aUVZ.
     */
    private final void applyUvzMatrix(float[] coords) {
        GlMath.INSTANCE.writeIntersection(coords, coordsPerVertex, uvzBuffer);
    }

    /**
     * Final stage of every refresh. It picks the crop frame, maps it for zoom, derives the
     * per-vertex aUVZ values, applies zoom and pan to coords and uploads them. The coords array is
     * changed in place.
     */
    private final synchronized void updateVertexBuffer(float[] coords, boolean skipCheck) {
        if (isShowCropped()) {
            fitCropToImage(coords, skipCheck);
        } else {
            cropBounds.copyFrom(imageBounds);
        }
        // Runs after cropBounds is set, because it scales that rectangle in place.
        updateOverlayPositions();
        // Computed before zoom and pan are applied; only a uniform scale and a translation follow.
        applyUvzMatrix(coords);
        // Zoom is a uniform scale about the NDC origin, then dx and dy shift the result.
        VertexUtils.INSTANCE.scale(coords, coordsPerVertex, getScale());
        VertexUtils.INSTANCE.translate(coords, coordsPerVertex, getDx(), getDy());
        vertexBuffer.clear();
        vertexBuffer.put(coords);
        vertexBuffer.position(0);
        // Runs last so displayBounds reflects the final zoomed and panned vertices.
        resetMotionOrCropRects();
    }

    /**
     * Creates the texture-coordinate buffer and the aUVZ buffer. The position buffer comes from
     * updateVertexBuffer, which is called here on the full quad.
     */
    private final void initBuffers() {
        updateVertexBuffer(fullQuadVertices, false);
        VertexBuffers vertexBuffers = VertexBuffers.INSTANCE;
        FloatBuffer texCoords = vertexBuffers.allocateFloatBuffer(unitQuadVertices.length);
        texCoordBuffer = texCoords;
        texCoords.put(unitQuadVertices);
        texCoordBuffer.position(0);
        // Four floats, one aUVZ value per vertex, all starting at 1.
        FloatBuffer uvz = vertexBuffers.allocateFloatBuffer(4);
        uvzBuffer = uvz;
        vertexBuffers.putFloats(uvz, 1.0f, 1.0f, 1.0f, 1.0f);
        uvzBuffer.position(0);
    }

    /**
     * Values above 1 widen the quad along x; otherwise its height grows by 1 / stretch. For
     * example, 0.5 doubles the height, and 1 leaves both axes unchanged. flipScale follows the
     * same factor.
     */
    private final void applyStretch(float[] coords) {
        if (getStretch() > 1.0f) {
            VertexUtils.INSTANCE.scaleX(coords, coordsPerVertex, getStretch());
            flipScale.setX(flipScale.getX() * getStretch());
        } else {
            VertexUtils.INSTANCE.scaleY(coords, coordsPerVertex, 1.0f / getStretch());
            flipScale.setY(flipScale.getY() / getStretch());
        }
    }

    /**
     * Shrinks the quad if it is taller than the space between the bars, adds a margin, then shifts
     * it by the bar offset. For example, height 2 gives half-height 1, available 0.8 gives scale
     * 0.8, and the 0.94 margin leaves a height of 1.504.
     */
    private final void clampScale(float[] coords) {
        float available = getAvailableRatio();
        float halfHeight = VertexUtils.INSTANCE.rangeY(coords, coordsPerVertex) / 2;
        if (halfHeight > available) {
            VertexUtils.INSTANCE.scale(coords, coordsPerVertex, available / halfHeight);
        }
        // The crop view and crop mode use a slightly tighter margin, 0.92, than plain view.
        VertexUtils.INSTANCE.scale(coords, coordsPerVertex, (!isShowCropped() && !cropMode) ? 0.94f : 0.92f);
        VertexUtils.INSTANCE.translateY(coords, coordsPerVertex, getNormalizedOffset());
    }

    /**
     * Switching autocrop clears any committed crop and shows the image again before the refresh.
     */
    public final void setAutocropAndReset(boolean enabled) {
        setAutocropOn(enabled);
        resetCropParams();
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Resets the crop params, turns the cropped view off, and fits both imageBounds and cropBounds
     * to the reset crop size.
     */
    public final void resetCropParams() {
        getCropParams().reset();
        setShowCropped(false);
        BoundsFitter boundsFitter = BoundsFitter.INSTANCE;
        boundsFitter.fitToBounds(imageBounds, getCropParams().getWidth(), getCropParams().getHeight(), surfaceSize);
        boundsFitter.fitToBounds(cropBounds, getCropParams().getWidth(), getCropParams().getHeight(), surfaceSize);
    }

    private final void setRotationDeg(float value) {
        this.rotationDegState.setValue(this, delegatedProperties[0], Float.valueOf(value));
    }

    private final void setAutocropOn(boolean value) {
        this.autocropOnState.setValue(this, delegatedProperties[3], Boolean.valueOf(value));
    }

    /**
     * Inverse of updateRatioFromCrop: turns the relative crop back into NDC crop params for the
     * current layout and then into a pixel rectangle for the controller.
     */
    private final synchronized void updateCropRect() {
        applyCropLimits();
        float w = imageLayoutBounds.getWidth();
        float h = imageLayoutBounds.getHeight();
        getCropParams().setWidth(getCropW() * w);
        getCropParams().setHeight(getCropH() * h);
        getCropParams().setX(getCropX() * w);
        getCropParams().setY(getCropY() * h + imageLayoutBounds.getCenterY());
        // NDC sizes become pixels by halving and multiplying by the surface size. For example,
        // layout width 1.5 and cropW 0.5 give an NDC width of 0.75, which is 375 px on a 1000 px
        // surface.
        float cropWidthPx = (getCropParams().getWidth() / 2) * surfaceSize.getWidth();
        float cropHeightPx = (getCropParams().getHeight() / 2) * surfaceSize.getHeight();
        float newCenterX = ((getCropParams().getX() + 1) / 2) * surfaceSize.getWidth();
        float newCenterY = ((getCropParams().getY() + 1) / 2) * surfaceSize.getHeight();
        float[] fArr = cropController.getCropBounds().getCoords();
        // Controller coords 0 and 1 take the horizontal edges and 2 and 3 the vertical ones, each
        // half the pixel size from the center.
        fArr[0] = newCenterX - (cropWidthPx * 0.5f);
        cropController.getCropBounds().getCoords()[1] = newCenterX + (cropWidthPx * 0.5f);
        float[] fArr2 = cropController.getCropBounds().getCoords();
        fArr2[2] = newCenterY - (cropHeightPx * 0.5f);
        cropController.getCropBounds().getCoords()[3] = newCenterY + (cropHeightPx * 0.5f);
    }

    /**
     * Commits the controller's pixel rectangle as NDC crop params (center and size), removes the
     * mirror from the center, records the current quarter turns and fits imageBounds to the new
     * size.
     */
    private final void updateCropParams() {
        float cropWidth = cropController.getCropBounds().getWidth();
        float cropHeight = cropController.getCropBounds().getHeight();
        float centerX = cropController.getCropBounds().getCenterX();
        float centerY = cropController.getCropBounds().getCenterY();
        // For example, on a 1000 px wide surface a center at 750 gives 0.75 and then x = 0.75 * 2
        // - 1 = 0.5, and a width of 500 px gives 1.0. The vertical center is mapped to NDC in one
        // step.
        float normalizedX = centerX / surfaceSize.getWidth();
        float normalizedY = centerY / surfaceSize.getHeight() * 2.0f - 1.0f;
        getCropParams().setX(normalizedX * 2.0f - 1.0f);
        getCropParams().setY(normalizedY);
        getCropParams().setWidth(cropWidth / surfaceSize.getWidth() * 2.0f);
        getCropParams().setHeight(cropHeight / surfaceSize.getHeight() * 2.0f);
        // The mirror is removed so the params are free of it; applyMirror in applyRotatedTransform
        // restores it when the crop is shown.
        switch (getMirrorState()) {
            case 1:
                getCropParams().setX(getCropParams().getX() * -1.0f);
                break;
            case 2:
                getCropParams().setY(getCropParams().getY() * -1.0f);
                break;
        }
        // Stored so applyRotatedTransform can undo the rotation that was in effect when the crop
        // was drawn, even after rotateClockwise changes it.
        setRot90OnCrop(getRotation90());
        BoundsFitter.INSTANCE.fitToBounds(imageBounds, getCropParams().getWidth(), getCropParams().getHeight(), surfaceSize);
    }

    /**
     * Stores the crop params as fractions of imageLayoutBounds, with y taken from the layout
     * center, so updateCropRect can rebuild them after a restore.
     */
    private final synchronized void updateRatioFromCrop() {
        applyCropLimits();
        float w = imageLayoutBounds.getWidth();
        float h = imageLayoutBounds.getHeight();
        setCropW(getCropParams().getWidth() / w);
        setCropH(getCropParams().getHeight() / h);
        setCropX(getCropParams().getX() / w);
        setCropY((getCropParams().getY() - imageLayoutBounds.getCenterY()) / h);
    }

    private final float getScale() {
        return ((Number) this.scaleState.getValue(this, delegatedProperties[5])).floatValue();
    }

    public final int getRotation90() {
        return ((Number) this.rotation90State.getValue(this, delegatedProperties[8])).intValue();
    }

    // Recomputes the image layout bounds from the ratio saved with the crop
    private final synchronized void applyCropLimits() {
        // Works on a clone so the shared full quad stays untouched.
        float[] baseCoords = fullQuadVertices.clone();
        float imageRatioF = getSavedImageRatio();
        if (imageRatioF < 1.0f) {
        }
        float imageRatioF2 = getSavedImageRatio();
        VertexUtils.INSTANCE.scaleX(baseCoords, coordsPerVertex, imageRatioF2);
        // flipScale is passed here and then moved by applyBasicTransform, so this call also
        // changes the value the autocrop pipeline reads.
        ProjectionUtils.INSTANCE.computeAcPoint(baseCoords, coordsPerVertex, getRotationX(), getRotationY(), flipScale);
        applyBasicTransform(baseCoords, false);
        imageLayoutBounds.setFromVertices(baseCoords, coordsPerVertex);
    }

    /**
     * Squeezes the longer surface axis so the quad keeps its proportions on a non-square surface.
     * A ratio of 0.5 halves y, and a ratio of 2 halves x.
     */
    private final void applyDisplayScale(float[] coords) {
        float surfaceRatio = surfaceSize.getAspectRatio();
        if (surfaceRatio < 1.0f) {
            VertexUtils.INSTANCE.scaleY(coords, coordsPerVertex, surfaceRatio);
            flipScale.setY(flipScale.getY() * surfaceRatio);
        } else {
            VertexUtils.INSTANCE.scaleX(coords, coordsPerVertex, 1.0f / surfaceRatio);
            flipScale.setX(flipScale.getX() / surfaceRatio);
        }
    }

    /**
     * Reverses the vertex scaling of applyDisplayScale before the crop-time quarter turns are
     * undone.
     */
    private final void applyInverseDisplayScale(float[] coords) {
        float surfaceRatio = surfaceSize.getAspectRatio();
        if (surfaceRatio < 1.0f) {
            VertexUtils.INSTANCE.scaleY(coords, coordsPerVertex, 1.0f / surfaceRatio);
            flipScale.setY(flipScale.getY() * surfaceRatio);
        } else {
            VertexUtils.INSTANCE.scaleX(coords, coordsPerVertex, surfaceRatio);
            flipScale.setX(flipScale.getX() / surfaceRatio);
        }
    }

    /**
     * Resets coords to the full quad and shapes it to the image. A ratio of 0.75 narrows x to
     * ±0.75, and a ratio of 1.5 limits y to ±0.667.
     */
    private final void applyAspectScale(float[] coords) {
        System.arraycopy(fullQuadVertices, 0, coords, 0, fullQuadVertices.length);
        float imageRatioF = (float) imageRatio;
        if (imageRatioF < 1.0f) {
            VertexUtils.INSTANCE.scaleX(coords, coordsPerVertex, imageRatioF);
        } else {
            VertexUtils.INSTANCE.scaleY(coords, coordsPerVertex, 1.0f / imageRatioF);
        }
    }

    /**
     * State 1 negates x and state 2 negates y for the vertices and both tracked points; state 0
     * and any other value leave them as they are.
     */
    private final void applyMirror(float[] coords) {
        if (getMirrorState() == 1) {
            VertexUtils.INSTANCE.scaleX(coords, coordsPerVertex, -1.0f);
            flipScale.setX(flipScale.getX() * -1.0f);
            mirrorScale.setX(mirrorScale.getX() * -1.0f);
        } else if (getMirrorState() == 2) {
            VertexUtils.INSTANCE.scaleY(coords, coordsPerVertex, -1.0f);
            flipScale.setY(flipScale.getY() * -1.0f);
            mirrorScale.setY(mirrorScale.getY() * -1.0f);
        }
    }

    /**
     * Subtracts the center reported by VertexUtils so that center lands on the origin.
     */
    private final void centerVertices(float[] coords) {
        VertexUtils utils = VertexUtils.INSTANCE;
        utils.translate(coords, coordsPerVertex, -utils.centerX(coords, coordsPerVertex), -utils.centerY(coords, coordsPerVertex));
    }

    /**
     * Scales uniformly so the larger span becomes 2, then centers the quad. Spans of 1.5 and 1.0
     * give a factor of 1 / 0.75 ≈ 1.33, leaving spans of 2 and about 1.33.
     */
    private final void normalizeScale(float[] coords) {
        VertexUtils utils = VertexUtils.INSTANCE;
        float height = utils.rangeY(coords, coordsPerVertex);
        utils.scale(coords, coordsPerVertex, 1 / (Math.max(utils.rangeX(coords, coordsPerVertex), height) / 2.0f));
        centerVertices(coords);
    }

    /**
     * Each quarter turn adds -90 degrees about z, so rotation90 = 1 turns the quad clockwise. Both
     * tracked points turn by the same angle in radians.
     */
    private final void rotateBy90Steps(float[] coords) {
        float angle = getRotation90() * (-90);
        float radians = (float) Math.toRadians(angle);
        flipScale.rotate(radians);
        mirrorScale.rotate(radians);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, angle, 0.0f, 0.0f, 1.0f);
        multiplyVertices(coords);
    }

    /**
     * Turns the quad by the negated free rotation; only flipScale follows, and mirrorScale is left
     * as it is.
     */
    private final void rotateByRotationDeg(float[] coords) {
        float radians = (float) Math.toRadians(-getRotationDeg());
        flipScale.rotate(radians);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, -getRotationDeg(), 0.0f, 0.0f, 1.0f);
        multiplyVertices(coords);
    }

    // Applies rotationMatrix to every vertex and keeps w at 1
    private final void multiplyVertices(float[] coords) {
        // Counts whole vertices; an empty array gives -1 and the loop is skipped.
        int last = coords.length / coordsPerVertex - 1;
        if (last >= 0) {
            int index = 0;
            while (true) {
                Matrix.multiplyMV(coords, index * coordsPerVertex, rotationMatrix, 0, coords, index * coordsPerVertex);
                coords[(index * coordsPerVertex) + 3] = 1.0f;
                if (index == last) {
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Records the image ratio the first time, while it is still 0, converts the crop to relative
     * form, then saves the delegates, the controller, a marker key and the overlay.
     */
    public final void saveToBundle(Bundle outState) {
        if (getSavedImageRatio() == 0.0f) {
            setSavedImageRatio((float) imageRatio);
        }
        updateRatioFromCrop();
        saveState(outState);
        cropController.saveState(outState);
        // restoreFromBundle checks for this key to tell whether the bundle holds renderer state.
        outState.putBoolean("square_marker", true);
        overlay.saveState(outState);
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T value) {
        return StateOwner.DefaultImpls.nullableState(this, value);
    }

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    @Override
    public String getStateId() {
        return StateOwner.DefaultImpls.getStateId(this);
    }

    @Override
    public void restoreState(Bundle bundle) {
        StateOwner.DefaultImpls.restoreState(this, bundle);
    }

    @Override
    public void saveState(Bundle outState) {
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    /**
     * Stretches the current quad so it fills the surface, separately in x and y. In plain view
     * each NDC span becomes 2; otherwise the quad grows by the surface size over the crop frame
     * size. updateVertexBuffer is then called with skipCheck set.
     */
    public final void resetZoom() {
        if (!isShowCropped() && !isAutocropOn()) {
            float height = VertexUtils.INSTANCE.rangeY(workVertices, coordsPerVertex);
            float halfWidth = VertexUtils.INSTANCE.rangeX(workVertices, coordsPerVertex) / 2;
            VertexUtils.INSTANCE.scaleX(workVertices, coordsPerVertex, 1.0f / halfWidth);
            VertexUtils.INSTANCE.scaleY(workVertices, coordsPerVertex, 1.0f / (height / 2));
            updateVertexBuffer(workVertices, true);
        } else {
            float scaleX = cropBounds.getWidth() / surfaceSize.getWidth();
            float scaleY = cropBounds.getHeight() / surfaceSize.getHeight();
            VertexUtils.INSTANCE.scaleX(workVertices, coordsPerVertex, 1.0f / scaleX);
            VertexUtils.INSTANCE.scaleY(workVertices, coordsPerVertex, 1.0f / scaleY);
            updateVertexBuffer(workVertices, true);
        }
    }

    /**
     * Leaves crop mode without committing: the snapshot from setCropMode(true) is restored and the
     * controller bounds are cleared, whereas setCropMode(false) keeps the edit.
     */
    public final void exitCropMode() {
        cropMode = false;
        restoreSavedState();
        cropController.resetCropBounds();
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * In crop mode, a single-touch drag first goes to the crop handle. If no handle takes it and
     * the view is zoomed or the gesture is multi-touch, the drag pans the image.
     */
    public final void onDrag(float dx, float dy, boolean isMultiTouch) {
        boolean localTouched = false;
        if (cropMode) {
            cropController.setImageBounds(displayBounds);
            if (!isMultiTouch) {
                localTouched = cropController.dragHandle(dx, dy, 1, getScale());
            }
        }
        if (!localTouched && (isZoomedIn() || isMultiTouch)) {
            // Pixels become NDC by multiplying by 2 / size; 100 px on a 1000 px surface shifts dx
            // by 0.2. x is subtracted and y is added.
            setDx(getDx() - (dx / surfaceSize.getWidth()) * 2);
            setDy(getDy() + (dy / surfaceSize.getHeight()) * 2);
        }
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Each unit is 45 degrees, so 0.5 gives 22.5 degrees.
     */
    public final void setRotationFraction(float value) {
        setRotationDeg(value * 45);
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * A fixed ratio builds a crop rectangle of that ratio on the current quad; a free ratio lets
     * the controller set its bounds from the quad.
     */
    public final void setCropRatio(CropRatio cropRatio) {
        cropController.setCropRatio(cropRatio);
        if (!cropRatio.isFreeRatio()) {
            FloatRect cropRect = CropQuadBuilder.INSTANCE.buildCropQuad(workVertices, coordsPerVertex, cropRatio.getRatio(), surfaceSize);
            cropController.setCropBounds(cropRect);
        } else {
            cropController.initCropBounds(workVertices, coordsPerVertex);
        }
        refreshTransform$default(this, false, 1, null);
    }

    public final FloatRect getDisplayBounds() {
        return displayBounds;
    }

    public final GridOverlay getOverlay() {
        return overlay;
    }

    /**
     * Frames the whole given size as the crop and copies it into the controller's display bounds.
     */
    public final void setOffset(float width, float height) {
        cropBounds.setLeft(0f);
        cropBounds.setRight(width);
        cropBounds.setTop(0f);
        cropBounds.setBottom(height);
        cropController.getDisplayBounds().copyFrom(cropBounds);
    }

    public final void setZoom(float value) {
        setScale(value);
        refreshTransform$default(this, false, 1, null);
    }

    public final void setStretchValue(float value) {
        setStretch(value);
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Commits the crop drawn in crop mode. Autocrop is switched off and zoom and pan are cleared
     * before updateCropParams reads the controller rectangle. setCropMode(false) then records the
     * crop and clears the controller, so this order matters.
     */
    public final void resetCrop() {
        setAutocropOn(false);
        resetMotion();
        updateCropParams();
        setShowCropped(true);
        setCropMode(false);
        refreshOverlay(true);
    }

    public final boolean isCropMode() {
        return cropMode;
    }

    public final boolean isAutocropEnabled() {
        return isAutocropOn();
    }

    public final boolean isCropActive() {
        return cropController.hasActiveHandle();
    }

    /**
     * A new Autocropper is created because it takes the ratio only when it is built.
     */
    public final void setImageRatio(double value) {
        imageRatio = value;
        transformer = new Autocropper(imageRatio, surfaceSize);
        refreshTransform$default(this, false, 1, null);
    }

    public final void toggleAutocrop() {
        setAutocropAndReset(!isAutocropOn());
    }

    public final void toggleOverlay() {
        setOverlayVisible(!isOverlayActive());
    }

    /**
     * Steps 0 → 1 → 2 → 0.
     */
    public final void cycleMirror() {
        setMirrorState((getMirrorState() + 1) % mirrorStateCount);
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Steps 0 → 1 → 2 → 3 → 0. The Autocropper's flipped flag follows odd turns.
     */
    public final void rotateClockwise() {
        setRotation90((getRotation90() + 1) % 4);
        transformer.setFlipped(isRotated90());
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Default-argument bridge: bit 4 of mask means no cropTransform was given, so null is used.
     */
    public static void draw$default(CropRenderer cropRenderer, int textureId, boolean keepOverlay, android.graphics.Matrix cropTransform, int mask, Object obj) {
        cropRenderer.draw(textureId, keepOverlay, (mask & 4) != 0 ? null : cropTransform);
    }

    /**
     * Draws the image quad with the current buffers and bounds. With keepOverlay false, it targets
     * the default framebuffer and then paints the overlays; with true, it draws into the currently
     * bound framebuffer and skips them.
     */
    public final synchronized void draw(int textureId, boolean keepOverlay, android.graphics.Matrix cropTransform) {
        if (!keepOverlay) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glUseProgram(programId);
        GLES20.glDisable(GLES20.GL_BLEND);
        int positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        int textureHandle = GLES20.glGetUniformLocation(programId, "uTexture");
        int texCoordHandle = GLES20.glGetAttribLocation(programId, "aTexPosition");
        int boundsHandle = GLES20.glGetUniformLocation(programId, "uBounds");
        // uBounds gets the controller's display vertices and uCropBounds the crop frame, both as
        // plain float arrays.
        GLES20.glUniform1fv(boundsHandle, cropController.getDisplayVertices().length, cropController.getDisplayVertices(), 0);
        int cropHandle = GLES20.glGetUniformLocation(programId, "uCropBounds");
        GLES20.glUniform1fv(cropHandle, cropBounds.getCoords().length, cropBounds.getCoords(), 0);
        int uvzHandle = GLES20.glGetAttribLocation(programId, "aUVZ");
        // aUVZ is a single float per vertex, taken from uvzBuffer.
        GLES20.glVertexAttribPointer(uvzHandle, 1, GLES20.GL_FLOAT, false, 0, uvzBuffer);
        GLES20.glEnableVertexAttribArray(uvzHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, texCoordsPerVertex, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        // A given matrix routes the quad through transformCropBuffer and draws from
        // rotatedVertexBuffer; otherwise vertexBuffer is used directly.
        if (cropTransform == null) {
            GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        } else {
            transformCropBuffer(cropTransform);
            GLES20.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, 0, rotatedVertexBuffer);
        }
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Clears only the color buffer, then draws the four strip vertices as two triangles.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (!keepOverlay) {
            // Outside crop mode the grid overlay is drawn; in crop mode the crop overlay gets the
            // handle vertices and the quad.
            if (!cropMode) {
                overlay.draw();
                if (!isAutocropOn() && !isShowCropped() && zoomAllowed) {
                    transformer.draw();
                }
            } else {
                cropOverlay.draw(cropController.getDisplayVertices(), vertexBuffer);
            }
        }
    }

    // Maps the x/y of each vertex through the given matrix into rotatedVertexBuffer
    public final void transformCropBuffer(android.graphics.Matrix matrix) {
        // x and y of each of the four vertices are packed into the first eight floats of this
        // array.
        float[] points = new float[vertexBuffer.capacity()];
        for (int vertex = 0; vertex <= 3; vertex++) {
            int pointIndex = vertex * 2;
            points[pointIndex] = vertexBuffer.get(vertex * coordsPerVertex);
            points[pointIndex + 1] = vertexBuffer.get(coordsPerVertex * vertex + 1);
        }
        matrix.mapPoints(points, 0, points, 0, 8);
        FloatBuffer buffer = rotatedVertexBuffer;
        buffer.clear();
        for (int vertex = 0; vertex <= 3; vertex++) {
            int pointIndex = vertex * 2;
            buffer.put(points[pointIndex]);
            buffer.put(points[pointIndex + 1]);
            // z is set to 0 and w to 1, whatever the source vertex held.
            buffer.put(0.0f);
            buffer.put(1.0f);
        }
        buffer.position(0);
    }

    /**
     * Pushes the current quad and crop frame to the grid overlay, at zoom 1, when the grid is
     * visible or force is set.
     */
    public final void refreshOverlay(boolean force) {
        if (isOverlayActive() || force) {
            overlay.setZoom(1.0f);
            overlay.setCropQuad(workVertices, coordsPerVertex);
            overlay.updateCropBounds(cropBounds);
        }
    }

    /**
     * Default-argument bridge: bit 1 of mask means force was omitted, so false is used.
     */
    public static void refreshOverlay$default(CropRenderer cropRenderer, boolean force, int mask, Object obj) {
        cropRenderer.refreshOverlay((mask & 1) != 0 ? false : force);
    }

    /**
     * Rebuilds the whole transform from the stored state. resetOffsets also clears zoom and pan,
     * skips clamping and the bar shift, and flips the quad vertically.
     */
    public final void refreshTransform(boolean resetOffsets) {
        if (resetOffsets) {
            setDx(0f);
            setDy(0f);
            setScale(1f);
        }
        // Starts from the full quad shaped to the image, then applies the perspective tilt through
        // ProjectionUtils, which also sets flipScale.
        applyAspectScale(workVertices);
        ProjectionUtils.INSTANCE.computeAcPoint(workVertices, coordsPerVertex, getRotationX(), getRotationY(), flipScale);
        // A committed crop takes priority over autocrop; in crop mode with autocrop on, the basic
        // path shows the whole image so it can be edited.
        if (isShowCropped()) {
            applyRotatedTransform(workVertices);
        } else if (isAutocropOn() && !cropMode) {
            applyCroppedTransform(workVertices, resetOffsets);
        } else {
            applyBasicTransform(workVertices, resetOffsets);
        }
        // Negating y flips the quad vertically, only when offsets are reset.
        if (resetOffsets) {
            VertexUtils.INSTANCE.scaleY(workVertices, coordsPerVertex, -1.0f);
        }
        updateVertexBuffer(workVertices, resetOffsets);
        refreshOverlay$default(this, false, 1, null);
    }

    /**
     * Default-argument bridge: bit 1 of mask means resetOffsets was omitted, so false is used.
     */
    public static void refreshTransform$default(CropRenderer cropRenderer, boolean resetOffsets, int mask, Object obj) {
        cropRenderer.refreshTransform((mask & 1) != 0 ? false : resetOffsets);
    }

    /**
     * In-memory snapshot taken on entering crop mode, separate from the Bundle saveState;
     * restoreSavedState reads it back.
     */
    private final void saveState() {
        getCropParams().save();
        savedShowCropped = isShowCropped();
        System.arraycopy(imageBounds.getCoords(), 0, savedCropRect, 0, 4);
        savedHadCrop = isHadCrop();
    }

    /**
     * Reverses saveState exactly: crop params, cropped view flag, imageBounds coordinates and the
     * hadCrop flag.
     */
    private final void restoreSavedState() {
        getCropParams().restore();
        setShowCropped(savedShowCropped);
        System.arraycopy(savedCropRect, 0, imageBounds.getCoords(), 0, 4);
        setHadCrop(savedHadCrop);
    }

    /**
     * Turns by the crop-time quarter turns: with inverse set the angle is -rot90OnCrop * 90,
     * otherwise its negation. For example, rot90OnCrop = 1 turns by -90 degrees and then back by
     * +90.
     */
    private final void rotateVertices90(float[] coords, boolean inverse) {
        float angle = (-getRot90OnCrop()) * 90;
        float rotationAngle = !inverse ? -angle : angle;
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0.0f, 0.0f, 1.0f);
        multiplyVertices(coords);
    }

    /**
     * Picks the scale that makes the crop's larger NDC side span 2. For example, width 0.5 and
     * height 1.0 give min(4, 2) = 2. With an odd quarter-turn total the sides are first exchanged
     * and corrected by the surface aspect ratio.
     */
    private final void fitToSurface(float[] coords) {
        float minScale;
        if (isDimensionsSwapped()) {
            float cropAspect = getCropParams().getWidth() * surfaceSize.getAspectRatio();
            float imageAspect = getCropParams().getHeight() / surfaceSize.getAspectRatio();
            minScale = Math.min(2 / cropAspect, 2 / imageAspect);
        } else {
            minScale = Math.min(2 / getCropParams().getWidth(), 2 / getCropParams().getHeight());
        }
        // The translation comes before scaling so the crop center ends at the origin and stays
        // there.
        VertexUtils.INSTANCE.translate(coords, coordsPerVertex, -mirrorScale.getX(), -mirrorScale.getY());
        VertexUtils.INSTANCE.scale(coords, coordsPerVertex, minScale);
    }

    /**
     * Top edge of the drawn quad in pixels (NDC -0.8 on a 2000 px surface gives 200), raised to
     * the crop frame's top if that is larger.
     */
    public final float getMinCropY() {
        return Math.max(((VertexUtils.INSTANCE.minYBuffer(vertexBuffer, coordsPerVertex) + 1) / 2) * surfaceSize.getHeight(), cropBounds.getTop());
    }

    public final boolean isOverlayActive() {
        return overlay.shouldDrawGrid();
    }

    /**
     * Bottom edge counterpart, lowered to the crop frame's bottom if that is smaller.
     */
    public final float getMaxCropY() {
        return Math.min(((VertexUtils.INSTANCE.maxYBuffer(vertexBuffer, coordsPerVertex) + 1) / 2) * surfaceSize.getHeight(), cropBounds.getBottom());
    }

    /**
     * In crop mode, hands the final drag step to the controller with phase 2 instead of the 1 used
     * by onDrag, then refreshes.
     */
    public final void onPanEnd(float dx, float dy) {
        if (cropMode) {
            cropController.setImageBounds(displayBounds);
            cropController.dragHandle(dx, dy, 2, getScale());
        }
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Snapshot of zoom and pan; restoreTransform writes it back.
     */
    public final void saveTransform() {
        savedTransform[0] = getScale();
        savedTransform[1] = getDx();
        savedTransform[2] = getDy();
    }

    public final void setOverlayVisible(boolean visible) {
        overlay.setGridVisible(visible);
        refreshOverlay$default(this, false, 1, null);
    }

    /**
     * Entering saves a snapshot, shows the whole uncropped image and restores the previous crop
     * rectangle, or starts a fresh one. Leaving marks that a crop exists and keeps the rectangle
     * for next time before clearing the controller.
     */
    public final void setCropMode(boolean active) {
        cropMode = active;
        if (active) {
            saveState();
            resetCropParams();
            refreshTransform$default(this, false, 1, null);
            // On the first entry a new crop ratio is applied; setCropRatio already refreshes,
            // hence the early return.
            if (!isHadCrop()) {
                setCropRatio(new CropRatio(true, 1.0f));
                return;
            }
            cropController.restoreSavedBounds();
        } else {
            // Leaving this way keeps the edit; exitCropMode is the path that discards it.
            setHadCrop(true);
            cropController.saveBounds();
            cropController.resetCropBounds();
        }
        refreshTransform$default(this, false, 1, null);
    }

    public final void clearCropMarkers() {
        cropController.clearHandle();
    }

    /**
     * Only writes the state back and does not refresh, so the vertex buffer keeps the old zoom
     * until the next refreshTransform.
     */
    public final void restoreTransform() {
        setScale(savedTransform[0]);
        setDx(savedTransform[1]);
        setDy(savedTransform[2]);
    }

    /**
     * Uses a 1.005 zoom limit, lower than zoomThreshold, to tell the controller whether the view
     * is zoomed when it picks a handle.
     */
    public final void onPan(float x, float y) {
        boolean isZoomed = getScale() > 1.005;
        if (cropMode) {
            cropController.pickHandle(x, y, isZoomed);
        }
    }

    public final void updateRotationX(float x) {
        setRotationX(x);
        refreshTransform$default(this, false, 1, null);
    }

    public final void updateRotationY(float y) {
        setRotationY(y);
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Clears every geometric edit and the mirror. Crop params, the cropped view and autocrop keep
     * their values.
     */
    public final void resetAll() {
        setRotationDeg(0f);
        setRotationX(0f);
        setRotationY(0f);
        setScale(1f);
        setDx(0f);
        setDy(0f);
        setRotation90(0);
        setStretch(1f);
        transformer.setFlipped(false);
        setMirrorState(0);
        refreshTransform$default(this, false, 1, null);
    }

    /**
     * Sets zoom to 1 and pan to 0, then refreshes.
     */
    public final void resetMotion() {
        setDx(0f);
        setDy(0f);
        setScale(1f);
        refreshTransform$default(this, false, 1, null);
    }

    public final void clearHadCrop() {
        setHadCrop(false);
    }

    /**
     * Ignores bundles without the marker key. Otherwise it restores the delegates and the
     * controller, rebuilds the crop params from the relative crop, and fits imageBounds to them.
     */
    public final void restoreFromBundle(Bundle savedInstanceState) {
        if (!savedInstanceState.containsKey("square_marker")) {
            return;
        }
        restoreState(savedInstanceState);
        cropController.restoreState(savedInstanceState);
        // Needs the restored relative crop and saved image ratio, so it must come after
        // restoreState.
        updateCropRect();
        BoundsFitter.INSTANCE.fitToBounds(imageBounds, getCropParams().getWidth(), getCropParams().getHeight(), surfaceSize);
        overlay.restoreState(savedInstanceState);
    }

    /**
     * Must run with a current GL context before draw; it compiles the image program and the
     * overlay and helper shaders.
     */
    public final void initGl() {
        programId = ShaderCompiler.compileProgramFromResources(calsalia.kreved.skrwt.skrwt.R.raw.texture_vertex, calsalia.kreved.skrwt.skrwt.R.raw.texture_fragment);
        overlay.initProgram();
        cropOverlay.loadPrograms();
        viewportHelper.loadShader();
    }

    private final float getRotationY() {
        return ((Number) this.rotationYState.getValue(this, delegatedProperties[2])).floatValue();
    }

    private final float getRotationX() {
        return ((Number) this.rotationXState.getValue(this, delegatedProperties[1])).floatValue();
    }

    private final float getRotationDeg() {
        return ((Number) this.rotationDegState.getValue(this, delegatedProperties[0])).floatValue();
    }

    private final void setRotation90(int value) {
        this.rotation90State.setValue(this, delegatedProperties[8], Integer.valueOf(value));
    }

    private final void setRotationX(float value) {
        this.rotationXState.setValue(this, delegatedProperties[1], Float.valueOf(value));
    }

    private final void setRotationY(float value) {
        this.rotationYState.setValue(this, delegatedProperties[2], Float.valueOf(value));
    }

    /**
     * Static access to the vertex layout constants.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getCoordsPerVertex() {
            return CropRenderer.getCoordsPerVertex();
        }

        public final float[] getFullQuadVertices() {
            return CropRenderer.getFullQuadVertices();
        }
    }

    static {
        zoomAllowed = false;

        // Strip order: bottom-left, bottom-right, top-left, top-right, each with z = 0 and w = 1.
        fullQuadVertices = new float[]{
                -1f, -1f, 0f, 1f,
                1f, -1f, 0f, 1f,
                -1f, 1f, 0f, 1f,
                1f, 1f, 0f, 1f
        };
        zoomThreshold = 1.02f;
    }
}
