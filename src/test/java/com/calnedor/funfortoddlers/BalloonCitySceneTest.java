/*
 * Drives the city balloon reward scene inside a Robolectric app: solving the puzzle, popping
 * balloons, and leaving through the back and menu buttons. Private scene state is read through
 * TestApp.field. Time moves through TestApp.advance and TestApp.until. ScreenUtils' static random
 * can be replaced so that a supplied function chooses the balloon layout. freshRandom sets that
 * field back to null after each test, so a stub does not carry over to later tests.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class BalloonCitySceneTest {
    @After
    public void freshRandom() {
        // The field is static and outlives a single test, so a stub installed by
        // openAfterTheFirstReward must be removed here.
        ReflectionHelpers.setStaticField(ScreenUtils.class, "random", null);
    }

    private static ParentActivity open() {
        return TestApp.openPuzzle(Screen.PUZZLE_9, 500);
    }

    /** Opens the city puzzle for a later reward, whose balloon layout comes from pick. */
    private static ParentActivity openAfterTheFirstReward(IntUnaryOperator pick) {
        ParentActivity activity = TestApp.launch();
        TestApp.advance(1000);
        AppPrefs.clearFirstReward(activity);
        // Every nextInt(bound) returns pick(bound). For example, bound -> 1 % bound yields 1 for
        // any bound above 1, and 0 when bound is 1. bound -> bound - 1 always yields the last
        // choice.
        ReflectionHelpers.setStaticField(ScreenUtils.class, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return pick.applyAsInt(bound);
            }
        });
        activity.showScreen(Screen.PUZZLE_9, 1);
        TestApp.advance(500);
        return activity;
    }

    @Test
    public void poppedAppleBalloonFliesAlongACurveToTheBottomAndThenTurnsTheSky() throws Exception {
        // With every random pick at 1, the balloon at index 7 is the apple, as the assertion below
        // checks.
        ParentActivity activity = openAfterTheFirstReward(bound -> 1 % bound);
        BalloonCityScene scene = (BalloonCityScene) TestApp.screen(activity);
        assertEquals(12, TestApp.solve(activity));
        assertEquals(12, TestApp.field(scene, "placedCount"));
        TestApp.advance(1000);
        // The same AtomicInteger object stays shared with the scene, so later get() calls see the
        // pops made during the run.
        AtomicInteger remaining = (AtomicInteger) TestApp.field(scene, "balloonsRemaining");
        assertEquals(26, remaining.get());

        BalloonView apple = ((BalloonView[]) TestApp.field(scene, "balloons"))[7];
        assertEquals(BalloonType.BALLOON_CITY_APPLE, apple.balloonType);
        // Waits up to 30000 ms of advanced time for the apple to be fully on screen, so the tap
        // below lands on it.
        assertTrue(TestApp.until(() -> apple.getY() + apple.getHeight() <= ScreenUtils.screenHeight, 30000));
        View layer = scene.createView();
        Drawable sky = layer.getBackground();
        // Samples the apple's y every 16 ms for 500 ms and keeps the smallest value. That value is
        // the highest point of the flight, which the curve check below uses.
        float y0 = apple.getY();
        float top = y0;
        TestApp.tap(activity, apple);
        for (int t = 0; t < 500; t += 16) {
            TestApp.advance(16);
            top = Math.min(top, apple.getY());
        }
        // Partway through the flight, the layer still has the original sky drawable.
        assertSame(sky, layer.getBackground());
        TestApp.advance(600);
        // Expected resting point. The right edge sits at the screen's centre, and 15% of the
        // height hangs below the bottom. For example, with a 1080 px wide screen and a 100 px wide
        // balloon, endX is 540 - 100 = 440.
        float endX = ScreenUtils.screenWidth / 2f - apple.getLayoutParams().width;
        float endY = ScreenUtils.screenHeight - apple.getLayoutParams().height * 0.85f;
        assertEquals(endX, apple.getX(), 0.5f);
        assertEquals(endY, apple.getY(), 0.5f);
        // The highest point must be more than 20 px above both the start and the end. This shows
        // the path bulged upward instead of going straight.
        assertTrue(top < Math.min(y0, endY) - 20);
        assertEquals(-250f, apple.getRotation(), 0.01f);
        assertEquals(1.28f, apple.getScaleX(), 0.001f);
        // After the flight, the sky background has been replaced with a different drawable.
        assertNotSame(sky, layer.getBackground());
        TestApp.advance(400);
        assertEquals(0f, apple.getAlpha(), 0f);

        // Waits up to 90000 ms for the back button to appear. By then the remaining counter must
        // have reached 0.
        assertTrue(TestApp.until(() -> TestApp.field(scene, "backButton") != null, 90000));
        assertEquals(0, remaining.get());
        TestApp.advance(1100);
        TestApp.tap(activity, (View) TestApp.field(scene, "backButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }

    @Test
    public void theFifthLayoutsMultiBalloonSpawnsBalloonsThatPopToo() throws Exception {
        // Picking the last option every time gives the layout whose balloon at index 18 is the
        // multi balloon.
        ParentActivity activity = openAfterTheFirstReward(bound -> bound - 1);
        BalloonCityScene scene = (BalloonCityScene) TestApp.screen(activity);
        TestApp.solve(activity);
        TestApp.advance(1000);
        List<BalloonView> layout = Arrays.asList((BalloonView[]) TestApp.field(scene, "balloons"));
        BalloonView multi = layout.get(18);
        assertEquals(BalloonType.BALLOON_CITY_MULTI, multi.balloonType);
        assertTrue(TestApp.until(() -> multi.getY() + multi.getHeight() <= ScreenUtils.screenHeight, 30000));
        TestApp.tap(activity, multi);
        TestApp.advance(100);

        ViewGroup layer = (ViewGroup) TestApp.field(scene, "puzzleLayer");
        BalloonView spawned = null;
        // A spawned balloon is a BalloonView child that is not part of the original layout and has
        // the orange no-rope type. If several match, the last one wins.
        for (int i = 0; i < layer.getChildCount(); i++) {
            View v = layer.getChildAt(i);
            if (v instanceof BalloonView && !layout.contains(v)
                    && ((BalloonView) v).balloonType == BalloonType.BALLOON_NOROPE_ORANGE) {
                spawned = (BalloonView) v;
            }
        }
        assertEquals(1f, spawned.getAlpha(), 0f);
        TestApp.tap(activity, spawned);
        // The pop hides the spawned balloon at once, with no time advanced.
        assertEquals(0f, spawned.getAlpha(), 0f);
    }

    @Test
    public void menuButtonLeavesThePuzzle() throws Exception {
        ParentActivity activity = open();
        TestApp.tap(activity, (View) TestApp.field(TestApp.screen(activity), "menuButton"));
        TestApp.advance(500);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
    }
}
