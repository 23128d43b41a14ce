/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A piece that can be dragged: its view (held weakly), its index (the index of the one
 * {@link DropTarget} it fits), whether it may be picked up now, and the scale the screen animates
 * it to on pickup. Not draggable until {@link #setDraggable(boolean)} says so.
 */
public class DragItem {
	private final WeakReference<View> viewReference;
	final DragListener listener;
	final int index;
	private boolean draggable;
	private float dragScaleX = 1f;
	private float dragScaleY = 1f;

	public DragItem(View view, DragListener listener, int index) {
		this.viewReference = new WeakReference<View>(view);
		this.listener = listener;
		this.index = index;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	boolean isDraggable() {
		return draggable;
	}

	public void setDragScale(float scaleX, float scaleY) {
		this.dragScaleX = scaleX;
		this.dragScaleY = scaleY;
	}

	public float getDragScaleX() {
		return dragScaleX;
	}

	public float getDragScaleY() {
		return dragScaleY;
	}

	public WeakReference<View> getViewReference() {
		return viewReference;
	}
}
