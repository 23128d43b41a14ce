/*
 * Checks app rules that need no screen: the kill timer, the preference reset, purchase date
 * handling, the free puzzle set, the tutorial and first-reward flags, and the bounds of the rate
 * prompt. The timer's clock is moved by idling the main looper. The other tests read and write the
 * shared preferences returned by TestApp.prefs.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TestApp.prefs(context);

    /**
     * Runs the main looper's queued work for ms of simulated time, which is also the clock the
     * timer is measured against here.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void killTimerExpiresOnlyTwoSecondsAfterStartUntilReset() {
        KillAppTimer timer = new KillAppTimer();
        // Time that passes before start() never counts: 5000 idle ms leave the timer unexpired.
        // After start() it is still unexpired at 1999 and expires at exactly 2000.
        pass(5000);
        assertFalse(timer.isExpired());
        timer.start();
        pass(1999);
        assertFalse(timer.isExpired());
        pass(1);
        assertTrue(timer.isExpired());
        // reset() clears the expiry at once, with no time passing.
        timer.reset();
        assertFalse(timer.isExpired());
    }

    @Test
    public void resetWipesAllKeysOnlyOnFirstRunOrWhenForced() {
        prefs.edit().putBoolean("purchase", true).putInt("nrOfTimesStarted", 4).commit();
        // On a first run, before defaultValuesSet exists, the reset removes every key written
        // earlier and then sets defaultValuesSet. A second unforced call keeps the purchase, while
        // force=true wipes it again and sets the flag anew.
        AppPrefs.resetIfNeeded(context, false);
        assertFalse(prefs.contains("purchase"));
        assertFalse(prefs.contains("nrOfTimesStarted"));
        assertTrue(prefs.getBoolean("defaultValuesSet", false));

        prefs.edit().putBoolean("purchase", true).commit();
        AppPrefs.resetIfNeeded(context, false);
        assertTrue(AppPrefs.isPurchased(context));

        AppPrefs.resetIfNeeded(context, true);
        assertFalse(AppPrefs.isPurchased(context));
        assertTrue(prefs.getBoolean("defaultValuesSet", false));
    }

    @Test
    public void purchaseKeepsTheFirstDateAndUnpurchaseDropsIt() {
        Date first = new Date(1_000_000L);
        AppPrefs.setPurchased(context, true, first);
        // A second purchase with a later date keeps the first date. Only after setPurchased(false)
        // has removed purchaseDate does the next purchase store its own date.
        AppPrefs.setPurchased(context, true, new Date(5_000_000L));
        assertTrue(AppPrefs.isPurchased(context));
        assertEquals(first, AppPrefs.getPurchaseDate(context));

        AppPrefs.setPurchased(context, false, null);
        assertFalse(AppPrefs.isPurchased(context));
        assertFalse(prefs.contains("purchaseDate"));

        Date second = new Date(9_000_000L);
        AppPrefs.setPurchased(context, true, second);
        assertEquals(second, AppPrefs.getPurchaseDate(context));
    }

    @Test
    public void onlyTheFirstFourPuzzlesAreFreeUntilPurchased() {
        // Before purchase the set is exactly PUZZLE_1 to PUZZLE_4; after it, the set is every
        // PuzzleLevelType value.
        assertEquals(EnumSet.of(PuzzleLevelType.PUZZLE_1, PuzzleLevelType.PUZZLE_2, PuzzleLevelType.PUZZLE_3,
                PuzzleLevelType.PUZZLE_4), AppPrefs.getPurchasedProducts(context));
        AppPrefs.setPurchased(context, true, new Date());
        assertEquals(EnumSet.allOf(PuzzleLevelType.class), AppPrefs.getPurchasedProducts(context));
    }

    @Test
    public void tutorialAndFirstRewardAreOnUntilCleared() {
        assertTrue(AppPrefs.showTutorial(context));
        assertTrue(AppPrefs.isFirstReward(context));
        AppPrefs.setTutorialDone(context, false);
        AppPrefs.clearFirstReward(context);
        assertFalse(AppPrefs.showTutorial(context));
        assertFalse(AppPrefs.isFirstReward(context));
    }

    @Test
    public void ratePromptNeedsEveryConditionAtItsBound() throws Exception {
        RatePromptManager manager = RatePromptManager.createManager(context);
        long now = new Date().getTime();
        // The baseline sits just inside each bound: a purchase two days and one minute ago, six
        // prompts already shown and ten starts. Each following step breaks one condition and
        // expects false: reviewed, seven shown, nine starts, a purchase one minute short of two
        // days, or the purchase flag removed. Restoring the flag shows the prompt again.
        AppPrefs.setPurchased(context, true, new Date(now - 2 * DAY - 60_000));
        prefs.edit().putInt("nrOfReviewShowed", 6).putInt("nrOfTimesStarted", 10).commit();
        assertTrue(manager.shouldShowPrompt());

        prefs.edit().putBoolean("hasreviewed", true).commit();
        assertFalse(manager.shouldShowPrompt());
        prefs.edit().putBoolean("hasreviewed", false).putInt("nrOfReviewShowed", 7).commit();
        assertFalse(manager.shouldShowPrompt());
        prefs.edit().putInt("nrOfReviewShowed", 6).putInt("nrOfTimesStarted", 9).commit();
        assertFalse(manager.shouldShowPrompt());
        prefs.edit().putInt("nrOfTimesStarted", 10).putLong("purchaseDate", now - 2 * DAY + 60_000).commit();
        assertFalse(manager.shouldShowPrompt());
        prefs.edit().putLong("purchaseDate", now - 2 * DAY - 60_000).remove("purchase").commit();
        assertFalse(manager.shouldShowPrompt());
        prefs.edit().putBoolean("purchase", true).commit();
        assertTrue(manager.shouldShowPrompt());
    }
}
