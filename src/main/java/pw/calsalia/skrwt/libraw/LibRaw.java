package pw.calsalia.skrwt.libraw;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class LibRaw {
    /**
     * Single shared instance. The constructor is private.
     */
    public static final LibRaw INSTANCE = new LibRaw();

    static {
        // Runs when the class is initialised. If RAWDecoder is missing, the first use throws
        // UnsatisfiedLinkError and no decode method can be called.
        System.loadLibrary("RAWDecoder");
    }

    private LibRaw() {
    }

    // Default-argument bridge: bits 2 and 4 of the mask reset the matching flag to false.
    public static Bitmap decodeRawToBitmap$default(LibRaw libRaw, byte[] arr, boolean halfSize, boolean isSkrwt, int mask, Object obj) {
        if ((mask & 2) != 0) {
            halfSize = false;
        }
        if ((mask & 4) != 0) {
            isSkrwt = false;
        }
        return libRaw.decodeRawToBitmap(arr, halfSize, isSkrwt);
    }

    /**
     * Always passes true for halfSize. arr is checked for null before the native call.
     */
    public final Bitmap decodeBitmap(byte[] arr, boolean isSkrwt) {
        Intrinsics.checkNotNullParameter(arr, "arr");
        return decodeRawToBitmap(arr, true, isSkrwt);
    }

    public final native Bitmap decodeRawToBitmap(byte[] arr, boolean halfSize, boolean isSkrwt);

    public final native Bitmap decodeThumbToBitmap(byte[] arr);
}
