/*
 * Chooses the EGL config for a GLSurfaceView. The constructor builds one attribute list from the
 * requested sizes. chooseConfig passes that list to eglChooseConfig twice: first to count the
 * matches, then to fetch them. It then filters the results itself and throws
 * IllegalArgumentException when nothing is left.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first EGL config whose red, green, blue and alpha sizes match exactly and whose
 * depth and stencil sizes are at least the requested ones. renderableType 4 is EGL_OPENGL_ES2_BIT.
 */
public class PassConfig implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 has no constant for this attribute key, so its value is written here.
     */
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;
    private final int depth;
    private final int stencil;
    private final int[] attributes;

    public PassConfig(int red, int green, int blue, int alpha, int depth, int stencil, int renderableType) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
        // Key/value pairs ending in EGL_NONE. The same array feeds both eglChooseConfig calls.
        this.attributes = new int[]{
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL_RENDERABLE_TYPE, renderableType,
                EGL10.EGL_NONE};
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        // With a null array only count is filled, which sizes the array for the second call.
        egl.eglChooseConfig(display, attributes, null, 0, count);
        if (count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attributes, configs, count[0], count);
        // EGL matches size attributes as minimums, so colour sizes are checked again here for
        // exact equality. The first config that passes, in EGL's returned order, wins.
        for (EGLConfig config : configs) {
            if (attribute(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth
                    && attribute(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil
                    && attribute(egl, display, config, EGL10.EGL_RED_SIZE) == red
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
                    && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
                return config;
            }
        }
        throw new IllegalArgumentException("No EGL config matches");
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
        int[] value = new int[1];
        // A failed query reads as 0. That passes a depth or stencil request of 0 but fails any
        // nonzero colour size.
        return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
    }
}
