package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonViews.Balloon;

/**
 * Configures the vehicle after a delay, skipped if the scene's activity is gone by then.
 */
class DelayedResultRunnable implements Runnable {

    final Balloon balloon;
    final BalloonDropListener dropListener;

    DelayedResultRunnable(BalloonDropListener dropListener, Balloon balloon) {

        this.dropListener = dropListener;
        this.balloon = balloon;
    }

    @Override
    public void run() {
        if (dropListener.scene.getActivity() != null) {
            dropListener.scene.configureVehicle(balloon);
        }
    }
}
