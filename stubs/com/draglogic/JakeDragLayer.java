/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calnedor.funfortoddlers.GlobalTouchController;

/**
 * The puzzle screens' root layer (R.layout.puzzle_view, id puzzle_layer). Touches go to the drag
 * controller first; every event it does not take goes to the screen's non-drag controller.
 */
public class JakeDragLayer extends FrameLayout {
	private DragController dragController;
	private GlobalTouchController.TouchController nonDragController;

	public JakeDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController dragController) {
		this.dragController = dragController;
	}

	public void setNonDragController(GlobalTouchController.TouchController nonDragController) {
		this.nonDragController = nonDragController;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragController != null && dragController.onTouchEvent(ev, this)) {
			return true;
		}
		if (nonDragController != null) {
			return nonDragController.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
