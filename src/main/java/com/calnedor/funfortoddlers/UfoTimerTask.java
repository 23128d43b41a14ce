/*
 * Timer for UfoFlightListener that sets its timerExpired flag once the threshold is reached.
 */
package com.calnedor.funfortoddlers;

class UfoTimerTask extends ThrottledAction {
    final UfoFlightListener flightListener;

    UfoTimerTask(UfoFlightListener flightListener) {
        this.flightListener = flightListener;
    }

    @Override
    public void onThresholdReached() {
        flightListener.timerExpired = true;
    }

    /**
     * Sets the threshold, enables the action and returns it for the listener to store and tick.
     */
    ThrottledAction schedule(final int delay) {
        this.setThreshold(delay);
        enable();
        return this;
    }
}
