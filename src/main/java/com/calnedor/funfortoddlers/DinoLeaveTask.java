/*
 * Departure step for one dino, run on the fragment's handler. Unless updateCounter is 2, non-zero
 * variants are made untouchable and given the leaving tap listener; then flipped is set so
 * dinoListener starts the fall.
 */
package com.calnedor.funfortoddlers;

import android.util.Log;

class DinoLeaveTask implements Runnable {
    final DinoLeaveTimer timer;

    DinoLeaveTask(DinoLeaveTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        if (timer.fragment.getActivity() != null && timer.dino != null) {
            if (timer.dino.updateCounter.get() != 2) {
                if (timer.dino.variant != 0) {
                    timer.fragment.touchController.setViewTouchable(timer.dino, false);
                }
                timer.fragment.makeDinoTouchable(timer.dino);
            }
            timer.dino.flipped = true;
            Log.d("dino","doIt: my delay " + timer.delay);
        }
    }
}
