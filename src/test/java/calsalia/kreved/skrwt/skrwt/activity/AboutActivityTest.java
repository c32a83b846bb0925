/*
 * Drives AboutActivity's click handlers under Robolectric and checks what they start and what they
 * save in AboutPrefs.instance. Started screens are read from ShadowActivity's recorded intents,
 * and their results are fed back with receiveResult. handle() registers activities on the shadow
 * package manager, so each test controls which apps appear to be installed. Grey mode and the
 * current theme are global, so the test that changes them restores them at its end.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ThemeVariant;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;


import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void directoryButtonsStartTheChooserAndSaveItsChoice() {
        Application application = RuntimeEnvironment.getApplication();
        // The permission is granted before the screen is built, so it already holds when the
        // directory buttons are clicked.
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AboutPrefs.instance.setDirectory("/sdcard/Pictures");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The save-folder button must start the chooser with request code 37, seeded with the
        // saved folder and the new-folder name SKRWT. A result with code 1 and a selected_dir
        // extra is what the screen then stores.
        activity.onSetDirectoryClicked(new View(activity));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(37, started.requestCode);
        assertEquals(DirectoryChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        DirectoryChooserConfig config = started.intent.getParcelableExtra(DirectoryChooserActivity.EXTRA_CONFIG);
        assertEquals("/sdcard/Pictures", config.initialDirectory());
        assertEquals("SKRWT", config.newDirectoryName());
        shadow.receiveResult(started.intent, 1, new Intent().putExtra("selected_dir", "/sdcard/SKRWT"));
        assertEquals("/sdcard/SKRWT", AboutPrefs.instance.getDirectory());

        // The raw-folder button uses request code 38 and stores its choice in the separate raw
        // directory setting.
        activity.onRawDirectoryClicked(new View(activity));
        started = shadow.getNextStartedActivityForResult();
        assertEquals(38, started.requestCode);
        shadow.receiveResult(started.intent, 1, new Intent().putExtra("selected_dir", "/sdcard/DCIM"));
        assertEquals("/sdcard/DCIM", AboutPrefs.instance.getRawDirectory());
    }

    @Test
    public void languageIsSavedAndAppliedAndGreyModeToggles() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.onChooseLocale(new View(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The asserts tie position 1 of the language list to de, which must be both saved and
        // applied to the app configuration.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("de", AboutPrefs.instance.getLocale());
        assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());

        boolean grey = AboutPrefs.instance.getGreyModeOn();
        activity.onGreyModeClicked(new View(activity));
        assertEquals(!grey, AboutPrefs.instance.getGreyModeOn());
        TextView button = activity.findViewById(R.id.grey_mode_button);
        // The label names the mode that a further click would switch to. Turning grey off shows
        // the grey_mode text, and turning it on shows color_mode.
        assertEquals(activity.getString(grey ? R.string.grey_mode : R.string.color_mode), button.getText().toString());
    }

    @Test
    public void greyModeOverridesTheEditorThemeOfTheNextScreens() {
        // The albums screen's accent follows the MRRW theme while grey mode is off, and switches
        // to the SKRWT accent once grey mode is on.
        AppUtilsKt.setCurrentTheme(ThemeVariant.MRRW);
        AboutPrefs.instance.setGreyModeOn(false);
        assertEquals(R.color.mrrw_accent, accentOfTheAlbumsScreen());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onGreyModeClicked(new View(about));
        assertEquals(R.color.skrwt_accent, accentOfTheAlbumsScreen());
        // Resets the global preference and theme so later tests start with grey mode off and the
        // SKRWT theme.
        AboutPrefs.instance.setGreyModeOn(false);
        AppUtilsKt.setCurrentTheme(ThemeVariant.SKRWT);
    }

    private static int accentOfTheAlbumsScreen() {
        // create() alone is enough for the theme to be in place. With resolveRefs false,
        // value.data holds the colour's resource id, which is why it is compared with R.color ids.
        CollectionsListActivity albums = Robolectric.buildActivity(CollectionsListActivity.class).create().get();
        android.util.TypedValue value = new android.util.TypedValue();
        albums.getTheme().resolveAttribute(R.attr.colorAccent, value, false);
        return value.data;
    }

    @Test
    public void mailAndStoreIntentsAndTheWebFallback() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.onContactUsClicked(new View(activity));
        // With no app registered for mailto, the handler starts nothing.
        assertNull("no mail app, nothing started", shadow.getNextStartedActivity());
        handle(packages, "mail", Intent.ACTION_SENDTO, "mailto");
        activity.onContactUsClicked(new View(activity));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {"hello@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // From here on, starting an intent that nothing resolves throws, so each rate click must
        // pick an intent a registered app can handle. With only a browser it opens the web store
        // page, and once a market handler exists it opens the market URI.
        shadowOf(application).checkActivities(true);
        handle(packages, "browser", Intent.ACTION_VIEW, "http");
        activity.onRateClicked(new View(activity));
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadow.getNextStartedActivity().getDataString());
        handle(packages, "store", Intent.ACTION_VIEW, "market");
        activity.onRateClicked(new View(activity));
        assertEquals("market://details?id=" + activity.getPackageName(), shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void socialButtonsOpenTheirAppOrTheWeb() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Only http and https have a handler. For the onYoutubeClick link the test also checks
        // that no package is forced on the intent.
        handle(packages, "browser", Intent.ACTION_VIEW, "http", "https");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.onInstagramClick(new View(activity));
        Intent instagram = shadow.getNextStartedActivity();
        assertEquals("http://instagram.com/exampleprofile", instagram.getDataString());
        activity.onYoutubeClick(new View(activity));
        Intent youtube = shadow.getNextStartedActivity();
        assertEquals(activity.getString(R.string.link_youtube), youtube.getDataString());
        assertNull(youtube.getPackage());
        activity.onTwitterClick(new View(activity));
        // No handler is registered for this scheme, yet the start is still recorded, because
        // checkActivities is not enabled in this test.
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("twitter://user"));
        View link = activity.findViewById(R.id.website_link);
        activity.onLinkClick(link);
        assertEquals("http://" + activity.getString(R.string.website), shadow.getNextStartedActivity().getDataString());
    }

    /**
     * Registers activity app.<name>.Main in package app.<name>, with a filter for the action,
     * CATEGORY_DEFAULT and each given scheme. CATEGORY_DEFAULT is needed because implicit
     * startActivity resolution only matches filters that include it.
     */
    private static void handle(ShadowPackageManager packages, String name, String action, String... schemes) {
        ComponentName component = new ComponentName("app." + name, "app." + name + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }
}
