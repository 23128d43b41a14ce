/*
 * Runs on the fragment's handler when an airplane's launch delay ends: if the fragment is still
 * attached, it adds the airplane to the drag layer, registers it for touches ahead of the exit
 * button, and turns on bounce for its motion model, which the airplane's layout callback requires
 * before it tests for leaving the screen.
 */
package com.calnedor.funfortoddlers;

import android.util.Log;

class AirplaneLaunchRunnable implements Runnable {
    final AirplaneLaunchTask task;

    AirplaneLaunchRunnable(AirplaneLaunchTask task) {
        this.task = task;
    }


    @Override
    public void run() {
        if (task.fragment.getActivity() != null) {
            Log.d("airBallloon", "run: doing it aa");
            task.fragment.dragLayer.addView(task.airplane);
            task.fragment.touchController.addViewBefore(task.airplane, task.fragment.exitButton, true);
            task.model.setBounce(true);
        }
    }
}
