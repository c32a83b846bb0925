/*
 * App-wide helpers: the current editor choice, FileProvider paths for sharing files, an installer
 * check, a debug logger, and theme selection driven by that editor choice.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import java.io.File

var CURRENT_EDITOR = EditorType.SKRWT

fun Context.contentUriForFile(file: File): Uri = FileProvider.getUriForFile(this, providerAuthority, file)
val Context.providerAuthority: String
    get() = "$packageName.provider"
val Context.providerFilesDir: File
    get() = File(filesDir, "SKRWT_SHARE")
fun Context.isValidInstallation(): Boolean {
    // Valid when an installer package is recorded for this app
    try {
        return !packageManager.getInstallerPackageName(packageName).isNullOrBlank()
    } catch (t: Throwable) {
        return false
    }
}

fun logd(msg: Any?): Int {
    return Log.d("LOGGER", "$msg")
}

fun AppCompatActivity.setDarkThemeIfNeeded() {
    // setTheme must run before views are inflated; grey mode replaces the per-editor theme with
    // the base AppTheme.
    setTheme(
            if (AboutPrefs.grey_mode_on)
                R.style.AppTheme
            else
                CURRENT_EDITOR.themeId
    )
}
