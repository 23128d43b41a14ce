/*
 * Plays a button click when an animation starts and, when it ends, posts a task that moves the
 * animal to the barn. The listener holds the fragment and animal that the posted
 * AnimationEndRunnable reads.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ButtonAnimatorListener extends AnimatorListenerAdapter {
    final GameFragment gameFragment;
    final AnimalView2 animal;

    ButtonAnimatorListener(GameFragment gameFragment, AnimalView2 finalView) {
        this.gameFragment = gameFragment;
        this.animal = finalView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The move runs later on the fragment's handler instead of inside the animator callback,
        // and the runnable rechecks the fragment before acting.
        gameFragment.handler.post(new AnimationEndRunnable(this));
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // The click is scheduled 400 ms after the start at 0.8 volume.
        gameFragment.sounds.playDelayedWithVolume(
                gameFragment.getContext(),
                R.raw.buttonclick, 400, null, 0.8f
        );
    }
}
