/*
 * Draws one rectangle as two triangles, using a shader program compiled from asset paths in the
 * constructor, which therefore needs a current GL context. updateBounds rewrites the shared vertex
 * buffer from a FloatRect and rewinds it. draw binds that buffer to vPosition with blending off,
 * so each draw shows the bounds last passed in.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public final class ActivePointsDrawer {
   private final FloatBuffer vertexBuffer;
   private int program;

   public ActivePointsDrawer() {
      // Twelve floats hold the six 2D vertices that draw reads.
      this.vertexBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(12);
      this.program = -1;
      this.program = ShaderCompiler.compileProgramFromSource("shaders/4point/active_points.vert", "shaders/4point/checkers.frag");
   }

   public final void draw() {
      GLES20.glUseProgram(this.program);
      GLES20.glDisable(GLES20.GL_BLEND);
      int attrLocation = GLES20.glGetAttribLocation(this.program, "vPosition");
      GLES20.glVertexAttribPointer(attrLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(attrLocation);
      // 6 vertices make two triangles.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
   }

   public final void updateBounds(FloatRect bounds) {
      ((Buffer)this.vertexBuffer).clear();
      VertexBuffers.INSTANCE.putQuad(this.vertexBuffer, bounds.getLeft(), bounds.getRight(), bounds.getBottom(), bounds.getTop());
      ((Buffer)this.vertexBuffer).position(0);
   }
}
