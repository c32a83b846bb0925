package calsalia.kreved.skrwt.skrwt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SKRWTApplicationTest {
  @Test
  public void startAppliesTheSavedLocaleAndLoadsTheHashtags() {
    SKRWTApplication app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    app.getSharedPreferences("about_mode", Context.MODE_PRIVATE).edit().putString("locale", "zh-rTW").commit();

    app.onCreate();

    assertEquals("zh", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    assertEquals("TW", app.getResources().getConfiguration().getLocales().get(0).getCountry());
    assertArrayEquals(app.getResources().getStringArray(R.array.hashtags), SKRWTApplication.Companion.getHashtags());
  }
}
