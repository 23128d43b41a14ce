/*
 * Lands one alien from its listener: it resets the alien to idle, shifts it so its bottom stays
 * put, starts the reward balloon animating and translating, and plays the landing sound.
 */
package com.calnedor.funfortoddlers;

import android.widget.FrameLayout;

class ChickenLandingRunnableTwo  implements Runnable {
    final ChickenLandingListenerTwo listener;
    ChickenLandingRunnableTwo(ChickenLandingListenerTwo l) {
        listener = l;
    }

    @Override
    public void run() {

        // A fragment without a host skips the step entirely, so no views or context are touched.
        if (listener.fragment.getHost() == null)
            return;

        int height = listener.alien.getHeight();
        GameImageViewInterpolated animatingClip = listener.fragment.getRewardBalloon(listener.alien);
        listener.alien.resetToIdle();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)listener.alien.getLayoutParams();
        // Uses the pre-reset height. For example, 300 tall with params.height 200 moves Y down by
        // 100, keeping the bottom edge at Y+300.
        listener.alien.setY(listener.alien.getY() + height - params.height);
        animatingClip.setShouldAnimate(true);
        animatingClip.setShouldTranslate(true);

        listener.fragment.soundPlayer.play(listener.fragment.getContext(), R.raw.chicken_landing);
    }
}
