/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

/**
 * Target side of a drag, passed to {@link DropTarget}. Only the target whose index equals the
 * item's index is ever reported.
 */
public interface DropListener {
	/** The dragged piece's centre entered the target's grown bounds. */
	void onDragEnter(DragItem item, DropTarget target);

	/** The dragged piece's centre left the target's grown bounds again. */
	void onDragExit(DragItem item, DropTarget target);

	/** The piece was released over its target; the piece view is already INVISIBLE. */
	void onDrop(DragItem item, DropTarget target);
}
