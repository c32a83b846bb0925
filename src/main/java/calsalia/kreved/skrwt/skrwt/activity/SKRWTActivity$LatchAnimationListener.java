/*
 * A view-animation listener that counts its latch down once when the animation ends. This releases
 * any thread waiting on that latch.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.util.AnimationAdapter;

import android.view.animation.Animation;

import java.util.concurrent.CountDownLatch;

public final class SKRWTActivity$LatchAnimationListener
  extends AnimationAdapter
{
  final CountDownLatch latch;
  
  SKRWTActivity$LatchAnimationListener(CountDownLatch latch)
  {
    this.latch = latch;
  }
  
  @Override
  public void onAnimationEnd(Animation animation)
  {
    latch.countDown();
  }
}
