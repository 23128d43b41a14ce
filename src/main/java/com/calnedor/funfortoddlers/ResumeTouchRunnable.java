/*
 * Returns a vehicle to the Y it rested at after landing, 300 ms after a tap reaction, and re-arms
 * its TouchReleaseListener so the next tap is accepted.
 */
package com.calnedor.funfortoddlers;

class ResumeTouchRunnable implements Runnable {

    final TouchReleaseListener touchRelease;

    ResumeTouchRunnable(TouchReleaseListener touchRelease) {
        this.touchRelease = touchRelease;
    }

    @Override
    public void run() {
        if (touchRelease.dropEnd.dropListener.scene.getActivity() != null) {
            touchRelease.dropEnd.balloon.getCurrentModel().nextY = touchRelease.startY;
            touchRelease.dropEnd.balloon.getCurrentModel().lastY = touchRelease.startY;
            // Clearing the flag is what lets TouchReleaseListener react again; if the scene is
            // detached it stays set and further taps are ignored.
            touchRelease.dropHandled.set(false);
        }
    }
}
