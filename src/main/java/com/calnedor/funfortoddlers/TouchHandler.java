/*
 * Declares callbacks for touch down, touch up and individual pointer motion events.
 */
package com.calnedor.funfortoddlers;

import android.view.MotionEvent;

public interface TouchHandler {
    void onTouchDown(MotionEvent event);
    void onTouchUp(MotionEvent event);
    boolean onTouchPointer(MotionEvent event, int pointerId);
}
