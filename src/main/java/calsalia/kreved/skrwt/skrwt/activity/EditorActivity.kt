/*
 * Fades out and removes the editor's transition view, and releases a latch when a view animation
 * ends. FadeOutRunnable starts a 400 ms fade to zero alpha on the current transitionView. When
 * that animator finishes, FadeOutListener detaches the view from root_view and nulls
 * transitionView.
 */
package calsalia.kreved.skrwt.skrwt.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.widget.RelativeLayout
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.util.AnimationEndAdapter
import java.util.concurrent.CountDownLatch

// Removes the faded-out view from the root layout and clears the activity's reference to it.
private class FadeOutListener(private val activity: EditorActivity,
                              private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val container = activity.findViewById<RelativeLayout>(R.id.root_view)
        container.removeView(view)
        activity.transitionView = null
    }
}

private class FadeOutRunnable(private val activity: EditorActivity) : Runnable {
    override fun run() {
        // A null transitionView, whether never set or already cleared by FadeOutListener, makes
        // this run a no-op.
        activity.transitionView?.also { view ->
            view.animate().alpha(0f)
                    .setListener(FadeOutListener(activity, view))
                    .setInterpolator(AccelerateInterpolator())
                    .setDuration(400)
        }
    }
}

// Releases the latch once the animation has finished.
private class CountDownEndListener(private val latch: CountDownLatch) : AnimationEndAdapter() {
    override fun onAnimationEnd(animation: Animation) {
        // Each ended animation counts down once, so threads awaiting the latch resume only when
        // its count reaches zero.
        latch.countDown()
    }
}
