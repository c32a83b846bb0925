/*
 * Draws colored corner triangles on an image frame wherever the given four-corner quad leaves that
 * frame corner uncovered. updateRegion insets a copy of the frame and reorders the corners into
 * vertices. It then runs an even-odd point-in-polygon test on each of the four frame corners,
 * writing and counting a triangle in the vertex buffer for each corner found outside. draw renders
 * that many triangles in the color fixed at construction, so it shows the result of the last
 * updateRegion call.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public final class ActiveRegionDrawer {
   private final FloatBuffer vertexBuffer;
   private final FloatRect bounds;
   /**
    * Quad corners as x,y pairs in the order reorderQuad writes them; the inside test walks them in
    * this order as a closed polygon.
    */
   private final float[] vertices;
   private final float[] color;
   private final int program;
   private int quadCount;

   // Even-odd ray casting test of the point against the four-vertex polygon.
   private final boolean isInsideRegion(float[] verts, FloatPoint point) {
      // j trails i by one, so each pass tests the edge from vertex j to vertex i, starting with
      // the closing edge from vertex 3 back to vertex 0.
      int j = 3;
      boolean crossings = false;

      for(int i = 0; i < 4; i++) {
         float yi = verts[i * 2 + 1];
         float xi = verts[i * 2];
         float yj = verts[j * 2 + 1];
         float xj = verts[j * 2];
         boolean aboveI = yi > point.getY();
         boolean aboveJ = yj > point.getY();
         // An edge counts only when it straddles the point's y, which also keeps yj - yi from
         // being zero; the edge's x at that y is then compared with the point. Example: square
         // (0,0),(1,0),(1,1),(0,1) with point (0.5,0.5) is crossed only by the edge at x=1, giving
         // one crossing, so the point is inside.
         if (aboveI != aboveJ && point.getX() < (xj - xi) * (point.getY() - yi) / (yj - yi) + xi) {
            crossings = !crossings;
         }
         j = i;
      }

      return crossings;
   }

   public final void draw() {
      GLES20.glUseProgram(this.program);
      GLES20.glDisable(GLES20.GL_BLEND);
      int attrLocation = GLES20.glGetAttribLocation(this.program, "vPosition");
      GLES20.glVertexAttribPointer(attrLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(attrLocation);
      GLES20.glUniform4fv(GLES20.glGetUniformLocation(this.program, "uColor"), 1, this.color, 0);
      // quadCount counts triangles, 0 to 4, at three vertices each.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.quadCount * 3);
   }

   public final void updateRegion(FloatRect imageFrame, float[] corners, float scale) {
      this.bounds.copyFrom(imageFrame);
      // Example: scale 2 insets left and right by 0.002 but bottom and top by 0.004.
      float margin = scale * 0.002F;
      this.bounds.setLeft(this.bounds.getLeft() + 0.002F);
      this.bounds.setRight(this.bounds.getRight() - 0.002F);
      this.bounds.setBottom(this.bounds.getBottom() + margin);
      this.bounds.setTop(this.bounds.getTop() - margin);
      GlMath.INSTANCE.reorderQuad(corners, 2, this.vertices, 2);
      FloatPoint bottomLeft = new FloatPoint(this.bounds.getLeft(), this.bounds.getBottom());
      FloatPoint bottomRight = new FloatPoint(this.bounds.getRight(), this.bounds.getBottom());
      FloatPoint topRight = new FloatPoint(this.bounds.getRight(), this.bounds.getTop());
      FloatPoint topLeft = new FloatPoint(this.bounds.getLeft(), this.bounds.getTop());
      this.quadCount = 0;
      ((Buffer)this.vertexBuffer).clear();
      float widthTouch = 0.08F;
      float heightTouch = scale * 0.08F;
      // Example: scale 2 gives width 0.04 and height 0.08; scale 0.5 keeps width 0.08 and gives
      // height 0.04.
      if (scale > 1) {
         widthTouch = 0.08F / scale;
         heightTouch /= scale;
      }

      if (!this.isInsideRegion(this.vertices, bottomLeft)) {
         // Each triangle has its right angle at the frame corner, with legs running inward along
         // the two frame edges that meet there.
         VertexBuffers.INSTANCE.putFloats(this.vertexBuffer, bottomLeft.getX(), bottomLeft.getY(), bottomLeft.getX() + widthTouch, bottomLeft.getY(), bottomLeft.getX(), bottomLeft.getY() + heightTouch);
         ++this.quadCount;
      }

      if (!this.isInsideRegion(this.vertices, bottomRight)) {
         VertexBuffers.INSTANCE.putFloats(this.vertexBuffer, bottomRight.getX(), bottomRight.getY(), bottomRight.getX() - widthTouch, bottomRight.getY(), bottomRight.getX(), bottomRight.getY() + heightTouch);
         ++this.quadCount;
      }

      if (!this.isInsideRegion(this.vertices, topRight)) {
         VertexBuffers.INSTANCE.putFloats(this.vertexBuffer, topRight.getX(), topRight.getY(), topRight.getX() - widthTouch, topRight.getY(), topRight.getX(), topRight.getY() - heightTouch);
         ++this.quadCount;
      }

      if (!this.isInsideRegion(this.vertices, topLeft)) {
         VertexBuffers.INSTANCE.putFloats(this.vertexBuffer, topLeft.getX(), topLeft.getY(), topLeft.getX() + widthTouch, topLeft.getY(), topLeft.getX(), topLeft.getY() - heightTouch);
         ++this.quadCount;
      }

      ((Buffer)this.vertexBuffer).position(0);
   }

   public ActiveRegionDrawer(int color) {
      // At most four triangles of three 2D vertices are written, 24 floats, within this capacity.
      this.vertexBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(36);
      this.bounds = new FloatRect();
      this.vertices = new float[8];
      this.color = new float[4];
      // The color is converted once into the four floats that draw uploads as uColor.
      GlMath.INSTANCE.colorToFloats(color, this.color);
      this.program = ShaderCompiler.compileProgramFromResources(R.raw.simple_vertex, R.raw.simple_colored_fragment);
   }

}
