/*
 * Checks the PUZZLE_7 paint-balloon reward and the menu exit. After eight placements the
 * background is detached, fifteen balloons exist and pendingBalloonCount starts at 20. Tapping the
 * second stationary balloon hides it and lowers the counter to 19. Within 3000 that balloon is
 * shown again at a different layout width, so stationary balloons come back rather than leave. The
 * back button then appears with the counter at zero.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFragment2Test {
    private static ParentActivity open() {
        return TestApp.openPuzzle(Screen.PUZZLE_7, 500);
    }

    @Test
    public void solvedPuzzleTurnsIntoPaintBalloonsAndTheBackButtonFollowsTheLastOne() throws Exception {
        ParentActivity activity = open();
        PuzzleFragment2 puzzle = (PuzzleFragment2) TestApp.screen(activity);
        assertFalse(AppPrefs.isFirstReward(activity));

        assertEquals(8, TestApp.solve(activity));
        assertEquals(8, TestApp.field(puzzle, "placedCount"));
        TestApp.advance(1000);
        assertNull(((View) TestApp.field(puzzle, "backgroundView")).getParent());
        assertEquals(15, ((BalloonView[]) TestApp.field(puzzle, "balloons")).length);
        AtomicInteger pending = (AtomicInteger) TestApp.field(puzzle, "pendingBalloonCount");
        assertEquals(20, pending.get());

        BalloonView paint = ((BalloonView[]) TestApp.field(puzzle, "stationaryBalloons"))[1];
        // The width is captured before the tap so that assertNotEquals can later prove the balloon
        // was resized when it returned.
        int width = paint.getLayoutParams().width;
        TestApp.tap(activity, paint);
        assertEquals(0f, paint.getAlpha(), 0f);
        assertEquals(19, pending.get());
        assertTrue(TestApp.until(() -> paint.getAlpha() == 1f, 3000));
        assertNotEquals(width, paint.getLayoutParams().width);

        // Up to 90000 is allowed for the remaining balloons; a set backButton must coincide with a
        // zero counter.
        assertTrue(TestApp.until(() -> TestApp.field(puzzle, "backButton") != null, 90000));
        assertEquals(0, pending.get());
        TestApp.advance(1100);
        TestApp.tap(activity, (View) TestApp.field(puzzle, "backButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }

    @Test
    public void menuButtonLeavesThePuzzle() throws Exception {
        ParentActivity activity = open();
        TestApp.tap(activity, (View) TestApp.field(TestApp.screen(activity), "menuButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
