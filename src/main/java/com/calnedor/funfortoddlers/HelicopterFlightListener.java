/*
 * Drives the helicopter after it is released from its balloon, keeping state per helicopter view.
 * Each onDetach call ticks a timer scheduled at construction; once HelicopterTimerTask flags
 * expiry, every further call grows the model radius by 0.4 and moves its angle 0.5 toward a limit,
 * downward or upward as chosen at random.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

// Once the timer has expired, widens the helicopter's radius and drifts its angle on each update
class HelicopterFlightListener extends AnimationListener.GameListenerAdapter {
    final BalloonView o;
    /**
     * Chosen once per helicopter; true moves the angle down toward 100, false moves it up toward
     * 165.
     */
    boolean descending;
    ThrottledAction timer;
    boolean timerExpired = false;

    HelicopterFlightListener(HelicopterFlingListener flingListener, BalloonView o) {

        descending = ScreenUtils.randomInt(2) == 0; // 0 or 1
        this.o = o;
        // Timer threshold is 1980; HelicopterTimerTask sets timerExpired when it is reached.
        timer = new HelicopterTimerTask(this).schedule(1980);
    }


    @Override
    public void onLayout(FrameVisitor animatable) {

    }



    @Override
    public void onDetach(FrameVisitor animatable) {

        // The timer advances only through these calls, so expiry depends on how often onDetach is
        // invoked.
        timer.tick();
        if (timerExpired) {
            AnimationModel model = o.getCurrentModel();
            if (model != null) {
                double angle = model.getAngle();
                if (descending) {
                    // Starting from 130, descending takes 61 updates to stop at 99.5; ascending
                    // takes 71 updates to stop at 165.5, since the check happens before each step.
                    if (angle >= 100.0) {

                        angle = angle - 0.5;
                    }
                } else {
                    if (angle <= 165.0) {

                        angle = angle + 0.5;
                    }
                }
                model.setRadiusAndAngle(model.getRadius() + 0.4f, angle);
            }
        }

    }


}
