/*
 * Configures a RenderPass that draws with the effect_texture_vertex and
 * complex_correction_fragment shader resources. It feeds that pass an algorithm number and lens
 * and vignette amounts set through setters. These values, with the target size and two debug
 * values, are uploaded as uniforms every time the base pass draws.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.debug.DebugParams;

import android.opengl.GLES20;

public final class LensEffectPass extends RenderPass
{
    private int algorithm;
    private float lens;
    private float vignette;

    @Override
    protected void bindUniforms(int program)
    {
        // getScale holds the width and height that renderTo stored just before drawing, so
        // resolution matches the current target.
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "resolution"), 1, getScale(), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uVign"), vignette);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLens"), lens);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uAlgorithm"), algorithm);
        // DebugParams values are read at each draw, so changes apply from the next render.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uDebug1"), DebugParams.valueX);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uDebug2"), DebugParams.valueY);
    }

    /**
     * Setter values reach the shader only on the next renderTo, when bindUniforms runs again.
     */
    public final void setAlgorithm(int algorithm)
    {
        this.algorithm = algorithm;
    }

    public final void setLens(float lens)
    {
        this.lens = lens;
    }

    public final void setVignette(float vignette)
    {
        this.vignette = vignette;
    }

    public LensEffectPass()
    {
        super(R.raw.effect_texture_vertex, R.raw.complex_correction_fragment);
    }
}
