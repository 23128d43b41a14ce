package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonViews.SplashAnimation;

/**
 * Fades out the UFO's pop splash when its animation reports an event.
 */
class UfoSplashListener extends AnimationListener.AnimationListenerBase {

    final UfoFlingListener flingListener;
    final SplashAnimation splashAnimation;

    UfoSplashListener(UfoFlingListener flingListener, SplashAnimation splashAnimation) {
        this.flingListener = flingListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(Animatable animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // The alpha change is posted to the scene's UI handler, not done in the callback.
        flingListener.scene.uiHandler.post(new UfoFadeRunnable(this));
    }

    @Override
    public void onLayout(Animatable animatable) {
    }

    @Override
    public void onDetach(Animatable animatable) {
    }
}
