/*
 * Derives bitmap size limits in bytes from the device's large memory class: 35% for full-size
 * results and 25% for bitmaps held while editing. The instance methods use the application
 * context, while the static ones take any context.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryLimits {
    private static final float MEM_LIMIT_FACTOR = 0.35f;
    private static final float MEM_SMALLER_LIMIT_FACTOR = 0.25f;

    public static final MemoryLimits INSTANCE = new MemoryLimits();

    /**
     * For full-size results (save, replace, export): the bitmap limit of the application.
     */
    public final int getNormalLimit() {
        return getBitmapLimit(SKRWTApplication.Companion.getContext());
    }

    /**
     * For the bitmaps an editor keeps while editing: the smaller limit.
     */
    public final int getEditingLimit() {
        return getSmallerBitmapLimit(SKRWTApplication.Companion.getContext());
    }

    public static int getBitmapLimit(Context context) {
        return (int) (getMaxMemory(context) * MEM_LIMIT_FACTOR);
    }

    public static int getSmallerBitmapLimit(Context context) {
        return (int) (getMaxMemory(context) * MEM_SMALLER_LIMIT_FACTOR);

    }

    public static int getMaxMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getLargeMemoryClass is in megabytes, so 256 gives 268435456 bytes, a normal limit of
        // 93952408 and an editing limit of 67108864. The int product overflows for a class of 2048
        // or more.
        return activityManager.getLargeMemoryClass() * 1024 * 1024;
    }
}
