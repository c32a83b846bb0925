package calsalia.kreved.skrwt.skrwt.four_point.prefs;

import com.chibatching.kotpref.KotprefModel;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

/**
 * Whether the four-point editor still offers its tutorial. Like the other editors' tutorial keys,
 * fpnts_tutorial_shown stores "should be shown".
 */
public final class FourPointsPrefs extends KotprefModel {
    static final KProperty[] properties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(FourPointsPrefs.class, "tutorial_should_be_shown", "getTutorial_should_be_shown()Z", 0))};
    /**
     * instance must stay above the delegate that receives it, or it would get null.
     */
    public static final FourPointsPrefs instance = new FourPointsPrefs();
    private static final String prefName = "fpnts_prefs";
    private static final ReadWriteProperty tutorialShownPref = instance.booleanPref(true, "fpnts_tutorial_shown", false).provideDelegate(instance, properties[0]);

    private FourPointsPrefs() {
    }

    @Override
    public String getKotprefName() {
        return prefName;
    }

    public final boolean shouldShowTutorial() {
        return ((Boolean) tutorialShownPref.getValue(this, properties[0])).booleanValue();
    }

    public final void setShouldShowTutorial(boolean value) {
        tutorialShownPref.setValue(this, properties[0], Boolean.valueOf(value));
    }
}
