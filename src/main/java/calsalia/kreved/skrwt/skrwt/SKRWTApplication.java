/*
 * Sets up process-wide state once at startup and exposes it through static fields and a Companion
 * accessor. onCreate stores the instance, initialises Kotpref, applies any saved locale, loads the
 * hashtag string array and switches on Crashlytics collection. The Companion getters then read
 * those fields and throw if onCreate has not yet filled them. Two helpers read shader text as
 * UTF-8, one from the assets folder by file name and one from a raw resource id.
 */
package calsalia.kreved.skrwt.skrwt;

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.chibatching.kotpref.Kotpref;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SKRWTApplication extends Application {

  public static final Companion Companion = new Companion(null);
  /**
   * Compares two equal literals, so this is true and Crashlytics collection is switched on in
   * onCreate.
   */
  private static final boolean releaseBuild = Intrinsics.areEqual("release", "release");

  public static SKRWTApplication instance;
  public static String[] hashtags;

  public static final String[] getHashtags() {
    return hashtags;
  }

  public static final SKRWTApplication getInstance() {
    return instance;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed here, before onCreate runs, so classes in secondary dex files can load
    // on platforms without native multidex support.
    MultiDex.install(this);
  }

  public final void logDebug(String message) {
    Intrinsics.checkNotNullParameter(message, "message");
    // Logs every message under one fixed tag, with no build-type check.
    Log.d("*** DEBUG ***", message);
  }

  public final String readAssetShader(String shader_id) {
    try {
      BufferedReader bufferedReader;
      Intrinsics.checkNotNullParameter(shader_id, "shader_id");
      // assets.open throws IOException for a missing name, and sneakyThrow rethrows it unchanged
      // rather than wrapping it.
      InputStream stream = getAssets().open(shader_id);
      Intrinsics.checkNotNullExpressionValue(stream, "assets.open(shader_id)");
      Charset charset = Charsets.UTF_8;
      InputStreamReader inputStreamReader = new InputStreamReader(stream, charset);
      if (((Object) inputStreamReader) instanceof BufferedReader) {
        bufferedReader = (BufferedReader) (Object) inputStreamReader;
      } else {
        // The stream is wrapped in a buffered reader with an 8192-char buffer before the whole
        // text is read.
        bufferedReader = new BufferedReader(inputStreamReader, 8192);
      }
      String text;
      try {
        text = TextStreamsKt.readText(bufferedReader);
      } catch (Throwable e) {
        // On a read failure the reader is closed with the original exception attached, and then
        // that exception propagates.
        try {
          throw e;
        } finally {
          CloseableKt.closeFinally(bufferedReader, e);
        }
      }
      // On success the reader is closed with no exception before the text is returned.
      CloseableKt.closeFinally(bufferedReader, null);
      return text;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final String readRawShader(int shader_id) {
    BufferedReader bufferedReader;
    // openRawResource throws the unchecked Resources.NotFoundException for an unknown id, so this
    // variant needs no rethrow wrapper.
    InputStream stream = getResources().openRawResource(shader_id);
    Intrinsics.checkNotNullExpressionValue(stream, "resources.openRawResource(shader_id)");
    Charset charset = Charsets.UTF_8;
    InputStreamReader inputStreamReader = new InputStreamReader(stream, charset);
    if (((Object) inputStreamReader) instanceof BufferedReader) {
      bufferedReader = (BufferedReader) (Object) inputStreamReader;
    } else {
      bufferedReader = new BufferedReader(inputStreamReader, 8192);
    }
    String text;
    try {
      text = TextStreamsKt.readText(bufferedReader);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        CloseableKt.closeFinally(bufferedReader, e);
      }
    }
    CloseableKt.closeFinally(bufferedReader, null);
    return text;
  }

  @Override
  public void onCreate() {
    logDebug("SKRWTApplication onCreate");
    super.onCreate();
    // instance is set before the Kotpref and locale steps, so code they reach can already call
    // Companion.getInstance or getContext.
    instance = this;
    // Kotpref must be initialised before AboutPrefs is read on the following lines.
    Kotpref.INSTANCE.init(this);
    logDebug("SKRWTApplication Before if AboutPrefs");
    AboutPrefs aboutPrefs = AboutPrefs.instance;
    // An empty saved locale leaves the system locale in place.
    if (aboutPrefs.getLocale().length() > 0) {
      logDebug("SKRWTApplication Inside if AboutPrefs");
      AppUtilsKt.setLocale(this, aboutPrefs.getLocale());
    }
    logDebug("Is Debug: false");
    logDebug("Is NO_SECURITY_CHECKS: false");
    String[] stringArray = getResources().getStringArray(R.array.hashtags);
    Intrinsics.checkNotNullExpressionValue(stringArray, "resources.getStringArray(R.array.hashtags)");
    // Loaded once here; Companion.getHashtags throws until this line has run.
    hashtags = stringArray;
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(releaseBuild);
  }

  // Rethrows a checked exception (e.g. an IOException from the assets) without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Companion {
    private Companion() {
    }

    public /* synthetic */ Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Throws through getInstance if called before onCreate has set instance.
     */
    public final Context getContext() {
      SKRWTApplication instance = getInstance();
      Context applicationContext = instance.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "instance.applicationContext");
      return applicationContext;
    }

    public final String[] getHashtags() {
      String[] hashtags = SKRWTApplication.getHashtags();
      if (hashtags == null) {
        Intrinsics.throwUninitializedPropertyAccessException("hashtags");
      }
      return hashtags;
    }

    public final SKRWTApplication getInstance() {
      SKRWTApplication instance = SKRWTApplication.getInstance();
      if (instance == null) {
        Intrinsics.throwUninitializedPropertyAccessException("instance");
      }
      return instance;
    }
  }
}
