/*
 * Hides the drop splash view by setting its alpha to zero, unless the scene has lost its activity.
 */
package com.calnedor.funfortoddlers;

class SplashFadeRunnable implements Runnable {

    final SplashAnimationListener listener;

    SplashFadeRunnable(SplashAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.dropListener.scene.getActivity() != null) {
            listener.splashAnimation.setAlpha(0.0f);
        }
    }
}
