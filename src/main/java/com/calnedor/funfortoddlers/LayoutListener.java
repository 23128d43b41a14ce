/*
 * Waits for the container's first global layout, then posts a task that sets up the screen from
 * the container's measured size, and removes itself while the observer is still alive.
 */
package com.calnedor.funfortoddlers;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class LayoutListener implements
        ViewTreeObserver.
                OnGlobalLayoutListener {
    final ParentActivity activity;
    final FrameLayout layout;

    LayoutListener(ParentActivity activity, FrameLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        // Posting defers the work to a later main-thread pass instead of running it inside the
        // layout callback.
        layout.
                post(new LayoutPostTask(this));
        if (layout.
                getViewTreeObserver().
                isAlive()) {
            layout.
                    getViewTreeObserver().
                    removeOnGlobalLayoutListener(this);
        }
    }
}
