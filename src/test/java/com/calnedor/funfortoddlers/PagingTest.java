/*
 * Tests HorizontalScrollViewPaging on its own: a 200-wide pager holding four 200-wide children, so
 * page p scrolls to exactly p × 200. The test class is the TouchHandler, with empty callbacks, so
 * only the pager's own scrolling reacts. swipe() sends raw MotionEvents with chosen timestamps and
 * then idles the main looper for 300 to let the snap finish. The tests cover the distance and
 * speed rules, the first and last bounds, and a touch that lands during a snap.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PagingTest implements TouchHandler {
    private static final int PAGES = 4;
    private static final int WIDTH = 200;
    private HorizontalScrollViewPaging pager;

    @Override
    public void onTouchDown(MotionEvent event) {
    }

    @Override
    public void onTouchUp(MotionEvent event) {
    }

    @Override
    public boolean onTouchPointer(MotionEvent event, int pointerId) {
        return false;
    }

    @Before
    public void setUp() {
        pager = new HorizontalScrollViewPaging(RuntimeEnvironment.getApplication(), null);
        LinearLayout row = new LinearLayout(pager.getContext());
        for (int i = 0; i < PAGES; i++) {
            row.addView(new View(pager.getContext()), new LinearLayout.LayoutParams(WIDTH, 100));
        }
        pager.addView(row);
        // Measure and layout are done by hand because the pager is never attached to a window.
        pager.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, WIDTH, 100);
        pager.setTapListener(this);
        // The cases below bracket these settings: a slow 40 px swipe snaps back, while a slow 80
        // px swipe or a fast 40 px one turns a page.
        pager.setPaging(PAGES, WIDTH, 60);
    }

    /**
     * y stays at 50 inside the 100-high pager; every event of one gesture shares the same
     * downTime.
     */
    private void send(int action, long downTime, long time, float x) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, 50, 0);
        pager.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger moving by dx in steps of step px, one step per stepMs; then the snap animation ends. */
    private void swipe(int dx, int step, long stepMs) {
        long down = SystemClock.uptimeMillis();
        float x = 150;
        send(MotionEvent.ACTION_DOWN, down, down, x);
        long t = down;
        // Worked numbers: with dx -80, step 5 and stepMs 50, there are 16 moves over 800 and x
        // goes from 150 to 70; the up event comes 50 after the last move.
        for (int moved = 0; moved < Math.abs(dx); moved += step) {
            t += stepMs;
            x += Math.signum(dx) * step;
            send(MotionEvent.ACTION_MOVE, down, t, x);
        }
        send(MotionEvent.ACTION_UP, down, t + stepMs, x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void assertPage(int page) {
        assertEquals(page, pager.getCurrentpage());
        assertEquals(page * WIDTH, pager.getScrollX());
    }

    @Test
    public void aSwipePastTheThresholdOrAFlingTurnsOnePageAShortSlowOneSnapsBack() {
        swipe(-40, 5, 50);
        assertPage(0);
        swipe(-80, 5, 50);
        assertPage(1);
        // The same 40 px in 10 px steps every 10 (4 moves over 40) is fast enough to count as a
        // fling.
        swipe(-40, 10, 10);
        assertPage(2);
        swipe(80, 5, 50);
        assertPage(1);
    }

    @Test
    public void pagesStopAtTheFirstAndTheLast() {
        // Swiping right on page 0 stays there, and swiping left on the last page stays there.
        swipe(80, 5, 50);
        assertPage(0);
        pager.setCurrentPage(PAGES - 1);
        swipe(-80, 5, 50);
        assertPage(PAGES - 1);
        swipe(80, 5, 50);
        assertPage(PAGES - 2);
    }

    @Test
    public void aFingerPutDownDuringTheSnapMovesFromWhereItIs() {
        swipe(-80, 5, 50);
        long down = SystemClock.uptimeMillis();
        // A tap without movement, a new down, an idle of 300, then a drag of 4 px spread over 100:
        // neither long nor fast enough to turn, so the pager must rest on page 1.
        send(MotionEvent.ACTION_DOWN, down, down, 150);
        send(MotionEvent.ACTION_UP, down, down + 50, 150);
        send(MotionEvent.ACTION_DOWN, down + 100, down + 100, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(MotionEvent.ACTION_MOVE, down + 100, down + 400, 148);
        send(MotionEvent.ACTION_MOVE, down + 100, down + 450, 146);
        send(MotionEvent.ACTION_UP, down + 100, down + 500, 146);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertPage(1);
    }
}
