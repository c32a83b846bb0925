package calsalia.kreved.skrwt.skrwt.mirror;

/**
 * Callback with a single per-frame draw method (the older mrrw.IRenderHandler); the renderers call
 * it at the end of every drawn frame.
 */
public interface RenderHandler {
    void onFrameDrawn();
}
