/*
 * Wraps GLES20 calls for texture setup, framebuffer creation and pixel readback on the current GL
 * context, so every call must run on the thread that owns that context. Texture calls act on
 * whichever texture configureTexture bound last. readPixels copies a region of the bound
 * framebuffer into an int array and fixes its channel order. The copyTo methods then tile such a
 * region into one quarter of a buffer twice as wide and twice as tall.
 */
package calsalia.kreved.skrwt.skrwt.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.Arrays;

public final class GlTextureHelper {
    public static final GlTextureHelper INSTANCE = new GlTextureHelper();

    // Swaps the red and blue channels of every pixel read back from GL.
    private final void swapRedAndBlue(int[] pixels, int height, int width) {
        // Works in place over height*width entries; the array may be longer, and the extra entries
        // are left alone.
        for (int row = height - 1; row >= 0; row--) {
            for (int col = width - 1; col >= 0; col--) {
                int i = (row * width) + col;
                int c = pixels[i];
                // Alpha and green keep their bits, while red and blue trade places.
                pixels[i] = (c & -16711936) | ((c << 16) & 16711680) | ((c >> 16) & 255);
            }
        }
    }

    // Copies each source row into a destination that is twice as wide, starting at the given offset.
    private final void copyRowsWithOffset(int[] src, int[] dst, int height, int width, int startOffset) {
        for (int i = 0; i < height; i++) {
            // Destination rows are 2*width apart, so dst must hold at least 4*width*height ints.
            System.arraycopy(src, i * width, dst, startOffset + (i * width * 2), width);
        }
    }

    private GlTextureHelper() {
    }

    public final void copyToLowerEven(int[] src, int[] dst, int height, int srcWidth) {
        // The start skips height full destination rows, giving the lower-left quarter; with width
        // 2 and height 2 it starts at 8, and lowerOdd at 10, the lower-right quarter.
        copyRowsWithOffset(src, dst, height, srcWidth, height * srcWidth * 2);
    }

    public final void copyToLowerOdd(int[] src, int[] dst, int height, int srcWidth) {
        copyRowsWithOffset(src, dst, height, srcWidth, (srcWidth * height * 2) + srcWidth);
    }

    public final void copyToUpperEven(int[] src, int[] dst, int height, int width) {
        copyRowsWithOffset(src, dst, height, width, 0);
    }

    public final void copyToUpperOdd(int[] src, int[] dst, int height, int width) {
        copyRowsWithOffset(src, dst, height, width, width);
    }

    public final void uploadBitmapToTexture(Bitmap bitmap, int texId) {
        // Binding comes first because texImage2D uploads into the texture bound at that moment.
        configureTexture(texId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public final void configureTexture(int texId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Only generates a framebuffer name; the caller must bind it before attachTexture has any
     * effect.
     */
    public final int createFramebuffer() {
        int[] iArr = new int[1];
        GLES20.glGenFramebuffers(1, iArr, 0);
        int i = iArr[0];
        return i;
    }

    /**
     * Attaches to whichever framebuffer is bound at the time of the call, at mip level 0.
     */
    public final void attachTexture(int frameBufferTextureId) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameBufferTextureId, 0);
    }

    /**
     * Reserves empty RGBA storage on the bound texture; note that the height argument comes first
     * here, but GL takes width first.
     */
    public final void allocateTexture(int height, int width) {
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public final int[] readPixels(int width, int height, int offsetX, int offsetY, int[] dst) {
        // The logged size assumes 4 bytes per pixel, so 1024x1024 is logged as 4.00 MB.
        String format = String.format("%.2f MB(%dx%d)", Arrays.copyOf(new Object[]{Float.valueOf((((float) width) * 4.0f * ((float) height)) / ((float) 1048576)), Integer.valueOf(width), Integer.valueOf(height)}, 3));
        Log.d("READ_PIXELS", format);
        // A passed buffer is reused to avoid allocating one and must hold at least width*height
        // ints.
        int[] iArr = dst != null ? dst : new int[(width * height)];
        IntBuffer wrap = IntBuffer.wrap(iArr);
        wrap.position(0);
        GLES20.glReadPixels(offsetX, offsetY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, wrap);
        // The swap runs after the read, so the returned ints already have red and blue exchanged.
        swapRedAndBlue(iArr, height, width);
        return iArr;
    }
}
