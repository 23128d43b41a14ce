/*
 * Widens the UFO's circular path after its release: each onDetach call ticks a timer scheduled at
 * construction, and once UfoTimerTask marks it expired every further call adds 0.4 to the model
 * radius. The angle set by UfoFlingListener is left unchanged.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

class UfoFlightListener extends AnimationListener.GameListenerAdapter {
    final BalloonView o;
    ThrottledAction timer;
    boolean timerExpired = false;

    UfoFlightListener(UfoFlingListener flingListener, BalloonView o) {

        this.o = o;
        timer = new UfoTimerTask(this).schedule(1980);
    }

    @Override
    public void onLayout(FrameVisitor animatable) {
    }

    @Override
    public void onDetach(FrameVisitor animatable) {

        // Expiry is driven only by these ticks, so the delay depends on how often onDetach runs.
        timer.tick();
        if (timerExpired) {
            AnimationModel model = o.getCurrentModel();
            if (model != null) {
                model.setRadius(model.getRadius() + 0.4f);
            }
        }
    }
}
