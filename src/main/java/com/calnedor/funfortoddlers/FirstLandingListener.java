/*
 * When the animator ends, this listener posts a FirstLandingRunnable to the fragment's handler.
 * That runnable places the reward at the stored animal once the animator callback has returned.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FirstLandingListener extends AnimatorListenerAdapter {
    final HideAndSeekFragment fragment;
    final AnimalView animal;

    FirstLandingListener(HideAndSeekFragment fragment, AnimalView animal) {
        this.fragment = fragment;
        this.animal = animal;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        fragment.handler.post(new FirstLandingRunnable(this));
    }
}
