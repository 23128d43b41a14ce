/*
 * Builds the promotion UI from a PromoTarget: a single corner icon, and a hidden popup with
 * backdrop, title, close button and one to three app icons. PromoTarget fills parallel arrays of
 * icons, popup images and store links chosen by device language, while the Amazon or Google Play
 * subclass picked by create() supplies the link scheme and corner icons. Each popup icon carries a
 * "PROMOTION" type tag and its link, and every added view is also registered with
 * addViewToRecycle. All sizes are fractions of the ScreenUtils screen dimensions, rounded to
 * pixels.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

class PromotionViews {

    /**
     * Builds the promotion icon: the randomly selected app icon, 30% of the screen height
     * tall, anchored to the bottom end.
     */
    static ImageView createIcon(Context context, PromoTarget promo) {

        int screenHeight = ScreenUtils.screenHeight;
        int selectedImage = promo.selectedIcon;
        // Used as the icon's height, not as a margin: a 720 px tall screen gives 216 px, and the
        // width is then derived from that height for the selected drawable.
        final int topMargin = (int) (screenHeight * (0.30D));
        int sizedWidth = ScreenUtils.calcWidthFromHeight(
                context.getResources(), topMargin, selectedImage);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                sizedWidth, topMargin, Gravity.BOTTOM | Gravity.END);

        ImageView icon = new ImageView(context);
        icon.setLayoutParams(params);

        ScreenUtils.setViewBackground(icon,
                ScreenUtils.loadCachedDrawable(context.getResources(), selectedImage));

        return icon;
    }

    /**
     * Creates the hidden promotional popup overlay with backdrop, title, close button
     * and one to three app icons.
     */
    static FrameLayoutWithRecycleMethod createPromotionPopup(Context context, PromoTarget promo) {
        int screenHeight = ScreenUtils.screenHeight;
        int screenWidth = ScreenUtils.screenWidth;

        // outer view state & style
        final int promoImgHeight = (int) ((screenHeight * 0.38D) + 0.5D);
        // Title height is 38% of the screen height rounded to nearest, e.g. 720 px gives 273.6 +
        // 0.5 → 274. The derived width then sets a left margin of half the screen width minus half
        // the title width; a 1280 px screen and a 600 px title give 340, centring the title.
        final int promoImgWidth = ScreenUtils.calcWidthFromHeight(
                context.getResources(), promoImgHeight, R.drawable.promotion_view_title);

        // attempting to center image
        final int topMarginSingleIcon = (int) ((screenWidth / 2D) - (promoImgWidth / 2D) + 0.5D);

        final FrameLayoutWithRecycleMethod popup = new FrameLayoutWithRecycleMethod(context);
        // The popup starts GONE, so the caller has to make it visible to show it.
        popup.setVisibility(View.GONE);
        ScreenUtils.setViewBackground(popup, ScreenUtils.loadCachedDrawable(context.getResources(), R.drawable.iphone_popup_moreapps_background_960x640));
        // The popup registers itself in the recycle list as well as each child.
        popup.addViewToRecycle(popup); 

        // prepare the title image
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                promoImgWidth, promoImgHeight, Gravity.TOP | Gravity.START);

        // prepare title view
        params.setMargins(topMarginSingleIcon, 0, 0, 0);
        ImageView promoTitle = new ImageView(context);
        promoTitle.setLayoutParams(params);
        ScreenUtils.setBackgroundResource(context.getResources(), promoTitle, R.drawable.promotion_view_title);
        popup.addViewToRecycle(promoTitle);
	    popup.addView(promoTitle);      // add title to popup

        // prepare the close button
        final int closeBttnHeight = (int) (screenHeight * 0.15D);
        final int closeBttnWidth = ScreenUtils.calcWidthFromHeight(
                context.getResources(), closeBttnHeight, R.drawable.settings_close_button_60x60);
        params = new FrameLayout.LayoutParams(
                closeBttnWidth, closeBttnHeight, Gravity.TOP | Gravity.END);

        // Both margins scale with screen height: on a 720 px screen the button is 108 px tall, 25
        // px from the top and 21 px from the end edge.
        params.setMargins(0, (int) (0.036D * screenHeight), (int) (0.030D * screenHeight), 0);
        ImageView closeBttn = new ImageView(context);
        closeBttn.setLayoutParams(params);
        // The "CLOSE" tag under PROMOTION_CHECK_TYPE_KEY sets this button apart from the
        // "PROMOTION" icons.
        closeBttn.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "CLOSE");

        ScreenUtils.setBackgroundResource(context.getResources(), closeBttn, R.drawable.settings_close_button_60x60);
        popup.addView(closeBttn);
        popup.addViewToRecycle(closeBttn);

        // loadPromoItems fills appIcons with exactly three entries in both language branches, so
        // the triple layout is the one built; any length other than 1 to 3 would add no app icons.
        if (promo.appIcons.length == 1) {
            addSinglePromo(popup, promo, screenHeight);
        } else if (promo.appIcons.length == 2) {
            addDoublePromo(popup, promo, screenHeight, screenWidth);
        } else if (promo.appIcons.length == 3) {
            addTriplePromo(popup, promo, screenHeight, screenWidth);
        }

        return popup;
    }

    static private int randomIndex(int range) {
        // range must be positive, otherwise nextInt throws IllegalArgumentException; the result
        // lies in 0 to range − 1.
        Random rd = new Random();
        return rd.nextInt(range);
    }

    // Add a single, large promo icon to the popup (one app)
    static private void addSinglePromo(FrameLayoutWithRecycleMethod popup, PromoTarget promo, int screenHeight) {
        // Singular app icon instantiation
        final int appImageHeight = (int) (screenHeight * 0.45D);
        // Icon height is 45% of the screen height; the width comes from app_icon_in_popup_1 at
        // that height.
        final int appImageWidth = ScreenUtils.calcWidthFromHeight(
                popup.getResources(), appImageHeight, R.drawable.app_icon_in_popup_1);
        FrameLayout.LayoutParams appIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, appImageHeight, Gravity.CENTER_HORIZONTAL);

        // Puts the icon's vertical centre at screenHeight / 1.7: on a 720 px screen that is 423.5
        // − 162 + 0.5 → 262 px from the top, while gravity centres it horizontally.
        appIconLayoutParams.setMargins(0, (int) (0.5 + (screenHeight / 1.7D - appImageHeight / 2D)), 0, 0);

        ImageView appIcon = new ImageView(popup.getContext());
        appIcon.setScaleType(ImageView.ScaleType.FIT_START);
        appIcon.setBackgroundResource(0); // clear the background
        appIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[0]));

        appIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        appIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[0]);

        appIcon.setVisibility(View.VISIBLE);
        appIcon.setLayoutParams(appIconLayoutParams);

        popup.addViewToRecycle(appIcon);
        popup.addView(appIcon);

    }

    // add three promo icons to the popup. (three apps)
    static private void addTriplePromo(FrameLayoutWithRecycleMethod popup, PromoTarget promo, int screenHeight, int screenWidth) {
        // Primary app icon instantiation
        final int appImageWidth = (int) (ScreenUtils.screenWidth * 0.25F);
        // Each icon is a quarter of the screen width wide, with its height taken from its own
        // drawable, so icons may differ in height while sharing one top edge.
        final int appImageHeight = ScreenUtils.calcHeightFromWidth(
                popup.getResources(), appImageWidth, promo.popupIcons[0]);
        // Same top as the single-icon layout: the top a 45%-tall icon centred at screenHeight /
        // 1.7 would have, e.g. 262 on a 720 px screen.
        final int topMargin = (int) (screenHeight / 1.7D - (0.45D * screenHeight) / 2D + 0.5D);

        // Splits the leftover width into four spaces, then moves 8% of an icon width from the
        // inner spaces to the outer ones: on 1280 px, icons are 320 wide, gap 80 and offset 26, so
        // left is 54 and right is 106.
        final int gap = (int) ((screenWidth - 3D * appImageWidth) / 4D + 0.5D);
        final int offset = (int) (0.08D * appImageWidth + 0.5D);
        final int left = gap - offset;
        final int right = gap + offset;

        FrameLayout.LayoutParams appIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, appImageHeight, Gravity.TOP | Gravity.START);
        appIconLayoutParams.setMargins(right, topMargin, 0, 0);
        ImageView appIcon = new ImageView(popup.getContext());
        appIcon.setScaleType(ImageView.ScaleType.FIT_START);
        appIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[0]));
        appIcon.setBackgroundResource(0); // clear the background

        appIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        appIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[0]);

        appIcon.setVisibility(View.VISIBLE);
        appIcon.setLayoutParams(appIconLayoutParams);

        popup.addViewToRecycle(appIcon);
        popup.addView(appIcon);

        // Secondary promo app icon instantiation
        final int marginLeft2 = left + right + appImageWidth;
        // The second icon starts after the first icon plus one inner space: 54 + 106 + 320 = 480
        // in the 1280 px example.
        final int secondAppImgHeight = ScreenUtils.calcHeightFromWidth(
                popup.getResources(), appImageWidth, promo.popupIcons[1]);
        FrameLayout.LayoutParams secondIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, secondAppImgHeight, Gravity.TOP | Gravity.START);
        secondIconLayoutParams.setMargins(marginLeft2, topMargin, 0, 0);
        ImageView secondAppIcon = new ImageView(popup.getContext());
        secondAppIcon.setScaleType(ImageView.ScaleType.FIT_START);
        secondAppIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[1]));
        secondAppIcon.setBackgroundResource(0);

        secondAppIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        secondAppIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[1]);

        secondAppIcon.setVisibility(View.VISIBLE);
        secondAppIcon.setLayoutParams(secondIconLayoutParams);

        popup.addViewToRecycle(secondAppIcon);
        popup.addView(secondAppIcon);

        // Tertiary promo app icon instantiation
        final int marginLeft3 = left + marginLeft2 + appImageWidth;
        // The third starts at 54 + 480 + 320 = 854 and ends at 1174, leaving the same 106 px on
        // the right as on the left.
        final int thirdAppImgHeight = ScreenUtils.calcHeightFromWidth(
                popup.getResources(), appImageWidth, promo.popupIcons[2]);
        FrameLayout.LayoutParams thirdIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, thirdAppImgHeight, Gravity.TOP | Gravity.START);
        thirdIconLayoutParams.setMargins(marginLeft3, topMargin, 0, 0);
        ImageView thirdAppIcon = new ImageView(popup.getContext());
        thirdAppIcon.setScaleType(ImageView.ScaleType.FIT_START);
        thirdAppIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[2]));
        thirdAppIcon.setBackgroundResource(0);

        thirdAppIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        thirdAppIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[2]);

        thirdAppIcon.setVisibility(View.VISIBLE);
        thirdAppIcon.setLayoutParams(thirdIconLayoutParams);

        popup.addViewToRecycle(thirdAppIcon);
        popup.addView(thirdAppIcon);

    }

    // Add two promo icons to the popup. (two apps)
    static private void addDoublePromo(FrameLayoutWithRecycleMethod popup, PromoTarget promo, int screenHeight, int screenWidth) {
        // Primary app icon instantiation
        final int appImageWidth = (int) (ScreenUtils.screenWidth * 0.25F);
        final int appImageHeight = ScreenUtils.calcHeightFromWidth(
                popup.getResources(), appImageWidth, promo.popupIcons[0]);
        final int topMargin = (int) (screenHeight / 1.7D - (0.45D * screenHeight) / 2D + 0.5D);

        // With two icons the leftover width splits in three: on 1280 px, gap is 640 / 3 + 0.5 →
        // 213 and offset 26, so left is 187 and right is 213 + 13.5 → 226, using only half the
        // offset.
        final int gap = (int) ((screenWidth - 2D * appImageWidth) / 3D + 0.5D);
        final int offset = (int) (0.08D * appImageWidth + 0.5D);
        final int left = gap - offset;
        final int right = (int) (gap + (offset * 0.5D + 0.5D));

        FrameLayout.LayoutParams appIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, appImageHeight, Gravity.TOP | Gravity.START);
        appIconLayoutParams.setMargins(right, topMargin, 0, 0);
        ImageView appIcon = new ImageView(popup.getContext());
        appIcon.setScaleType(ImageView.ScaleType.FIT_START);
        appIcon.setBackgroundResource(0); // clear the background
        appIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[0]));

        appIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        appIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[0]);

        appIcon.setVisibility(View.VISIBLE);
        appIcon.setLayoutParams(appIconLayoutParams);

        popup.addViewToRecycle(appIcon);
        popup.addView(appIcon);

        // Secondary promo app icon instantiation
        final int marginLeft2 = left + right + appImageWidth;
        // The second icon starts at 187 + 226 + 320 = 733 in that example and ends at 1053,
        // leaving 227 px on the right.
        final int secondAppImgHeight = ScreenUtils.calcHeightFromWidth(
                popup.getResources(), appImageWidth, promo.popupIcons[1]);
        FrameLayout.LayoutParams secondIconLayoutParams = new FrameLayout.LayoutParams(
                appImageWidth, secondAppImgHeight, Gravity.TOP | Gravity.START);
        secondIconLayoutParams.setMargins(marginLeft2, topMargin, 0, 0);
        ImageView secondAppIcon = new ImageView(popup.getContext());
        secondAppIcon.setScaleType(ImageView.ScaleType.FIT_START);
        secondAppIcon.setImageResource(promo.popupIcons[1]);
        secondAppIcon.setBackgroundResource(0);
        secondAppIcon.setImageDrawable(ScreenUtils.loadCachedDrawable(
                popup.getResources(), promo.popupIcons[1]));
        secondAppIcon.setVisibility(View.VISIBLE);

        secondAppIcon.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        secondAppIcon.setTag(R.string.PROMOTION_URL_KEY, promo.promoUrls[1]);

        secondAppIcon.setLayoutParams(secondIconLayoutParams);

        popup.addViewToRecycle(secondAppIcon);
        popup.addView(secondAppIcon);
    }

    static boolean isLargeScreen(Context context) {
        // True once the recorded start count reaches 10: 9 starts gives false, 10 gives true.
        return AppPrefs.getTimesStarted(context) >= 10;
    }

    /**
     * Holds three parallel arrays in which the same index picks an app's corner icon, popup image
     * and store link.
     */
    abstract static class PromoTarget {
    	private int[] appIcons;
    	int[] popupIcons;
    	String[] promoUrls;
    	private final int randomIndex;
        final int selectedIcon;

    	/**
    	 * loadPromoItems must run first because the random pick reads appIcons.length. It calls
    	 * the subclass's buildUrl and resolveIcon before that subclass's own constructor body has
    	 * run, so those overrides must not rely on subclass fields.
    	 */
    	PromoTarget() {
    		loadPromoItems();
            randomIndex = randomIndex(appIcons.length);
            selectedIcon = appIcons[randomIndex];
    	}

        /**
         * Turns a package id into a store link by prefixing the store's link scheme, so each
         * subclass decides the form of every entry in promoUrls.
         */
        protected abstract String buildUrl(String packageId);

        abstract int resolveIcon(int defaultIcon);
    	
    	private void loadPromoItems() {
            // Only the language code is compared, so any region of Japanese, Portuguese, Finnish,
            // Turkish or Chinese gets the first list, which swaps the middle app; all other
            // languages get the default list.
            String language = Locale.getDefault().getLanguage();
            Log.d("Locale lang", Locale.getDefault().getLanguage() + " and the locale " + Locale.getDefault());
            switch (language) {
            	case "ja":
            	case "pt":
            	case "fi":
            	case "tr":
            	case "zh":
            		appIcons = new int[] { resolveIcon(R.drawable.app_icon_5), resolveIcon(R.drawable.app_icon_2), resolveIcon(R.drawable.app_icon_3)};
            		popupIcons = new int[] { R.drawable.app_icon_in_popup_5, R.drawable.app_icon_in_popup_2, R.drawable.app_icon_in_popup_3};
            		promoUrls = new String[] {buildUrl("com.example.appforchildren"), buildUrl("com.example.puzzlefortoddlersfree"), buildUrl("com.example.puzzleforchildren")};
            		break;

            	default:
                    appIcons = new int[] { resolveIcon(R.drawable.app_icon_5), resolveIcon(R.drawable.app_icon_1), resolveIcon(R.drawable.app_icon_3)};
                    popupIcons = new int[] { R.drawable.app_icon_in_popup_5, R.drawable.app_icon_in_popup_1, R.drawable.app_icon_in_popup_3};
            		promoUrls = new String[] {buildUrl("com.example.appforchildren"), buildUrl("com.example.peekaboo"), buildUrl("com.example.puzzleforchildren")};
            }
    	}

        static PromoTarget create() {
            // Any store other than Amazon gets the Google Play variant.
            if (AppPrefs.getStore() == AppPrefs.Store.AMAZON) {
                return new AmazonPromo();
            }
            return new GooglePlayPromo();
        }
    }

    private static class AmazonPromo extends PromoTarget {
        @Override
        protected String buildUrl(String packageId) {
            return "amzn://apps/android?p=" + packageId;
        }

        @Override
        int resolveIcon(int defaultIcon) {
            return defaultIcon;
        }
    }

    private static class GooglePlayPromo extends PromoTarget {
        @Override
        protected String buildUrl(String packageId) {
            return "market://details?id=" + packageId;
        }

        @Override
        int resolveIcon(int defaultIcon) {
            // Returns the same drawable for every app, so on this store selectedIcon is always
            // moregames, whatever the random index.
            return R.drawable.moregames;
        }
    }
}
