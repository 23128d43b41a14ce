/*
 * Finishes a balloon drop when the landing animator ends: it turns the model's bounce back on,
 * installs a TouchReleaseListener remembering the current Y, makes the view touchable again and
 * starts the vehicle engine. When the landing starts it schedules a landing sound to play shortly
 * before the animation finishes.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

class DropEndListener extends AnimatorListenerAdapter {

    final BalloonDropListener dropListener;
    final Animator landingAnimator;
    final BalloonView balloon;

    DropEndListener(BalloonDropListener dropListener, Animator landingAnimator, BalloonView balloon) {
        this.dropListener = dropListener;
        this.landingAnimator = landingAnimator;
        this.balloon = balloon;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        AnimationModel model = balloon.getCurrentModel();

        // Skipped when the scene is detached or the balloon has no current model, leaving the view
        // untouchable.
        if (dropListener.scene.getActivity() != null && model != null) {

            model.setBounce(true);
            // This Y, read after the landing, is the position TouchReleaseListener returns the
            // vehicle to after each tap reaction.
            final float y = balloon.getY();
            balloon.setOnTouchListener(new TouchReleaseListener(this, y));
            dropListener.scene.touchController.setViewTouchable(balloon, true);
            dropListener.scene.playVehicleEngine(balloon);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Delay is the landing duration minus 100; with the 600 ms landing set by
        // BalloonDropListener the sound plays 500 ms in, at half volume.
        dropListener.scene.soundPlayer.playDelayedWithVolume(dropListener.scene.getContext(), R.raw.skate_landing_2, (int) landingAnimator.getDuration() - 100, null, 0.5f);
    }

}
