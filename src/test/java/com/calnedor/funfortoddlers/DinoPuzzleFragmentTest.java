/*
 * Solves the dinosaur puzzle and follows its reward. An egg appears, taps hatch it, the hatchling
 * shows, and a curtain later ends the scene and returns to WholePieceFragment. A fixed seed in
 * ScreenUtils' static random makes the run repeatable, and freshRandom clears that field after
 * each test.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DinoPuzzleFragmentTest {
    @After
    public void freshRandom() {
        ReflectionHelpers.setStaticField(ScreenUtils.class, "random", null);
    }

    /**
     * The dinos' schedule, speeds and angles come from a seeded Random, so every run sees the
     * same order of departures.
     */
    private static ParentActivity open() {
        ReflectionHelpers.setStaticField(ScreenUtils.class, "random", new Random(1));
        return TestApp.openPuzzle(Screen.PUZZLE_10, 500);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void solvedPuzzleLaysAnEggThatHatchesDinosUntilTheCurtainLeaves() throws Exception {
        ParentActivity activity = open();
        DinoPuzzleFragment puzzle = (DinoPuzzleFragment) TestApp.screen(activity);
        assertEquals(6, TestApp.solve(activity));
        assertEquals(6, TestApp.field(puzzle, "droppedCount"));

        View egg = (View) TestApp.field(puzzle, "eggView");
        TestApp.advance(2000);
        // Two seconds after solving, the egg is fully visible.
        assertEquals(1f, egg.getAlpha(), 0f);
        Dinosaur hatchling = ((List<Dinosaur>) TestApp.field(puzzle, "dinos")).get(0);
        // Three taps 300 ms apart are not enough to hatch the egg. After them the nest is still
        // null and the first dino is still transparent. The fourth tap adds the nest to the view
        // that createView returns and shows the hatchling.
        for (int i = 0; i < 3; i++) {
            TestApp.tap(activity, egg);
            TestApp.advance(300);
        }
        assertNull(TestApp.field(puzzle, "eggNest"));
        assertEquals(0f, hatchling.getAlpha(), 0f);
        TestApp.tap(activity, egg);
        View nest = (View) TestApp.field(puzzle, "eggNest");
        assertSame(puzzle.createView(), nest.getParent());
        assertEquals(1f, hatchling.getAlpha(), 0f);

        // Waits up to 120000 ms for the curtain, by which time the hatchling is marked hidden. It
        // then waits up to 20000 ms more for the screen change.
        assertTrue(TestApp.until(() -> TestApp.field(puzzle, "curtainView") != null, 120000));
        assertTrue(hatchling.hidden);
        assertTrue(TestApp.until(() -> TestApp.screen(activity) instanceof WholePieceFragment, 20000));
    }

    @Test
    public void menuButtonLeavesThePuzzle() throws Exception {
        ParentActivity activity = open();
        // In this puzzle, the field tapped as the menu button is named startButton.
        TestApp.tap(activity, (View) TestApp.field(TestApp.screen(activity), "startButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
