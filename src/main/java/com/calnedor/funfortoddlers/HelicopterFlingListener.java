/*
 * Turns a tapped balloon into a flying helicopter. onTap pops the balloon with a splash whose fade
 * is handled by HelicopterSplashListener, then swaps the view's frames to the helicopter images.
 * It restarts the model with a small radius, a 130 degree angle and a HelicopterFlightListener
 * that later widens the path, and starts a looping helicopter sound.
 */
package com.calnedor.funfortoddlers;

import android.view.View;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class HelicopterFlingListener extends TapTouchListener {

    final BalloonCityScene scene;

    HelicopterFlingListener(BalloonCityScene scene) {
        this.scene = scene;
    }

    @Override
    public void onTap(View view, float x, float y) {
        if (scene.getActivity() != null && view instanceof BalloonView) {
            final BalloonView o = (BalloonView) view;
            // Touch is turned off and not re-enabled here, so each helicopter balloon reacts to a
            // single tap.
            scene.touchController.setViewTouchable(o, false);

            AnimationModel model = o.getCurrentModel();
            // Model is paused while its frames and motion are replaced, and resumed once setup is
            // complete.
            model.setComplete(false);
            model.setBounce(false);

            final SplashView splashAnimation = o.getSplashAnimation();
            ScreenUtils.centerViewOn(splashAnimation, o);
            scene.soundPlayer.play(scene.getContext(), R.raw.bubble_pop_3);
            ScreenUtils.addViewBefore(splashAnimation, o, scene.puzzleLayer);
            splashAnimation.setAlpha(1.0f);
            splashAnimation.getCurrentModel().setComplete(true);
            splashAnimation.addListener(new HelicopterSplashListener(this, splashAnimation));

            // Three helicopter frames played in order 0, 1, 2.
            o.setCurrentModelCoords(new int[]{R.drawable.balloon_city_helicopter1,
                    R.drawable.balloon_city_helicopter2, R.drawable.balloon_city_helicopter3}, new int[]{0, 1, 2});
            model.setReady(true);
            // Radius 5 and angle 130 are the starting values HelicopterFlightListener grows from
            // once its timer expires.
            model.setRadiusAndAngle(5.0f, 130.0);
            model.setFrameTicks(5);
            o.addListener(new HelicopterFlightListener(this, o));
            // Width is fitted to the first helicopter frame so the new images are not drawn at the
            // balloon's width.
            ScreenUtils.applyBackgroundWidth(scene.getResources(), o, model.getFrameIds()[0]);
            o.playCurrentModel();
            o.resetAnimations();
            o.loadResources();
            model.layer.set(106);
            model.setComplete(true);
            model.setBounce(true);
            // The value returned by play is kept in modelIndex on the view.
            o.modelIndex = scene.soundPlayer.play(scene.getContext(), R.raw.helicopter);
        }
    }
}
