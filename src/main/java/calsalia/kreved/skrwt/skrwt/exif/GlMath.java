/*
 * Geometry and colour helpers for OpenGL ES 2.0 drawing code. Vertex data is passed as flat float
 * arrays of x,y pairs with a stride in floats. These helpers reorder, scale or normalise the data,
 * or derive per-corner factors for a four-sided shape. The GLES20 calls need a current GL context
 * on the calling thread.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class GlMath {
   public static final GlMath INSTANCE = new GlMath();
   private static final int[] INDICES = new int[]{0, 1, 3, 2};

   private GlMath() {
   }

   /**
    * Reads four points, each offset floats apart, and intersects the line from point 0 to 3 with
    * the line from point 2 to 1. For each corner 0 to 3 in turn, it writes that corner's diagonal
    * length divided by the distance from the intersection to the opposite end. For a square, all
    * four values are 2. Parallel diagonals make the denominator zero.
    */
   public final synchronized void writeIntersection(float[] buf, int offset, FloatBuffer target) {
      float x0 = buf[0 * offset];
      float y0 = buf[0 * offset + 1];
      float x3 = buf[3 * offset];
      float y3 = buf[3 * offset + 1];
      float x2 = buf[2 * offset];
      float y2 = buf[2 * offset + 1];
      float x1 = buf[1 * offset];
      float y1 = buf[1 * offset + 1];
      float c = y1 - y2;
      float a = x3 - x0;
      float b = x1 - x2;
      float d = y3 - y0;
      float v02 = (b * (y0 - y2) - c * (x0 - x2)) / (c * a - b * d);
      float x4 = x0 + v02 * a;
      float y4 = y0 + v02 * d;
      float w03 = this.distance(x0, y0, x3, y3);
      float w21 = this.distance(x2, y2, x1, y1);
      float w4 = this.distance(x4, y4, x0, y0);
      float w43 = this.distance(x4, y4, x3, y3);
      float w42 = this.distance(x4, y4, x2, y2);
      float w41 = this.distance(x4, y4, x1, y1);
      if (target != null) {
         target.clear();
         VertexBuffers.INSTANCE.putFloats(target, w03 / w43, w21 / w42, w21 / w41, w03 / w4);
         // Rewinds so the four values are read from the start.
         target.position(0);
      }

   }

   public final float distance(float x1, float y1, float x2, float y2) {
      float a = x1 - x2;
      float b = y1 - y2;
      return (float)Math.sqrt((double)(a * a + b * b));
   }

   public final int[] genTextureIds(int countToGenerate) {
      int[] ids = new int[countToGenerate];
      GLES20.glGenTextures(countToGenerate, ids, 0);
      return ids;
   }

   public final int getMaxTextureSize() {
      int[] value = new int[1];
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
      return value[0];
   }

   /**
    * Turns an ARGB int into red, green, blue and alpha in 0 to 1; arr needs at least four slots.
    */
   public final void colorToFloats(int input, float[] arr) {
      arr[0] = (float)Color.red(input) / 255.0F;
      arr[1] = (float)Color.green(input) / 255.0F;
      arr[2] = (float)Color.blue(input) / 255.0F;
      arr[3] = (float)Color.alpha(input) / 255.0F;
   }

   /**
    * Copies the first four points in the order 0, 1, 3, 2, which swaps the last two.
    */
   public final void reorderQuad(float[] a, int aStride, float[] result, int stride) {
      int index = 0;

      for(int count = INDICES.length; index < count; ++index) {
         int n = INDICES[index];
         result[index * stride] = a[n * aStride];
         result[index * stride + 1] = a[n * aStride + 1];
      }

   }

   public final void setClearColor(int color) {
      // Alpha is always set to 1, whatever the colour's own alpha.
      GLES20.glClearColor((float)Color.red(color) / 255.0F, (float)Color.green(color) / 255.0F, (float)Color.blue(color) / 255.0F, 1.0F);
   }

   /**
    * Writes packed x,y pairs, so result needs two ints for each point in a.
    */
   public final void scaleToInts(float[] a, int aStride, int[] result, float scaleX, float scaleY) {
      int index = 0;

      for(int count = a.length / aStride; index < count; ++index) {
         result[index * 2] = (int)(a[aStride * index] * scaleX);
         result[index * 2 + 1] = (int)(a[aStride * index + 1] * scaleY);
      }

   }

   public final void normalizeVertices(float[] a, int aStride, float ratio, float offsetX, float offsetY) {
      this.normalizeVerticesTo(a, aStride, a, aStride, ratio, offsetX, offsetY);
   }

   /**
    * Maps each point to (p - offset) / ratio. In-place use through normalizeVertices works because
    * each slot is read before it is written.
    */
   public final void normalizeVerticesTo(float[] a, int aStride, float[] result, int stride, float ratio, float offsetX, float offsetY) {
      int index = 0;

      for(int count = a.length / aStride; index < count; ++index) {
         result[index * stride] = (a[aStride * index] - offsetX) / ratio;
         result[index * stride + 1] = (a[aStride * index + 1] - offsetY) / ratio;
      }

   }
}
