/*
 * Timer for one dino's departure. It keeps the delay for logging and, on timeout, posts a
 * DinoLeaveTask to the fragment's handler.
 */
package com.calnedor.funfortoddlers;

class DinoLeaveTimer extends TimedTask {
    final DinoPuzzleFragment fragment;
    final Dinosaur dino;
    final int delay;
    DinoLeaveTimer(DinoPuzzleFragment fragment, Dinosaur dino, int delay) {
        this.fragment = fragment;
        this.dino = dino;
        this.delay = delay;
    }
    @Override
    public void onTimeout() {
        fragment.handler.post(new DinoLeaveTask(DinoLeaveTimer.this));
    }
}
