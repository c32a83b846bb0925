/*
 * Checks LaunchScreenActivity under Robolectric. It must finish itself when no installer is
 * recorded, and its handlers, called directly on the finishing screen, must start the right
 * screens. The second test runs as one chain: the albums result delivered back to the launch
 * screen is what starts the editor.
 */
package calsalia.kreved.skrwt.skrwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import calsalia.kreved.skrwt.skrwt.activity.AboutActivity;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenActivityTest {
  /**
   * Nothing records an installer here, so setup alone must leave the screen finishing.
   */
  @Test
  public void theLaunchScreenClosesWhenNoInstallerIsRecorded() {
    LaunchScreenActivity activity = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
    assertTrue(activity.isFinishing());
  }

  /** Behind the check: its handlers run on the screen as built. */
  @Test
  public void importOpensTheAlbumsForAResultThenTheChosenEditorWithThePick() {
    LaunchScreenActivity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(launch);
    // The import handler must switch the current theme to MRRW and start the albums screen for a
    // result with request code 12. idleFor advances the looper clock so that delayed posts run.
    launch.onImportToMRRW();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(ThemeVariant.MRRW, AppUtilsKt.getCurrentTheme());
    ShadowActivity.IntentForResult albums = shadow.getNextStartedActivityForResult();
    assertEquals(CollectionsListActivity.class.getName(), albums.intent.getComponent().getClassName());
    assertEquals(12, albums.requestCode);

    Uri picked = Uri.parse("file:///sdcard/DCIM/a.jpg");
    // Delivering RESULT_OK with the picked URI as data must start MRRWActivity carrying that same
    // URI.
    shadow.receiveResult(albums.intent, Activity.RESULT_OK, new Intent().setData(picked));
    Intent editor = shadow.getNextStartedActivity();
    assertEquals(MRRWActivity.class.getName(), editor.getComponent().getClassName());
    assertEquals(picked, editor.getData());

    launch.aboutClicked(new View(launch));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleprofile"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new android.content.pm.ActivityInfo();
    browser.activityInfo.packageName = "a.browser";
    browser.activityInfo.name = "a.browser.Main";
    // The browser entry is registered for exactly this intent so the handler's link has somewhere
    // to resolve. Only the started intent's data is compared.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
    launch.instagramClicked(new View(launch));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(web.getData(), shadow.getNextStartedActivity().getData());
  }
}
