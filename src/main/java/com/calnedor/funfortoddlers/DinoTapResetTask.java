/*
 * Undoes a tap lift if the fragment is still attached: it restores the saved y, clears tapped so
 * the next tap can lift again, and restarts movement.
 */
package com.calnedor.funfortoddlers;

class DinoTapResetTask implements Runnable {
   final float savedY;
   final DinoTapListener listener;

    DinoTapResetTask(DinoTapListener l, float savedY) {
        this.listener = l;
        this.savedY = savedY;
    }

    @Override
    public void run() {
        if (listener.fragment.getActivity() != null) {
            listener.dino.animatedView.setY(savedY);
            listener.tapped.set(false);
            listener.dino.startMoving();
        }
    }
}
