/*
 * Solves PUZZLE_14 with eight drops, then expects every piece outline at zero alpha and, after
 * 3000, the treasure box fully shown. Tapping the box attaches the open-treasure image and, within
 * 500, shows every creature in dinos at full alpha. puzzleButton returns to WholePieceFragment.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFragment5Test {
    @Test
    public void solvedPuzzleShowsATreasureThatReleasesSeaCreaturesAndTheMenuButtonLeaves() throws Exception {
        ParentActivity activity = TestApp.openPuzzle(Screen.PUZZLE_14, 500);
        PuzzleFragment5 puzzle = (PuzzleFragment5) TestApp.screen(activity);

        assertEquals(8, TestApp.solve(activity));
        assertEquals(8, ((List<?>) TestApp.field(puzzle, "droppedViews")).size());
        // Each outline in pieceViews must be fully transparent straight after the last drop,
        // before any time is advanced.
        for (View outline : (List<View>) TestApp.field(puzzle, "pieceViews")) {
            assertEquals(0f, outline.getAlpha(), 0f);
        }
        TestApp.advance(3000);
        View box = (View) TestApp.field(puzzle, "treasureBox");
        assertEquals(1f, box.getAlpha(), 0f);

        TestApp.tap(activity, box);
        TestApp.advance(500);
        assertTrue(((View) TestApp.field(puzzle, "openTreasureImage")).getParent() != null);
        for (Fish fish : (List<Fish>) TestApp.field(puzzle, "dinos")) {
            assertEquals(1f, fish.getAlpha(), 0f);
        }

        TestApp.tap(activity, (View) TestApp.field(puzzle, "puzzleButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
