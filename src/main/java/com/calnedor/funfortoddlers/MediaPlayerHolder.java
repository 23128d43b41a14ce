/*
 * Keeps one shared MediaPlayer and its position. releasePlayer hands both to
 * ScreenUtils.fadeOutAndRelease with 1000 and then clears the player.
 */
package com.calnedor.funfortoddlers;

import android.media.MediaPlayer;

public class MediaPlayerHolder {
    private static MediaPlayer player;
    private static int playerPosition;

    static synchronized void releasePlayer() {
        if (player != null) {
            try {
                ScreenUtils.fadeOutAndRelease(1000, player, playerPosition);
                // This line is skipped when the fade throws, so the player stays set and the next
                // call tries again.
                player = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
