package calsalia.kreved.skrwt.skrwt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;


import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void directoryButtonsStartTheChooserAndSaveItsChoice() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AboutPrefs.instance.setDirectory("/sdcard/Pictures");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.onSetDirectoryClicked(new View(activity));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(37, started.requestCode);
        assertEquals(DirectoryChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        DirectoryChooserConfig config = started.intent.getParcelableExtra(DirectoryChooserActivity.EXTRA_CONFIG);
        assertEquals("/sdcard/Pictures", config.initialDirectory());
        assertEquals("SKRWT", config.newDirectoryName());
        shadow.receiveResult(started.intent, 1, new Intent().putExtra("selected_dir", "/sdcard/SKRWT"));
        assertEquals("/sdcard/SKRWT", AboutPrefs.instance.getDirectory());

        activity.onRawDirectoryClicked(new View(activity));
        started = shadow.getNextStartedActivityForResult();
        assertEquals(38, started.requestCode);
        shadow.receiveResult(started.intent, 1, new Intent().putExtra("selected_dir", "/sdcard/DCIM"));
        assertEquals("/sdcard/DCIM", AboutPrefs.instance.getRawDirectory());
    }
}
