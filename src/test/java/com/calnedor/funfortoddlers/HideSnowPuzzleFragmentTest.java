/*
 * Plays Screen.PUZZLE_12 from solve to the next round in one test. After 14 placements, tapping a
 * placed piece must play exactly one sound, counted by the sound player's idCounter, and every
 * hiding outline must be transparent. The five hidden aliens are then tapped out. After a wait,
 * each alien has stopped updating, its balloon (picked by colorIndex) is opaque and above the top
 * edge, foundAnimals is empty, and the hidden list refills to five without input. The lists read
 * here are the game's own live lists, so their sizes change under the test.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HideSnowPuzzleFragmentTest {
    @Test
    public void foundAliensLandWithTheirBalloonsAndTheNextRoundStartsByItself() throws Exception {
        ParentActivity activity = TestApp.openPuzzle(Screen.PUZZLE_12, 500);
        HideSnowPuzzleFragment puzzle = (HideSnowPuzzleFragment) TestApp.screen(activity);

        assertEquals(14, TestApp.solve(activity));
        List<View> placed = (List<View>) TestApp.field(puzzle, "placedPieces");
        assertEquals(14, placed.size());
        AtomicInteger plays = (AtomicInteger) TestApp.field(puzzle.soundPlayer, "idCounter");
        int played = plays.get();
        // idCounter grows by one for each play, so the count proves that one tap played exactly
        // one sound.
        TestApp.tap(activity, placed.get(1));
        assertEquals(played + 1, plays.get());
        for (View outline : (List<View>) TestApp.field(puzzle, "hidingViews")) {
            assertEquals(0f, outline.getAlpha(), 0f);
        }
        TestApp.advance(8000);
        List<AlienView> hidden = (List<AlienView>) TestApp.field(puzzle, "remainingAnimals");
        assertEquals(5, hidden.size());
        // Each find removes the head of the live list, so index 0 is always the next hidden alien;
        // the cap of five taps keeps a missed tap from looping forever.
        for (int taps = 0; taps < 5 && !hidden.isEmpty(); taps++) {
            TestApp.tap(activity, hidden.get(0));
            TestApp.advance(250);
        }
        assertTrue(hidden.isEmpty());

        TestApp.advance(14000);
        List<AlienView> aliens = (List<AlienView>) TestApp.field(puzzle, "animalList");
        View[] balloons = (View[]) TestApp.field(puzzle, "rewardBalloons");
        for (AlienView alien : aliens) {
            assertEquals(0, alien.updateCounter.get());
            View balloon = balloons[alien.colorIndex];
            assertEquals(1f, balloon.getAlpha(), 0f);
            // A bottom edge below y 0 means the balloon has left through the top of the screen.
            assertTrue(balloon.getY() + balloon.getHeight() < 0);
        }
        assertTrue(((List<?>) TestApp.field(puzzle, "foundAnimals")).isEmpty());

        TestApp.advance(6000);
        // The same live list refilling to five shows that the next round started by itself.
        assertEquals(5, hidden.size());

        TestApp.tap(activity, (View) TestApp.field(puzzle, "menuButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
