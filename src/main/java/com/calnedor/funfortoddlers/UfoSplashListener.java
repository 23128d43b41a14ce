/*
 * Listens to the UFO pop splash and posts a UfoFadeRunnable on each event so the splash alpha is
 * reset on the scene's UI handler.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class UfoSplashListener extends AnimationListener.GameListenerAdapter {

    final UfoFlingListener flingListener;
    final SplashView splashAnimation;

    UfoSplashListener(UfoFlingListener flingListener, SplashView splashAnimation) {
        this.flingListener = flingListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // Each event posts another runnable; later ones only repeat setting alpha to zero.
        flingListener.scene.uiHandler.post(new UfoFadeRunnable(this));
    }

    @Override
    public void onLayout(FrameVisitor animatable) {
    }

    @Override
    public void onDetach(FrameVisitor animatable) {
    }
}
