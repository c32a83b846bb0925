/*
 * Checks whether the Google Photos app is installed, fetches its launcher icon and opens its image
 * picker. Each lookup asks the package manager about the one package name constant, and a missing
 * package is caught as NameNotFoundException and turned into null or false.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.SKRWTApplication

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

object GooglePhotosHelper {

    val GOOGLE_PHOTOS_PACKAGE = "com.google.android.apps.photos"

    /**
     * Returns null when the package is not installed, after printing the stack trace.
     */
    fun getGooglePhotosIcon(): Drawable? {
        var drawableResId: Drawable? = null
        try {
            drawableResId = SKRWTApplication.getInstance().packageManager.getApplicationIcon(GOOGLE_PHOTOS_PACKAGE)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return drawableResId
    }

    fun isGooglePhotosInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(GOOGLE_PHOTOS_PACKAGE, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    fun pickImageFromGooglePhotos(activity: Activity, requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"

        val infos = activity.packageManager.queryIntentActivities(intent, 0)

        for (j in infos.indices) {
            if (infos[j] != null) {
                val packageName = infos[j].activityInfo.packageName

                if (GOOGLE_PHOTOS_PACKAGE == packageName) {
                    intent.component = ComponentName(packageName, infos[j].activityInfo.name)
                    activity.startActivityForResult(intent, requestCode)
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short)
                    return
                }
            }
        }
    }
}
