/*
 * Builds OpenGL ES programs from a vertex shader and a fragment shader. The sources are read
 * through the application object, either from raw resources by id or from assets by name. Each
 * stage is compiled and checked in order, vertex first. The fragment source is read only after the
 * vertex shader compiles. Any compile or link failure throws a RuntimeException carrying the GL
 * info log. Both entry points end in linkProgram, so the returned handle comes from a successful
 * link.
 */
package calsalia.kreved.skrwt.skrwt.exif;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.opengl.GLES20;

public final class ShaderCompiler {
   public static final ShaderCompiler INSTANCE = new ShaderCompiler();

   private ShaderCompiler() {
   }

   /**
    * Extra resource ids in other are concatenated after the fragment source with no separator
    * between them. Failures name the resource that did not compile.
    */
   public static final int compileProgramFromResources(int vertex_sh, int fragment_sh, int... other) {
      int[] ret = new int[1];
      int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
      SKRWTApplication.Companion companion = SKRWTApplication.Companion;
      GLES20.glShaderSource(vertexShader, companion.getInstance().readRawShader(vertex_sh));
      GLES20.glCompileShader(vertexShader);
      // The single-element ret array is reused for the fragment status check further down.
      GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, ret, 0);
      if (ret[0] == 0) {
         String resourceName = companion.getContext().getResources().getResourceName(vertex_sh);
         throw new RuntimeException("Could not compile program " + resourceName + ": "
               + GLES20.glGetShaderInfoLog(vertexShader));
      } else {
         StringBuilder shaderCode = new StringBuilder(companion.getInstance().readRawShader(fragment_sh));

         // extra fragment sources are appended after the main fragment shader
         for (int shaderRes : other) {
            shaderCode.append(SKRWTApplication.Companion.getInstance().readRawShader(shaderRes));
         }

         int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
         GLES20.glShaderSource(fragmentShader, shaderCode.toString());
         GLES20.glCompileShader(fragmentShader);
         GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, ret, 0);
         if (ret[0] == 0) {
            String resourceName = SKRWTApplication.Companion.getContext().getResources().getResourceName(fragment_sh);
            throw new RuntimeException("Could not compile program " + resourceName + ": "
                  + GLES20.glGetShaderInfoLog(fragmentShader));
         } else {
            // The caller owns the returned program handle.
            return linkProgram(vertexShader, fragmentShader, companion.getContext().getResources().getResourceName(fragment_sh));
         }
      }
   }

   /**
    * Links the two compiled shaders and deletes them, so they are freed with the program. A program
    * that fails to link is deleted and reported like a shader that fails to compile.
    */
   private static int linkProgram(int vertexShader, int fragmentShader, String name) {
      int programHandle = GLES20.glCreateProgram();
      GLES20.glAttachShader(programHandle, vertexShader);
      GLES20.glAttachShader(programHandle, fragmentShader);
      GLES20.glLinkProgram(programHandle);
      // GL only marks attached shaders for deletion, so they remain usable until the program
      // itself is deleted.
      GLES20.glDeleteShader(vertexShader);
      GLES20.glDeleteShader(fragmentShader);
      int[] linked = new int[1];
      GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linked, 0);
      if (linked[0] == 0) {
         String log = GLES20.glGetProgramInfoLog(programHandle);
         GLES20.glDeleteProgram(programHandle);
         throw new RuntimeException("Could not link program " + name + ": " + log);
      }
      return programHandle;
   }

   /**
    * Despite the parameter names, the strings are asset names passed to readAssetShader, and these
    * names appear in error messages.
    */
   public static final int compileProgramFromSource(String vertex_sh, String fragment_sh) {
      int[] ret = new int[1];
      int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
      SKRWTApplication.Companion companion = SKRWTApplication.Companion;
      GLES20.glShaderSource(vertexShader, companion.getInstance().readAssetShader(vertex_sh));
      GLES20.glCompileShader(vertexShader);
      GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, ret, 0);
      if (ret[0] == 0) {
         throw new RuntimeException("Could not compile program " + vertex_sh + ": "
               + GLES20.glGetShaderInfoLog(vertexShader));
      } else {
         int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
         GLES20.glShaderSource(fragmentShader, companion.getInstance().readAssetShader(fragment_sh));
         GLES20.glCompileShader(fragmentShader);
         GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, ret, 0);
         if (ret[0] == 0) {
            throw new RuntimeException("Could not compile program " + fragment_sh + ": "
                  + GLES20.glGetShaderInfoLog(fragmentShader));
         } else {
            return linkProgram(vertexShader, fragmentShader, fragment_sh);
         }
      }
   }
}
