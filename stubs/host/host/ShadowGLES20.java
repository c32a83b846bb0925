/*
 * Host stand-in (Robolectric runs only): on top of Robolectric's GLES20 shadow (fresh ids, shaders
 * that compile), the maximum texture size a phone's driver reports; other calls stay no-ops.
 */
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
  }
}
