/*
 * Runs on the fragment's handler after the fourth landing animation ends. If z() is non-null, it
 * shows the reward at the animal, returns the animal to idle size while keeping its bottom edge
 * still, and plays the landing sound.
 */
package com.calnedor.funfortoddlers;

import android.widget.FrameLayout;

class FourthLandingRunnable implements Runnable {
    final FourthLandingListener listener;

    FourthLandingRunnable(FourthLandingListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.z() != null) {
            int originalHeight = listener.animal.getHeight();
            GameImageViewInterpolated animChild = listener.fragment.showRewardAt(listener.animal);
            listener.animal.resetToIdle();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listener.animal.getLayoutParams();
            // The height is read before resetToIdle because afterwards only params.height holds
            // the new size. For example, 100 to 140 shifts y from 500 to 460.
            listener.animal.setY(listener.animal.getY() + originalHeight - params.height);
            animChild.setShouldAnimate(true);
            animChild.setShouldTranslate(true);
            listener.fragment.soundPlayer.play(listener.fragment.F(), R.raw.chicken_landing);
        }
    }
}
