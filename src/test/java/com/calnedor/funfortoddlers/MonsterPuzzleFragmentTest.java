/*
 * Plays Screen.PUZZLE_3. After 7 placements, the monster and the three pots are tapped wherever
 * they show until poppedCount reaches 8; the 120000 limit allows many polls because the monster
 * moves between them. After that, eight find sounds must have played, a curtain is added to the
 * root and slides to y 0 at full alpha, and the screen returns to the menu by itself. The second
 * test checks that the menu button leaves at once.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MonsterPuzzleFragmentTest {
    private ParentActivity activity;
    private MonsterPuzzleFragment puzzle;
    private TestApp.Sounds sounds;

    private void open() {
        activity = TestApp.openPuzzle(Screen.PUZZLE_3, 100);
        puzzle = (MonsterPuzzleFragment) TestApp.screen(activity);
        sounds = new TestApp.Sounds();
    }

    /**
     * poppedCount is the game's live AtomicInteger, read on every poll.
     */
    private int caught() throws Exception {
        return ((AtomicInteger) TestApp.field(puzzle, "poppedCount")).get();
    }

    /** Taps the monster and each pot where they show, as a toddler hunting for the monster would. */
    private void tapMonsterAndPots() throws Exception {
        for (String name : new String[]{"monsterView", "utensilZero", "utensilOne", "utensilTwo"}) {
            View v = (View) TestApp.field(puzzle, name);
            Rect r = new Rect();
            // A view is tapped only if it exists, is not fully transparent and is at least partly
            // on screen; the tap goes through the activity at the rect centre, so normal
            // hit-testing decides what receives it.
            if (v != null && v.getAlpha() > 0 && v.getGlobalVisibleRect(r)) {
                TestApp.tap(activity, r.exactCenterX(), r.exactCenterY());
            }
        }
    }

    @Test
    public void eightCatchesBringTheDancerAndTheCurtainThenTheMenu() throws Exception {
        open();
        assertEquals(7, TestApp.solve(activity));
        assertTrue(TestApp.until(() -> {
            tapMonsterAndPots();
            return caught() == 8;
        }, 120000));
        // One pling for each catch.
        assertEquals(8, sounds.count(R.raw.bees_foundbee_pling));
        // curtainView stays null until the celebration creates it.
        assertTrue(TestApp.until(() -> TestApp.field(puzzle, "curtainView") != null, 3000));
        View curtain = (View) TestApp.field(puzzle, "curtainView");
        assertSame(puzzle.createView(), curtain.getParent());
        // The curtain must finish sliding down and fading in before the screen returns to the
        // menu.
        assertTrue(TestApp.until(() -> curtain.getY() == 0 && curtain.getAlpha() == 1, 30000));
        assertTrue(TestApp.until(() -> TestApp.screen(activity) instanceof WholePieceFragment, 10000));
    }

    @Test
    public void theMenuButtonLeavesAtOnce() throws Exception {
        open();
        TestApp.tap(activity, (View) TestApp.field(puzzle, "menuButton"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
