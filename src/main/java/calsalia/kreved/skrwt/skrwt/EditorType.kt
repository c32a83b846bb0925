/*
 * Maps each editor mode to its theme style and to the activity class that hosts it;
 * setDarkThemeIfNeeded reads themeId from CURRENT_EDITOR.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWActivity
import android.support.v7.app.AppCompatActivity

enum class EditorType(val themeId: Int, val activityClass: Class<out AppCompatActivity>) {
    SKRWT(R.style.AppTheme, EditorActivity::class.java),
    MRRW(R.style.AppTheme_MRRW, MRRWActivity::class.java),
    FPNTS(R.style.AppTheme_4PNTS, FourPointActivity::class.java)
}
