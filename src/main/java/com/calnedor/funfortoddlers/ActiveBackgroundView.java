/*
 * An image view that keeps a bitmap drawable and can put it back as its own background through
 * ScreenUtils.setViewBackground.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

// view that can restore a kept background drawable
public class ActiveBackgroundView extends androidx.appcompat.widget.AppCompatImageView {
    public float baseX;
    public float baseY;
    private BitmapDrawable background;

    public void setActive(boolean active) {
    }

    /**
     * When no drawable is kept, the call does nothing and the view's current background stays in
     * place.
     */
    public void setBackground(boolean showBasic) {
        if (background != null) {
            ScreenUtils.setViewBackground(this, background);
        }
    }

    public ActiveBackgroundView(Context context) {
        super(context);
    }
}
