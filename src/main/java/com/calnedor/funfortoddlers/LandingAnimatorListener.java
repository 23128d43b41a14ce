/*
 * Reacts to the end of a vehicle's fall in a balloon drop: it plays a landing sound and restarts
 * the balloon's frame animation from cycle 0 with a 150 start offset. It also applies the view's
 * pendingCount as its rotation, before the bounce and landing animators take over.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

class LandingAnimatorListener extends AnimatorListenerAdapter {

    final BalloonDropListener dropListener;
    final BalloonView balloon;

    LandingAnimatorListener(BalloonDropListener dropListener, BalloonView balloon) {
        this.dropListener = dropListener;
        this.balloon = balloon;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        dropListener.scene.soundPlayer.play(dropListener.scene.getContext(), R.raw.skate_landing_2);

        AnimationModel model = balloon.getCurrentModel();

        if (model != null) {
            // Model is marked incomplete while its cycle and animations are reset, then complete
            // again so playback resumes from the new state.
            model.setComplete(false);
            model.setCycleIndex(0);
            balloon.resetAnimations();

            model.setStartAt(150);
            // pendingCount is used directly as the rotation in degrees passed to setRotation.
            final float rotation = balloon.pendingCount;
            balloon.setRotation(rotation);
            model.setComplete(true);
        }
    }
}
