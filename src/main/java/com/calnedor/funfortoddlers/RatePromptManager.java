/*
 * Decides whether to ask the user to rate the app, and builds the store link to open.
 * createManager picks a subclass from AppPrefs.getStore, and shouldShowPrompt requires five
 * AppPrefs checks to pass together. The constructor is private, so only the two nested subclasses
 * can extend this class. They differ only in the URL scheme they put before the package name.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;

import java.util.Date;

abstract class RatePromptManager {
    private Context context;

    private RatePromptManager(Context context) {
        this.context = context;
    }

    /**
     * True while AppPrefs.getReviewCount is at most 6, so a count of 7 turns the prompt off.
     */
    private boolean isLaunchCountLow(){
        long launchCount = AppPrefs.getReviewCount(getContext());
        return launchCount <=6;
    }

    /**
     * Compares the current time with AppPrefs.getPurchaseDate in milliseconds. 86400000 * 2 is
     * 172,800,000, which is two days and still fits in an int before it is widened to long.
     */
    private boolean isOlderThanTwoDays() {
        long iD = AppPrefs.getPurchaseDate(getContext()).getTime();
        long currentDate = (new Date()).getTime();
        long elapsedTime = currentDate - iD;
        boolean result = elapsedTime >= (86400000 * 2);
        return result;
    }

    /**
     * Needs at least 10 starts; with 9 the prompt stays off.
     */
    private boolean hasEnoughProgress() {
        long timesStarted = AppPrefs.getTimesStarted(getContext());
        long requiredStarts = 10;
        boolean result = timesStarted >= requiredStarts;
        return result;
    }

    boolean shouldShowPrompt() {
        // && stops at the first false check, so later checks, including the purchase-date read,
        // run only when all earlier ones pass.
        boolean result = isNotRatedYet() && hasNoRatingRecorded() && isLaunchCountLow() && isOlderThanTwoDays() && hasEnoughProgress();
        return result;
    }

    public static RatePromptManager createManager(Context context) throws BillingManager.ManagerException {
        RatePromptManager result;
        if (AppPrefs.getStore() == AppPrefs.Store.GOOGLE_PLAY) {
            result = new GooglePlayRatePromptManager(context);
        } else if (AppPrefs.getStore() == AppPrefs.Store.AMAZON) {
            result = new AmazonRatePromptManager(context);
        } else {
            // Any store other than the two handled here ends in this exception, so callers must
            // catch ManagerException.
            throw new BillingManager.ManagerException("No Valid Manager found");
        }
        return result;
    }

    public abstract String getStoreUrl();

    private boolean isNotRatedYet() {
        boolean result = !AppPrefs.hasReviewed(getContext());
        return result;
    }

    /**
     * Returns AppPrefs.isPurchased directly, so the prompt needs that flag to be true.
     */
    private boolean hasNoRatingRecorded() {
        boolean result = AppPrefs.isPurchased(getContext());
        return result;
    }

    protected Context getContext() {
        return context;
    }

    private static class GooglePlayRatePromptManager extends RatePromptManager {
        GooglePlayRatePromptManager(Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            Context context = getContext();
            String result = "market://details?id="+context.getPackageName();
            return result;
        }
    }

    private static class AmazonRatePromptManager extends RatePromptManager {
        AmazonRatePromptManager(Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            Context context = getContext();
            String result = "amzn://apps/android?p="+context.getPackageName();
            return result;
        }
    }
}
