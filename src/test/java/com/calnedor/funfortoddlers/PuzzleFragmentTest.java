/*
 * Covers the first puzzle screen. Solving its five pieces brings balloons and then a back button,
 * and tapping a placed piece replays its sound. The tutorial tint stays on the first outline until
 * the first pick-up, and the balloon count follows the first reward having been used. The menu
 * button leaves at once. Each test calls open() for a fresh activity, and view() and item() read
 * private fields of the fragment by name.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import com.draglogic.DragItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFragmentTest {
    private ParentActivity activity;
    private PuzzleFragment puzzle;

    private void open() {
        activity = TestApp.openPuzzle(Screen.PUZZLE, 100);
        puzzle = (PuzzleFragment) TestApp.screen(activity);
    }

    private View view(String field) throws Exception {
        return (View) TestApp.field(puzzle, field);
    }

    private Object item(String listField, int index) throws Exception {
        return ((List<?>) TestApp.field(puzzle, listField)).get(index);
    }

    @Test
    public void solvingBringsBalloonsToPopAndThenABackButtonToTheMenu() throws Exception {
        open();
        assertEquals(5, TestApp.solve(activity));
        TestApp.advance(1000);
        assertNull(view("backgroundView").getParent());
        BalloonFactory.BalloonView[] pops = (BalloonFactory.BalloonView[]) TestApp.field(puzzle, "popBalloons");
        for (BalloonFactory.BalloonView b : (BalloonFactory.BalloonView[]) TestApp.field(puzzle, "balloons")) {
            assertEquals(1f, b.getAlpha(), 0f);
        }
        // popBalloons is a separate array from balloons; only its first entry is checked, and that
        // entry is the one tapped next.
        assertEquals(1f, pops[0].getAlpha(), 0f);

        TestApp.tap(activity, pops[0]);
        assertEquals(0f, pops[0].getAlpha(), 0f);
        assertNotNull(pops[0].getSplashAnimation().getParent());

        assertTrue(TestApp.until(() -> TestApp.field(puzzle, "backButton") != null, 60000));
        TestApp.advance(1000);
        TestApp.tap(activity, view("backButton"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }

    @Test
    public void aPlacedPieceReplaysItsSoundWhenTapped() throws Exception {
        open();
        TestApp.Sounds sounds = new TestApp.Sounds();
        // dropNext is expected to return 0 for the first drop. That piece's sound, the first entry
        // of pieceSoundIds, must have played once after 100, and tapping the placed view plays it
        // a second time.
        assertEquals(0, TestApp.dropNext(activity));
        TestApp.advance(100);
        int sound = ((int[]) TestApp.field(puzzle, "pieceSoundIds"))[0];
        assertEquals(1, sounds.count(sound));
        TestApp.tap(activity, (View) item("placedViews", 0));
        assertEquals(2, sounds.count(sound));
    }

    @Test
    public void theHintTintsTheFirstOutlineUntilTheFirstPickUp() throws Exception {
        open();
        View outline = (View) item("spawnedViews", 0);
        // The expected hint is a translucent black SRC_ATOP filter, matched with equals against
        // the outline background's current filter.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(0x55000000, PorterDuff.Mode.SRC_ATOP);
        assertTrue(TestApp.until(() -> tint.equals(outline.getBackground().getColorFilter()), 10000));

        View piece = ((DragItem) item("dragBalloons", 0)).getViewReference().get();
        int[] at = new int[2];
        piece.getLocationOnScreen(at);
        // Touching the centre of the first drag piece counts as the first pick-up: before the
        // finger is lifted, it has already cleared the tutorial preference and played pickup_1.
        TestApp.touch(activity, MotionEvent.ACTION_DOWN, at[0] + piece.getWidth() / 2f, at[1] + piece.getHeight() / 2f);
        assertFalse(TestApp.prefs(activity).getBoolean("tutorial", true));
        assertTrue(shadowOf((SoundPool) TestApp.field(puzzle, "soundPool")).wasResourcePlayed(R.raw.pickup_1));
        TestApp.touch(activity, MotionEvent.ACTION_UP, at[0] + piece.getWidth() / 2f, at[1] + piece.getHeight() / 2f);

        // assertFalse on until means the tint must not return at any point in the 7000 window
        // after the pick-up.
        assertFalse(TestApp.until(() -> tint.equals(outline.getBackground().getColorFilter()), 7000));
    }

    @Test
    public void theFirstRewardEverUsesLayoutOne() throws Exception {
        open();
        // After open(), firstRewardEver is false, and with that the balloons array holds fifteen
        // entries.
        assertFalse(TestApp.prefs(activity).getBoolean("firstRewardEver", true));
        assertEquals(15, ((Object[]) TestApp.field(puzzle, "balloons")).length);
    }

    @Test
    public void theMenuButtonLeavesAtOnce() throws Exception {
        open();
        TestApp.tap(activity, view("menuButton"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
