/*
 * Spins a loader view endlessly only while it can be seen, and clears the animation otherwise.
 */
package ott.vlc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/** Starts rotations only while the loader is attached and visible. */
public final class GuideSpin153 {

    public static void sync(View target) {
        if (!target.isAttachedToWindow() || !target.isShown()
                || target.getWindowVisibility() != View.VISIBLE) {
            stop(target);
            return;
        }
        Animation animation = target.getAnimation();
        // An unfinished animation is left running so repeated calls do not restart the spin from
        // zero.
        if (animation != null && !animation.hasEnded()) return;
        // One full turn per second around the view's centre, repeated forever at constant speed.
        RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1_000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setRepeatMode(Animation.RESTART);
        spin.setInterpolator(new LinearInterpolator());
        target.startAnimation(spin);
    }

    public static void stop(View target) {
        target.clearAnimation();
    }
}
