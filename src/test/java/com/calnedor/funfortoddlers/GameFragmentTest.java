/*
 * Drives the horse-ride game under Robolectric. Each test opens Screen.PUZZLE_2 in a freshly
 * set-up ParentActivity, places all eight pieces through TestApp.solve, and waits until the game's
 * stateTracker reports that it is running. GameFragment's private state is read by field name
 * through TestApp.field, so renaming stateTracker, neighSound, placedViews, animals or the button
 * fields breaks these tests. The checks cover the ride buttons, the neigh loop's rate and play
 * state across pause, resume and leaving, the animal picker with its staggered calls, and the
 * sounds of the obstacle jump.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {
    private ActivityController<ParentActivity> controller;
    private ParentActivity activity;
    private GameFragment game;
    private TestApp.Sounds sounds;

    /**
     * setup() takes the activity to resumed. Each advance gives queued work time to run, and the
     * screen is cast to GameFragment only after the second one, so PUZZLE_2 must be showing by
     * then.
     */
    private void open() {
        controller = TestApp.controller().setup();
        activity = controller.get();
        TestApp.advance(1100);
        activity.showScreen(Screen.PUZZLE_2, 1);
        TestApp.advance(100);
        game = (GameFragment) TestApp.screen(activity);
        sounds = new TestApp.Sounds();
    }

    private void ride() throws Exception {
        open();
        // The solve must place exactly 8 pieces. until polls the running AtomicBoolean of
        // stateTracker for up to 10000 and fails the test if it never turns true.
        assertEquals(8, TestApp.solve(activity));
        assertTrue(TestApp.until(() -> ((AtomicBoolean) TestApp.field(TestApp.field(game, "stateTracker"), "running")).get(), 10000));
    }

    private View view(String field) throws Exception {
        return (View) TestApp.field(game, field);
    }

    private float neighRate() throws Exception {
        // The rate is kept as a boxed Float on the neighSound helper, hence the cast.
        return (Float) TestApp.field(TestApp.field(game, "neighSound"), "rate");
    }

    @Test
    public void solvingStartsTheHorseRideWithItsButtonsAndNeighLoop() throws Exception {
        ride();
        // Once the ride starts, the side panel and every placed puzzle piece must be detached from
        // the view tree.
        assertNull(view("sidePanel").getParent());
        for (Object placed : (List<?>) TestApp.field(game, "placedViews")) {
            assertNull(((View) placed).getParent());
        }
        for (String button : new String[]{"speedButton", "barnButton", "barkButton", "obstacleButton"}) {
            // The button name is the assertion message, so a failure names the button that is not
            // fully opaque.
            assertEquals(button, 1f, view(button).getAlpha(), 0f);
        }
        assertEquals(1, sounds.count(R.raw.a038831464_caribbean_kids_party));
        // The neigh loop's AudioTrack is read from the helper so its real play state can be
        // checked.
        AudioTrack neigh = (AudioTrack) TestApp.field(TestApp.field(game, "neighSound"), "audioTrack");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, neigh.getPlayState());

        // Pausing the activity pauses the loop, and resuming plays it again after an advance;
        // leaving for the menu must stop it.
        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, neigh.getPlayState());
        controller.resume();
        TestApp.advance(100);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, neigh.getPlayState());

        TestApp.tap(activity, view("puzzlesMenuButton"));
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, neigh.getPlayState());
    }

    @Test
    public void speedBoostsOncePerTapAndRepeatsWhileHeld() throws Exception {
        ride();
        // Worked numbers: the ride starts at 0.9, and one tap adds 0.05 to reach 0.95. Holding
        // then adds three more boost sounds (4 in total), and the rate reaches 0.9 + 4 × 0.05 =
        // 1.1.
        assertEquals(0.9f, neighRate(), 1e-4f);
        TestApp.tap(activity, view("speedButton"));
        assertEquals(1, sounds.count(R.raw.a008910410_animal_horse_gas2));
        assertEquals(0.95f, neighRate(), 1e-4f);

        View speed = view("speedButton");
        int[] at = new int[2];
        speed.getLocationOnScreen(at);
        // Raw down and up events at the button's on-screen centre, held across an advance of 1000,
        // exercise the repeat-while-held path rather than a single click.
        TestApp.touch(activity, MotionEvent.ACTION_DOWN, at[0] + speed.getWidth() / 2f, at[1] + speed.getHeight() / 2f);
        TestApp.advance(1000);
        TestApp.touch(activity, MotionEvent.ACTION_UP, at[0] + speed.getWidth() / 2f, at[1] + speed.getHeight() / 2f);
        TestApp.advance(1000);
        assertEquals(4, sounds.count(R.raw.a008910410_animal_horse_gas2));
        assertEquals(1.1f, neighRate(), 1e-4f);
    }

    @Test
    public void theBarnBringsAnAnimalPickerAndBarkCallsEveryAnimal() throws Exception {
        ride();
        TestApp.tap(activity, view("barnButton"));
        // The picker layer may take up to 15000 to appear and is null until then.
        assertTrue(TestApp.until(() -> TestApp.field(game, "animalPickerLayer") != null, 15000));
        List<?> buttons = (List<?>) TestApp.field(game, "pickerButtons");
        assertEquals(6, buttons.size());
        // The first of the six picker buttons adds a dog (animalType 2) as the second animal,
        // directly under the game's root view, and removes the picker layer.
        TestApp.tap(activity, (View) buttons.get(0));
        List<?> animals = (List<?>) TestApp.field(game, "animals");
        assertEquals(2, animals.size());
        AnimalView2 dog = (AnimalView2) animals.get(1);
        assertEquals(2, dog.animalType);
        assertSame(game.createView(), dog.getParent());
        assertNull(TestApp.field(game, "animalPickerLayer"));
        TestApp.advance(800);

        // Baselines are taken before the bark so that earlier calls don't count.
        int horse = sounds.count(R.raw.a008700295_horse);
        int barks = sounds.count(R.raw.dog_bark);
        TestApp.tap(activity, view("barkButton"));
        TestApp.advance(300);
        // The calls are staggered: after 300 only the horse has called, and the dog's bark follows
        // within the next 200.
        assertEquals(horse + 1, sounds.count(R.raw.a008700295_horse));
        assertEquals(barks, sounds.count(R.raw.dog_bark));
        TestApp.advance(200);
        assertEquals(barks + 1, sounds.count(R.raw.dog_bark));
    }

    @Test
    public void anObstacleMakesTheHorseJumpOverIt() throws Exception {
        ride();
        TestApp.tap(activity, view("obstacleButton"));
        // A jump plays its start sound and then its landing sound, each exactly once, with up to
        // 20000 allowed for each.
        assertTrue(TestApp.until(() -> sounds.count(R.raw.a021485081_slide_up) == 1, 20000));
        assertTrue(TestApp.until(() -> sounds.count(R.raw.chicken_landing) == 1, 20000));
    }
}
