/*
 * Checks, through transitionTo and isPaused, when the tracker counts the app as ready again after
 * a pause. The listener fires once both a resume and a regained window focus have arrived, in
 * either order. The tests expect transitionTo to return true on the call that completes readiness
 * and false on the calls before it. The ready counter records how many times the listener fired.
 * JUnit builds a new instance for each test method, so each test starts from a fresh tracker and
 * counter.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.funfortoddlers.AppStateTracker.FocusState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTrackerTest {
    private int ready;
    /**
     * Counts listener calls, so the assertions can tell a single firing from a repeat or a missed
     * one.
     */
    private final AppStateTracker.ReadyListener listener = () -> ready++;
    private final AppStateTracker tracker = new AppStateTracker(listener);

    @Test
    public void readyOnlyWhenResumedAndFocusedInEitherOrder() {
        tracker.transitionTo(FocusState.pause);
        tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        assertTrue(tracker.isPaused());
        // Focus was lost while paused, so the resume alone must not report ready.
        assertFalse(tracker.transitionTo(FocusState.onresume_running));
        assertEquals(0, ready);
        assertTrue(tracker.transitionTo(FocusState.onWindowFocusChangedFocused));
        assertEquals(1, ready);

        // focus first, then resume
        tracker.transitionTo(FocusState.pause);
        tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        assertFalse(tracker.transitionTo(FocusState.onWindowFocusChangedFocused));
        // Focus came back first here, so the resume is the completing call. The counter reaches 2
        // because the first half of the test already fired once.
        assertTrue(tracker.transitionTo(FocusState.onresume_running));
        assertEquals(2, ready);
    }

    @Test
    public void resumeAloneIsEnoughWhenFocusWasNeverLost() {
        tracker.transitionTo(FocusState.pause);
        // Focus was never lost in this test, so the resume alone completes readiness.
        assertTrue(tracker.transitionTo(FocusState.onresume_running));
        assertEquals(1, ready);
        // losing focus while running does not pause
        assertFalse(tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused));
        assertFalse(tracker.isPaused());
    }

    @Test
    public void focusLostBeforeAResumeIsWaitedFor() {
        // lost while running, then a pause and a resume
        tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        tracker.transitionTo(FocusState.pause);
        // The focus loss from before the pause is still pending, so this resume must not report
        // ready.
        assertFalse(tracker.transitionTo(FocusState.onresume_running));
        // back while paused, then lost again
        tracker.transitionTo(FocusState.pause);
        tracker.transitionTo(FocusState.onWindowFocusChangedFocused);
        tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        // Regaining and then losing focus while paused leaves the tracker waiting for focus again.
        // The counter therefore stays at 0 until focus returns.
        assertFalse(tracker.transitionTo(FocusState.onresume_running));
        assertEquals(0, ready);
        assertTrue(tracker.transitionTo(FocusState.onWindowFocusChangedFocused));
        assertEquals(1, ready);
    }

    @Test
    public void pauseBeforeFocusReturnedStillWaitsForFocus() {
        tracker.transitionTo(FocusState.pause);
        tracker.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        tracker.transitionTo(FocusState.onresume_running);
        tracker.transitionTo(FocusState.pause);
        // The pause between the two resumes does not clear the pending focus loss, so the second
        // resume also returns false.
        assertFalse(tracker.transitionTo(FocusState.onresume_running));
        assertEquals(0, ready);
    }
}
