/*
 * Tracks idle time: start stamps the wall clock, isExpired turns true once 2000 ms have passed,
 * and reset returns to 0, meaning not started.
 */
package com.calnedor.funfortoddlers;

import android.util.Log;

public class KillAppTimer {
    private long startedAt;

    public KillAppTimer() {
        startedAt = 0;
    }

    public boolean isExpired() {
        return startedAt > 0 && (System.currentTimeMillis() - startedAt >= 2000);
    }

    public void reset() {
        startedAt = 0;
        Log.d("state", "resetKillAppTimer");
    }

    public void start() {
        Log.d("state", "killAppAfterCertainIdleTime");
        startedAt = System.currentTimeMillis();
    }
}
