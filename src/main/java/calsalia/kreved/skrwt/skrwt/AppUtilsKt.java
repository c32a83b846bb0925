package calsalia.kreved.skrwt.skrwt;

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Locale;

public final class AppUtilsKt {
  /**
   * Shared by every activity in the process; starts as SKRWT until setCurrentTheme is called.
   */
  private static ThemeVariant currentTheme = ThemeVariant.SKRWT;

  /**
   * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
   * provider's configured paths.
   */
  public static final Uri contentUriForFile(Context context, File file) {
    Intrinsics.checkNotNullParameter(context, "$this$contentUriForFile");
    Intrinsics.checkNotNullParameter(file, "file");
    Uri uri = FileProvider.getUriForFile(context, getProviderAuthority(context), file);
    Intrinsics.checkNotNullExpressionValue(uri, "FileProvider.getUriForFi… providerAuthority, file)");
    return uri;
  }

  public static final void runIfSdkAtLeast(int i, Function0<Unit> body) {
    Intrinsics.checkNotNullParameter(body, "body");
    if (Build.VERSION.SDK_INT >= i) {
      body.invoke();
    }
  }

  public static final ThemeVariant getCurrentTheme() {
    return currentTheme;
  }

  /**
   * Must match the provider authority declared for this app; package "a.b" gives "a.b.provider".
   */
  public static final String getProviderAuthority(Context context) {
    Intrinsics.checkNotNullParameter(context, "$this$providerAuthority");
    return context.getPackageName() + ".provider";
  }

  public static final File getProviderFilesDir(Context context) {
    Intrinsics.checkNotNullParameter(context, "$this$providerFilesDir");
    return new File(context.getFilesDir(), "SKRWT_SHARE");
  }

  public static final int logDebug(Object obj) {
    return Log.d("LOGGER", String.valueOf(obj));
  }

  public static final void setCurrentTheme(ThemeVariant themeVariant) {
    Intrinsics.checkNotNullParameter(themeVariant, "<set-?>");
    currentTheme = themeVariant;
  }

  /**
   * Grey mode always wins over the current variant's style; setTheme only affects views inflated
   * after it runs.
   */
  public static final void setDarkThemeIfNeeded(AppCompatActivity activity) {
    Intrinsics.checkNotNullParameter(activity, "$this$setDarkThemeIfNeeded");
    activity.setTheme(AboutPrefs.INSTANCE.getGreyModeOn() ? R.style.AppTheme : getCurrentTheme().getThemeRes());
  }

  public static final void setLocale(Context context, final String str) {
    Intrinsics.checkNotNullParameter(context, "$this$setLocale");
    Intrinsics.checkNotNullParameter(str, "lang");
    final Resources resources = context.getResources();
    // Configuration.setLocale exists from API 17; on older devices the locale is left unchanged.
    runIfSdkAtLeast(17, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        Locale locale;
        // "zh-rTW" is a resource qualifier, not a language code, so it is mapped by hand; every
        // other string is used as a bare language.
        if (!str.equals("zh-rTW")) {
          locale = new Locale(str);
        } else {
          locale = Locale.TRADITIONAL_CHINESE;
        }
        resources.getConfiguration().setLocale(locale);
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        return Unit.INSTANCE;
      }
    });
  }
}
