/*
 * Checks that onCreate applies the locale saved in AboutPrefs to the app's resources and fills the
 * companion's hashtag list from the hashtags resource array.
 */
package calsalia.kreved.skrwt.skrwt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SKRWTApplicationTest {
  @Test
  public void startAppliesTheSavedLocaleAndLoadsTheHashtags() {
    SKRWTApplication app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    // The value is in resource-qualifier form, and the asserts require it to be split into
    // language zh and country TW.
    AboutPrefs.instance.setLocale("zh-rTW");

    app.onCreate();

    assertEquals("zh", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    assertEquals("TW", app.getResources().getConfiguration().getLocales().get(0).getCountry());
    assertArrayEquals(app.getResources().getStringArray(R.array.hashtags), SKRWTApplication.Companion.getHashtags());
  }
}
