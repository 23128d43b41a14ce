/*
 * Makes a landed vehicle react to taps: each accepted tap plays a sound chosen by vehicle type and
 * moves the model's target Y to a raised position. A ResumeTouchRunnable posted 300 ms later
 * restores the landing Y and re-arms the listener. DropEndListener installs it with the Y the
 * vehicle had after landing.
 */
package com.calnedor.funfortoddlers;

import android.view.View;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;

import java.util.concurrent.atomic.AtomicBoolean;

class TouchReleaseListener extends TapTouchListener {

    final DropEndListener dropEnd;
    final float startY;
    /**
     * Set while a reaction is in progress; compareAndSet lets only one tap through until
     * ResumeTouchRunnable clears it.
     */
    AtomicBoolean dropHandled = new AtomicBoolean(false);

    TouchReleaseListener(DropEndListener dropEnd, float startY) {
        this.dropEnd = dropEnd;
        this.startY = startY;

    }

    @Override
    public void onTap(View o, float startX, float startY) {

        if (dropHandled.compareAndSet(false, true)) {
            BalloonView balloon = dropEnd.balloon;

            final BalloonType balloonType = balloon.balloonType;
            // Types not listed below keep -1, which is still passed to play.
            int soundId = -1;
            // Default raised Y leaves 90% of the view height above the bottom; with screenHeight
            // 1000 and height 200 that is 820.
            float y = ScreenUtils.screenHeight - balloon.getHeight() * 0.90f;

            if (balloonType == BalloonType.BALLOON_CITY_POLICECAR) {

                // Police car and crane rise higher, to 1000 - 220 = 780 with the same numbers.
                y = ScreenUtils.screenHeight - dropEnd.balloon.getHeight() * 1.10f;
                soundId = R.raw.pickup_4;
            } else if (balloonType == BalloonType.BALLOON_CITY_TAXI) {

                soundId = R.raw.car_horn_2;
            } else if (balloonType == BalloonType.BALLOON_CITY_AMBULANCE) {

                soundId = R.raw.skate_bounce_6;
            } else if (balloonType == BalloonType.BALLOON_CITY_REDCAR) {

                soundId = R.raw.car_horn_1_real;
            } else if (balloonType == BalloonType.BALLOON_CITY_BLUECAR) {

                soundId = R.raw.a026945943_car_horn;
            } else if (balloonType == BalloonType.BALLOON_CITY_FIRETRUCK) {

                soundId = R.raw.pickup_4;

            } else if (balloonType == BalloonType.BALLOON_CITY_CRANE) {

                y = ScreenUtils.screenHeight - dropEnd.balloon.getHeight() * 1.10f;
                soundId = R.raw.pickup_4;
            }

            dropEnd.dropListener.scene.soundPlayer.play(dropEnd.dropListener.scene.getContext(), soundId);

            // Both nextY and lastY are set so the model jumps to the new Y rather than
            // interpolating from the old one.
            balloon.getCurrentModel().nextY = y;
            balloon.getCurrentModel().lastY = y;

            dropEnd.dropListener.scene.uiHandler.postDelayed(new ResumeTouchRunnable(this), 300);

        }
    }
}
