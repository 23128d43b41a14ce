package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonViews.SplashAnimation;

/**
 * Fades out the pop splash once its animation reports an event.
 */
class SplashAnimationListener extends AnimationListener.AnimationListenerBase {

    final BalloonDropListener dropListener;
    final SplashAnimation splashAnimation;

    SplashAnimationListener(BalloonDropListener dropListener, SplashAnimation splashAnimation) {
        this.dropListener = dropListener;
        this.splashAnimation = splashAnimation;
    }

    @Override
    public void onEvent(Animatable animatable, int event, GameImageViewInterpolated.TransformKind transformKind) {

        super.onEvent(animatable, event, transformKind);
        // The alpha change is posted to the scene's UI handler instead of being made inside this
        // callback.
        dropListener.scene.uiHandler.post(new SplashFadeRunnable(this));
    }

    @Override
    public void onLayout(Animatable animatable) {
    }

    @Override
    public void onDetach(Animatable animatable) {

    }
}
