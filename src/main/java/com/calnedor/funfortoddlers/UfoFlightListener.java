package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonViews.Balloon;

/**
 * After the 1980 threshold, widens the UFO's radius by 0.4 each update while its angle stays
 * fixed.
 */
class UfoFlightListener extends AnimationListener.AnimationListenerBase {
    final Balloon o;
    ThrottledAction timer;
    boolean timerExpired = false;

    UfoFlightListener(UfoFlingListener flingListener, Balloon o) {

        this.o = o;
        timer = new UfoTimerTask(this).schedule(1980);
    }

    @Override
    public void onLayout(Animatable animatable) {
    }

    @Override
    public void onDetach(Animatable animatable) {

        timer.tick();
        if (timerExpired) {
            AnimationModel model = o.getCurrentModel();
            if (model != null) {
                model.setRadius(model.getRadius() + 0.4f);
            }
        }
    }
}
