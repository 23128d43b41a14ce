/*
 * When an animator ends, posts a ChickenLandingPostRunnable for the same fragment and alien to the
 * fragment's handler. The landing work therefore runs as a later message rather than inside the
 * animation callback.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ChickenLandingEndListener extends AnimatorListenerAdapter {
    final HideSnowPuzzleFragment fragment;
    final AlienView alien;

    ChickenLandingEndListener(HideSnowPuzzleFragment fragment, AlienView alien) {
        super();
        this.fragment = fragment;
        this.alien = alien;

    }

    @Override
    public void onAnimationEnd(Animator a) {
        super.onAnimationEnd(a);

        fragment.handler.post(new ChickenLandingPostRunnable(this));

    }
}
