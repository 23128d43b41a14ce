/*
 * Runs the final landing step for one alien: it returns the alien to idle, shifts it down, starts
 * its reward balloon moving, plays the landing sound, then calls onAllAnimalsFound on the
 * fragment.
 */
package com.calnedor.funfortoddlers;

import android.widget.FrameLayout;

class ChickenLandingFollowUpRunnable  implements Runnable {
    final ChickenLandingFollowUpListener listener;

    ChickenLandingFollowUpRunnable(ChickenLandingFollowUpListener l) {
        listener = l;
    }

    @Override
    public void run() {

        // If the fragment lost its host before this message ran, the whole step is skipped, so no
        // views or context are touched.
        if (listener.fragment.getHost() == null)
            return;

        // Height is read before resetToIdle, because the shift below needs the alien's size before
        // the reset.
        int height = listener.alien.getHeight();
        GameImageViewInterpolated animatingClip = listener.fragment.getRewardBalloon(listener.alien);
        listener.alien.resetToIdle();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)listener.alien.getLayoutParams();
        // The shift keeps the bottom edge fixed. For example, an old height of 300 and
        // params.height of 200 move Y down by 100, so the bottom stays at Y+300.
        listener.alien.setY(listener.alien.getY() + height - params.height);
        animatingClip.setShouldAnimate(true);
        animatingClip.setShouldTranslate(true);

        listener.fragment.soundPlayer.play(listener.fragment.getContext(), R.raw.chicken_landing);

        listener.fragment.onAllAnimalsFound();
    }
}
