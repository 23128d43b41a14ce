/*
 * Static helpers that read and write the app's saved flags and counters in one private
 * SharedPreferences file: purchase state and date, tutorial and review flags, start and
 * review-prompt counts, and the first-reward flag. Each method opens the file through
 * getPreferences. The file name is the store prefix plus a string resource. Each writer commits
 * synchronously. resetIfNeeded wipes the file once, on first run or when forced.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AppPrefs {


	/**
	 * Its prefix starts the preferences file name, so changing the store switches to another file
	 * and values saved under the other store are not seen.
	 */
	private static final Store store = Store.GOOGLE_PLAY;

	public static Date getPurchaseDate(Context context) {
	    SharedPreferences prefs = getPreferences(context);
	    long time = prefs.getLong("purchaseDate", 0);
	    // A missing key reads as 0, so an unset date falls through to the current date, which then
	    // differs from call to call.
	    if (time > 0) {
	        return new Date(time);
        }
	    // No stored purchase date: fall back to the current date
        return new Date();
    }

	//Returns all products if the user has the purchase, otherwise
	//returns the unlocked products.
	public static Set<PuzzleLevelType> getPurchasedProducts(Context context) {
	    if (isPurchased(context)){
	        // Every enum value, in a new set, so callers may change the result.
	        return new HashSet<>(Arrays.asList(PuzzleLevelType.values()));
        }
	    else {
	    	return getDefaultProducts();
		}
    }

    //Returns default, freely available, products.
	private static Set<PuzzleLevelType> getDefaultProducts(){
		Set<PuzzleLevelType> defaultProducts = new HashSet<>();
		// Only values whose unlocked field is true are added; if none are, the set is empty.
		for (PuzzleLevelType enumValue : PuzzleLevelType.values())
			if (enumValue.unlocked)
				defaultProducts.add(enumValue);
		return defaultProducts;
	}

	public static int getReviewCount(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getInt("nrOfReviewShowed", 0);
	}

	public static SharedPreferences getPreferences(Context context) {
		Log.d("", "getSharedPreferences: conext null " + (context == null));
		// Example: with GOOGLE_PLAY the file name is "google" followed by the preference_file_key
		// string.
		return context.getSharedPreferences(
			store.prefix + context.getString(R.string.preference_file_key),
			Context.MODE_PRIVATE
		);
	}

	public static Store getStore() {
		return store;
	}

	public static boolean hasReviewed(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean("hasreviewed", false);
	}

	public static void incrementTimesStarted(Context context) {
		SharedPreferences prefs = getPreferences(context);
		int timesStarted = prefs.getInt("nrOfTimesStarted", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nrOfTimesStarted",timesStarted + 1);
		// A missing count starts at 0, so the first call stores 1.
		editor.commit();
	}

	public static void incrementReviewShown(Context context) {
		SharedPreferences prefs = getPreferences(context);
		int timesShown = prefs.getInt("nrOfReviewShowed", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nrOfReviewShowed",timesShown + 1);
		editor.commit();
	}

	public static boolean isFirstReward(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Defaults to true, so a first reward is reported until clearFirstReward stores false.
		return prefs.getBoolean("firstRewardEver", true);
	}

	public static boolean isPurchased(Context context) {
		return getPreferences(context).getBoolean("purchase", false);
	}

	public static int getTimesStarted(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getInt("nrOfTimesStarted", 0);
	}

	public static void resetIfNeeded(Context context, boolean alwaysReset) {
		SharedPreferences sharedPref = getPreferences(context);

		boolean defaultSet = sharedPref.getBoolean("defaultValuesSet", false);
		// The marker is absent on a new install, which triggers the one-time clear.
		if (alwaysReset || !defaultSet) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			// Clearing removes everything, including purchase state and counters; the editor
			// applies clear before the put, so the marker survives the commit.
			sharedPrefEditor.clear();
			sharedPrefEditor.putBoolean("defaultValuesSet", true);
			System.out.println("going in reset prefss");
			sharedPrefEditor.commit();
		}
	}

	public static void setTutorialDone(Context context, boolean b) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tutorial", b);
		editor.commit();
	}

	public static void clearFirstReward(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstRewardEver", false);
		editor.commit();
	}

	public static void setReviewed(Context context, boolean b) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hasreviewed", b);
		editor.commit();
	}

	public static void setPurchased(Context context, boolean purchased, Date purchaseDate) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (purchased) {
		    editor.putBoolean("purchase", true);
			// The first stored date is kept, so a later purchase with a new date leaves it
			// unchanged; purchaseDate must be non-null when no date is stored yet.
			if (!prefs.contains("purchaseDate")) {
			    editor.putLong("purchaseDate", purchaseDate.getTime());
            }
        } else {
			// Removing both keys makes isPurchased false and getPurchaseDate return the current
			// date.
			editor.remove("purchase");
            editor.remove("purchaseDate");
        }
		editor.commit();
	}

	public static boolean showTutorial(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Reads the same "tutorial" key that setTutorialDone writes, and is true while nothing is
		// stored.
		return prefs.getBoolean("tutorial", true);
	}

	public enum Store {
		GOOGLE_PLAY("google"),
		AMAZON("amazon");

		public final String prefix;

		Store(String prefix) {
			this.prefix = prefix;
		}
	}

}
