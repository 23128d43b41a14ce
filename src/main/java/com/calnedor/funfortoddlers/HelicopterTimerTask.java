/*
 * Timer for HelicopterFlightListener that flags expiry on its listener once its threshold is
 * reached.
 */
package com.calnedor.funfortoddlers;

class HelicopterTimerTask extends ThrottledAction {
    final HelicopterFlightListener flightListener;

    HelicopterTimerTask(HelicopterFlightListener flightListener) {
        this.flightListener = flightListener;
    }

    @Override
    public void onThresholdReached() {
        flightListener.timerExpired = true;
    }

    /**
     * Sets the threshold and enables the action, returning itself so the caller can store it and
     * tick it.
     */
    ThrottledAction schedule(final int delay) {
        this.setThreshold(delay);
        enable();
        return this;
    }
}
