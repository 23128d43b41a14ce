/*
 * Watches the pop splash of a dropping balloon and, on any event, posts a SplashFadeRunnable to
 * the scene's UI handler so the splash alpha is reset on that handler's thread.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

class SplashAnimationListener extends AnimationListener.GameListenerAdapter {

    final BalloonDropListener dropListener;
    final SplashView splashAnimation;

    SplashAnimationListener(BalloonDropListener dropListener, SplashView splashAnimation) {
        this.dropListener = dropListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // Every event posts a fresh runnable; extra posts only set alpha to zero again.
        dropListener.scene.uiHandler.post(new SplashFadeRunnable(this));
    }

    @Override
    public void onLayout(FrameVisitor animatable) {
    }

    @Override
    public void onDetach(FrameVisitor animatable) {

    }
}
