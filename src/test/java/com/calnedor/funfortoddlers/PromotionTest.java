/*
 * Checks the promotion icon on SplashFragment. TestApp.presetPrefs seeds nrOfTimesStarted before
 * launch: with 9 the icon shows, and with 8 the icon field stays null. Tapping the icon opens a
 * FrameLayoutWithRecycleMethod popup whose views are found by tag; the PROMOTION view starts an
 * ACTION_VIEW to a store URI, and CLOSE hides the popup. Reopening must detach the previous popup
 * and clear its images.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Searches the popup's recyclable views for one whose tag under PROMOTION_CHECK_TYPE_KEY
     * equals type; if none matches, it throws an AssertionError naming the type.
     */
    private static View tagged(FrameLayoutWithRecycleMethod popup, String type) {
        for (View v : popup.getViewsWithImagesToRecycle()) {
            if (type.equals(v.getTag(R.string.PROMOTION_CHECK_TYPE_KEY))) return v;
        }
        throw new AssertionError(type);
    }

    @Test
    public void fromTheTenthStartAnIconOpensMoreAppsWithStoreLinksAndAClose() throws Exception {
        TestApp.presetPrefs().putInt("nrOfTimesStarted", 9).commit();
        ParentActivity activity = TestApp.launch();
        SplashFragment splash = (SplashFragment) TestApp.screen(activity);
        View icon = (View) TestApp.field(splash, "promotionImageView");
        assertTrue(icon.isShown());

        // The icon is tapped only after an advance of 4000.
        TestApp.advance(4000);
        TestApp.tap(activity, icon);
        TestApp.advance(100);
        FrameLayoutWithRecycleMethod popup = TestApp.field(splash, FrameLayoutWithRecycleMethod.class);
        assertTrue(popup.isShown());
        TestApp.tap(activity, tagged(popup, "PROMOTION"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The exact store URI is compared as a parsed Uri.
        assertEquals(Uri.parse("market://details?id=com.example.appforchildren"), store.getData());

        TestApp.tap(activity, tagged(popup, "CLOSE"));
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void reopeningThePopupRemovesTheOldOneAndClearsItsImages() throws Exception {
        TestApp.presetPrefs().putInt("nrOfTimesStarted", 9).commit();
        ParentActivity activity = TestApp.launch();
        SplashFragment splash = (SplashFragment) TestApp.screen(activity);
        View icon = (View) TestApp.field(splash, "promotionImageView");
        TestApp.advance(4000);
        TestApp.tap(activity, icon);
        TestApp.advance(100);
        FrameLayoutWithRecycleMethod first = TestApp.field(splash, FrameLayoutWithRecycleMethod.class);
        TestApp.tap(activity, tagged(first, "CLOSE"));
        TestApp.tap(activity, icon);
        TestApp.advance(100);

        // The second popup must be a new object, the first must be detached, and every ImageView
        // among its recyclable views must have no drawable.
        assertNotSame(first, TestApp.field(splash, FrameLayoutWithRecycleMethod.class));
        assertNull(first.getParent());
        for (View v : first.getViewsWithImagesToRecycle()) {
            if (v instanceof ImageView) assertNull(((ImageView) v).getDrawable());
        }
    }

    @Test
    public void noIconBeforeTheTenthStart() throws Exception {
        TestApp.presetPrefs().putInt("nrOfTimesStarted", 8).commit();
        // With 8 starts preset, the splash never creates the icon.
        assertNull(TestApp.field(TestApp.screen(TestApp.launch()), "promotionImageView"));
    }
}
