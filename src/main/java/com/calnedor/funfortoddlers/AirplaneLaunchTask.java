package com.calnedor.funfortoddlers;

class AirplaneLaunchTask extends FrameDelayTimer {
    final BalloonPuzzleFragment fragment;
    final AirplaneRewardView airplane;
    final SpriteAnimation model;

    AirplaneLaunchTask(BalloonPuzzleFragment fragment, AirplaneRewardView airplane, SpriteAnimation model) {
        this.fragment = fragment;
        this.airplane = airplane;
        this.model = model;
    }

    @Override
    public void onTimeout() {
        // The post moves the launch onto the thread of the fragment's handler, which owns the
        // views.
        fragment.handler.post(new AirplaneLaunchRunnable(this));
    }
}
