/*
 * Turns touch events into one onTapped call per press and can tint the view while it is pressed.
 * Any down or pointer-down makes that pointer the active one. The tap fires only when that same
 * pointer lifts, and a cancel clears the state without firing.
 */
package com.calnedor.funfortoddlers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Extend this Listener and pass it as the listener for a pressable view.
 */
public abstract class PressHighlightTouchListener implements View.OnTouchListener {

    private final boolean highlightOnPress;
    /**
     * Restoring the tint on release or cancel needs both this flag and highlightOnPress.
     */
    private boolean clearOnRelease;
    private boolean pressed;
    private int activePointerId;
    /**
     * Tint put back on release or cancel; it is zero unless changed.
     */
    private int restoreColor;
    private int pressColor;

    public PressHighlightTouchListener() {
        this(false, false);
    }

    public PressHighlightTouchListener(final boolean highlightOnPress, final boolean clearOnRelease) {
        this.clearOnRelease = clearOnRelease;
        this.highlightOnPress = highlightOnPress;

        pressed = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;

        restoreColor = 0;

        pressColor = 0x99000000;
    }


    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // For pointer-down and pointer-up this is the pointer that changed; for a plain down or up
        // it is the only pointer.
        final int pointerId = event.getPointerId(event.getActionIndex());
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Track the pointer that went down last
                pressed = true;
                activePointerId = pointerId;

                if (highlightOnPress) {
                    TintTouchListener.setViewTintUnchecked(v, pressColor);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Only the most recent pointer can tap. For example, with finger A down, then B
                // down, A lifting does nothing and B lifting calls onTapped.
                if (pointerId == activePointerId) {
                    if (pressed) {
                        onTapped(v); // handle tapped
                    }

                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;

                    if (highlightOnPress && clearOnRelease) {
                        TintTouchListener.setViewTint(v, restoreColor);
                    }

                }
                break;
            }

            // A cancel never calls onTapped, even mid-press.
            case MotionEvent.ACTION_CANCEL: {
                if (highlightOnPress && clearOnRelease) {
                    TintTouchListener.setViewTint(v, restoreColor);
                }
                pressed = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            default:
                // Moves and other actions return false, leaving them unconsumed for the view's own
                // handling.
                return false;
        }

        return true;
    }

    public abstract void onTapped(View view);
}
