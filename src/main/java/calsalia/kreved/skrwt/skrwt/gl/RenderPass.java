/*
 * Runs one full-screen shader pass, drawing an input texture through a compiled program into an
 * output texture attached to the pass's own framebuffer. renderTo records the target size in scale
 * and binds the framebuffer. It reallocates the output texture only when width, height or texture
 * id changed since the last call. It then attaches the texture, sets the viewport and calls
 * drawQuad, which lets the subclass bind uniforms before drawing a quad over the whole target. The
 * constructor compiles shaders and creates the framebuffer, so it must run while a GL context is
 * current.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.jetbrains.annotations.NotNull;

public class RenderPass
{
    private final int framebuffer;
    private final int program;
    /**
     * Width and height of the current target as floats, written by renderTo and read by subclasses
     * in bindUniforms.
     */
    @NotNull private float[] scale;
    private int lastWidth;
    private int lastHeight;
    private int lastTexture;

    private final float[] texCoords;
    private final float[] vertexPositions;
    @NotNull private FloatBuffer texCoordBuffer;
    @NotNull private FloatBuffer vertexBuffer;

    private final void drawQuad(int program, int inputTexture)  {
        GLES20.glUseProgram(program);
        // Uniform calls apply to the program in use, so bindUniforms has to come after
        // glUseProgram.
        this.bindUniforms(program);
        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        int aTexPosition = GLES20.glGetAttribLocation(program, "aTexPosition");
        GLES20.glVertexAttribPointer(aTexPosition, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(aTexPosition);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,inputTexture);
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Clears the attached output texture before the quad is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Four vertices as a strip form two triangles covering clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }

    // Subclasses bind their own uniforms
    protected void bindUniforms(int program)
    {
        throw null;
    }

    private void setScale(float x, float y)
    {
        float[] scale = this.scale;
        scale[0] = x;
        scale[1] = y;
    }

    public final void renderTo(int inputTexture, int width, int height, int outputTexture)
    {
        setScale((float) width, (float) height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // The -1 start values make the first call always allocate; a repeat call with the same
        // size and texture skips this and reuses the storage.
        if( (width != lastWidth) || (height != lastHeight) || (outputTexture != lastTexture) )
        {
            lastHeight = height;
            lastWidth = width;
            lastTexture = outputTexture;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // A null pixel buffer allocates width by height RGBA storage without uploading any
            // data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, (Buffer) null);
        }

        // Attaching happens on every call, outside the allocation branch, so the framebuffer draws
        // into the given outputTexture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glViewport(0, 0, width, height);
        drawQuad(program, inputTexture);
    }


    protected final int getProgram() {
        return this.program;
    }

    @NotNull
    protected final float[] getScale() {
        return this.scale;
    }

    @NotNull
    protected final FloatBuffer getTexCoordBuffer() {
        return this.texCoordBuffer;
    }

    public RenderPass(int vertexShaderId, int fragmentShaderId)
    {
        scale = new float[]{(float) 0 , (float) 0};
        lastTexture = -1;
        lastHeight = -1;
        lastWidth = -1;
        program = ShaderCompiler.compileProgramFromResources(vertexShaderId, fragmentShaderId);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebuffer = framebuffers[0];
        // Corners in strip order: (1,1), (-1,1), (1,-1), (-1,-1).
        vertexPositions = new float[]{(float) 1, (float) 1, -1.0F, (float) 1,
                (float) 1, -1.0F, -1.0F, -1.0F};
        // Texture corners in the same order, so each clip corner samples the matching corner of
        // the input texture.
        texCoords = new float[]{(float) 1, (float) 1, (float) 0, (float) 1,
                (float) 1, (float) 0, (float) 0, (float) 0};
        VertexBuffers buffers = VertexBuffers.INSTANCE;
        FloatBuffer positions = buffers.allocateFloatBuffer(vertexPositions.length);
        positions.put(vertexPositions);
        // Rewinds to 0 so glVertexAttribPointer reads from the first float.
        positions.position(0);
        vertexBuffer = positions;
        FloatBuffer coords = buffers.allocateFloatBuffer(texCoords.length);
        coords.put(texCoords);
        coords.position(0);
        texCoordBuffer = coords;
    }

}
