/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

import android.graphics.Rect;

/**
 * A place a piece can be dropped on: bounds in the drag layer's coordinates, grown by tolerance on
 * every side for the hit test. It accepts only the item with the same index.
 */
public class DropTarget {
	public final int index;
	public final Rect bounds;
	final int tolerance;
	final DropListener listener;

	public DropTarget(DropListener listener, int index, Rect bounds, int tolerance) {
		this.listener = listener;
		this.index = index;
		this.bounds = bounds;
		this.tolerance = tolerance;
	}

	/** True when (x, y) lies inside the bounds grown by the tolerance. */
	boolean hits(float x, float y) {
		return x >= bounds.left - tolerance && x < bounds.right + tolerance
				&& y >= bounds.top - tolerance && y < bounds.bottom + tolerance;
	}
}
