/*
 * Plays PUZZLE_5 from solve to exit. The snowball fades in, and a tap removes it and plays the sun
 * sound once. A tap on an awake monster adds exactly one more to activeMonsters. Later come a
 * single long success sound, a curtain at y 0 and full alpha, and the switch to
 * WholePieceFragment. Each test calls open(), which rebuilds the activity, puzzle and sounds
 * fields, so no state carries over between tests.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFragment4Test {
    private ParentActivity activity;
    private PuzzleFragment4 puzzle;
    private TestApp.Sounds sounds;

    private void open() {
        activity = TestApp.openPuzzle(Screen.PUZZLE_5, 100);
        puzzle = (PuzzleFragment4) TestApp.screen(activity);
        sounds = new TestApp.Sounds();
    }

    private List<?> monsters() throws Exception {
        return (List<?>) TestApp.field(puzzle, "activeMonsters");
    }

    @Test
    public void theSnowballWakesTheMonstersATapHatchesOneAndTheyLeaveForTheCurtain() throws Exception {
        open();
        assertEquals(10, TestApp.solve(activity));
        View snowball = (View) TestApp.field(puzzle, "snowball");
        assertTrue(TestApp.until(() -> snowball.getAlpha() == 1, 10000));
        TestApp.advance(100);
        TestApp.tap(activity, snowball);
        assertNull(snowball.getParent());
        assertEquals(1, sounds.count(R.raw.a039945675_fun_sun));

        // The monster count is taken after the snowball tap and before the 500 pause, and it
        // serves as the baseline: one tap on the first monster must raise it by exactly one within
        // 5000.
        int awake = monsters().size();
        TestApp.advance(500);
        TestApp.tap(activity, (View) monsters().get(0));
        assertTrue(TestApp.until(() -> monsters().size() == awake + 1, 5000));

        assertTrue(TestApp.until(() -> sounds.count(R.raw.success_heavy_long) == 1, 80000));
        View curtain = (View) TestApp.field(puzzle, "curtain");
        assertTrue(TestApp.until(() -> curtain.getY() == 0 && curtain.getAlpha() == 1, 5000));
        assertTrue(TestApp.until(() -> TestApp.screen(activity) instanceof WholePieceFragment, 10000));
    }

    @Test
    public void theMenuButtonLeavesAtOnce() throws Exception {
        open();
        TestApp.tap(activity, (View) TestApp.field(puzzle, "menuButton"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
