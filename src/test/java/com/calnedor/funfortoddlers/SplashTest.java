/*
 * Checks the splash screen. The play button ignores taps until the intro's sprite moves from 0 to
 * 1; after that a tap opens the menu and clears ScreenUtils.pending. At launch, the store's
 * ownership answer for the all-puzzles SKU overwrites the saved purchase flag. @After marks the
 * SKU as not owned again, so later tests start without it.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import billing.iab.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static final String SKU = "com.calnedor.funfortoddlers.allpuzzles";

    @After
    public void notOwned() {
        IabHelper.setOwnedForTest(SKU, false);
    }

    @Test
    public void playTakesTouchesAfterTheIntroFadeInAndOpensTheMenuOnItsFirstPage() throws Exception {
        ParentActivity activity = TestApp.launch();
        SplashFragment splash = (SplashFragment) TestApp.screen(activity);
        GameImageViewInterpolated intro = TestApp.field(splash, GameImageViewInterpolated.class);
        View play = activity.findViewById(R.id.splash_play_button);
        assertEquals(0, intro.getCurrentModel().spriteId);
        TestApp.tap(activity, play);
        assertSame(splash, TestApp.screen(activity));

        TestApp.advance(6000);
        assertEquals(1, intro.getCurrentModel().spriteId);
        // pending is set to a non-zero value just before the tap, so the assertion proves that
        // opening the menu resets it to 0.
        ScreenUtils.pending = 3;
        TestApp.tap(activity, play);
        assertTrue(TestApp.screen(activity) instanceof WholePieceFragment);
        assertEquals(0, ScreenUtils.pending);
    }

    @Test
    public void theStoresAnswerAtTheSplashSetsOrClearsThePurchase() {
        TestApp.presetPrefs().putBoolean("purchase", true).commit();
        // With the SKU not owned, launch removes a preset purchase; once it is owned, the next
        // launch stores the flag and a purchase date.
        SharedPreferences prefs = TestApp.prefs(TestApp.launch());
        assertFalse(prefs.contains("purchase"));

        IabHelper.setOwnedForTest(SKU, true);
        TestApp.launch();
        assertTrue(prefs.getBoolean("purchase", false));
        assertTrue(prefs.contains("purchaseDate"));
    }
}
