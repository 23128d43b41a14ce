/*
 * Launches the app with preset preferences to check the rate prompt on the splash screen. A buyer
 * whose purchase was three days ago, with nine recorded starts, sees the prompt, and showing it
 * raises nrOfReviewShowed to 1. Tapping the rate button records hasreviewed, hides the layout and
 * starts a view intent for the app's store page. Without a purchase, twenty starts show nothing.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void aLongTimeBuyerIsAskedAndATapRecordsItAndOpensTheStorePage() {
        TestApp.presetPrefs().putBoolean("purchase", true).putLong("purchaseDate", new Date().getTime() - 3 * DAY)
                .putInt("nrOfTimesStarted", 9).commit();
        ParentActivity activity = TestApp.launch();
        SharedPreferences prefs = TestApp.prefs(activity);
        View rateLayout = activity.findViewById(R.id.splash_rate_layout);
        assertEquals(1, prefs.getInt("nrOfReviewShowed", 0));
        assertEquals(View.VISIBLE, rateLayout.getVisibility());

        TestApp.advance(4000);
        TestApp.tap(activity, activity.findViewById(R.id.splash_rate_button));
        assertTrue(prefs.getBoolean("hasreviewed", false));
        assertEquals(View.GONE, rateLayout.getVisibility());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.calnedor.funfortoddlers"), store.getData());
    }

    @Test
    public void noPromptForSomeoneWhoNeverBought() {
        // Only the start count is preset; with no purchase key the prompt stays hidden and its
        // shown counter stays 0.
        TestApp.presetPrefs().putInt("nrOfTimesStarted", 20).commit();
        ParentActivity activity = TestApp.launch();
        assertEquals(0, TestApp.prefs(activity).getInt("nrOfReviewShowed", 0));
        assertFalse(activity.findViewById(R.id.splash_rate_layout).isShown());
    }
}
