/*
 * Tests crop points against an image quad and fits a clipping window with the surface aspect ratio
 * inside it. Both do so by rearranging the quad's vertices into a shared scratch array and
 * converting them to integer pixel coordinates. That scratch state lives in two object fields, so
 * calls must not overlap across threads. The array returned by prepareAutocroppedVerticlesBuffer
 * is overwritten by the next call to either method.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop

import calsalia.kreved.skrwt.skrwt.gl.ISizeProvider
import calsalia.kreved.skrwt.skrwt.gl.Size
import calsalia.kreved.skrwt.skrwt.gl.Square
import calsalia.kreved.skrwt.skrwt.gl.utils.CommonGLUtils
import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint

object CropUtil {
    private var mClippedVerticles = Square.vertices.clone()
    /**
     * Holds two ints per vertex, x and y, for the converted corners.
     */
    private var mRectVerticles = IntArray(Square.vertices.size / Square.VERT_SIZE * 2)

    fun isCornerInside(verticles: FloatArray, mSurfaceSize: ISizeProvider, x: Float, y: Float): Boolean {
        CommonGLUtils.rearrange(verticles, Square.VERT_SIZE, mClippedVerticles, Square.VERT_SIZE)
        CommonGLUtils.toRealCoordinates(mClippedVerticles, Square.VERT_SIZE, mRectVerticles,
                mSurfaceSize.width, mSurfaceSize.height)

        // The point is taken relative to the surface centre and doubled before the test: width
        // 1280 and x 641 give dx 1, passed as 2.
        var dx = x - mSurfaceSize.width / 2
        var dy = y - mSurfaceSize.height / 2
        return AutocropUtil.isInside(mRectVerticles, FloatPoint(dx * 2, dy * 2))
    }

    fun prepareAutocroppedVerticlesBuffer(verticles: FloatArray, mSurfaceSize: Size): FloatArray {
        CommonGLUtils.rearrange(verticles, Square.VERT_SIZE, mClippedVerticles, Square.VERT_SIZE)
        CommonGLUtils.toRealCoordinates(mClippedVerticles, Square.VERT_SIZE, mRectVerticles,
                mSurfaceSize.width, mSurfaceSize.height)
        val clip = AutocropUtil.getClippingWindow(mRectVerticles, mSurfaceSize.aspectRatio())

        if (clip != null) {
            // The scale is clip.len over the width, for example 960 / 1280 = 0.75, and the window
            // centre becomes a fraction of the surface size.
            val scaleFactor = clip.len / mSurfaceSize.width
            val scaleCenterX = clip.x / mSurfaceSize.width
            val scaleCenterY = clip.y / mSurfaceSize.height

            CommonGLUtils.translateAndScale(verticles, Square.VERT_SIZE, mClippedVerticles, Square.VERT_SIZE,
                    scaleFactor, scaleCenterX.toFloat(), scaleCenterY.toFloat())
            return mClippedVerticles
        } else {
            return mClippedVerticles
        }
    }
}
