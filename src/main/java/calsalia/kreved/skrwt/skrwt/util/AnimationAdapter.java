/*
 * Gives empty bodies for all three animation callbacks, so a listener can extend this class and
 * override only the callbacks it needs.
 */
package calsalia.kreved.skrwt.skrwt.util;

import android.view.animation.Animation;

public class AnimationAdapter implements Animation.AnimationListener {
    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationRepeat(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationStart(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationEnd(Animation animation) {
    }
}
