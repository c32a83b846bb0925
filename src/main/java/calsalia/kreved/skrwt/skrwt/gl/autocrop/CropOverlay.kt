/*
 * Draws a crop frame over the default framebuffer from a crop rectangle in pixels and the current
 * image quad. draw first rebuilds every vertex buffer from the bounds, converting pixels to
 * normalized device coordinates. It then renders three layers in order: a shadowed white border
 * with centre ticks and a cross, two pairs of lines at thirds, and L-shaped corner brackets plus
 * side ticks. Each bracket is coloured by whether its crop corner lies inside the image quad.
 * Buffers are allocated once and refilled each frame, and reinitPrograms must run with a current
 * GL context before draw, since the program ids start at 0.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider
import calsalia.kreved.skrwt.skrwt.gl.utils.BufferUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.GLProgramUtil
import android.opengl.GLES20.*
import java.nio.FloatBuffer

private const val POSITION_DATA_SIZE = 2

class CropOverlay(private val mSurfaceSize: ISizeProvider) {

    /**
     * Corner arm length in pixels is a thirty-second of the surface width, and CORNER_SIZE is the
     * arm thickness: width 1280 gives 40 and about 6.67. Both are fixed at construction, so a
     * later change of surface size does not update them.
     */
    private val CORNER_LEN: Float = (mSurfaceSize.width / 32).toFloat()
    private val CORNER_SIZE: Float = (CORNER_LEN / 6)

    private lateinit var mSimpleBuffer: FloatBuffer
    private lateinit var mDashedHBuffer: FloatBuffer
    private lateinit var mDashedVBuffer: FloatBuffer
    private lateinit var mCorner1: FloatBuffer
    private lateinit var mCorner2: FloatBuffer
    private lateinit var mCorner3: FloatBuffer
    private lateinit var mCorner4: FloatBuffer
    private lateinit var mEdges: FloatBuffer

    private var simpleProgram = 0
    private var dashedHProgram = 0
    private var dashedVProgram = 0
    private var coloredProgram = 0

    private val mColorRed = floatArrayOf(1f, 0f, 0f, 1f)
    private val mColorGreen = floatArrayOf(0f, 1f, 0f, 1f)
    private val mColorWhite = floatArrayOf(1f, 1f, 1f, 1f)
    private val mColorBlack = floatArrayOf(0f, 0f, 0f, 1f)

    /**
     * Each draw call takes its vertex count from capacity rather than position, so the sizes must
     * match exactly what the update methods write: ten rectangles in 120 floats for the bold
     * layer, two per corner in 24, four edges in 48, and two line segments in 8 per dashed buffer.
     */
    init {
        mSimpleBuffer = BufferUtils.allocateFloats(2 * 3 * 4 * 5)
        mDashedHBuffer = BufferUtils.allocateFloats(4 * 2)
        mDashedVBuffer = BufferUtils.allocateFloats(4 * 2)
        mCorner1 = BufferUtils.allocateFloats(3 * 2 * 4)
        mCorner2 = BufferUtils.allocateFloats(3 * 2 * 4)
        mCorner3 = BufferUtils.allocateFloats(3 * 2 * 4)
        mCorner4 = BufferUtils.allocateFloats(3 * 2 * 4)
        mEdges = BufferUtils.allocateFloats(3 * 4 * 4)
    }

    /**
     * Holds the last inside-test results, indexed (min x, min y), (min x, max y), (max x, max y),
     * (max x, min y) to match mCorner1 through mCorner4; true turns that bracket green.
     */
    private val mInside = booleanArrayOf(false, false, false, false)

    /**
     * Draws the four brackets with one program, each green if its mInside entry is true and red
     * otherwise, then the four side ticks in white, all as triangles.
     */
    private fun drawColored() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        glUseProgram(coloredProgram)
        val mAttrCol = glGetUniformLocation(coloredProgram, "uColor")
        val mAttrPosition = glGetAttribLocation(coloredProgram, "vPosition")
        glEnableVertexAttribArray(mAttrPosition)

        glUniform4fv(mAttrCol, 1, if (mInside[0]) mColorGreen else mColorRed, 0)
        glVertexAttribPointer(mAttrPosition, POSITION_DATA_SIZE,
            GL_FLOAT, false, 0, mCorner1)
        glDrawArrays(GL_TRIANGLES, 0, mCorner1.capacity() / POSITION_DATA_SIZE)
        glUniform4fv(mAttrCol, 1, if (mInside[1]) mColorGreen else mColorRed, 0)
        glVertexAttribPointer(mAttrPosition, POSITION_DATA_SIZE,
            GL_FLOAT, false, 0, mCorner2)
        glDrawArrays(GL_TRIANGLES, 0, mCorner2.capacity() / POSITION_DATA_SIZE)
        glUniform4fv(mAttrCol, 1, if (mInside[2]) mColorGreen else mColorRed, 0)
        glVertexAttribPointer(mAttrPosition, POSITION_DATA_SIZE,
            GL_FLOAT, false, 0, mCorner3)
        glDrawArrays(GL_TRIANGLES, 0, mCorner3.capacity() / POSITION_DATA_SIZE)
        glUniform4fv(mAttrCol, 1, if (mInside[3]) mColorGreen else mColorRed, 0)
        glVertexAttribPointer(mAttrPosition, POSITION_DATA_SIZE,
            GL_FLOAT, false, 0, mCorner4)
        glDrawArrays(GL_TRIANGLES, 0, mCorner4.capacity() / POSITION_DATA_SIZE)
        glUniform4fv(mAttrCol, 1, mColorWhite, 0)
        glVertexAttribPointer(mAttrPosition, POSITION_DATA_SIZE,
            GL_FLOAT, false, 0, mEdges)
        glDrawArrays(GL_TRIANGLES, 0, mEdges.capacity() / POSITION_DATA_SIZE)
    }

    /**
     * Each pair of thirds lines is drawn with its own program, first horizontal, then vertical.
     */
    private fun drawDashed() {
        internalDrawLines(dashedHProgram, mDashedHBuffer)
        internalDrawLines(dashedVProgram, mDashedVBuffer)
    }

    /**
     * The black pass is drawn first with a small vShift whose x and y have opposite signs, then
     * the white pass unshifted, so white lands on top and black shows only where the two copies do
     * not overlap.
     */
    private fun drawSimple() {
        val x = 1.5f / mSurfaceSize.width
        val y = -1.5f / mSurfaceSize.height
        internalDrawBoldLines(mColorBlack, x, y)
        internalDrawBoldLines(mColorWhite, 0f, 0f)
    }

    /**
     * Binding framebuffer 0 sends the overlay to the default framebuffer whatever the caller left
     * bound. Locations are looked up on every call, so they stay valid after reinitPrograms
     * replaces the program.
     */
    private fun internalDrawBoldLines(col: FloatArray, x: Float, y: Float) {
        glBindFramebuffer(GL_FRAMEBUFFER, 0)

        glUseProgram(simpleProgram)

        val aPositionHandle = glGetAttribLocation(simpleProgram, "vPosition")
        glVertexAttribPointer(aPositionHandle, POSITION_DATA_SIZE, GL_FLOAT, false, 0, mSimpleBuffer)
        glEnableVertexAttribArray(aPositionHandle)
        val vShift = glGetUniformLocation(simpleProgram, "vShift")
        glUniform2f(vShift, x, y)
        val uColorHandle = glGetUniformLocation(simpleProgram, "uColor")
        glUniform4fv(uColorHandle, 1, col, 0)

        glDrawArrays(GL_TRIANGLES, 0, mSimpleBuffer.capacity() / POSITION_DATA_SIZE)
    }

    /**
     * GL_LINES uses two vertices per segment, so an 8-float buffer yields 4 vertices and 2
     * segments.
     */
    private fun internalDrawLines(program: Int, buf: FloatBuffer) {
        glBindFramebuffer(GL_FRAMEBUFFER, 0)

        glUseProgram(program)

        val aPositionHandle = glGetAttribLocation(program, "vPosition")
        glVertexAttribPointer(aPositionHandle, POSITION_DATA_SIZE, GL_FLOAT, false, 0, buf)
        glEnableVertexAttribArray(aPositionHandle)

        glDrawArrays(GL_LINES, 0, buf.capacity() / POSITION_DATA_SIZE)
    }

    /**
     * Pixel sizes become NDC spans through the factor 2 over the size, since NDC covers 2 units
     * across the surface: width 1280 and CORNER_LEN 40 give XL_G = 0.0625. LXC, LYC, RXC and RYC
     * move each bracket's outer edge out by one thickness plus XG, so its inner edge sits XG
     * outside the crop rectangle.
     */
    private fun updateCorners(minx: Float, maxx: Float, miny: Float, maxy: Float) {
        val x_c = (maxx + minx) / 2
        val y_c = (maxy + miny) / 2
        val XG = 1 / mSurfaceSize.width * 1
        val YG = 1 / mSurfaceSize.height * 1
        val XC_G = CORNER_SIZE / mSurfaceSize.width * 2
        val YC_G = CORNER_SIZE / mSurfaceSize.height * 2
        val XL_G = CORNER_LEN / mSurfaceSize.width * 2
        val YL_G = CORNER_LEN / mSurfaceSize.height * 2
        val LXC = minx - (XC_G + XG)
        val LYC = miny - (YC_G + YG)
        val RXC = maxx + (XC_G + XG)
        val RYC = maxy + (YC_G + YG)

        // Each bracket is two rectangles meeting at its outer corner, an arm YL_G long along y and
        // an arm XL_G long along x. clear puts writing back at 0, and position(0) afterwards makes
        // the vertex pointer read from the first vertex.
        mCorner1.clear()
        BufferUtils.addRectangleToBuffer(mCorner1,
            LXC, LXC + XC_G,
            LYC, LYC + YL_G)
        BufferUtils.addRectangleToBuffer(mCorner1,
            LXC, LXC + XL_G,
            LYC, LYC + YC_G)
        mCorner1.position(0)

        // Brackets on a max side start from RXC or RYC and subtract the lengths, so every arm
        // points back along the rectangle.
        mCorner2.clear()
        BufferUtils.addRectangleToBuffer(mCorner2,
            LXC, LXC + XC_G,
            RYC, RYC - YL_G)
        BufferUtils.addRectangleToBuffer(mCorner2,
            LXC, LXC + XL_G,
            RYC, RYC - YC_G)
        mCorner2.position(0)

        mCorner3.clear()
        BufferUtils.addRectangleToBuffer(mCorner3,
            RXC, RXC - XC_G,
            RYC, RYC - YL_G)
        BufferUtils.addRectangleToBuffer(mCorner3,
            RXC, RXC - XL_G,
            RYC, RYC - YC_G)
        mCorner3.position(0)

        mCorner4.clear()
        BufferUtils.addRectangleToBuffer(mCorner4,
            RXC, RXC - XC_G,
            LYC, LYC + YL_G)
        BufferUtils.addRectangleToBuffer(mCorner4,
            RXC, RXC - XL_G,
            LYC, LYC + YC_G)
        mCorner4.position(0)

        // Side ticks are centred on x_c or y_c, span XL_G or YL_G in total and lie in the same
        // outer band as the brackets.
        mEdges.clear()
        BufferUtils.addRectangleToBuffer(mEdges,
            x_c - XL_G / 2, XL_G / 2 + x_c,
            RYC, RYC - YC_G)
        BufferUtils.addRectangleToBuffer(mEdges,
            x_c - XL_G / 2, XL_G / 2 + x_c,
            LYC, LYC + YC_G)
        BufferUtils.addRectangleToBuffer(mEdges,
            LXC, LXC + XC_G,
            y_c - YL_G / 2, YL_G / 2 + y_c)
        BufferUtils.addRectangleToBuffer(mEdges,
            RXC, RXC - XC_G,
            y_c - YL_G / 2, YL_G / 2 + y_c)
        mEdges.position(0)
    }

    /**
     * bounds is read as [min x, max x, min y, max y] in surface pixels.
     */
    private fun updateWithBounds(bounds: FloatArray, imageQuad: FloatBuffer) {
        // get advances the buffer position, so it is reset to 0 for the caller's next read.
        val quad = FloatArray(imageQuad.capacity())
        imageQuad.get(quad)
        imageQuad.position(0)

        // Each test point is moved one pixel inward on both axes, so a corner is judged from just
        // inside the crop rectangle.
        mInside[0] = CropUtil.isCornerInside(quad, mSurfaceSize, bounds[0] + 1, bounds[2] + 1)
        mInside[1] = CropUtil.isCornerInside(quad, mSurfaceSize, bounds[0] + 1, bounds[3] - 1)
        mInside[2] = CropUtil.isCornerInside(quad, mSurfaceSize, bounds[1] - 1, bounds[3] - 1)
        mInside[3] = CropUtil.isCornerInside(quad, mSurfaceSize, bounds[1] - 1, bounds[2] + 1)

        // Pixels are converted to NDC here: with width 1280, bounds[0] of 320 gives 320 / 1280 * 2
        // - 1 = -0.5.
        val minx = bounds[0] / mSurfaceSize.width * 2 - 1
        val maxx = bounds[1] / mSurfaceSize.width * 2 - 1
        val miny = bounds[2] / mSurfaceSize.height * 2 - 1
        val maxy = bounds[3] / mSurfaceSize.height * 2 - 1
        val wx = (maxx - minx)
        val wy = (maxy - miny)
        val x_c = (maxx + minx) / 2
        val y_c = (maxy + miny) / 2
        // There is no factor 2 here, so with width 1280 XL_G is 0.03125, half a bracket arm. The
        // centre cross extends XL_G each way and so matches one bracket arm in total length.
        val XL_G = CORNER_LEN / mSurfaceSize.width
        val YL_G = CORNER_LEN / mSurfaceSize.height
        val XG = 4 / mSurfaceSize.width * .5f
        val YG = 4 / mSurfaceSize.height * .5f

        // Writes ten rectangles: four border bars of thickness 2 * XG centred on the edges, four
        // ticks reaching inward from the side midpoints, and a two-bar centre cross.
        mSimpleBuffer.clear()
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            minx + XG, minx - XG,
            miny, maxy)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            maxx + XG, maxx - XG,
            miny, maxy)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            minx, maxx,
            miny - YG, miny + YG)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            minx, maxx,
            maxy - YG, maxy + YG)

        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            x_c - XG, x_c + XG,
            miny, miny + YL_G)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            x_c - XG, x_c + XG,
            maxy, maxy - YL_G)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            minx, minx + XL_G,
            y_c - YG, y_c + YG)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            maxx, maxx - XL_G,
            y_c - YG, y_c + YG)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            x_c - XL_G, x_c + XL_G,
            y_c - YG, y_c + YG)
        BufferUtils.addRectangleToBuffer(mSimpleBuffer,
            x_c - XG, x_c + XG,
            y_c - YL_G, y_c + YL_G)
        mSimpleBuffer.position(0)

        // Writes two horizontal segments at one and two thirds of the height: miny -0.5 and maxy
        // 0.5 give y of about -0.167 and 0.167.
        mDashedHBuffer.clear()
        BufferUtils.putAllToBuffer(mDashedHBuffer,
            minx, miny + wy / 3,
            maxx, miny + wy / 3,
            minx, miny + wy / 3 * 2,
            maxx, miny + wy / 3 * 2)
        mDashedHBuffer.position(0)

        // Writes the vertical segments at thirds of the width in the same way.
        mDashedVBuffer.clear()
        BufferUtils.putAllToBuffer(mDashedVBuffer,
            minx + wx / 3, miny,
            minx + wx / 3, maxy,
            minx + wx / 3 * 2, miny,
            minx + wx / 3 * 2, maxy)

        mDashedVBuffer.position(0)

        // The brackets are built from the same NDC bounds, so they stay in step with the frame.
        updateCorners(minx, maxx, miny, maxy)
    }

    /**
     * All buffers are refilled before anything is drawn, and later layers paint over earlier ones
     * where they overlap.
     */
    fun draw(bounds: FloatArray, imageQuad: FloatBuffer) {
        updateWithBounds(bounds, imageQuad)

        drawSimple()
        drawDashed()
        drawColored()
    }

    /**
     * The bold and coloured programs share a fragment shader but use different vertex shaders, and
     * only the bold one is given vShift.
     */
    fun reinitPrograms() {
        simpleProgram = GLProgramUtil.initializeProgram(R.raw.grid_vertex, R.raw.simple_colored_fragment)
        dashedHProgram = GLProgramUtil.initializeProgram(R.raw.simple_vertex, R.raw.dashed_h_fragment)
        dashedVProgram = GLProgramUtil.initializeProgram(R.raw.simple_vertex, R.raw.dashed_v_fragment)
        coloredProgram = GLProgramUtil.initializeProgram(R.raw.simple_vertex, R.raw.simple_colored_fragment)
    }
}
