/*
 * Reads the value of a theme attribute. resolveThemeAttr takes the context's current theme and
 * passes it to resolveThemeAttrData, which resolves the attribute id, following references to
 * other resources, and returns the raw data field, such as a color int.
 */
package calsalia.kreved.skrwt.skrwt;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeResolver {
  public static final ThemeResolver INSTANCE = new ThemeResolver();

  private ThemeResolver() {
  }

  public final int resolveThemeAttr(Context context, int i) {
    Intrinsics.checkNotNullParameter(context, "context");
    Resources.Theme theme = context.getTheme();
    Intrinsics.checkNotNullExpressionValue(theme, "context.theme");
    return resolveThemeAttrData(theme, i);
  }

  public final int resolveThemeAttrData(Resources.Theme theme, int i) {
    Intrinsics.checkNotNullParameter(theme, "theme");
    TypedValue typedValue = new TypedValue();
    theme.resolveAttribute(i, typedValue, true);

    return typedValue.data;
  }
}
