/*
 * Holds a width and height fixed at construction and reports them as a SurfaceSize; the aspect
 * ratio comes from the interface's shared width-over-height helper.
 */
package calsalia.kreved.skrwt.skrwt.gl;

public final class FixedSurfaceSize implements SurfaceSize {
    private final float height;
    private final float width;

    public FixedSurfaceSize(float width, float height) {
        this.height = height;
        this.width = width;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getAspectRatio() {
        return SurfaceSize.DefaultImpls.getAspectRatio(this);
    }
}
