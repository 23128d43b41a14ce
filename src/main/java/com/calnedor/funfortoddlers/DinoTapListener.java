/*
 * Tap reaction given to non-zero variant dinos for the leaving phase. At updateCounter 4, every
 * tap plays the voice and reacts. At 4 or 2, a tap while tapped is clear also lifts the animated
 * view by 10% of the tapped view's height, and DinoTapResetTask drops it back and clears tapped
 * 300 ms later.
 */
package com.calnedor.funfortoddlers;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

class DinoTapListener extends TapTouchListener {
    final Dinosaur dino;
    final DinoPuzzleFragment fragment;
    AtomicBoolean tapped = new AtomicBoolean(false);
    DinoTapListener(DinoPuzzleFragment fragment, Dinosaur dino) {
        this.fragment = fragment;
        this.dino = dino;
    }
    @Override
    public void onTap(View v, float x, float y) {
        boolean leaving = dino.updateCounter.get() == 4;
        boolean lift = (leaving || dino.updateCounter.get() == 2) && tapped.compareAndSet(false, true);
        if (leaving || lift) {
            float savedY = dino.animatedView.getY();
            float ty = savedY;
            ty = ty + (- v.getHeight() * 0.1f);
            fragment.soundPlayer.play(fragment.getContext(), fragment.dinoSoundFor(dino));
            dino.react();
            if (lift) {
                dino.animatedView.setY(ty);
                fragment.handler.postDelayed(new DinoTapResetTask(this, savedY), 300);
            }
        }
    }
}
