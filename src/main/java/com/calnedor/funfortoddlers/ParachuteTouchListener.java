package com.calnedor.funfortoddlers;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class ParachuteTouchListener extends TapTouchListener {
    final BalloonPuzzleFragment fragment;
    final Critter critter;
    /**
     * Clicked animations still waiting for their idle callback.
     */
    AtomicInteger clickCount = new AtomicInteger(0);
    /**
     * A negative scaled height that lifts the critter on the first of overlapping taps.
     */
    private final float parachuteLift = ScreenUtils.scaleHeight(-67);
    final float fallSpeed = ScreenUtils.scaleHeight(40);

    ParachuteTouchListener(BalloonPuzzleFragment fragment, Critter critter) {
        this.fragment = fragment;
        this.critter = critter;
    }

    @Override
    public void onTap(View view, float x, float y) {
        // A tap randomly either plays the clicked animation or starts a spin.
        if (ScreenUtils.randomInt(2) == 0) {
            animateParachuteTap((Critter) view);
        } else {
            pullParachuteCord(critter);
        }
    }

    // Starts a spin in a random direction; the number of turns alternates
    // between one and two.
    private void pullParachuteCord(Critter critter) {
        critter.clickFrame = randomSwingDirection();

        // idleFrame alternates 1 and 2, choosing one or two full turns in the spin.
        if (++critter.idleFrame >= 3) {
            critter.idleFrame = 1;
        }

        // Setting clicked starts the spin in the critter's frame listener. That listener clears it
        // again after the last turn.
        critter.clicked = true;
        fragment.soundManager.play(fragment.getContext(), critter.idleIndex);
    }

    // Shows the clicked frames (lifted only for the first of overlapping taps)
    // and goes back to idle after a delay that fits the critter's animation.
    private void animateParachuteTap(Critter critter) {
        critter.setClickedImages(clickCount.getAndIncrement() == 0 ? parachuteLift : 0);

        int delayMillis = 400;

        // The return delay depends on frameIndex. Values not listed here use 400 ms.
        if (critter.frameIndex == 5) {
            delayMillis = 530;
        } else if (critter.frameIndex == 6) {
            delayMillis = 550;
        } else if (critter.frameIndex == 8) {
            delayMillis = 600;
        } else if (critter.frameIndex == 9) {
            delayMillis = 630;
        } else if (critter.frameIndex == 10) {
            delayMillis = 530;
        }

        // Each tap posts its own idle callback. The counter decides which one restores falling.
        fragment.handler.postDelayed(new ParachuteIdleRunnable(this, critter), delayMillis);
        fragment.soundManager.play(fragment.getContext(), critter.idleIndex);
    }

    // Returns 1 or 2 at random; 2 spins the other way.
    private int randomSwingDirection() {
        return ScreenUtils.randomInt(2) == 0 ? 1 : 2;
    }
}
