/*
 * com.draglogic stand-in: a small working replacement written for this project from its callers
 * (the 15 puzzle screens). The original drag library is not published anywhere.
 */
package com.draglogic;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the drop targets (in the order they were added), the drag items and the tray rectangle,
 * and runs one drag at a time for the {@link JakeDragLayer} it is set on.
 * <p>
 * A touch going down inside the tray on a visible (VISIBLE, alpha above 0), draggable item picks
 * it up ({@link DragListener#onDragStart}). The piece then follows that finger by its translation.
 * When its centre enters or leaves the target with the same index (bounds grown by the target's
 * tolerance) the target is told ({@link DropListener#onDragEnter} / {@link DropListener#onDragExit}).
 * Released there, the piece is hidden, {@link DropListener#onDrop} runs and then
 * {@link DragListener#onDragEnd}. Released anywhere else (or cancelled), the piece slides back to
 * its slot (translation 0, scale 1) and {@link DragListener#onDragEnd} runs.
 */
public class DragController {
	private static final long RETURN_DURATION = 250L;

	private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();
	private final List<DragItem> dragItems = new ArrayList<DragItem>();
	private Rect dragSourceBounds;

	private DragItem dragging;
	private int pointerId;
	private float downX;
	private float downY;
	private float startTranslationX;
	private float startTranslationY;
	private DropTarget entered;
	private final RectF tempRect = new RectF();

	public DragController(Context context) {
	}

	public void addDropTarget(DropTarget target) {
		dropTargets.add(target);
	}

	/** The drop targets in the order they were added. */
	public List<DropTarget> getDropTargets() {
		return dropTargets;
	}

	public void addDragItem(DragItem item) {
		dragItems.add(item);
	}

	/** The tray: a drag can only start from a touch inside this rectangle (layer coordinates). */
	public void setDragSourceBounds(Rect bounds) {
		this.dragSourceBounds = bounds;
	}

	/**
	 * Returns true when the event belonged to the drag (a pickup, or the release or cancel of the
	 * dragging finger). Moves update the drag but return false, so other fingers still get them.
	 */
	boolean onTouchEvent(MotionEvent ev, View layer) {
		final int index = ev.getActionIndex();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (dragging != null) {
					return false;
				}
				return startDrag(ev.getPointerId(index), ev.getX(index), ev.getY(index), layer);
			case MotionEvent.ACTION_MOVE:
				if (dragging != null) {
					final int i = ev.findPointerIndex(pointerId);
					if (i >= 0) {
						moveTo(ev.getX(i), ev.getY(i), layer);
					}
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (dragging == null || ev.getPointerId(index) != pointerId) {
					return false;
				}
				moveTo(ev.getX(index), ev.getY(index), layer);
				endDrag(true);
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging == null) {
					return false;
				}
				endDrag(false);
				return true;
			default:
				return false;
		}
	}

	private boolean startDrag(int id, float x, float y, View layer) {
		if (dragSourceBounds != null && !dragSourceBounds.contains((int) x, (int) y)) {
			return false;
		}
		// Last added first: later items lie on top.
		for (int i = dragItems.size() - 1; i >= 0; i--) {
			final DragItem item = dragItems.get(i);
			final View view = item.getViewReference().get();
			if (view == null || !item.isDraggable() || view.getVisibility() != View.VISIBLE
					|| view.getAlpha() <= 0f) {
				continue;
			}
			getBoundsInLayer(view, layer, tempRect);
			if (!tempRect.contains(x, y)) {
				continue;
			}
			// A piece still sliding back is caught where it is.
			view.animate().cancel();
			dragging = item;
			pointerId = id;
			downX = x;
			downY = y;
			startTranslationX = view.getTranslationX();
			startTranslationY = view.getTranslationY();
			entered = null;
			item.listener.onDragStart(item);
			return true;
		}
		return false;
	}

	private void moveTo(float x, float y, View layer) {
		final View view = dragging.getViewReference().get();
		DropTarget over = null;
		if (view != null) {
			view.setTranslationX(startTranslationX + x - downX);
			view.setTranslationY(startTranslationY + y - downY);
			getBoundsInLayer(view, layer, tempRect);
			for (DropTarget target : dropTargets) {
				if (target.index == dragging.index && target.hits(tempRect.centerX(), tempRect.centerY())) {
					over = target;
					break;
				}
			}
		}
		if (over != entered) {
			final DropTarget left = entered;
			entered = over;
			if (left != null) {
				left.listener.onDragExit(dragging, left);
			}
			if (over != null) {
				over.listener.onDragEnter(dragging, over);
			}
		}
	}

	private void endDrag(boolean dropAllowed) {
		final DragItem item = dragging;
		final DropTarget target = entered;
		dragging = null;
		entered = null;
		final View view = item.getViewReference().get();
		if (dropAllowed && target != null && view != null) {
			view.setVisibility(View.INVISIBLE);
			target.listener.onDrop(item, target);
		}
		else {
			if (target != null) {
				target.listener.onDragExit(item, target);
			}
			if (view != null) {
				view.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
						.setDuration(RETURN_DURATION).start();
			}
		}
		item.listener.onDragEnd(item);
	}

	/**
	 * The view's frame in the layer's coordinates, translation and scale (about the pivot)
	 * included.
	 */
	private static void getBoundsInLayer(View view, View layer, RectF out) {
		final float left = view.getX() + view.getPivotX() * (1f - view.getScaleX());
		final float top = view.getY() + view.getPivotY() * (1f - view.getScaleY());
		out.set(left, top, left + view.getWidth() * view.getScaleX(), top + view.getHeight() * view.getScaleY());
		ViewParent parent = view.getParent();
		while (parent instanceof View && parent != layer) {
			final View p = (View) parent;
			out.offset(p.getX() - p.getScrollX(), p.getY() - p.getScrollY());
			parent = p.getParent();
		}
	}
}
