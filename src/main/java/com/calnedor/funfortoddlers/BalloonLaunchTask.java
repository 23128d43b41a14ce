/*
 * Timer for a delayed balloon launch; on timeout it posts a BalloonLaunchRunnable to the
 * fragment's handler, which performs the view changes.
 */
package com.calnedor.funfortoddlers;

class BalloonLaunchTask extends TimedTask {
    final BalloonPuzzleFragment fragment;
    final ModelSwitchView balloon;

    BalloonLaunchTask(BalloonPuzzleFragment fragment, ModelSwitchView balloon) {
        this.fragment = fragment;
        this.balloon = balloon;
    }

    @Override
    public void onTimeout() {
        fragment.handler.post(new BalloonLaunchRunnable(this));
    }
}
