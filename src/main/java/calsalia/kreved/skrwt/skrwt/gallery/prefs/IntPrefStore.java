/*
 * Stores int values in an Android SharedPreferences file under string keys, with long ids
 * converted to decimal strings. Each concrete subclass uses a file named by getPrefsName, by
 * default its runtime simple class name. That file is fetched from the application instance only
 * on the first get or put. Missing keys read as the default chosen at construction, and puts are
 * committed with apply, so the new value is visible in memory at once.
 */
package calsalia.kreved.skrwt.skrwt.gallery.prefs;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public abstract class IntPrefStore
{
    @NotNull
    private final String prefsName;
    private final int defaultValue;
    @NotNull private final Lazy prefs;

    public final int getIntById(long id)
    {
        // Ids become decimal strings, so getIntById(7) and getIntByKey("7") share an entry.
        return getIntByKey(String.valueOf(id));
    }

    public final int getIntByKey(@NotNull String key)
    {
        // The default is returned only when the key is absent; if the key holds a non-int value,
        // getInt throws ClassCastException instead.
        return getPrefs().getInt(key, defaultValue);
    }

    private final SharedPreferences getPrefs()
    {
        return (SharedPreferences) prefs.getValue();
    }

    @NotNull
    protected String getPrefsName()
    {
        return prefsName;
    }

    public final void putIntById(long id, int value)
    {
        putIntByKey(String.valueOf(id), value);
    }

    public final void putIntByKey(@NotNull String key, int value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value).apply();
    }

    public IntPrefStore(int defaultValue)
    {
        this.defaultValue = defaultValue;
        String simpleName = getClass().getSimpleName();
        prefsName = simpleName;
        // The lazy holder defers the getPrefsName call until the first get or put, so an
        // overriding subclass is fully built by then.
        prefs = LazyKt.lazy(new PrefsFactory());
    }

    // Opens the preferences file lazily, named by getPrefsName()
    private final class PrefsFactory extends Lambda<SharedPreferences> implements Function0<SharedPreferences>
    {
        PrefsFactory()
        {
            super(0);
        }

        @NotNull
        public final SharedPreferences invoke()
        {
            SKRWTApplication instance = SKRWTApplication.Companion.getInstance();
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = instance.getSharedPreferences(getPrefsName(), 0);
            return sharedPreferences;
        }
    }

    // Default value -1 when bit 0 of the mask is set
    public IntPrefStore(int defaultValue, int mask, DefaultConstructorMarker marker) {
        // Example: (5, 1, null) gives a default of -1, while (5, 0, null) keeps 5; mask bits other
        // than bit 0 are ignored.
        this((mask & 1) != 0 ? -1 : defaultValue);
    }

}
