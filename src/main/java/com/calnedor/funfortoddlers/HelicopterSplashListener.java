/*
 * Listens to the helicopter pop splash and, on any event it receives, posts a
 * HelicopterFadeRunnable so the splash is hidden on the UI handler rather than from the animation
 * callback.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class HelicopterSplashListener extends AnimationListener.GameListenerAdapter {

    final HelicopterFlingListener flingListener;
    final SplashView splashAnimation;

    HelicopterSplashListener(HelicopterFlingListener flingListener, SplashView splashAnimation) {
        this.flingListener = flingListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // Posted on every event, so repeated events each schedule another alpha reset; the result
        // is the same hidden splash.
        flingListener.scene.uiHandler.post(new HelicopterFadeRunnable(this));
    }

    @Override
    public void onLayout(FrameVisitor animatable) {
    }

    @Override
    public void onDetach(FrameVisitor animatable) {
    }
}
