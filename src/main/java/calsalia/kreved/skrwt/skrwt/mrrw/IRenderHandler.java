package calsalia.kreved.skrwt.skrwt.mrrw;

/**
 * Callback with a single per-frame draw method.
 */
public interface IRenderHandler {
    void onDrawFrame();
}
