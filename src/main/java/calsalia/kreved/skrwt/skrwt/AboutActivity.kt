/*
 * Serves as an about and settings screen that stores user choices in AboutPrefs and launches
 * outside apps through intents. Choosing a save or raw folder runs DirectoryChooserActivity behind
 * the base class's read/write check, tagged with request code 37 or 38. onActivityResult then
 * routes the chosen path to the matching pref by that code. Toggling grey mode flips the stored
 * flag and redraws the button from it, and picking a language stores the locale and recreates the
 * screen.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import calsalia.kreved.skrwt.skrwt.utils.IntentHelper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView

import net.rdrei.android.dirchooser.DirectoryChooserActivity
import net.rdrei.android.dirchooser.DirectoryChooserConfig

class AboutActivity : PermissionCheckingActivity() {

    companion object {
        /**
         * These two codes must stay distinct, because onActivityResult uses them alone to decide
         * which directory pref a chooser result overwrites.
         */
        val REQUEST_DIRECTORY = 37
        val REQUEST_RAW_DIRECTORY = 38
    }

    /**
     * The view argument is unused, so onBackPressed can pass null; the transition override comes
     * right after finish to swap in the slide-down exit animation.
     */
    fun closeClicked(view: View?) {
        finish()
        overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A result is stored only on a confirmed selection with data present; a missing path
            // extra is saved as an empty string, and cancels or other codes leave the prefs
            // untouched.
            REQUEST_DIRECTORY -> if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED && data != null)
                AboutPrefs.directory = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR) ?: ""
            REQUEST_RAW_DIRECTORY -> if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED && data != null)
                AboutPrefs.raw_directory = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR) ?: ""
        }
    }

    override fun onBackPressed() {
        closeClicked(null)
    }

    fun onChooseLocale(view: View) {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle("Language")
            // The tapped index picks from R.array.locales by position, so langs and locales must
            // stay the same length and order; tapping item 2 stores locales[2].
            setItems(R.array.langs) { di, i ->
                val locale_str = resources.getStringArray(R.array.locales)[i]
                AboutPrefs.locale = locale_str
                SKRWTApplication.getInstance().setLocale(locale_str)
                // Recreating reloads the resources in the new locale, and the zero transition
                // hides the restart.
                recreate()
                overridePendingTransition(0, 0)
            }
            // This runs on any dismissal, whether or not a language was picked.
            setOnDismissListener { hideStatusBar() }
            show()
        }
    }

    fun onContactUsClicked(view: View) {
        val i = Intent(Intent.ACTION_SENDTO)
        i.data = Uri.parse("mailto:")
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@contact.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, "SKRWT Feedback")
        // If no app handles the mailto intent, the tap does nothing.
        if (i.resolveActivity(packageManager) != null) {
            startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The button starts out matching the stored grey-mode flag.
        updateGreyModeButton()
    }

    private fun showMessage(txt: String) {
        val snackbar = Snackbar.make(findViewById<View>(R.id.about_root_view), txt, Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    private fun updateGreyModeButton() {
        val prefs = AboutPrefs
        val grey_mode_on = prefs.grey_mode_on
        findViewById<TextView>(R.id.grey_mode_button).isSelected = grey_mode_on
        // The label names the mode a tap would switch to, so it reads as color mode while grey
        // mode is on.
        findViewById<TextView>(R.id.grey_mode_button).setText(if (grey_mode_on) R.string.color_mode else R.string.grey_mode)
    }

    fun onGreyModeClicked(view: View) {
        val prefs = AboutPrefs
        prefs.grey_mode_on = !prefs.grey_mode_on
        updateGreyModeButton()
    }

    fun onInstagramClick(view: View) {
        IntentHelper.of(this).openSKRWTInstagram()
    }

    fun onLinkClick(view: View) {
        // The URL comes from the clicked view's tag, which must be a String.
        val url = view.tag
        if (url != null) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url as String)
            // The link opens only if some activity can handle it; otherwise nothing happens and no
            // message is shown.
            if (packageManager.queryIntentActivities(i, 0).size > 0) {
                startActivity(i)
            }
        } else showMessage("No url attached to link")
    }

    fun onRateClicked(view: View) {
        val uri = Uri.parse("market://details?id=" + packageName)
        val i = Intent(Intent.ACTION_VIEW, uri)
        // This tries the store app first, and a missing store app falls back to the web store
        // page.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
            if (packageManager.queryIntentActivities(intent, 0).size > 0) {
                startActivity(intent);
            }
        }

    }

    fun onRawDirectoryClicked(view: View) {
        // The chooser starts only through the Runnable passed to the base class's read/write
        // permission check, seeded with the current raw folder.
        checkReadWriteRightAndExecute(Runnable {
            val intent = Intent(this@AboutActivity, DirectoryChooserActivity::class.java)
            val config = DirectoryChooserConfig("", AboutPrefs.raw_directory,
                    true,
                    true)
            intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config)
            startActivityForResult(intent, REQUEST_RAW_DIRECTORY)
        })
    }

    fun onSetDirectoryClicked(view: View) {
        checkReadWriteRightAndExecute(Runnable {
            val intent = Intent(this@AboutActivity, DirectoryChooserActivity::class.java)
            // Unlike the raw chooser, this one is configured with the folder name "SKRWT" and
            // different flags.
            val config = DirectoryChooserConfig("SKRWT", AboutPrefs.directory,
                    false, true)
            intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config)
            startActivityForResult(intent, REQUEST_DIRECTORY)
        })
    }

    fun onSnapchatClick(view: View) {
        IntentHelper.of(this).openSnapchatProfile()
    }

    fun onTwitterClick(view: View) {
        // This tries the app's profile URI first; any exception falls back to the web profile,
        // which opens only if something can handle it.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_account"))
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_account"))
            if (packageManager.queryIntentActivities(intent, 0).size > 0) {
                startActivity(intent);
            }
        }
    }

    fun onYoutubeClick(view: View) {
        IntentHelper.of(this).openYoutubeChannel()
    }
}
