/*
 * Launches the app under Robolectric via TestApp, which sets up the activity and runs the fake
 * clock for 100 ms. It then checks that the splash is showing, that the first-run prefs are
 * written with one start counted, and that ScreenUtils holds a nonzero landscape size.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void showsTheSplashAfterTheFirstLayoutAndCountsTheStart() {
        ParentActivity activity = TestApp.launch();
        assertTrue(TestApp.screen(activity) instanceof SplashFragment);
        SharedPreferences prefs = TestApp.prefs(activity);
        assertTrue(prefs.getBoolean("defaultValuesSet", false));
        assertEquals(1, prefs.getInt("nrOfTimesStarted", 0));
        assertTrue(ScreenUtils.screenWidth >= ScreenUtils.screenHeight && ScreenUtils.screenHeight > 0);
    }
}
