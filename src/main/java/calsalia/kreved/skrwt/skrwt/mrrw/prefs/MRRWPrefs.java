/*
 * Holds mirror-mode settings in a Kotpref model stored under the preferences name mrrw_prefs: a
 * purchased flag, a price string and a tutorial flag. Each setting is a delegate tied to a Kotlin
 * property reference. Only the tutorial flag has a getter and setter here.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.prefs;

import com.chibatching.kotpref.KotprefModel;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

@SuppressWarnings("ConstantConditions")
public final class MRRWPrefs extends KotprefModel {

    public static final MRRWPrefs INSTANCE = new MRRWPrefs();

    /**
     * Index order matters: entries 0 to 2 pair with the three delegates below, and the same entry
     * must be passed to getValue and setValue.
     */
    static final KProperty[] properties = new KProperty[]{
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWPrefs.class, "purchased", "getPurchased()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWPrefs.class, "price", "getPrice()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(MRRWPrefs.class, "tutorial_should_be_shown", "getTutorial_should_be_shown()Z", 0))
    };

    /**
     * Static initializers run in textual order, so INSTANCE and properties must be declared above
     * these lines; otherwise they would still be null here.
     */
    private static final ReadWriteProperty purchasedPref = INSTANCE.booleanPref(false, "mrrw_purchased", false).provideDelegate(INSTANCE, properties[0]);
    private static final ReadWriteProperty pricePref = INSTANCE.stringPref("$0.99", "mrrw_price", false).provideDelegate(INSTANCE, properties[1]);
    /**
     * Defaults to true, so getTutorialShouldBeShown returns true until false is stored. The stored
     * key differs from the property name.
     */
    private static final ReadWriteProperty tutorialShownPref = INSTANCE.booleanPref(true, "mrrw_tutorial_shown", false).provideDelegate(INSTANCE, properties[2]);

    private MRRWPrefs() {

    }

    @Override
    public String getKotprefName() {
        return "mrrw_prefs";
    }

    public boolean getTutorialShouldBeShown() {
        return (boolean) tutorialShownPref.getValue(this, properties[2]);
    }

    public void setTutorialShouldBeShown(boolean value) {
        tutorialShownPref.setValue(this, properties[2], value);
    }
}
