/*
 * Plays the vehicle balloon puzzle through. It solves it, checks that the outlines are hidden and
 * the balloons are shown a second later, pops the ambulance balloon, and leaves through the
 * preview view. The first-reward flag is expected to be false already when the puzzle opens.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BalloonPuzzleFragment2Test {
    @Test
    public void solvedPuzzleShowsVehicleBalloonsAndThePreviewButtonLeaves() throws Exception {
        ParentActivity activity = TestApp.openPuzzle(Screen.PUZZLE_13, 500);
        BalloonPuzzleFragment2 puzzle = (BalloonPuzzleFragment2) TestApp.screen(activity);
        assertFalse(AppPrefs.isFirstReward(activity));

        assertEquals(10, TestApp.solve(activity));
        assertEquals(10, ((List<?>) TestApp.field(puzzle, "droppedViews")).size());
        // Right after solving, every piece outline is fully transparent.
        for (View outline : (List<View>) TestApp.field(puzzle, "balloonViews")) {
            assertEquals(0f, outline.getAlpha(), 0f);
        }
        TestApp.advance(1000);
        for (View balloon : (View[]) TestApp.field(puzzle, "balloons")) {
            assertEquals(1f, balloon.getAlpha(), 0f);
        }
        AtomicInteger remaining = (AtomicInteger) TestApp.field(puzzle, "remainingBalloons");
        // The count is taken before the tap, so the pop is checked as a decrease by one rather
        // than against a fixed number.
        int before = remaining.get();
        BalloonFactory.BalloonView ambulance = ((BalloonFactory.BalloonView[]) TestApp.field(puzzle, "staticBalloons"))[4];
        TestApp.tap(activity, ambulance);
        assertEquals(before - 1, remaining.get());
        // After the pop, the ambulance's current model starts with the balloon_ambulance0 frame,
        // and its splash animation is attached to a parent.
        assertEquals(R.drawable.balloon_ambulance0, ambulance.getCurrentModel().getFrameIds()[0]);
        assertTrue(ambulance.getSplashAnimation().getParent() != null);

        TestApp.tap(activity, (View) TestApp.field(puzzle, "previewView"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
