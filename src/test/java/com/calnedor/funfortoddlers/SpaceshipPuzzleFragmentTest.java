/*
 * Solves PUZZLE_8 with ten drops and follows the spaceship reward. The ship is fully shown after
 * 2000, and a tap on it reveals the first monster. Tapping that monster raises monsterCount from 1
 * to 2 within 1500. Later the curtain appears, attached to the fragment's root view, and the
 * screen switches to WholePieceFragment. Here exitView is the exit control rather than a menu
 * button.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SpaceshipPuzzleFragmentTest {
    private static ParentActivity open() {
        return TestApp.openPuzzle(Screen.PUZZLE_8, 500);
    }

    @Test
    public void solvedPuzzleBringsTheShipWhoseAliensMultiplyUntilTheCurtainLeaves() throws Exception {
        ParentActivity activity = open();
        SpaceshipPuzzleFragment puzzle = (SpaceshipPuzzleFragment) TestApp.screen(activity);
        assertEquals(10, TestApp.solve(activity));
        assertEquals(10, TestApp.field(puzzle, "droppedCount"));

        View ship = (View) TestApp.field(puzzle, "spaceship");
        TestApp.advance(2000);
        assertEquals(1f, ship.getAlpha(), 0f);
        View first = (View) TestApp.field(puzzle, "firstMonster");
        assertEquals(0f, first.getAlpha(), 0f);
        TestApp.tap(activity, ship);
        assertEquals(1f, first.getAlpha(), 0f);

        TestApp.advance(1000);
        AtomicInteger aliens = (AtomicInteger) TestApp.field(puzzle, "monsterCount");
        // Before the monster is tapped, monsterCount already counts the revealed first monster.
        assertEquals(1, aliens.get());
        TestApp.tap(activity, first);
        TestApp.advance(1500);
        assertEquals(2, aliens.get());

        assertTrue(TestApp.until(() -> TestApp.field(puzzle, "curtain") != null, 60000));
        // assertSame against createView() expects that method to return the root view the curtain
        // was added to.
        assertSame(puzzle.createView(), ((View) TestApp.field(puzzle, "curtain")).getParent());
        assertTrue(TestApp.until(() -> TestApp.screen(activity) instanceof WholePieceFragment, 20000));
    }

    @Test
    public void exitButtonLeavesThePuzzle() throws Exception {
        ParentActivity activity = open();
        TestApp.tap(activity, (View) TestApp.field(TestApp.screen(activity), "exitView"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
