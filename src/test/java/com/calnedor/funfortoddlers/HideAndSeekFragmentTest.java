/*
 * Plays the hide-and-seek puzzle on Screen.PUZZLE_4. After 16 placements the test waits for six
 * hidden animals, taps them one at a time until none remain, and then checks the applause, the
 * shade fading in and out, and that a centre tap plays the countdown again and hides six new
 * animals. The menu test checks that tapping the backdrop leaves without delay.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HideAndSeekFragmentTest {
    private ParentActivity activity;
    private HideAndSeekFragment game;
    private TestApp.Sounds sounds;

    private void open() {
        activity = TestApp.openPuzzle(Screen.PUZZLE_4, 100);
        game = (HideAndSeekFragment) TestApp.screen(activity);
        sounds = new TestApp.Sounds();
    }

    /**
     * Returns a snapshot copy, or null before the game has created its list, so loops over it
     * don't see removals made by a tap.
     */
    private List<?> remaining() throws Exception {
        List<?> animals = (List<?>) TestApp.field(game, "remainingAnimals");
        return animals == null ? null : new ArrayList<>(animals);
    }

    /**
     * Taps the first hidden animal that shows on screen. The placeholder art is smaller than the real art, so a
     * spot high on a roof can leave an animal wholly above the screen; such an animal is touched directly.
     */
    private void tapAHiddenAnimal() throws Exception {
        List<?> hidden = remaining();
        if (hidden == null || hidden.isEmpty()) {
            return;
        }
        for (Object animal : hidden) {
            Rect r = new Rect();
            // getGlobalVisibleRect returns false when no part of the view is on screen, so only
            // visible animals are tapped through the activity's normal hit-testing.
            if (((View) animal).getGlobalVisibleRect(r)) {
                TestApp.tap(activity, r.exactCenterX(), r.exactCenterY());
                return;
            }
        }
        // Fallback: a down event sent straight to the first hidden animal, skipping hit-testing;
        // the event is recycled after dispatch.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        ((View) hidden.get(0)).dispatchTouchEvent(down);
        down.recycle();
        TestApp.advance(100);
    }

    @Test
    public void findingAllSixAnimalsCelebratesAndTheShadeStartsTheNextRound() throws Exception {
        open();
        assertEquals(16, TestApp.solve(activity));
        assertTrue(TestApp.until(() -> remaining() != null && remaining().size() == 6, 10000));
        // Each poll taps at most one animal, so six finds need at least six polls within the 10000
        // limit.
        assertTrue(TestApp.until(() -> {
            tapAHiddenAnimal();
            return remaining().isEmpty();
        }, 10000));

        assertTrue(TestApp.until(() -> sounds.count(R.raw.success_applauds) == 1, 5000));
        View shade = (View) TestApp.field(game, "shadeView");
        // The shade first reaches full alpha and only then starts to fade; one countdown has
        // played by that point.
        assertTrue(TestApp.until(() -> shade.getAlpha() == 1, 5000));
        assertTrue(TestApp.until(() -> shade.getAlpha() < 1, 20000));
        assertEquals(1, sounds.count(R.raw.peekabee_countdown_3));
        // A tap at screen centre plays a second countdown and starts a new round of six.
        TestApp.tap(activity, ScreenUtils.screenWidth / 2f, ScreenUtils.screenHeight / 2f);
        assertEquals(2, sounds.count(R.raw.peekabee_countdown_3));
        assertTrue(TestApp.until(() -> remaining().size() == 6, 5000));
    }

    @Test
    public void theMenuButtonLeavesAtOnce() throws Exception {
        open();
        TestApp.tap(activity, (View) TestApp.field(game, "backdropView"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
