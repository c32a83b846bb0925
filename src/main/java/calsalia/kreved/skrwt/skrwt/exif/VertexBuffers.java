/*
 * Fills and allocates FloatBuffers for vertex data handed to OpenGL.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class VertexBuffers {
   public static final VertexBuffers INSTANCE = new VertexBuffers();

   private VertexBuffers() {
   }

   /**
    * Writes two triangles, 12 floats in all, covering the rectangle. The min and max calls let the
    * corners be given in either order.
    */
   public final void putQuad(FloatBuffer buffer, float x1, float x2, float y1, float y2) {
      float minX = Math.min(x1, x2);
      float maxX = Math.max(x1, x2);
      float minY = Math.min(y1, y2);
      float maxY = Math.max(y1, y2);
      this.putFloats(buffer, minX, minY, maxX, minY, minX, maxY);
      this.putFloats(buffer, maxX, minY, minX, maxY, maxX, maxY);
   }

   public final FloatBuffer allocateFloatBuffer(int size) {
      // size counts floats, at 4 bytes each; the buffer is direct and in native byte order.
      FloatBuffer floatBuffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      return floatBuffer;
   }

   public final FloatBuffer putFloats(FloatBuffer buf, float... f) {
      // A relative put, so the position advances past the written values; it throws
      // BufferOverflowException if they do not fit.
      FloatBuffer result = buf.put(f);
      return result;
   }
}
