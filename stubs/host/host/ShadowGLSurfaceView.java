/*
 * Host stand-in (Robolectric runs only: tests and the start): under Robolectric a GLSurfaceView
 * never gets a surface, so its renderer would never be called. This shadow plays the GL thread:
 * queued events and requested frames run in order on the main looper, the first of them after
 * onSurfaceCreated/onSurfaceChanged with the view's size. GLES20 calls stay Robolectric's no-ops,
 * so pixels read back are blank; no renderer is rebuilt here.
 */
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
  @RealObject private GLSurfaceView view;
  private GLSurfaceView.Renderer renderer;
  private int width;
  private int height;
  private final Handler glThread = new Handler(Looper.getMainLooper());

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
  }

  @Implementation
  protected void setEGLContextClientVersion(int version) {}

  @Implementation
  protected void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {}

  @Implementation
  protected void setRenderMode(int mode) {}

  @Implementation
  protected void onResume() {}

  @Implementation
  protected void onPause() {}

  @Implementation
  protected void queueEvent(Runnable r) {
    glThread.post(() -> {
      surface();
      r.run();
    });
  }

  @Implementation
  protected void requestRender() {
    glThread.post(() -> {
      if (surface()) renderer.onDrawFrame(null);
    });
  }

  /** Creates the surface, or follows a new view size, before GL work runs; false without renderer. */
  private boolean surface() {
    if (renderer == null) return false;
    int w = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    if (width == 0) renderer.onSurfaceCreated(null, null);
    if (w != width || h != height) {
      width = w;
      height = h;
      renderer.onSurfaceChanged(null, w, h);
    }
    return true;
  }
}
