/*
 * Solves the plane puzzle as a first reward and follows what comes after. Seven pieces are placed
 * and their outlines hidden, and the first-reward flag clears within a second. The planes sit in
 * the drag layer and move right, a tapped plane drops a Critter, and the exit button returns to
 * WholePieceFragment.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalloonPuzzleFragmentTest {
    @Test
    public void solvedPuzzleFliesPlanesThatDropParachutersAndTheExitButtonLeaves() throws Exception {
        ParentActivity activity = TestApp.openPuzzle(Screen.PUZZLE_11, 500);
        BalloonPuzzleFragment puzzle = (BalloonPuzzleFragment) TestApp.screen(activity);
        // This is still the first reward when the puzzle opens. Solving clears the flag, as
        // checked after the advance.
        assertTrue(AppPrefs.isFirstReward(activity));

        assertEquals(7, TestApp.solve(activity));
        assertEquals(7, ((List<?>) TestApp.field(puzzle, "placedPieces")).size());
        for (View outline : (List<View>) TestApp.field(puzzle, "pieceViews")) {
            assertEquals(0f, outline.getAlpha(), 0f);
        }
        TestApp.advance(1000);
        assertFalse(AppPrefs.isFirstReward(activity));
        View[] holders = (View[]) TestApp.field(puzzle, "magicStarHolders");
        ViewGroup layer = puzzle.dragLayer;
        for (View holder : holders) {
            assertSame(layer, holder.getParent());
        }
        View plane = holders[0];
        float x = plane.getX();
        TestApp.advance(500);
        // Comparing x before and after 500 ms shows that the plane moves right.
        assertTrue(plane.getX() > x);

        TestApp.tap(activity, plane);
        // The dropped Critter is inserted directly above the plane, at the next child index of the
        // same layer.
        assertTrue(layer.getChildAt(layer.indexOfChild(plane) + 1) instanceof Critter);

        TestApp.tap(activity, puzzle.exitButton);
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
