/*
 * Shows one of two bitmap drawables loaded through ScreenUtils as the view's background and swaps
 * between them, with a flag that records which one the next toggle shows.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class ToggleImageView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * True means the next toggle shows the second drawable. It starts true to match setDrawables
     * showing the first.
     */
    private boolean showingAlternate = true;
    private BitmapDrawable firstDrawable;
    private BitmapDrawable secondDrawable;

    public ToggleImageView(Context ctxt) {
        super(ctxt);
    }

    public void recycleDrawables() {
        // The background is set to null before the bitmaps are recycled, so the view is not left
        // pointing at them.
        ScreenUtils.setViewBackground(this, null);
        if (firstDrawable != null) {
            ScreenUtils.recycleBitmap(firstDrawable.getBitmap());
        }
        if (secondDrawable != null) {
            ScreenUtils.recycleBitmap(secondDrawable.getBitmap());
        }

    }

    public void showFirst() {
        // Forcing the flag false makes toggle pick the first drawable, then flip the flag back to
        // true.
        showingAlternate = false;
        toggle();
    }

    public void setDrawables(int first, int second) {
        this.firstDrawable = ScreenUtils.loadCachedDrawable(getResources(), first);
        this.secondDrawable = ScreenUtils.loadCachedDrawable(getResources(), second);
        // The flag is not reset: if it was false, the next toggle shows the first drawable again
        // rather than switching.
        ScreenUtils.setViewBackground(this, firstDrawable);
    }

    public void toggle() {
        ScreenUtils.setViewBackground(this, showingAlternate ? secondDrawable : firstDrawable);
        showingAlternate = !showingAlternate;
    }
}
