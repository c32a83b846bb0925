/*
 * Once the grid fade ends, turns grid drawing off on square and clears the activity's
 * mHideInProgress flag; square must be non-null, since the !! throws otherwise.
 */
package calsalia.kreved.skrwt.skrwt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class HideGridListener(private val outer: HideGridRunnable) : AnimatorListenerAdapter() {
  override fun onAnimationEnd (animation: Animator) {
    outer.activity.square!!.setShowGrid(false)
    outer.activity.mHideInProgress = false
  }
}
