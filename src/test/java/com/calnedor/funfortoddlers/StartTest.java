package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void showsTheSplashAfterTheFirstLayoutAndCountsTheStart() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ParentActivity activity = Robolectric.buildActivity(ParentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FragID") instanceof SplashFragment);
        SharedPreferences prefs = activity.getSharedPreferences(
                "google" + activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("defaultValuesSet", false));
        assertEquals(1, prefs.getInt("nrOfTimesStarted", 0));
        assertTrue(ScreenUtils.screenWidth >= ScreenUtils.screenHeight && ScreenUtils.screenHeight > 0);
    }
}
