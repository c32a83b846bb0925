package calsalia.kreved.skrwt.skrwt.mirror;

/**
 * The full-viewport quad in clip space, in triangle-strip order (bottom-left, bottom-right,
 * top-left, top-right), as MirrorRenderer.quadVertices.
 */
public final class MirrorQuad {
    public static final float[] DEFAULT_CORNERS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private MirrorQuad() {
    }
}
