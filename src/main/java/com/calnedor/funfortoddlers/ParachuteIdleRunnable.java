/*
 * Ends one tapped-critter pose after the delay set by ParachuteTouchListener and returns the
 * critter to idle frames; only the callback that brings the shared tap counter to zero passes the
 * listener's fall speed, while earlier ones pass 0.
 */
package com.calnedor.funfortoddlers;

class ParachuteIdleRunnable implements Runnable {
    final ParachuteTouchListener listener;
    final Critter critter;

    ParachuteIdleRunnable(ParachuteTouchListener listener, Critter critter) {
        this.listener = listener;
        this.critter = critter;
    }

    @Override
    public void run() {
        if (listener.fragment.getActivity() != null) {
            float fall = listener.clickCount.decrementAndGet() == 0 ? listener.fallSpeed : 0;
            critter.setIdleImages(fall);
        }
    }
}
