/*
 * Drives the PUZZLE_15 screen through a full solve and checks the reward. After the solve, every
 * outline has zero alpha, and after a further second every balloon is at full alpha. Tapping the
 * fourth star balloon lowers the shared remaining count by one and attaches that balloon's splash.
 * The menu button then returns to WholePieceFragment. Private fields are read by name through
 * TestApp.field, so renaming them in Puzzle15Screen breaks this test.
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
public class Puzzle15ScreenTest {
    @Test
    public void solvedPuzzleShowsMusicBalloonsAndTheMenuButtonLeaves() throws Exception {
        ParentActivity activity = TestApp.openPuzzle(Screen.PUZZLE_15, 500);
        Puzzle15Screen puzzle = (Puzzle15Screen) TestApp.screen(activity);
        // This test covers the later reward: isFirstReward must already be false once the puzzle
        // opens.
        assertFalse(AppPrefs.isFirstReward(activity));

        assertEquals(10, TestApp.solve(activity));
        assertEquals(10, ((List<?>) TestApp.field(puzzle, "placedViews")).size());
        for (View outline : (List<View>) TestApp.field(puzzle, "spawnedViews")) {
            assertEquals(0f, outline.getAlpha(), 0f);
        }
        TestApp.advance(1000);
        for (View balloon : (View[]) TestApp.field(puzzle, "balloons")) {
            assertEquals(1f, balloon.getAlpha(), 0f);
        }
        AtomicInteger remaining = (AtomicInteger) TestApp.field(puzzle, "remainingBalloons");
        int before = remaining.get();
        BalloonFactory.BalloonView piano = ((BalloonFactory.BalloonView[]) TestApp.field(puzzle, "starBalloons"))[3];
        TestApp.tap(activity, piano);
        assertEquals(before - 1, remaining.get());
        assertTrue(piano.getSplashAnimation().getParent() != null);

        TestApp.tap(activity, (View) TestApp.field(puzzle, "menuButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
