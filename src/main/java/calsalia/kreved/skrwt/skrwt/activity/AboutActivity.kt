/*
 * Runs the about screen, which opens social, email and store links, toggles grey mode, picks the
 * output and raw directories, and switches the app locale. Settings are read from and written to
 * AboutPrefs.instance. refreshPrefs copies the grey-mode flag back into its button after each
 * change. Each directory pick starts a chooser activity with its own request code, and
 * onActivityResult stores the chosen path in the matching preference. Both the back key and the
 * close button go through closeClicked, so the screen always leaves with the same slide-out
 * animation.
 */
package calsalia.kreved.skrwt.skrwt.activity

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.SKRWTApplication
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import calsalia.kreved.skrwt.skrwt.setLocale
import calsalia.kreved.skrwt.skrwt.util.SocialIntents.openSKRWTInstagram
import calsalia.kreved.skrwt.skrwt.util.SocialIntents.openSnapchatProfile
import calsalia.kreved.skrwt.skrwt.util.SocialIntents.openYoutubeChannel
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import net.rdrei.android.dirchooser.DirectoryChooserActivity
import net.rdrei.android.dirchooser.DirectoryChooserConfig

class AboutActivity : PermissionActivity() {
    /**
     * The snackbar is anchored to the root view of activity_about, so that view id must exist in
     * the layout.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(findViewById(R.id.about_root_view), text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The label names the mode a tap would switch to: while grey mode is on, the button is
     * selected and reads color_mode. It is called from onCreate and again after every toggle.
     */
    private fun refreshPrefs() {
        val greyModeOn = AboutPrefs.instance.greyModeOn
        findViewById<TextView>(R.id.grey_mode_button).isSelected = greyModeOn
        findViewById<TextView>(R.id.grey_mode_button).setText(if (greyModeOn) R.string.color_mode else R.string.grey_mode)
    }

    // ==========================================================================================
    // Click listeners - UI
    // ==========================================================================================

    fun onTwitterClick(view: View) {
        // If no app handles the app-specific URI, startActivity throws and the broad catch falls
        // back to the web URL. That fallback only starts if some activity resolves it, so a device
        // with neither does nothing.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampleprofile"))
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/sampleprofile"))
            if (packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
                startActivity(intent)
            }
        }
    }

    /**
     * These three handlers delegate to SocialIntents and pass this activity as the context.
     */
    fun onInstagramClick(view: View) {
        openSKRWTInstagram(this)
    }

    fun onYoutubeClick(view: View) {
        openYoutubeChannel(this)
    }

    fun onSnapchatClick(view: View) {
        openSnapchatProfile(this)
    }

    /**
     * The view is nullable so that onBackPressed can reuse this path. overridePendingTransition
     * has to follow finish to replace the default exit animation with the bottom slide-out.
     */
    fun closeClicked(view: View?) {
        finish()
        overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)
    }

    companion object {}

    /**
     * super runs first. Request codes other than the two handled below are ignored, as are
     * cancelled choosers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 37: output directory chooser, 38: raw directory chooser
        when (requestCode) {
            // Only a selected directory with data is accepted. A result that lacks the selected
            // directory extra is stored as an empty string, not null.
            37 -> if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED && data != null) {
                AboutPrefs.instance.directory = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR) ?: ""
            }
            // This follows the same rule as the output directory, but the result is written to the
            // separate rawDirectory preference.
            38 -> if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED && data != null) {
                AboutPrefs.instance.rawDirectory = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR) ?: ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The five stars are appended in code to the localized string, so translations must not
        // include them.
        findViewById<TextView>(R.id.tv_rate_us).text = getString(R.string.rate_skrwt) + " *****"
        refreshPrefs()
    }

    /**
     * Routing through closeClicked gives the back key the same slide-out exit as the close button.
     */
    override fun onBackPressed() {
        closeClicked(null)
    }

    fun onContactUsClicked(view: View) {
        // ACTION_SENDTO with bare mailto: data limits resolution to email clients. Recipient and
        // subject are fixed extras. If no client resolves, the tap has no effect.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("hello@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SKRWT 1.5.1(166) Feedback")

        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(emailIntent)
        }
    }

    /**
     * The store URI is built from this app's own packageName. NO_HISTORY keeps the store activity
     * out of the history stack once the user leaves it.
     */
    fun onRateClicked(view: View) {
        val uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            val webIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
            if (packageManager.queryIntentActivities(webIntent, 0).isNotEmpty()) {
                startActivity(webIntent)
            }
        }

    }

    /**
     * The flag is inverted in place and refreshPrefs runs after the write, so the button shows the
     * new value.
     */
    fun onGreyModeClicked(view: View) {
        AboutPrefs.instance.let {
            it.greyModeOn = !it.greyModeOn
            refreshPrefs()
        }
    }

    /**
     * The chooser launch is deferred into the block handed to requestStoragePermissions. The
     * config passes the folder name "SKRWT" and the current directory pref as the starting point,
     * and the result returns under code 37.
     */
    fun onSetDirectoryClicked(view: View) {
        requestStoragePermissions {
            startActivityForResult(
                    Intent(this, DirectoryChooserActivity::class.java).apply {
                        putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig(
                                "SKRWT",
                                AboutPrefs.instance.directory,
                                false, true))
                    }, 37)
        }
    }

    /**
     * This launches the same chooser as the output directory but with an empty name, the first
     * flag set to true, rawDirectory as the start, and request code 38.
     */
    fun onRawDirectoryClicked(view: View) {
        requestStoragePermissions {
            startActivityForResult(
                    Intent(this, DirectoryChooserActivity::class.java).apply {
                        putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig(
                                "",
                                AboutPrefs.instance.rawDirectory,
                                true, true))
                    }, 38)
        }
    }

    /**
     * The tapped index into R.array.langs selects the entry at the same index in R.array.locales,
     * so both arrays must keep the same order and length. The choice is saved, applied to the
     * application, and the activity is recreated without animation to reload its resources.
     */
    fun onChooseLocale(view: View) {
        AlertDialog.Builder(this).apply {
            setTitle("Language")
            setItems(R.array.langs) { _, index ->
                val locale = resources.getStringArray(R.array.locales)[index]
                AboutPrefs.instance.locale = locale

                SKRWTApplication.getInstance().setLocale(locale)

                recreate()
                overridePendingTransition(0, 0)
            }

            // When the dialog closes, the inherited applyWindowFlags is run again.
            setOnDismissListener(DialogInterface.OnDismissListener { applyWindowFlags() })
        }.show()
    }

    fun onLinkClick(view: View) {
        if (view.tag != null) {
            val url = view.tag as String
            val parsedUrl = Uri.parse(
                    if (url.startsWith("http://") || url.startsWith("https://"))
                        url
                    else "http://$url")
            startActivity(Intent(Intent.ACTION_VIEW, parsedUrl))
        } else {
            // A link view with no tag only shows this message.
            showSnackbar("No url attached to link")
        }
    }
}
