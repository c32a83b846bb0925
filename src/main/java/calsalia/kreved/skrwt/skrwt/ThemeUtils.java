/*
 * Turns a theme attribute into a color int by resolving it against the context's current theme,
 * following references, and returning the resolved raw data word.
 */
package calsalia.kreved.skrwt.skrwt;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

public class ThemeUtils {

    @ColorInt
    public static int getColor(Context context, @AttrRes int colorAttr){
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // Passing true makes the theme follow attribute references to their final value, so
        // typedValue.data holds the concrete color rather than a reference id.
        theme.resolveAttribute(colorAttr, typedValue, true);
        @ColorInt int color = typedValue.data;
        return color;
    }
}
