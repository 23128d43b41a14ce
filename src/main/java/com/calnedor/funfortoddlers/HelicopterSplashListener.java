package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonViews.SplashAnimation;

/**
 * Fades out the helicopter's pop splash when its animation reports an event.
 */
class HelicopterSplashListener extends AnimationListener.AnimationListenerBase {

    final HelicopterFlingListener flingListener;
    final SplashAnimation splashAnimation;

    HelicopterSplashListener(HelicopterFlingListener flingListener, SplashAnimation splashAnimation) {
        this.flingListener = flingListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(Animatable animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // The alpha change is posted to the scene's UI handler instead of being done in the
        // callback.
        flingListener.scene.uiHandler.post(new HelicopterFadeRunnable(this));
    }

    @Override
    public void onLayout(Animatable animatable) {
    }

    @Override
    public void onDetach(Animatable animatable) {
    }
}
