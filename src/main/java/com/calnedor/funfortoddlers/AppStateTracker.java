/*
 * Decides when an Android activity is fully ready, meaning both resumed and holding window focus,
 * whichever of the two callbacks arrives first. transitionTo takes each incoming event as a
 * FocusState, updates the single private state field, and returns true only on the transitions
 * that land in onresume_running. Each of those transitions also calls the ReadyListener's onReady.
 * isPaused reads the same state field.
 */
package com.calnedor.funfortoddlers;

import android.util.Log;

import java.lang.ref.WeakReference;

public class AppStateTracker {
    // incoming lifecycle events and the resulting states
    public enum FocusState {
        /**
         * onWindowFocusChangedFocused, onWindowFocusChangedNotFocused, onresume_running and pause
         * are the values transitionTo accepts as incoming; onresume_waiting_on_focus,
         * pause_with_lost_focus and focused_waiting_for_onresume appear only as stored states.
         */
        onWindowFocusChangedFocused,
        onWindowFocusChangedNotFocused,
        onresume_running,
        onresume_waiting_on_focus,
        pause,
        pause_with_lost_focus,
        focused_waiting_for_onresume
    }
    /**
     * Starting in onresume_running means a first onresume_running event takes the
     * running-to-running branch, so it returns true and notifies.
     */
    private FocusState state = FocusState.onresume_running;
    /**
     * Held weakly so the tracker does not keep the listener alive; once it has been collected,
     * notifyListener silently does nothing.
     */
    private WeakReference<ReadyListener> listener;

    public AppStateTracker(ReadyListener readyListener) {
        listener = new WeakReference<>(readyListener);
    }


    public void notifyListener() {
      ReadyListener readyListener = listener.get();
      if (readyListener != null) {
          // onReady runs synchronously on the caller's thread, before transitionTo returns true.
          readyListener.onReady();
      }
    }

    public boolean isPaused () {
        // focused_waiting_for_onresume does not count as paused, even though onresume has not
        // arrived yet.
        return state == FocusState.pause || state == FocusState.pause_with_lost_focus;
    }

    /**
     * @param incoming the incoming lifecycle event
     * @return true if it OK to continue with activity
     */
    public boolean transitionTo(FocusState incoming) {
        // Branches are tried top to bottom and the first match wins. Losing focus while paused, or
        // after focus came back ahead of onresume, is recorded so that the next resume has to wait
        // for focus again.
        if (incoming == FocusState.onWindowFocusChangedNotFocused &&
                (state == FocusState.pause || state == FocusState.focused_waiting_for_onresume)) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.pause_with_lost_focus, false));
            state = FocusState.pause_with_lost_focus;
            return false;
        }

        if (incoming == FocusState.onresume_running &&
                state == FocusState.focused_waiting_for_onresume) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        }

        // This must come before the general pause branch: pausing while still waiting on focus
        // keeps the focus loss, so the next onresume waits for focus instead of reporting ready at
        // once.
        if (state == FocusState.onresume_waiting_on_focus && incoming == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.pause_with_lost_focus, false));
            state = FocusState.pause_with_lost_focus;
            return false;
        }

        // Every other state, including pause_with_lost_focus and focused_waiting_for_onresume,
        // becomes plain pause, so a later onresume alone reports ready.
        if (incoming == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.pause, false));
            state = FocusState.pause;
            return false;
        }


        // focus and onresume possible in any order
        if (incoming == FocusState.onWindowFocusChangedFocused &&
                state == FocusState.onresume_waiting_on_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        }

        // Example: pause, then focus lost (pause_with_lost_focus), then onresume (this branch,
        // returns false), then focus regained (onresume_waiting_on_focus to onresume_running,
        // returns true).
        if (incoming == FocusState.onresume_running && state == FocusState.pause_with_lost_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_waiting_on_focus, false));
            state = FocusState.onresume_waiting_on_focus;
            return false;
        }

        if (incoming == FocusState.onresume_running && state == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        }

        // A repeated onresume while already running reports ready again and notifies a second
        // time.
        if (incoming == FocusState.onresume_running && state == FocusState.onresume_running) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        }

        // Focus that returns before onresume is remembered, so the later onresume completes
        // readiness through the focused_waiting_for_onresume branch.
        if (incoming == FocusState.onWindowFocusChangedFocused && state == FocusState.pause_with_lost_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.focused_waiting_for_onresume, false));
            state = FocusState.focused_waiting_for_onresume;
            return false;
        }

        // Focus lost while running: a pause keeps the loss, and focus must come back before ready.
        if (incoming == FocusState.onWindowFocusChangedNotFocused && state == FocusState.onresume_running) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming, FocusState.onresume_waiting_on_focus, false));
            state = FocusState.onresume_waiting_on_focus;
            return false;
        }

        // else...
        Log.d("stateofres", String.format("nota founda state: current %s, incomming %s return %b", state, incoming, false));
        // Any other pair leaves the state unchanged.
        return false;
    }

    /**
     * Receives the call made on each transition into onresume_running.
     */
    public interface ReadyListener {
        void onReady();
    }
}
