/*
 * Shared helpers for the screens. Files under the SKRWT_SHARE folder in filesDir are shared as
 * content URIs through FileProvider, using the package name plus ".provider" as the authority.
 * Other helpers run code only from a given API level, pick the theme, switch the locale, check the
 * installer and log with the tag LOGGER.
 */
@file:JvmName("AppUtilsKt")

package calsalia.kreved.skrwt.skrwt

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import java.io.File
import java.util.Locale

var currentTheme = ThemeVariant.SKRWT

fun Context.contentUriForFile(file: File): Uri = FileProvider.getUriForFile(this, providerAuthority, file)

fun runIfSdkAtLeast(i: Int, body: () -> Unit) {
    if (Build.VERSION.SDK_INT >= i) {
        body()
    }
}

val Context.providerAuthority: String
    get() = "$packageName.provider"

val Context.providerFilesDir: File
    get() = File(filesDir, "SKRWT_SHARE")

fun setDarkThemeIfNeeded(activity: AppCompatActivity) {
    // Grey mode replaces the current theme variant with the plain app theme.
    activity.setTheme(if (AboutPrefs.instance.greyModeOn) R.style.AppTheme else currentTheme.themeRes)
}

fun logDebug(obj: Any?): Int = Log.d("LOGGER", obj.toString())

fun Context.setLocale(lang: String) {
    val resources = resources
    runIfSdkAtLeast(17) {
        // zh-rTW is a resource-folder tag, not a language code, so it maps to traditional Chinese.
        val locale = if (lang != "zh-rTW") Locale(lang) else Locale.TRADITIONAL_CHINESE
        resources.configuration.setLocale(locale)
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    }
}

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
