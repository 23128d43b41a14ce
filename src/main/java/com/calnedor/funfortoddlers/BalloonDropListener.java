/*
 * Handles a tap on a city balloon by popping it and dropping the vehicle it carried to the bottom
 * of the screen. onTap disables touch, shows the pop frame and splash, then runs three
 * translationY animators in sequence: fall, small bounce up, final landing.
 * LandingAnimatorListener reacts when the fall ends and DropEndListener when the landing ends. The
 * scene is asked to configure the vehicle either at once or 230 ms later through
 * DelayedResultRunnable, depending on how long the fall takes.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class BalloonDropListener extends TapTouchListener {

    /**
     * Scene shared with every helper listener and runnable created here; they reach its sound
     * player, handler, touch controller and layers through this field.
     */
    final BalloonCityScene scene;

    BalloonDropListener(BalloonCityScene scene) {
        this.scene = scene;
    }

    @Override
    public void onTap(View view, float x, float y) {

        // A null activity means the scene is detached, so taps are ignored; non-balloon views are
        // ignored too.
        if (scene.getActivity() != null && view instanceof BalloonView) {
            final BalloonView o = (BalloonView) view;
            // Touch stays off until DropEndListener turns it back on after the landing, so a
            // second tap cannot start another drop mid-flight.
            scene.touchController.setViewTouchable(o, false);

            AnimationModel model = o.getCurrentModel();
            model.setComplete(false);
            model.setBounce(false);
            o.showPopFrame();

            final SplashView splashAnimation = o.getSplashAnimation();
            // When the balloon has no splash view, the tap only disables touch and shows the pop
            // frame; no sound or fall is started.
            if(splashAnimation != null) {

                ScreenUtils.centerViewOn(splashAnimation, o);

                scene.soundPlayer.play(scene.getContext(), R.raw.bubble_pop_3);
                scene.soundPlayer.playWithVolume(scene.getContext(), R.raw.object_in_air, 0.7f);
                ScreenUtils.addViewBefore(splashAnimation, o, scene.puzzleLayer);
                splashAnimation.setAlpha(1.0f);
                splashAnimation.getCurrentModel().setComplete(true);
                splashAnimation.addListener(new SplashAnimationListener(this, splashAnimation));

                // Resting height is the screen height minus a share of the view height; with
                // screenHeight 1000 and height 200 the default is 1000 - 176 = 824.
                float destY = ScreenUtils.screenHeight - o.getLayoutParams().height * 0.88f;

                final BalloonType balloonType = o.balloonType;
                // With the same numbers, fire truck and ambulance get 1000 - 164 = 836 and the
                // crane 1000 - 184 = 816.
                if(balloonType == BalloonType.BALLOON_CITY_FIRETRUCK ||
                        balloonType == BalloonType.BALLOON_CITY_AMBULANCE) {
                    destY = ScreenUtils.screenHeight - o.getLayoutParams().height * 0.82f;
                } else if(balloonType == BalloonType.BALLOON_CITY_CRANE) {
                    destY = ScreenUtils.screenHeight - o.getLayoutParams().height * 0.92f;
                }

                final float distY = Math.abs(destY - o.getY());

                // Duration is the distance divided by the scaled speed value, times 1000,
                // truncated to int; a 700 px fall against a value of 350 gives 2000 ms.
                final long duration = (int)(distY / ScreenUtils.scaleHeightCeil(350.0f) * 1000);

                AnimatorSet animatorSet = new AnimatorSet();

                final Animator fallAnimator = ObjectAnimator.ofFloat(o, "translationY", destY);
                fallAnimator.addListener(new LandingAnimatorListener(this, o));
                fallAnimator.setInterpolator(new AccelerateInterpolator());
                fallAnimator.setDuration(duration);

                // Bounce rises 5% of the screen height above the resting point, 50 px on a 1000 px
                // screen.
                final Animator bounceAnimator = ObjectAnimator.ofFloat(o, "translationY", destY - ScreenUtils.screenHeight * 0.05f);
                bounceAnimator.setInterpolator(new DecelerateInterpolator());
                bounceAnimator.setDuration(600);

                // The landing target is recomputed per type: the fire truck uses 1000 - 146 = 854;
                // police car and crane keep the resting point; red car adds 14, ambulance 4 and
                // the rest 18 (824 becomes 842).
                if(balloonType == BalloonType.BALLOON_CITY_FIRETRUCK) {
                    destY = ScreenUtils.screenHeight - o.getLayoutParams().height * 0.73f;
                } else if (!(balloonType == BalloonType.BALLOON_CITY_POLICECAR ||
                        balloonType == BalloonType.BALLOON_CITY_CRANE)) {
                    if(balloonType == BalloonType.BALLOON_CITY_REDCAR) {
                        destY = destY + o.getLayoutParams().height * 0.07f;
                    } else if(balloonType == BalloonType.BALLOON_CITY_AMBULANCE) {
                        destY = destY + o.getLayoutParams().height * 0.02f;
                    } else {
                        destY = destY + o.getLayoutParams().height * 0.09f;
                    }
                }

                final Animator landAnimator = ObjectAnimator.ofFloat(o, "translationY", destY);
                landAnimator.setInterpolator(new AccelerateInterpolator());
                landAnimator.addListener(new DropEndListener(this, landAnimator, o));
                landAnimator.setDuration(600);

                // The set orders the animators as fall, then bounce, then land.
                animatorSet.play(fallAnimator).before(bounceAnimator);
                animatorSet.play(landAnimator).after(bounceAnimator);

                // Only falls longer than 350 ms defer configureVehicle, by 230 ms; short falls
                // configure the vehicle before the set starts.
                if(duration > 350) {
                    scene.uiHandler.postDelayed(new DelayedResultRunnable(this, o), 230);
                } else {
                    scene.configureVehicle(o);
                }

                animatorSet.start();
            }
        }

    }

}
