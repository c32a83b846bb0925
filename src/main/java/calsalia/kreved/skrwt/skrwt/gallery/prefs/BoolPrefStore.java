/*
 * Keeps boolean flags in an Android SharedPreferences file keyed by strings, with long ids turned
 * into their decimal text. The file is named through getPrefsName, which by default returns the
 * runtime subclass's simple name. The file is opened from the application instance only on the
 * first read or write, through the lazy prefs holder. Reads fall back to the default given to the
 * constructor; writes go through an editor committed with apply.
 */
package calsalia.kreved.skrwt.skrwt.gallery.prefs;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * This stores a simple boolean that is simply associated with
 * an ID. It does not understand the ID.
 *
 */
public abstract class BoolPrefStore
{
    public final boolean isBucketSelected(long id)
    {
        // Ids are stored under their decimal string, so isBucketSelected(5) and getBooleanByKey("5")
        // read the same entry.
        return getBooleanByKey(String.valueOf(id));
    }

    public final boolean getBooleanByKey(@NotNull String key)
    {
        // Only a key that was never written returns defaultValue; a stored value is returned even
        // when it equals the default.
        return getPrefs().getBoolean(key, defaultValue);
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

    public final void setBucketSelected(long id, boolean value)
    {
        putBooleanByKey(String.valueOf(id), value);
    }

    public final void putBooleanByKey(@NotNull String key, boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        // apply updates the in-memory preferences at once, so a following getBooleanByKey already
        // sees the value, and writes the file in the background.
        editor.putBoolean(key, value).apply();
    }

    public BoolPrefStore(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
        // getClass() is the runtime subclass, so each concrete store gets its own file, and two
        // subclasses with the same simple name would share one.
        String simpleName = getClass().getSimpleName();
        prefsName = simpleName;
        // The factory calls getPrefsName only on first use of prefs, so a subclass override is
        // honoured and construction alone opens no file.
        prefs = LazyKt.lazy(new PrefsFactory());
    }

    private final boolean defaultValue;
    @NotNull private final String prefsName;
    @NotNull private final Lazy prefs;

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
            SharedPreferences sharedPreferences = instance.getSharedPreferences(getPrefsName(), 0);
            return sharedPreferences;
        }
    }
}
