/*
 * Hides the helicopter's splash view by zeroing its alpha on the UI handler, doing nothing once
 * the scene has lost its activity.
 */
package com.calnedor.funfortoddlers;

class HelicopterFadeRunnable implements Runnable {

    final HelicopterSplashListener listener;

    HelicopterFadeRunnable(HelicopterSplashListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.flingListener.scene.getActivity() != null) {
            listener.splashAnimation.setAlpha(0.0f);
        }
    }
}
