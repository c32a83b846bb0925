/*
 * Draws a guide overlay over a crop rectangle with two GLES 2.0 programs: a grid layer of three
 * nested rectangles plus a center cross, and a symmetry layer of axis arms and corner diagonals.
 * setCropBounds clamps the rectangle to [-1, 1] and refills both vertex buffers. draw renders each
 * layer twice, first as a dark offset shadow and then in white, and setAlpha scales the opacity of
 * both. loadPrograms must have run with a current GL context before draw, and setCropBounds must
 * run before the first draw so the buffers hold geometry.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.FixedSurfaceSize;
import calsalia.kreved.skrwt.skrwt.gl.FloatRect;
import calsalia.kreved.skrwt.skrwt.exif.ShaderCompiler;
import calsalia.kreved.skrwt.skrwt.exif.VertexBuffers;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public final class MirrorGridRenderer {

	public static final Companion Companion = new Companion();
	/**
	 * Line thickness in pixels, divided by the surface size to get half-thicknesses, e.g. 6 / 1080
	 * × 0.5 ≈ 0.0028 on a 1080-wide surface.
	 */
	private static final float sampleSize = 6.0f;
	/**
	 * Used as scale ratios of the crop half-extent, one nested rectangle per value; the last
	 * value, 0.15, also sets where the symmetry arms start.
	 */
	private static final float[] gridColors = new float[]{0.8f, 0.45f, 0.15f};
	/**
	 * Base half-length of the center cross arms before the aspect correction.
	 */
	private static final float minCellRatio = 0.04f;
	/**
	 * The alpha slot of this array and of grayColor is overwritten on every draw call.
	 */
	private final float[] whiteColor;
	private final float[] grayColor;
	private final FloatBuffer gridBuffer;
	private final FloatBuffer symmetryBuffer;
	private FixedSurfaceSize surfaceSize;
	private int gridProgram;
	private int symmetryProgram;
	private float alpha;
	public MirrorGridRenderer(final FixedSurfaceSize mSurfaceSize) {
		this.surfaceSize = mSurfaceSize;
		// 168 floats = 14 quads of 12 floats: 3 ratios × 4 bars plus the 2 center cross bars.
		gridBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(168);
		// 96 floats = 4 axis arms of 12 floats plus 24 diagonal vertices of 2 floats each.
		symmetryBuffer = VertexBuffers.INSTANCE.allocateFloatBuffer(96);
		whiteColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		grayColor = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
		alpha = 1.0f;
	}
	/**
	 * The center uniforms are in pixels.
	 */
	private void drawSymmetry(final float[] color, final float alphaFactor, final float shiftX, final float shiftY) {
		GLES20.glUseProgram(symmetryProgram);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		final int positionHandle = GLES20.glGetAttribLocation(symmetryProgram, "vPosition");
		final int colorHandle = GLES20.glGetUniformLocation(symmetryProgram, "vColor");
		final int centerXHandle = GLES20.glGetUniformLocation(symmetryProgram, "uCX");
		final int centerYHandle = GLES20.glGetUniformLocation(symmetryProgram, "uCY");
		// Half the surface size, e.g. 540 and 960 on a 1080×1920 surface.
		GLES20.glUniform1f(centerXHandle, (float) surfaceSize.getWidth() / 2);
		GLES20.glUniform1f(centerYHandle, (float) surfaceSize.getHeight() / 2);
		// Alpha is written into the caller's array, e.g. alpha 1 and factor 0.5 give 0.4 for the
		// shadow pass.
		color[3] = 0.8f * alpha * alphaFactor;
		GLES20.glUniform4fv(colorHandle, 1, color, 0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, (Buffer) symmetryBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		final int shiftHandle = GLES20.glGetUniformLocation(symmetryProgram, "vShift");
		GLES20.glUniform2f(shiftHandle, shiftX, shiftY);
		// Each vertex is two floats, so capacity / 2 draws the whole buffer.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, symmetryBuffer.capacity() / 2);
	}
	/**
	 * Same steps as drawSymmetry, but with the grid program, which takes no center uniforms.
	 */
	private void drawGrid(final float[] color, final float alphaFactor, final float shiftX, final float shiftY) {
		GLES20.glUseProgram(gridProgram);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		final int positionHandle = GLES20.glGetAttribLocation(gridProgram, "vPosition");
		final int colorHandle = GLES20.glGetUniformLocation(gridProgram, "vColor");
		color[3] = 0.8f * alpha * alphaFactor;
		GLES20.glUniform4fv(colorHandle, 1, color, 0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, (Buffer) gridBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		final int shiftHandle = GLES20.glGetUniformLocation(gridProgram, "vShift");
		GLES20.glUniform2f(shiftHandle, shiftX, shiftY);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, gridBuffer.capacity() / 2);
	}
	private void buildSymmetryGeometry(final float centerX, final float centerY, final float halfWidth, final float halfHeight) {
		// Half the line thickness, 3 / width; here it is scaled by the half-extent, unlike in
		// buildGridGeometry.
		final float sampleHalfX = sampleSize / surfaceSize.getWidth() * 0.5f;
		final float sampleHalfY = sampleSize / surfaceSize.getHeight() * 0.5f;
		symmetryBuffer.clear();
		// Arms run from 0.15 of the half-extent out to the crop edge, so the middle stays clear
		// for the grid cross.
		final float outerRatio = gridColors[gridColors.length - 1];
		// Left and right arms lie on the horizontal center line, with their thickness scaled by
		// halfHeight.
		VertexBuffers.INSTANCE.putQuad(symmetryBuffer, centerX - outerRatio * halfWidth, centerX - halfWidth, centerY - sampleHalfY * halfHeight, centerY + sampleHalfY * halfHeight);
		VertexBuffers.INSTANCE.putQuad(symmetryBuffer, centerX + outerRatio * halfWidth, centerX + halfWidth, centerY - sampleHalfY * halfHeight, centerY + sampleHalfY * halfHeight);
		// Bottom and top arms lie on the vertical center line, with their thickness scaled by
		// halfWidth.
		VertexBuffers.INSTANCE.putQuad(symmetryBuffer, centerX - sampleHalfX * halfWidth, centerX + sampleHalfX * halfWidth, centerY - outerRatio * halfHeight, centerY - halfHeight);
		VertexBuffers.INSTANCE.putQuad(symmetryBuffer, centerX - sampleHalfX * halfWidth, centerX + sampleHalfX * halfWidth, centerY + outerRatio * halfHeight, centerY + halfHeight);
		// Diagonal strokes in the four corners between the outer frame and the crop edge
		VertexBuffers.INSTANCE.putFloats(symmetryBuffer, new float[]{
				centerX + outerRatio * halfWidth, centerY + (outerRatio - sampleHalfY) * halfHeight,
				centerX + halfWidth, centerY + (1.0f - sampleHalfY) * halfHeight,
				centerX + (outerRatio - sampleHalfX) * halfWidth, centerY + (outerRatio + sampleHalfY) * halfHeight,
				centerX + halfWidth, centerY + (1.0f - sampleHalfY) * halfHeight,
				centerX + (outerRatio - sampleHalfX) * halfWidth, centerY + (outerRatio + sampleHalfY) * halfHeight,
				centerX + (1.0f - sampleHalfX) * halfWidth, centerY + (1.0f + sampleHalfY) * halfHeight,
				centerX - halfWidth, centerY + (-1.0f - sampleHalfY) * halfHeight,
				centerX - outerRatio * halfWidth, centerY + (-outerRatio - sampleHalfY) * halfHeight,
				centerX + (-1.0f - sampleHalfX) * halfWidth, centerY + (-1.0f + sampleHalfY) * halfHeight,
				centerX - outerRatio * halfWidth, centerY + (-outerRatio - sampleHalfY) * halfHeight,
				centerX + (-1.0f - sampleHalfX) * halfWidth, centerY + (-1.0f + sampleHalfY) * halfHeight,
				centerX + (-outerRatio - sampleHalfX) * halfWidth, centerY + (-outerRatio + sampleHalfY) * halfHeight,
				centerX - halfWidth, centerY + (1.0f - sampleHalfY) * halfHeight,
				centerX - outerRatio * halfWidth, centerY + (outerRatio - sampleHalfY) * halfHeight,
				centerX + (-1.0f + sampleHalfX) * halfWidth, centerY + (1.0f + sampleHalfY) * halfHeight,
				centerX - outerRatio * halfWidth, centerY + (outerRatio - sampleHalfY) * halfHeight,
				centerX + (-1.0f + sampleHalfX) * halfWidth, centerY + (1.0f + sampleHalfY) * halfHeight,
				centerX + (-outerRatio + sampleHalfX) * halfWidth, centerY + (outerRatio + sampleHalfY) * halfHeight,
				centerX + outerRatio * halfWidth, centerY + (-outerRatio - sampleHalfY) * halfHeight,
				centerX + halfWidth, centerY + (-1.0f - sampleHalfY) * halfHeight,
				centerX + (outerRatio + sampleHalfX) * halfWidth, centerY + (-outerRatio + sampleHalfY) * halfHeight,
				centerX + halfWidth, centerY + (-1.0f - sampleHalfY) * halfHeight,
				centerX + (outerRatio + sampleHalfX) * halfWidth, centerY + (-outerRatio + sampleHalfY) * halfHeight,
				centerX + (1.0f + sampleHalfX) * halfWidth, centerY + (-1.0f + sampleHalfY) * halfHeight,
		});
		// Rewinds so that glVertexAttribPointer reads from the first vertex.
		symmetryBuffer.position(0);
	}
	private void buildGridGeometry(final float centerX, final float centerY, final float halfWidth, final float halfHeight) {
		final float sampleHalfX = sampleSize / surfaceSize.getWidth() * 0.5f;
		final float sampleHalfY = sampleSize / surfaceSize.getHeight() * 0.5f;
		gridBuffer.clear();
		// Each ratio adds the left, right, bottom and top edges of one rectangle, e.g. ratio 0.45
		// with halfWidth 0.5 puts the vertical bars 0.225 either side of centerX.
		for (final float ratio : gridColors) {
			final float left = centerX - ratio * halfWidth;
			final float right = centerX + ratio * halfWidth;
			final float bottom = centerY - ratio * halfHeight;
			final float top = centerY + ratio * halfHeight;
			// Bars run sampleHalf past their ends so that the corners of each rectangle join.
			VertexBuffers.INSTANCE.putQuad(gridBuffer, left - sampleHalfX, left + sampleHalfX, bottom - sampleHalfY, top + sampleHalfY);
			VertexBuffers.INSTANCE.putQuad(gridBuffer, right - sampleHalfX, right + sampleHalfX, bottom - sampleHalfY, top + sampleHalfY);
			VertexBuffers.INSTANCE.putQuad(gridBuffer, left - sampleHalfX, right + sampleHalfX, bottom - sampleHalfY, bottom + sampleHalfY);
			VertexBuffers.INSTANCE.putQuad(gridBuffer, left - sampleHalfX, right + sampleHalfX, top - sampleHalfY, top + sampleHalfY);
		}
		// Center cross, sized so both arms have the same on-screen length
		final float aspectRatio = surfaceSize.getAspectRatio();
		// E.g. an aspect ratio of 2 gives a horizontal half-width of 0.02 and a vertical
		// half-height of 0.04; 0.5 gives 0.04 and 0.02.
		final float horizontalHalfWidth = aspectRatio > 1 ? minCellRatio / aspectRatio : minCellRatio;
		final float verticalHalfHeight = aspectRatio > 1 ? minCellRatio : minCellRatio * aspectRatio;
		VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX - sampleHalfX, centerX + sampleHalfX, centerY - verticalHalfHeight, centerY + verticalHalfHeight);
		VertexBuffers.INSTANCE.putQuad(gridBuffer, centerX - horizontalHalfWidth, centerX + horizontalHalfWidth, centerY - sampleHalfY, centerY + sampleHalfY);
		gridBuffer.position(0);
	}
	/**
	 * Clamps the crop rectangle to [-1, 1] before deriving the center and half-extents, e.g. left
	 * −1.3 and right 0.7 give maxLeft −1, halfWidth 0.85 and centerX −0.15.
	 */
	private void rebuildGeometry(final FloatRect scaledCropBounds) {
		final float left = scaledCropBounds.getLeft();
		final float right = scaledCropBounds.getRight();
		final float bottom = scaledCropBounds.getBottom();
		final float top = scaledCropBounds.getTop();
		final float maxLeft = Math.max(left, -1.0f);
		final float minRight = Math.min(right, 1.0f);
		final float maxBottom = Math.max(bottom, -1.0f);
		final float minTop = Math.min(top, 1.0f);
		final float halfWidth = (minRight - maxLeft) / 2;
		final float halfHeight = (minTop - maxBottom) / 2;
		final float centerX = (maxLeft + minRight) / 2;
		final float centerY = (maxBottom + minTop) / 2;
		// Both builders read surfaceSize, so they pick up the current size only when they run
		// here.
		buildGridGeometry(centerX, centerY, halfWidth, halfHeight);
		buildSymmetryGeometry(centerX, centerY, halfWidth, halfHeight);
	}
	public final void draw() {
		// Shadow pass, shifted by a pixel and a half, then the lines on top
		final float pixelShiftX = 1.5f / surfaceSize.getWidth();
		final float pixelShiftY = -1.5f / surfaceSize.getHeight();
		drawGrid(grayColor, 0.5f, pixelShiftX, pixelShiftY);
		drawSymmetry(grayColor, 0.5f, pixelShiftX, pixelShiftY);
		drawGrid(whiteColor, 1.0f, 0.0f, 0.0f);
		drawSymmetry(whiteColor, 1.0f, 0.0f, 0.0f);
	}
	/**
	 * Both programs share the vertex shader; this needs a current GL context and must run before
	 * draw.
	 */
	public final void loadPrograms() {
		gridProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.mrrw_grid_fragment);
		symmetryProgram = ShaderCompiler.compileProgramFromResources(R.raw.grid_vertex, R.raw.mrrw_grid_symmetry_fragment);
	}
	/**
	 * Takes effect at the next draw, scaling both the shadow and the line alpha.
	 */
	public final void setAlpha(final float alpha) {
		this.alpha = alpha;
	}
	/**
	 * Rebuilds both vertex buffers at once from the given rectangle.
	 */
	public final void setCropBounds(final FloatRect scaledCropBounds) {
		rebuildGeometry(scaledCropBounds);
	}
	/**
	 * Only swaps the size; existing geometry keeps the old thickness until setCropBounds runs
	 * again.
	 */
	public final void setSurfaceSize(final FixedSurfaceSize surfaceSize) {
		this.surfaceSize = surfaceSize;
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
