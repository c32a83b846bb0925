/*
 * Singleton helpers for the Google Photos app, located by its package name. They return its
 * application icon, report whether it is installed, and start its image picker. All three go
 * through the PackageManager and treat a missing package as a normal case rather than an error.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GooglePhotosPicker {
  public static final GooglePhotosPicker instance = new GooglePhotosPicker();
  private static final String GOOGLE_PHOTOS_PACKAGE = "com.google.android.apps.photos";

  private GooglePhotosPicker() {
  }

  /**
   * Returns null, after printing the stack trace, when the package is not installed, so callers
   * such as GooglePhotosItem may end up setting a null drawable.
   */
  public final Drawable getIcon() {
    Drawable icon = null;
    try {
      icon = SKRWTApplication.Companion.getInstance().getPackageManager().getApplicationIcon(GOOGLE_PHOTOS_PACKAGE);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return icon;
  }

  /**
   * Returns true only if the package lookup succeeds; a NameNotFoundException counts as not
   * installed.
   */
  public final boolean isInstalled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");

    try {
      PackageManager packageManager = context.getPackageManager();
      packageManager.getPackageInfo(GOOGLE_PHOTOS_PACKAGE, 1);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Queries every activity that handles ACTION_PICK for image types and starts the one from the
   * Google Photos package with an explicit component, so no chooser appears. If none matches,
   * nothing is started and no result ever arrives for requestCode.
   */
  public final void pickImage(Activity activity, int requestCode) {
    Intrinsics.checkNotNullParameter(activity, "activity");

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_PICK);
    intent.setType("image/*");

    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
    Intrinsics.checkNotNullExpressionValue(list, "activity.packageManager.\u2026tentActivities(intent, 0)");
    int i = 0;

    // route the pick intent straight to Google Photos when it is among the handlers
    for (int count = list.size(); i < count; ++i) {
      if (list.get(i) != null) {
        String packageName = list.get(i).activityInfo.packageName;
        if (Intrinsics.areEqual(GOOGLE_PHOTOS_PACKAGE, packageName)) {
          intent.setComponent(new ComponentName(packageName, list.get(i).activityInfo.name));
          activity.startActivityForResult(intent, requestCode);
          activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short);
          return;
        }
      }
    }

  }
}
