package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.model.SaveFormat;

import android.graphics.Bitmap;

/**
 * Lookup tables indexed by enum ordinal for switch statements; an entry of 0 means the constant is
 * unmapped and falls to the default branch.
 */
public final class CompressFormatMap {
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$model$SaveFormat = new int[SaveFormat.values().length];
    public static final int[] $SwitchMap$android$graphics$Bitmap$CompressFormat;

    static {
        $SwitchMap$calsalia$kreved$skrwt$skrwt$model$SaveFormat[SaveFormat.Jpg.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$model$SaveFormat[SaveFormat.Png.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$model$SaveFormat[SaveFormat.Webp.ordinal()] = 3;
        // Only JPEG is mapped, so every other compress format reads 0.
        $SwitchMap$android$graphics$Bitmap$CompressFormat = new int[Bitmap.CompressFormat.values().length];
        $SwitchMap$android$graphics$Bitmap$CompressFormat[Bitmap.CompressFormat.JPEG.ordinal()] = 1;
    }
}
