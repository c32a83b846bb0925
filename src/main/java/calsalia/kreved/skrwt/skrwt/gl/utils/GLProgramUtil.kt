/*
 * Builds linked GLES 2.0 shader programs from source text, taken either from raw resources or from
 * assets and read through SKRWTApplication.instance. Each public overload creates and compiles a
 * vertex shader and then a fragment shader, checking GL_COMPILE_STATUS after each one. It then
 * hands both shader ids to linkProgram, which returns the program id. Any compile or link failure
 * ends in a RuntimeException that carries the shader name and the GL info log. Every call needs a
 * current GL context on the calling thread.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils

import calsalia.kreved.skrwt.skrwt.SKRWTApplication
import android.opengl.GLES20
import android.support.annotation.RawRes

object GLProgramUtil {
    /**
     * Raw-resource variant. The fragment source may be split across several resources, passed in
     * other, and the id of the linked program is returned.
     */
    @JvmStatic
    fun initializeProgram(@RawRes vertex_sh: Int, @RawRes fragment_sh: Int, @RawRes vararg other: Int): Int {
        // A one-element array that glGetShaderiv fills in. The fragment check reuses it, and the
        // value is overwritten before it is read again.
        val compileStatus = IntArray(1)

        val vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vertexShaderId, SKRWTApplication.instance.readFile(vertex_sh))
        GLES20.glCompileShader(vertexShaderId)
        GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        // Only the vertex shader exists at this point, so it is the only one deleted before
        // throwing.
        if (compileStatus[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(vertexShaderId)
            GLES20.glDeleteShader(vertexShaderId)
            throw RuntimeException("Could not compile program " +
                    SKRWTApplication.instance.resources.getResourceName(vertex_sh)
                    + ": " + log)
        }

        // The fragment shader source is the main file followed by all extra parts
        val fragmentShader = StringBuilder(SKRWTApplication.instance.readFile(fragment_sh))
        // Parts are appended in argument order with no separator, so a part that does not end in a
        // newline runs straight into the next one. With no extra parts, the main file is used as
        // is.
        for (fragRes in other) {
            fragmentShader.append(SKRWTApplication.instance.readFile(fragRes))
        }

        val fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fragmentShaderId, fragmentShader.toString())
        GLES20.glCompileShader(fragmentShaderId)
        GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(fragmentShaderId)
            // Both shaders exist by now, so both are deleted before throwing.
            GLES20.glDeleteShader(vertexShaderId)
            GLES20.glDeleteShader(fragmentShaderId)
            throw RuntimeException("Could not compile program " +
                    SKRWTApplication.instance.resources.getResourceName(fragment_sh)
                    + ": " + log)
        }

        // The fragment resource name labels any link error.
        return linkProgram(vertexShaderId, fragmentShaderId,
                SKRWTApplication.instance.resources.getResourceName(fragment_sh))
    }

    /**
     * Asset variant. vertex_sh and fragment_sh are asset paths given to readAsset, and the same
     * paths appear in the error messages.
     */
    @JvmStatic
    fun initializeProgram(vertex_sh: String, fragment_sh: String): Int {
        val compileStatus = IntArray(1)

        val vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vertexShaderId, SKRWTApplication.instance.readAsset(vertex_sh))
        GLES20.glCompileShader(vertexShaderId)
        GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            throw RuntimeException("Could not compile program " +
                    vertex_sh + ": " + GLES20.glGetShaderInfoLog(vertexShaderId))
        }

        val fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fragmentShaderId, SKRWTApplication.instance.readAsset(fragment_sh))
        GLES20.glCompileShader(fragmentShaderId)
        GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            throw RuntimeException("Could not compile program " +
                    fragment_sh + ": " + GLES20.glGetShaderInfoLog(fragmentShaderId))
        }

        return linkProgram(vertexShaderId, fragmentShaderId, fragment_sh)
    }

    // Links the two compiled shaders and deletes them, so they are freed with the program. A
    // program that fails to link is deleted and reported like a shader that fails to compile.
    private fun linkProgram(vertexShaderId: Int, fragmentShaderId: Int, name: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShaderId)
        GLES20.glAttachShader(program, fragmentShaderId)

        GLES20.glLinkProgram(program)
        GLES20.glDeleteShader(vertexShaderId)
        GLES20.glDeleteShader(fragmentShaderId)

        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("Could not link program " + name + ": " + log)
        }

        return program
    }
}
