package calsalia.kreved.skrwt.skrwt.prefs;

import com.chibatching.kotpref.b_2;

import f.b0.g_2;
import f.y.d.i;
import f.y.d.l;
import f.y.d.s;

public final class AboutPrefs extends b_2 {
    /**
     * Getter and setter indexes must match this order: 0 mrrw_4pnts_on, 1 grey_mode_on, 2
     * directory, 3 raw_directory, 4 locale.
     */
    static final g_2[] properties = {s.d(new l(AboutPrefs.class, "mrrw_4pnts_on", "getMrrw_4pnts_on()Z", 0)), s.d(new l(AboutPrefs.class, "grey_mode_on", "getGrey_mode_on()Z", 0)), s.d(new l(AboutPrefs.class, "directory", "getDirectory()Ljava/lang/String;", 0)), s.d(new l(AboutPrefs.class, "raw_directory", "getRaw_directory()Ljava/lang/String;", 0)), s.d(new l(AboutPrefs.class, "locale", "getLocale()Ljava/lang/String;", 0))};
    /**
     * Static fields initialise in textual order. instance must stay above the delegates that
     * receive it, or they would get null.
     */
    public static final AboutPrefs instance = new AboutPrefs();
    private static final String prefName = "about_mode";
    private static final f.z.a directory = b_2.n(instance, (String) null, (String) null, 3, (Object) null);
    private static final f.z.a greyModeOn = b_2.f(instance, false, (String) null, 3, (Object) null);
    private static final f.z.a locale = b_2.n(instance, (String) null, (String) null, 3, (Object) null);
    /**
     * Defaults to true, unlike grey_mode_on.
     */
    private static final f.z.a mrrwPntsOn = b_2.f(instance, true, (String) null, 2, (Object) null);
    private static final f.z.a rawDirectory = b_2.n(instance, (String) null, (String) null, 3, (Object) null);

    private AboutPrefs() {
    }

    @Override
    protected String i() {
        return prefName;
    }

    public final String getDirectory2() {
        return (String) directory.b(this, properties[2]);
    }

    public final boolean getGreyModeOn() {
        return ((Boolean) greyModeOn.b(this, properties[1])).booleanValue();
    }

    public final String getLocale2() {
        return (String) locale.b(this, properties[4]);
    }

    public final String getRawDirectory() {
        return (String) rawDirectory.b(this, properties[3]);
    }

    public final void setDirectory(String str) {
        i.e(str, "<set-?>");
        directory.a(this, properties[2], str);
    }

    public final void setGreyModeOn(boolean value) {
        greyModeOn.a(this, properties[1], Boolean.valueOf(value));
    }

    public final void setLocale(String str) {
        i.e(str, "<set-?>");
        locale.a(this, properties[4], str);
    }

    public final void setRawDirectory(String str) {
        i.e(str, "<set-?>");
        rawDirectory.a(this, properties[3], str);
    }
}
