package calsalia.kreved.skrwt.skrwt.activity.prefs;

import com.chibatching.kotpref.KotprefModel;

import f.b0.g_2;
import f.y.d.l;
import f.y.d.s;

/**
 * Stores data about whether tutorial dialog should be shown.
 */
public final class SKRWTTutorialDialogPrefs extends KotprefModel {

    /**
     * Descriptor for shouldBeShown. Index 0 is the entry that both the getter and the setter pass
     * on.
     */
    static final g_2[] properties = {
            s.d(new l(SKRWTTutorialDialogPrefs.class, "shouldBeShown", "getShouldBeShown()Z", 0))
    };

    public static final SKRWTTutorialDialogPrefs INSTANCE = new SKRWTTutorialDialogPrefs();

    private SKRWTTutorialDialogPrefs() {
    }

    @Override
    protected String i() {
        return "skrwt_prefs";
    }


    /**
     * This line must stay below INSTANCE. Static fields initialize in textual order, so moving it
     * above would call e on a null INSTANCE.
     */
    private static final f.z.a shouldBeShownPref = INSTANCE.e(true, "skrwt_tutorial_shown");

    public final boolean getShouldBeShown() {
        return (Boolean) shouldBeShownPref.b(this, properties[0]);
    }

    public final void setShouldBeShown(boolean value) {
        shouldBeShownPref.a(this, properties[0], value);
    }
}
