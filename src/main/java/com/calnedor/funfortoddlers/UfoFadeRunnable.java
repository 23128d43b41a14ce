/*
 * Hides the UFO pop splash by zeroing its alpha on the UI handler, skipped when the scene has no
 * activity.
 */
package com.calnedor.funfortoddlers;

class UfoFadeRunnable implements Runnable {

    final UfoSplashListener listener;

    UfoFadeRunnable(UfoSplashListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.flingListener.scene.getActivity() != null) {
            listener.splashAnimation.setAlpha(0.0f);
        }
    }
}
