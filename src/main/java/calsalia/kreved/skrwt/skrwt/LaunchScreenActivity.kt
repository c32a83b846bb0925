/*
 * Start screen that reveals its row of small buttons after a delay and sends the user on to the
 * about page, the Instagram page, or a gallery pick followed by an editor. Each of these actions
 * first fades the row out and runs only once the fade ends, and onResume restores full opacity on
 * return. The import buttons record a theme in currentTheme before opening the gallery, and
 * onActivityResult then opens that theme's activity class with the picked image.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.activity.AboutActivity
import calsalia.kreved.skrwt.skrwt.activity.PermissionActivity
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity
import calsalia.kreved.skrwt.skrwt.util.SocialIntents.openSKRWTInstagram
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import butterknife.ButterKnife
import butterknife.OnClick

public class LaunchScreenActivity : PermissionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isValidInstallation()) {
            finish()
        }
        // When this flag is set, this instance finishes without inflating a layout or scheduling
        // the button reveal.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0)) {
            finish()
        } else {
            setContentView(R.layout.activity_launch_screen)
            ButterKnife.bind(this)
            findViewById<LinearLayout>(R.id.small_buttons).visibility = LinearLayout.GONE
            // The buttons stay hidden for DELAY_MILLIS (1500 ms) and are then shown by a Handler
            // on the thread running onCreate.
            Handler().postDelayed({
                showControls()
            }, DELAY_MILLIS.toLong())
        }
    }

    override fun onResume() {
        super.onResume()
        // fadeOutAndRun leaves the row at alpha 0 before navigating away, so returning here resets
        // it to fully visible.
        findViewById<LinearLayout>(R.id.small_buttons).alpha = 1.0f
    }

    private fun showControls() {
        findViewById<LinearLayout>(R.id.small_buttons).visibility = LinearLayout.VISIBLE
    }

    fun aboutClicked(view: View) {
        fadeOutAndRun({
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty)
        })
    }

    fun instagramClicked(view: View) {
        fadeOutAndRun({
            openSKRWTInstagram(this)
            overridePendingTransition(R.anim.slide_from_right, R.anim.empty)
        })
    }

    private fun fadeOutAndRun(r: Runnable) {
        // Animates the row's alpha from 1 to 0 over the animator's default duration, speeding up
        // toward the end.
        val value = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.small_buttons), "alpha", 1.0f, 0.0f)
        value.interpolator = AccelerateInterpolator()
        value.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The action runs only after the fade completes, so navigation starts once the row
                // is invisible.
                runOnUiThread(r)
            }
        })
        value.start()
    }

    fun onEditorTypeChosen() {
        fadeOutAndRun({
            val intent = Intent(this, CollectionsListActivity::class.java)
            startActivityForResult(intent, GALLERY_REQUEST_CODE)
            overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are handled, so a cancelled gallery pick leaves this screen as
        // it is; a null data intent passes a null uri to the editor.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                GALLERY_REQUEST_CODE -> {
                    // currentTheme was set by the import button that opened the gallery.
                    val intent = Intent(this, currentTheme.activityClass)
                    intent.data = data?.data
                    startActivity(intent)
                }
                else -> {
                }
            }
        }
    }

    @OnClick(R.id.import_to_skrwt) fun onImportToSKRWT() {
        // currentTheme must be set before the gallery opens, because onActivityResult reads it
        // to choose the editor.
        currentTheme = ThemeVariant.SKRWT
        onEditorTypeChosen()
    }

    @OnClick(R.id.import_to_mrrw) fun onImportToMRRW() {
        currentTheme = ThemeVariant.MRRW
        onEditorTypeChosen()
    }

    @OnClick(R.id.import_to_4pnts) fun onImportTo4PNTS() {
        currentTheme = ThemeVariant.FPNTS
        onEditorTypeChosen()
    }

    companion object {
        val DELAY_MILLIS = 1500
        val GALLERY_REQUEST_CODE = 12
    }
}
