/*
 * Tests the drag rules of JakeDragLayer and DragController with two pieces in a tray and two drop
 * targets. The test object is the listener for drag and drop callbacks, logging them as strings in
 * events. It is also the non-drag touch controller, logging action codes in nonDrag, and it claims
 * every touch handed to it. Touches are built with MotionEvent.obtain and sent to the layer. The
 * main looper is idled so that layout and posted work finish before the assertions.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragRuleTest implements DragListener, DropListener, GlobalTouchController.TouchController {
    private final List<String> events = new ArrayList<>();
    private final List<Integer> nonDrag = new ArrayList<>();
    private JakeDragLayer layer;
    private View piece;

    @Override
    public void onDragStart(DragItem item) {
        events.add("start");
    }

    @Override
    public void onDragEnd(DragItem item) {
        events.add("end");
    }

    @Override
    public void onDragEnter(DragItem item, DropTarget target) {
        events.add("enter " + target.index);
    }

    @Override
    public void onDragExit(DragItem item, DropTarget target) {
        events.add("exit " + target.index);
    }

    @Override
    public void onDrop(DragItem item, DropTarget target) {
        // Records the piece's visibility at drop time, which shows the piece is already invisible
        // when onDrop runs.
        events.add("drop " + target.index + " " + piece.getVisibility());
    }

    @Override
    public boolean onInterceptTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        nonDrag.add(ev.getActionMasked());
        return true;
    }

    /**
     * Adds a 40x40 view with its top-left at x, y and registers it as a drag item with the given
     * index. It does not make the item draggable.
     */
    private DragItem addPiece(DragController controller, int index, int x, int y) {
        View view = new View(layer.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40, 40);
        lp.leftMargin = x;
        lp.topMargin = y;
        layer.addView(view, lp);
        DragItem item = new DragItem(view, this, index);
        controller.addDragItem(item);
        return item;
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layer = new JakeDragLayer(activity, null);
        activity.setContentView(layer);
        DragController controller = new DragController(activity);
        layer.setDragController(controller);
        layer.setNonDragController(this);
        // Tray bounds. Piece 0 spans 500..540 by 90..130, so its centre (520, 110) lies inside the
        // tray even though the piece's bottom extends past y 120.
        controller.setDragSourceBounds(new Rect(400, 0, 640, 120));
        DragItem item = addPiece(controller, 0, 500, 90);
        item.setDraggable(true);
        piece = item.getViewReference().get();
        // Piece 1 spans 560..600 by 20..60 and is never made draggable, so it stays a fixed piece.
        addPiece(controller, 1, 560, 20);
        // The last argument acts as a tolerance. The tests show that a centre at x 80, 20 px left
        // of the rect, still drops on target 0, while x 79 does not.
        controller.addDropTarget(new DropTarget(this, 0, new Rect(100, 200, 160, 260), 20));
        controller.addDropTarget(new DropTarget(this, 1, new Rect(300, 200, 360, 260), 20));
        // Runs pending layout so the views have their positions before the first touch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        layer.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Picks the piece up at its centre (520, 110) and lets it go with its centre at x, y. */
    private void dragPieceTo(float x, float y) {
        send(MotionEvent.ACTION_DOWN, 520, 110);
        send(MotionEvent.ACTION_MOVE, x, y);
        send(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void assertBackInSlot() {
        assertEquals(View.VISIBLE, piece.getVisibility());
        assertEquals(0f, piece.getTranslationX(), 0f);
        assertEquals(0f, piece.getTranslationY(), 0f);
    }

    @Test
    public void aPieceDropsOnlyOnItsOwnTargetWithinTheTolerance() {
        // (330, 230) lies inside target 1's rect, but the piece has index 0. No enter or drop is
        // reported, and the piece returns to its slot.
        dragPieceTo(330, 230);
        assertEquals(Arrays.asList("start", "end"), events);
        assertBackInSlot();

        events.clear();
        // x 79 is 21 px left of target 0, one pixel beyond the tolerance.
        dragPieceTo(79, 230);
        assertEquals(Arrays.asList("start", "end"), events);
        assertBackInSlot();

        events.clear();
        // x 80 is exactly at the tolerance, so enter, drop and end follow. The down and up stay
        // with the drag controller and never reach nonDrag.
        dragPieceTo(80, 230);
        assertEquals(Arrays.asList("start", "enter 0", "drop 0 " + View.INVISIBLE, "end"), events);
        assertFalse(nonDrag.contains(MotionEvent.ACTION_DOWN) || nonDrag.contains(MotionEvent.ACTION_UP));
    }

    @Test
    public void touchesOutsideTheTrayOrOnAFixedPieceGoToTheOtherController() {
        // y 125 is inside the piece (90..130) but outside the tray (0..120), so the layer passes
        // the touch to the non-drag controller.
        send(MotionEvent.ACTION_DOWN, 520, 125);
        send(MotionEvent.ACTION_UP, 520, 125);
        // (580, 40) hits fixed piece 1, which is not draggable, so this touch also goes to the
        // non-drag controller.
        send(MotionEvent.ACTION_DOWN, 580, 40);
        send(MotionEvent.ACTION_UP, 580, 40);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), nonDrag);
        assertTrue(events.isEmpty());
    }
}
