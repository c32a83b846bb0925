/*
 * Stores five app settings (two flags and three strings) in a single shared Kotpref model under
 * the name returned by getKotprefName. Each setting has a delegate built once, during static
 * initialization, from the shared instance and the KProperty at a fixed index in properties.
 * Getters and setters pass that same KProperty back to their delegate. Static fields initialize in
 * textual order, so properties and instance must both exist before any delegate line runs.
 */
package calsalia.kreved.skrwt.skrwt.prefs;

import com.chibatching.kotpref.KotprefModel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class AboutPrefs extends KotprefModel {
    /**
     * Index order is 0 mrrw_4pnts_on, 1 grey_mode_on, 2 directory, 3 raw_directory, 4 locale.
     * Every delegate and accessor hard-codes the index of its own name, so reordering this array
     * would make accessors read the wrong entries.
     */
    static final KProperty[] properties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(AboutPrefs.class, "mrrw_4pnts_on", "getMrrw_4pnts_on()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AboutPrefs.class, "grey_mode_on", "getGrey_mode_on()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AboutPrefs.class, "directory", "getDirectory()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AboutPrefs.class, "raw_directory", "getRaw_directory()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AboutPrefs.class, "locale", "getLocale()Ljava/lang/String;", 0))};
    /**
     * Must stay above the delegate fields, because their initializers call methods on instance;
     * declared after them, it would still be null there.
     */
    public static final AboutPrefs instance = new AboutPrefs();
    private static final String prefName = "about_mode";
    /**
     * The string settings default to an empty string; greyModeOn defaults to false and mrrwPntsOn
     * to true.
     */
    private static final ReadWriteProperty directory = instance.stringPref("", null, false).provideDelegate(instance, properties[2]);
    private static final ReadWriteProperty greyModeOn = instance.booleanPref(false, null, false).provideDelegate(instance, properties[1]);
    private static final ReadWriteProperty locale = instance.stringPref("", null, false).provideDelegate(instance, properties[4]);
    private static final ReadWriteProperty mrrwPntsOn = instance.booleanPref(true, null, false).provideDelegate(instance, properties[0]);
    private static final ReadWriteProperty rawDirectory = instance.stringPref("", null, false).provideDelegate(instance, properties[3]);

    private AboutPrefs() {
    }

    @Override
    public String getKotprefName() {
        return prefName;
    }

    public final String getDirectory() {
        return (String) directory.getValue(this, properties[2]);
    }

    public final boolean getGreyModeOn() {
        return ((Boolean) greyModeOn.getValue(this, properties[1])).booleanValue();
    }

    public final String getLocale() {
        return (String) locale.getValue(this, properties[4]);
    }

    public final String getRawDirectory() {
        return (String) rawDirectory.getValue(this, properties[3]);
    }

    public final void setDirectory(String str) {
        // Null is rejected here with an exception before anything is written, and the same holds
        // for the other string setters.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        directory.setValue(this, properties[2], str);
    }

    public final void setGreyModeOn(boolean value) {
        greyModeOn.setValue(this, properties[1], Boolean.valueOf(value));
    }

    public final void setLocale(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        locale.setValue(this, properties[4], str);
    }

    public final void setRawDirectory(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        rawDirectory.setValue(this, properties[3], str);
    }
}
