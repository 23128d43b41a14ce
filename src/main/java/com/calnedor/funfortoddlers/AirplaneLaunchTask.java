/*
 * Timer for a delayed airplane launch that keeps the fragment, airplane and motion model; on
 * timeout it posts an AirplaneLaunchRunnable to the fragment's handler, where the view changes
 * run.
 */
package com.calnedor.funfortoddlers;

class AirplaneLaunchTask extends TimedTask {
    final BalloonPuzzleFragment fragment;
    final AirplaneRewardView airplane;
    final AnimationModel model;

    AirplaneLaunchTask(BalloonPuzzleFragment fragment, AirplaneRewardView airplane, AnimationModel model) {
        this.fragment = fragment;
        this.airplane = airplane;
        this.model = model;
    }

    @Override
    public void onTimeout() {
        fragment.handler.post(new AirplaneLaunchRunnable(this));
    }
}
