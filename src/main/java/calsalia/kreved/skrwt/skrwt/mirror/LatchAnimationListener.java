/*
 * Counts down the latch it was given when an animation ends, which releases a thread waiting on
 * it. openActivity uses this so the screen switch can wait up to 400 ms for its slide-in.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.util.AnimationAdapter;

import android.view.animation.Animation;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

public final class LatchAnimationListener extends AnimationAdapter {
    final CountDownLatch latch;

    public LatchAnimationListener(CountDownLatch countDownLatch) {
        this.latch = countDownLatch;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        latch.countDown();
    }
}
