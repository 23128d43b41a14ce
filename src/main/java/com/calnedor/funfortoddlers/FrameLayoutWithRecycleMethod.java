/*
 * Keeps a list of views whose images can be released on demand. Callers register views with
 * addViewToRecycle. recycleViews then passes each view to ScreenUtils.recycleBackground, and
 * passes image views to ScreenUtils.recycleImage as well.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FrameLayoutWithRecycleMethod extends FrameLayout {

	/**
	 * Stays null until the first addViewToRecycle. Until then recycleViews does nothing and the
	 * getter returns null.
	 */
	private List<View> viewsToRecycle;

	public FrameLayoutWithRecycleMethod(Context context) {
		super(context);
	}

	public FrameLayoutWithRecycleMethod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addViewToRecycle(View view) {
		if (viewsToRecycle == null) {
			viewsToRecycle = new ArrayList<View>();
		}
		viewsToRecycle.add(view);
	}

	public void recycleViews() {
		if (viewsToRecycle != null) {
			for (View view : viewsToRecycle) {
				ScreenUtils.recycleBackground(view);
				if (view instanceof ImageView) {
					ImageView imageView = (ImageView) view;
					ScreenUtils.recycleImage(imageView);
				}
			}
		}
	}

	public List<View> getViewsWithImagesToRecycle() {
		return viewsToRecycle;
	}

}
