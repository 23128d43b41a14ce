/*
 * Turns raw touch events on one view into press, hold, release and cancel callbacks for a
 * subclass, and darkens the view with a colour filter while a pointer is held inside it. onTouch
 * tracks one pointer at a time. A down inside the view's hit rectangle claims that pointer, tints
 * the view and schedules onHoldTimeout on the handler. Moving out of the rectangle clears the tint
 * and cancels, and lifting the pointer calls onRelease. The hit rectangle is rebuilt from the
 * view's global visible rect and can be widened by a padding Rect stored as a view tag.
 */
package com.calnedor.funfortoddlers;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class PressTouchListener implements View.OnTouchListener {
    private Handler handler;
    /**
     * Milliseconds a press must last before onHoldTimeout runs; 500 unless setPressDuration
     * changes it.
     */
    private int pressDuration = 500;
    private boolean clearOnRelease;
    private boolean pressed;
    /**
     * Id of the tracked pointer, or -1 when none is tracked; only this pointer's up ends a press.
     */
    private int activePointer;
    private int pressColor;
    private int releaseColor;
    private int delay;

    public PressTouchListener(boolean clearOnRelease) {
        this.clearOnRelease = clearOnRelease;
        this.pressed = false;
        this.activePointer = -1;
        this.releaseColor = Color.TRANSPARENT;
        // Black at alpha 0x99, about 60% opacity, drawn with SRC_ATOP so only the drawable's
        // opaque pixels darken.
        this.pressColor = 0x99000000;
        // The no-argument Handler binds to the constructing thread's looper, so build the listener
        // on a looper thread such as the UI thread; the timeout runnables run there.
        this.handler = new Handler();
    }

    /**
     * Takes effect from the next press only, because the timeout is scheduled when the press
     * starts.
     */
    public void setPressDuration(int pressDuration) {
        this.pressDuration = pressDuration;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        Rect viewRect;
        Point viewOffset;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                viewRect = new Rect();
                viewOffset = new Point();
                if (index >= 0) {
                    int touchX = (int) event.getX(index);
                    int touchY = (int) event.getY(index);
                    // we need the offset from the top corner of the view because global visible rect gives the offset from the scrolling container top
                    boolean fullyVisible = view.getGlobalVisibleRect(viewRect, viewOffset);
                    if (view.getTag(R.integer.TOUCH_PADDING) != null) {
                        Rect tempRect = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                        // Widens the hit rectangle by the padding tag, then shifts the offset by
                        // the left and top padding so translating by it still maps the padded area
                        // into view-local coordinates.
                        GlobalTouchController.ViewTouchDispatcher.expandRect(viewRect, tempRect);
                        // adjust offset
                        viewOffset.x -= tempRect.left;
                        viewOffset.y -= tempRect.top;
                    }
                    // Moves the rect into the view's own coordinates, which event.getX and getY
                    // also use; for example, global left 100 with offset x 100 gives left 0.
                    viewRect.offset(-viewOffset.x, -viewOffset.y);
                    if (fullyVisible && viewRect.left > 0) {
                        // restrict the right of the view to whatever left portion of it is visible (needed for scrolling containers)
                        viewRect.right -= viewRect.left;
                        viewRect.left = 0;
                    }

                    // A touch outside the rect returns false, so the event is not consumed and no
                    // press state changes.
                    if (viewRect.contains(touchX, touchY)) {
                        pressed = true;
                        activePointer = pointerId;
                        // Drops a timeout left from an earlier press so that only this press can
                        // fire onHoldTimeout.
                        handler.removeCallbacksAndMessages(null);
                        if (delay > 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setViewTintUnchecked(view, pressColor);
                                }
                            }, 200L);
                        } else {
                            setViewTintUnchecked(view, pressColor);
                        }
                        // notify the subclass once the press has been held for the press duration
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onHoldTimeout();
                            }
                        }, pressDuration);
                        // onPress runs at once; onHoldTimeout follows only if no up, cancel or
                        // slide-out removes it first.
                        onPress();
                        return true;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored when no pointer is tracked, for example after a touch that
                // began outside the view.
                if (activePointer == -1) return false;
                viewRect = new Rect();
                viewOffset = new Point();
                boolean fullyVisible = view.getGlobalVisibleRect(viewRect, viewOffset);
                if (view.getTag(R.integer.TOUCH_PADDING) != null) {
                    Rect tempRect = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                    GlobalTouchController.ViewTouchDispatcher.expandRect(viewRect, tempRect);
                    // adjust offset
                    viewOffset.x -= tempRect.left;
                    viewOffset.y -= tempRect.top;
                }
                viewRect.offset(-viewOffset.x, -viewOffset.y);
                if (fullyVisible && viewRect.left > 0) {
                    // restrict the right of the view to whatever left portion of it is visible (needed for scrolling containers)
                    viewRect.right -= viewRect.left;
                    viewRect.left = 0;
                }

                // Looks the pointer up by id because indexes shift as other fingers go down or up.
                int activeIndex = event.findPointerIndex(activePointer);
                if (activeIndex >= 0) {
                    int touchX = (int) event.getX(activeIndex);
                    int touchY = (int) event.getY(activeIndex);
                    boolean inView = viewRect.contains(touchX, touchY);
                    if (!this.pressed && inView) {
                        this.pressed = true;
                        setViewTintUnchecked(view, pressColor);
                    } else if (this.pressed && !inView) {
                        // Sliding out ends the interaction completely, so coming back into the
                        // view does not resume the press.
                        handler.removeCallbacksAndMessages(null);
                        setViewTint(view, releaseColor);

                        this.pressed = false;
                        this.activePointer = -1;
                        onCancel();
                        return true;
                    }
                } else {
                    // pointer is out of range. give up.
                    this.pressed = false;
                    this.activePointer = -1;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel clears state for every pointer and calls onCancel even when no press was
                // active.
                handler.removeCallbacksAndMessages(null);
                setViewTint(view, releaseColor);

                this.pressed = false;
                this.activePointer = -1;
                onCancel();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Ups from other fingers are not consumed and leave the press untouched.
                if (pointerId != activePointer) return false;

                // Removing callbacks first means a release before pressDuration never triggers
                // onHoldTimeout.
                handler.removeCallbacksAndMessages(null);
                if (this.pressed) {
                    onRelease();

                    // With clearOnRelease set, the tint is cleared on release. Otherwise the press
                    // tint stays on the view.
                    if (this.clearOnRelease) {
                        setViewTint(view, releaseColor);
                    } else {
                        setViewTintUnchecked(view, pressColor);
                    }

                } else {
                    // No press is active, so only the tint is cleared and onRelease is not called.
                    setViewTint(view, releaseColor);
                }

                this.pressed = false;
                this.activePointer = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Tints the background if there is one, otherwise an ImageView's drawable; a view with neither
     * is only invalidated, and a null view is ignored.
     */
    public static void setViewTint(View view, int color) {
        if (view != null) {
            if (view.getBackground() != null) {
                Drawable viewBackground = view.getBackground();
                viewBackground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (imageView.getDrawable() != null) {
                    Drawable viewForeground = imageView.getDrawable();
                    viewForeground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            view.invalidate();
        }

    }

    /**
     * Same tinting as setViewTint without the null check, so the view must be non-null.
     */
    public static void setViewTintUnchecked(View view, int color) {
        if (view.getBackground() != null) {
            Drawable viewBackground = view.getBackground();
            viewBackground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                Drawable viewForeground = imageView.getDrawable();
                viewForeground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        view.invalidate();
    }

    /**
     * Runs on the handler's thread once a press has lasted pressDuration without ending.
     */
    public abstract void onHoldTimeout();

    public abstract void onRelease();

    public abstract void onPress();

    /**
     * Called when a press ends by sliding out of the view or by ACTION_CANCEL.
     */
    public abstract void onCancel();

}
