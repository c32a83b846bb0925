/*
 * Holds two lookup tables indexed by enum ordinal that turn each constant into a small case
 * number. Each image format gets a number: Jpg 1, Png 2 and Webp 3. For bitmap compress formats
 * only JPEG is numbered, as 1. Ordinals that are never set stay 0, so a lookup on them matches no
 * numbered case.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

import android.graphics.Bitmap;

public final class CompressFormatMap {
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$dialog$ImageFormat = new int[ImageFormat.values().length];
    public static final int[] $SwitchMap$android$graphics$Bitmap$CompressFormat;

    static {
        $SwitchMap$calsalia$kreved$skrwt$skrwt$dialog$ImageFormat[ImageFormat.Jpg.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$dialog$ImageFormat[ImageFormat.Png.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$dialog$ImageFormat[ImageFormat.Webp.ordinal()] = 3;
        $SwitchMap$android$graphics$Bitmap$CompressFormat = new int[Bitmap.CompressFormat.values().length];
        // Of all compress formats only JPEG gets an entry here; PNG and WEBP look up as 0.
        $SwitchMap$android$graphics$Bitmap$CompressFormat[Bitmap.CompressFormat.JPEG.ordinal()] = 1;
    }
}
