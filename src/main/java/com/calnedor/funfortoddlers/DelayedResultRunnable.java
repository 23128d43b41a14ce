/*
 * Runs the scene's vehicle configuration for a dropped balloon when posted with a delay by
 * BalloonDropListener, skipping it if the scene has lost its activity meanwhile.
 */
package com.calnedor.funfortoddlers;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

class DelayedResultRunnable implements Runnable {

    final BalloonView balloon;
    final BalloonDropListener dropListener;

    DelayedResultRunnable(BalloonDropListener dropListener, BalloonView balloon) {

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
