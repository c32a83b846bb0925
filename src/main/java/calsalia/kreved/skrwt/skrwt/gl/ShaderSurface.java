/*
 * Holds a SurfaceSize and a 12-float buffer allocated at construction. It compiles the
 * simple_vertex and simple_blue_fragment resources into shaderProgram only when loadShader is
 * called, which needs a current GL context.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import java.nio.FloatBuffer;

public final class ShaderSurface
{
    private int shaderProgram;
    private final SurfaceSize size;
    private FloatBuffer buffer;

    public final void loadShader()
    {
        shaderProgram = ShaderCompiler.compileProgramFromResources(R.raw.simple_vertex, R.raw.simple_blue_fragment);
    }

    public ShaderSurface(SurfaceSize mSize)
    {
        size = mSize;
        VertexBuffers buffers = VertexBuffers.INSTANCE;
        buffer = buffers.allocateFloatBuffer(12);
    }
}
