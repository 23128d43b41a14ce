/*
 * Checks ParentActivity's lifecycle rules through a Robolectric controller that is set up afresh
 * for each test. A screen asked for while paused appears only on resume. A user-initiated absence
 * of 3000 restarts the app in a new task and kills the process unless a purchase is flagged. Back
 * is ignored. The menu's page and the start count survive a destroy-and-recreate cycle.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity, and
     * the constructor's advance runs before each one.
     */
    private final ActivityController<ParentActivity> controller = TestApp.controller().setup();
    private final ParentActivity activity = controller.get();

    public LifecycleTest() {
        TestApp.advance(100);
    }

    @Test
    public void aScreenAskedForWhilePausedIsShownOnResume() {
        controller.pause();
        activity.showScreen(Screen.PUZZLES_MENU, 1);
        // While paused, the splash stays; the deferred switch happens inside resume.
        assertTrue(TestApp.screen(activity) instanceof SplashFragment);
        controller.resume();
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }

    @Test
    public void twoSecondsAwayRestartTheAppButNotAfterAStoreVisit() {
        // With purchasing set, the first 3000 absence starts no activity and kills no process.
        activity.setPurchasing(true);
        controller.userLeaving().pause();
        TestApp.advance(3000);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        controller.userLeaving().pause();
        TestApp.advance(3000);
        controller.resume();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must target ParentActivity with exactly CLEAR_TOP and NEW_TASK, and the
        // process must be killed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backDoesNothing() {
        Fragment splash = TestApp.screen(activity);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertSame(splash, TestApp.screen(activity));
    }

    /** The system destroys and recreates the activity (controller.recreate() needs a running choreographer). */
    @Test
    public void theMenuAndItsPageSurviveRecreation() throws Exception {
        TestApp.openMenu(activity);
        TestApp.swipeLeft(activity);
        Bundle state = new Bundle();
        // The teardown runs step by step (save, pause, stop, destroy), and a new controller is
        // built from the same saved bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        ParentActivity again = TestApp.controller().create(state).start().restoreInstanceState(state)
                .postCreate(state).resume().visible().get();
        TestApp.advance(400);
        Fragment menu = TestApp.screen(again);
        assertTrue(menu instanceof WholePieceFragment);
        assertEquals(1, TestApp.field(menu, HorizontalScrollViewPaging.class).getCurrentpage());
        // The start count stored in prefs is 2 after the second creation.
        assertEquals(2, TestApp.prefs(again).getInt("nrOfTimesStarted", 0));
    }
}
