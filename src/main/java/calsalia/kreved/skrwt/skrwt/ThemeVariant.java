/*
 * Pairs each of three app variants with the style resource that themes it and the activity class
 * that hosts it. A caller holding one constant can therefore apply the theme and launch the
 * matching screen from the same value.
 */
package calsalia.kreved.skrwt.skrwt;

import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;

import androidx.appcompat.app.AppCompatActivity;

public enum ThemeVariant {
  SKRWT(R.style.AppTheme, SKRWTActivity.class),
  MRRW(R.style.AppTheme_MRRW, MRRWActivity.class),
  FPNTS(R.style.AppTheme_4PNTS, FourPointActivity.class);

  private final Class<? extends AppCompatActivity> activityClass;
  private final int themeRes;

  private ThemeVariant(int themeRes, Class<? extends AppCompatActivity> activityClass) {
    this.themeRes = themeRes;
    this.activityClass = activityClass;
  }

  public final Class<? extends AppCompatActivity> getActivityClass() {
    return activityClass;
  }

  public final int getThemeRes() {
    return themeRes;
  }
}
