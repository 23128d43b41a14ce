/*
 * Runs on the fragment's handler when a balloon's launch delay ends: if the fragment is still
 * attached, it adds the balloon to the layer, activates its model, and registers it for touches
 * ahead of the exit button.
 */
package com.calnedor.funfortoddlers;

class BalloonLaunchRunnable implements Runnable {
    final BalloonLaunchTask task;

    BalloonLaunchRunnable(BalloonLaunchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.fragment.getActivity() != null) {
            task.fragment.dragLayer.addView(task.balloon);
            task.balloon.activateModel();
            task.fragment.touchController.addViewBefore(task.balloon, task.fragment.exitButton, true);
        }
    }
}
