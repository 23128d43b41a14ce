/*
 * Exercises the WholePieceFragment menu in a launched ParentActivity: page snapping, the dimming
 * and padlocks of locked pieces, ignoring a second quick tap, and the purchase popup. Piece image
 * views come from topImageViews, indexed by PuzzleLevelType ordinal; ordinals 4 and up are locked
 * until the all-puzzles item is owned. IabHelper.setOwnedForTest holds static state, so the @After
 * method resets ownership; otherwise a grant would carry over into later tests.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import billing.iab.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final ParentActivity activity = TestApp.launch();
    /**
     * Not final because the first test rebuilds the menu and must read the new fragment.
     */
    private WholePieceFragment menu = TestApp.openMenu(activity);

    @After
    public void notOwned() {
        IabHelper.setOwnedForTest("com.calnedor.funfortoddlers.allpuzzles", false);
    }

    @SuppressWarnings("unchecked")
    private ImageView piece(int index) throws Exception {
        return ((List<ImageView>) TestApp.field(menu, "topImageViews")).get(index);
    }

    private HorizontalScrollViewPaging pages() throws Exception {
        return TestApp.field(menu, HorizontalScrollViewPaging.class);
    }

    /**
     * Returns the colour of the background's PorterDuffColorFilter, or 0 when there is no filter,
     * so 0 means undimmed.
     */
    private static int tint(View piece) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) piece.getBackground().getColorFilter();
        return filter == null ? 0 : filter.getColor();
    }

    private View popup(int id) {
        // Popup views are looked up in the fragment's root on every call, so the lookup also
        // reflects a rebuilt view.
        return menu.createView().findViewById(id);
    }

    @Test
    public void aSwipeSnapsToTheNextPageAndTheMenuReopensOnTheLastPuzzlesPage() throws Exception {
        assertEquals(0, pages().getCurrentpage());
        TestApp.swipeLeft(activity);
        assertEquals(1, pages().getCurrentpage());
        // After the snap, the scroll offset equals exactly one pageWidth.
        assertEquals(TestApp.field(pages(), "pageWidth"), pages().getScrollX());

        TestApp.tap(activity, piece(1));
        assertTrue(TestApp.screen(activity) instanceof GameFragment);
        // Reopening the menu builds a new fragment, which must start on page 1, where the last
        // puzzle was chosen.
        activity.showScreen(Screen.PUZZLES_MENU, 0);
        TestApp.advance(400);
        menu = (WholePieceFragment) TestApp.screen(activity);
        assertEquals(1, pages().getCurrentpage());
        assertEquals(TestApp.field(pages(), "pageWidth"), pages().getScrollX());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lockedPiecesAreDimmedAndPadlockedFreeOnesNot() throws Exception {
        Map<PuzzleLevelType, View> padlocks = (Map<PuzzleLevelType, View>) TestApp.field(menu, "lockIcons");
        for (PuzzleLevelType type : PuzzleLevelType.values()) {
            // Ordinals 0 to 3 expect no tint and no shown padlock; 4 and up expect the 0x55000000
            // tint and a visible padlock.
            boolean locked = type.ordinal() >= 4;
            assertEquals(type.name(), locked ? 0x55000000 : 0, tint(piece(type.ordinal())));
            assertEquals(type.name(), locked, padlocks.containsKey(type) && padlocks.get(type).isShown());
        }
    }

    @Test
    public void aFreePieceOpensItsPuzzleOnlyOnce() throws Exception {
        // Both rects are taken before any tap, because the first tap starts the screen change.
        Rect first = new Rect();
        Rect second = new Rect();
        assertTrue(piece(0).getGlobalVisibleRect(first));
        assertTrue(piece(1).getGlobalVisibleRect(second));
        int changes = (Integer) TestApp.field(activity, "fragmentChangeCounter");
        // Two pieces are tapped back to back with no advance between; the change counter rising by
        // one proves the second tap was ignored.
        for (Rect r : new Rect[] {first, second}) {
            TestApp.touch(activity, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
            TestApp.touch(activity, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
        }
        TestApp.advance(2);
        assertTrue(TestApp.screen(activity) instanceof PuzzleFragment);
        assertEquals(changes + 1, TestApp.field(activity, "fragmentChangeCounter"));
    }

    @Test
    public void aLockedPieceAsksToBuyAndNoOrAnUnpaidYesLeavesItLocked() throws Exception {
        // Four swipes bring locked piece 4 into reach.
        for (int i = 0; i < 4; i++) TestApp.swipeLeft(activity);
        View popup = popup(R.id.purchase_layout);
        TestApp.tap(activity, piece(4));
        TestApp.advance(100);
        assertEquals(View.VISIBLE, popup.getVisibility());
        TestApp.tap(activity, popup(R.id.purchase_no_button));
        assertEquals(View.GONE, popup.getVisibility());

        TestApp.tap(activity, piece(4));
        TestApp.advance(100);
        // Yes with nothing owned sets the activity's purchasing flag and hides the popup, but
        // nothing is bought, so the same piece opens the popup again instead of its puzzle.
        TestApp.tap(activity, popup(R.id.purchase_yes_button));
        assertTrue(((AtomicBoolean) TestApp.field(activity, "purchasing")).get());
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(AppPrefs.isPurchased(activity));
        TestApp.tap(activity, piece(4));
        assertSame(menu, TestApp.screen(activity));
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aGrantedPurchaseUnlocksEveryPuzzle() throws Exception {
        for (int i = 0; i < 4; i++) TestApp.swipeLeft(activity);
        TestApp.tap(activity, piece(4));
        TestApp.advance(100);
        // Ownership is granted before Yes, so the purchase succeeds; after a short advance, prefs
        // record it and every tint and padlock clears.
        IabHelper.setOwnedForTest("com.calnedor.funfortoddlers.allpuzzles", true);
        TestApp.tap(activity, popup(R.id.purchase_yes_button));
        TestApp.advance(20);
        assertTrue(AppPrefs.isPurchased(activity));
        Map<PuzzleLevelType, View> padlocks = (Map<PuzzleLevelType, View>) TestApp.field(menu, "lockIcons");
        for (PuzzleLevelType type : PuzzleLevelType.values()) {
            assertEquals(0, tint(piece(type.ordinal())));
            assertFalse(padlocks.containsKey(type) && padlocks.get(type).isShown());
        }

        // Four more swipes reach piece 8, which now opens its scene directly.
        for (int i = 0; i < 4; i++) TestApp.swipeLeft(activity);
        TestApp.tap(activity, piece(8));
        assertTrue(TestApp.screen(activity) instanceof BalloonCityScene);
    }
}
