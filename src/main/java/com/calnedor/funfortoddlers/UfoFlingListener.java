/*
 * Turns a tapped balloon into a flying spaceship. onTap pops the balloon with a splash faded out
 * by UfoSplashListener and swaps the view to two spaceship frames. It starts the model on a small
 * circle whose angle depends on which half of the screen the balloon is in, and attaches a
 * UfoFlightListener that widens the circle later. It also plays a beep sound and a UFO sound.
 */
package com.calnedor.funfortoddlers;

import android.view.View;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class UfoFlingListener extends TapTouchListener {

    final BalloonCityScene scene;

    UfoFlingListener(BalloonCityScene scene) {
        this.scene = scene;
    }

    @Override
    public void onTap(View view, float x, float y) {
        if (scene.getActivity() != null && view instanceof BalloonView) {
            final BalloonView o = (BalloonView) view;
            // Touch is not turned back on here, so each UFO balloon reacts to one tap.
            scene.touchController.setViewTouchable(o, false);

            AnimationModel model = o.getCurrentModel();
            // Model is paused while its frames and motion are swapped and resumed at the end.
            model.setComplete(false);
            model.setBounce(false);

            final SplashView splashAnimation = o.getSplashAnimation();
            ScreenUtils.centerViewOn(splashAnimation, o);
            scene.soundPlayer.play(scene.getContext(), R.raw.bubble_pop_3);
            ScreenUtils.addViewBefore(splashAnimation, o, scene.puzzleLayer);
            splashAnimation.setAlpha(1.0f);
            splashAnimation.getCurrentModel().setComplete(true);
            splashAnimation.addListener(new UfoSplashListener(this, splashAnimation));

            o.setCurrentModelCoords(new int[]{R.drawable.balloon_city_spaceship1,
                    R.drawable.balloon_city_spaceship2}, new int[]{0, 1});
            // The side is judged by the view's centre; on a 1080 px screen a view at x 700 with
            // width 200 is centred at 800, past 540, so it starts at angle 130, otherwise at 40.
            final boolean previousVelocity = o.getX() + o.getLayoutParams().width / 2.0f > ScreenUtils.screenWidth / 2.0f;
            final double previousAngle = previousVelocity ? 130.0 : 40.0;
            model.setReady(true);
            // Radius 5 is the start value UfoFlightListener grows by 0.4 per update once its timer
            // expires.
            model.setRadiusAndAngle(5.0f, previousAngle);
            model.setFrameTicks(7);
            o.addListener(new UfoFlightListener(this, o));
            // Width is fitted to the first spaceship frame.
            ScreenUtils.applyBackgroundWidth(scene.getResources(), o, model.getFrameIds()[0]);
            o.playCurrentModel();
            o.resetAnimations();
            o.loadResources();
            model.layer.set(106);
            model.setComplete(true);
            model.setBounce(true);
            scene.soundPlayer.playWithVolume(scene.getContext(), R.raw.a036327199_computer_calculating_beeps_loo, 0.6f);
            // The value returned by play is stored in modelIndex on the view.
            o.modelIndex = scene.soundPlayer.play(scene.getContext(), R.raw.ufo2);
        }
    }
}
