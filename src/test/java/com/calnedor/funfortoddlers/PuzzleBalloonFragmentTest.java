/*
 * Checks the PUZZLE_6 balloon reward and both ways out of the puzzle. After eight drops the
 * background is detached and fourteen balloon views exist, while pendingBalloonCount starts at 18,
 * so the counter covers more balloons than the array holds. Popping one visible balloon by touch
 * lowers the counter by one. The back button appears only once the counter has reached zero.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBalloonFragmentTest {
    private static ParentActivity open() {
        return TestApp.openPuzzle(Screen.PUZZLE_6, 500);
    }

    @Test
    public void solvedPuzzleTurnsIntoBalloonsAndTheBackButtonFollowsTheLastOne() throws Exception {
        ParentActivity activity = open();
        PuzzleBalloonFragment puzzle = (PuzzleBalloonFragment) TestApp.screen(activity);
        assertFalse(AppPrefs.isFirstReward(activity));

        assertEquals(8, TestApp.solve(activity));
        assertEquals(8, TestApp.field(puzzle, "droppedCount"));
        TestApp.advance(1000);
        assertNull(((View) TestApp.field(puzzle, "backgroundView")).getParent());
        BalloonView[] balloons = (BalloonView[]) TestApp.field(puzzle, "balloons");
        assertEquals(14, balloons.length);
        AtomicInteger pending = (AtomicInteger) TestApp.field(puzzle, "pendingBalloonCount");
        assertEquals(18, pending.get());

        BalloonView target = balloons[0];
        assertNull(target.poppedImages);
        // Waits up to 20000 for the first balloon's bottom edge to come within screenHeight, so
        // the touch aimed at its centre lands on screen.
        assertTrue(TestApp.until(() -> target.getY() + target.getHeight() <= ScreenUtils.screenHeight, 20000));
        int left = pending.get();
        float x = target.getX() + target.getWidth() / 2f, y = target.getY() + target.getHeight() / 2f;
        TestApp.touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // The pop takes effect on ACTION_DOWN: alpha drops to zero and the counter falls before
        // ACTION_UP is sent.
        assertEquals(0f, target.getAlpha(), 0f);
        assertEquals(left - 1, pending.get());
        TestApp.touch(activity, MotionEvent.ACTION_UP, x, y);

        // The long 90000 budget lets the remaining balloons finish; once backButton is set, the
        // counter is expected to be exactly zero.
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
