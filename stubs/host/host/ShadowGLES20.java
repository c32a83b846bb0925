/*
 * Host stand-in (Robolectric runs only): GLES20 calls stay no-ops, but the few values a renderer
 * reads back get what a phone's driver would give: a maximum texture size and fresh object ids.
 */
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
  private static int nextId = 1;

  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
  }

  @Implementation
  protected static void glGenTextures(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) ids[offset + i] = nextId++;
  }

  @Implementation
  protected static void glGenFramebuffers(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) ids[offset + i] = nextId++;
  }
}
