package calsalia.kreved.skrwt.skrwt.activity.prefs;

import com.chibatching.kotpref.KotprefModel;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

/**
 * Stores data about whether tutorial dialog should be shown.
 */
public final class SKRWTTutorialDialogPrefs extends KotprefModel {

    /**
     * Descriptor for shouldBeShown. Index 0 is the entry that both the getter and the setter pass
     * on.
     */
    static final KProperty[] properties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(SKRWTTutorialDialogPrefs.class, "shouldBeShown", "getShouldBeShown()Z", 0))
    };

    public static final SKRWTTutorialDialogPrefs INSTANCE = new SKRWTTutorialDialogPrefs();

    private SKRWTTutorialDialogPrefs() {
    }

    @Override
    public String getKotprefName() {
        return "skrwt_prefs";
    }


    /**
     * This line must stay below INSTANCE. Static fields initialize in textual order, so moving it
     * above would call booleanPref on a null INSTANCE.
     */
    private static final ReadWriteProperty shouldBeShownPref = INSTANCE.booleanPref(true, "skrwt_tutorial_shown", false).provideDelegate(INSTANCE, properties[0]);

    public final boolean getShouldBeShown() {
        return (Boolean) shouldBeShownPref.getValue(this, properties[0]);
    }

    public final void setShouldBeShown(boolean value) {
        shouldBeShownPref.setValue(this, properties[0], value);
    }
}
