/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

/**
 * Item side of a drag, passed to {@link DragItem}.
 */
public interface DragListener {
	/** The item was picked up: a touch went down on it inside the tray. */
	void onDragStart(DragItem item);

	/** The drag is over: after {@link DropListener#onDrop} on a hit, or after a miss. */
	void onDragEnd(DragItem item);
}
