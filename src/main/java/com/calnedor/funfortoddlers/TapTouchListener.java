package com.calnedor.funfortoddlers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Abstract OnTouchListener that triggers {@link #onTap} on first-finger-down (ACTION_DOWN)
 * and when a secondary finger is tapped (ACTION_POINTER_DOWN).
 * <p>
 * Only new finger-down events trigger a tap; up, cancel and pointer-up are consumed
 * without a tap, all other actions are not consumed.
 */
public abstract class TapTouchListener implements View.OnTouchListener {
    /** Called when the user starts a new touch interaction. */
    public abstract void onTap(View view, float x, float y);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The action index identifies the finger that changed, so POINTER_DOWN reports the new
        // finger's position, not the first finger's.
        int index = event.getActionIndex();
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onTap(view, event.getX(index), event.getY(index));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Consuming these keeps the view's own touch handling, such as click detection,
                // from running.
                return true;
            default:
                // Moves are not consumed.
                return false;
        }
    }
}
