/*
 * Counts the supplied latch down once the view animation ends, so a thread awaiting that latch can
 * continue.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.utils.MyAnimationListenerAdapter

import android.view.animation.Animation

import java.util.concurrent.CountDownLatch

class OpenInAnotherActivityAnimationListener(private val latch: CountDownLatch) : MyAnimationListenerAdapter() {
  override fun onAnimationEnd(animation: Animation) {
    latch.countDown()
  }
}
