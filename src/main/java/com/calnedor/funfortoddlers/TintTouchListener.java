/*
 * Tints a view while one finger presses inside it, then hands the end of the press to a subclass.
 * A down inside the view's visible bounds starts the press. Those bounds can be enlarged by a
 * padding Rect stored as a tag. The press color goes on as a SRC_ATOP color filter on the
 * background, or on an ImageView's drawable when there is no background. Moves outside, cancels
 * and lifts restore the release color or keep the press tint, and all of them reset the tracked
 * pointer. The shared Handler carries the delayed press tint and the onPressEnd call, and the
 * release paths remove its pending posts before tinting.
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

public abstract class TintTouchListener implements View.OnTouchListener {
    /**
     * Bound to the looper of the thread that builds the listener, so delayed tints and onPressEnd
     * run there.
     */
    private Handler handler;
    private boolean clearOnRelease;
    private boolean pressed;
    /**
     * Pointer id of the finger being followed, or -1 when no press is in progress.
     */
    private int activePointer;
    private int pressColor;
    private int releaseColor;
    /**
     * Zero until setDelayed(true), so by default the press tint is applied at once.
     */
    private int delay;

    /**
     * Defaults to leaving the press tint on after a lift.
     */
    TintTouchListener() {
        this(false);
    }

    TintTouchListener(boolean clearOnRelease) {
        this.clearOnRelease = clearOnRelease;
        this.pressed = false;
        this.activePointer = -1;
        this.releaseColor = Color.TRANSPARENT;
        // Black at alpha 0x99, so the view is darkened by about 60 percent.
        this.pressColor = 0x99000000;
        this.handler = new Handler();
    }

    void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }
    void setReleaseColor(int releaseColor) {
        this.releaseColor = releaseColor;
    }

    void setDelayed(boolean delayed) {
        // With 200 ms, a move out of the view or a cancel within that time removes the queued tint
        // before it ever shows.
        this.delay = delayed ? 200:0;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        // For ACTION_DOWN this is 0; for ACTION_POINTER_DOWN it is the finger that just went down.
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
                    // getX and getY are relative to the view, so the rect below is moved into the
                    // same view-local coordinates.
                    int touchX = (int) event.getX(index);
                    int touchY = (int) event.getY(index);
                    // we need the offset from the top corner of the view because global visible rect gives the offset from the scrolling container top
                    boolean fullyVisible = view.getGlobalVisibleRect(viewRect, viewOffset);
                    // The padding's left and top are taken off the offset too, so after the shift
                    // the enlarged rect still reaches left of and above the view's origin.
                    if (view.getTag(R.integer.TOUCH_PADDING) != null) {
                        Rect tempRect = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                        GlobalTouchController.ViewTouchDispatcher.expandRect(viewRect, tempRect);
                        // adjust offset
                        viewOffset.x -= tempRect.left;
                        viewOffset.y -= tempRect.top;
                    }
                    // Worked example: global rect (300,200)-(400,260) with offset (300,200)
                    // becomes (0,0)-(100,60).
                    viewRect.offset(-viewOffset.x, -viewOffset.y);
                    // Example: a left edge of 50 and a right edge of 400 become 0 and 350.
                    if (fullyVisible && viewRect.left > 0) {
                        // restrict the right of the view to whatever left portion of it is visible (needed for scrolling containers)
                        viewRect.right -= viewRect.left;
                        viewRect.left = 0;
                    }

                    // A touch outside returns false, so the event is not consumed and this
                    // listener sees no MOVE or UP for that finger.
                    if (viewRect.contains(touchX, touchY)) {
                        pressed = true;
                        activePointer = pointerId;
                        if (delay > 0) {
                            // Removes anything still queued from an earlier press, so only this
                            // press's delayed tint remains.
                            handler.removeCallbacksAndMessages(null);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setViewTintUnchecked(view, pressColor);
                                }
                            }, delay);
                        } else {
                            setViewTintUnchecked(view, pressColor);
                        }
                        // Consuming the down makes the view receive the later MOVE and UP events.
                        return true;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // No press is in progress, so the move is left to others.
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

                // This is -1 when the followed finger is not in this event, which falls through to
                // the reset below.
                int activeIndex = event.findPointerIndex(activePointer);
                if (activeIndex >= 0) {
                    int touchX = (int) event.getX(activeIndex);
                    int touchY = (int) event.getY(activeIndex);
                    boolean inView = viewRect.contains(touchX, touchY);
                    if (!this.pressed && inView) {
                        this.pressed = true;
                        setViewTintUnchecked(view, pressColor);
                        return true;
                    } else if (this.pressed && !inView) {
                        // Stops a delayed tint that has not shown yet from appearing after the
                        // release color.
                        handler.removeCallbacksAndMessages(null);
                        setViewTint(view, releaseColor);
                    } else {
                        // The finger is still inside, so the press goes on unchanged.
                        return true;
                    }

                }
                // the pointer left the view or is gone: reset
                this.pressed = false;
                this.activePointer = -1;
                return true;
            }
            // Handled even with no tracked pointer: the tint is always cleared and the state
            // reset.
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacksAndMessages(null);
                setViewTint(view, releaseColor);

                this.pressed = false;
                this.activePointer = -1;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // A lift of some other finger is not consumed.
                if (pointerId != activePointer) return false;

                handler.removeCallbacksAndMessages(null);
                if (this.pressed) {
                    // With clearOnRelease set, the tint is cleared on lift. Otherwise the press tint
                    // stays on the view.
                    if (this.clearOnRelease) {
                        setViewTint(view, releaseColor);
                    } else {
                        // Set directly because the delayed tint removed just above may not have
                        // run yet.
                        setViewTintUnchecked(view, pressColor);
                    }
                    // Posted 1 ms later, so onPressEnd runs after this touch event has been
                    // handled and the tint set.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPressEnd(view);
                        }
                    }, 1);


                } else {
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
     * Tolerates a null view. A background takes priority, so an ImageView with a background gets
     * its background tinted, not its image. With neither, the view is only invalidated.
     */
    static void setViewTint(View view, int color) {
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
     * Same as setViewTint, but the view must not be null.
     */
    static void setViewTintUnchecked(View view, int color) {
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
     * Called on the handler's looper after the tracked finger lifts while the press is still on.
     */
    public abstract void onPressEnd(View view);

}
