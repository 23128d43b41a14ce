/*
 * Routes touch events on a FrameLayout to a TouchController that is held weakly. Once the
 * controller has been collected, dispatch and intercept return false and onTouchEvent falls back
 * to FrameLayout. ViewTouchDispatcher keeps an ordered list of registered views, each with a
 * touchable flag. It sends pointer-down and pointer-up events to the topmost touchable view whose
 * visible bounds contain the pointer, and sends move events to every visible touchable view,
 * shifting coordinates into each view's frame. List changes and dispatch share one lock.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalTouchController extends FrameLayout {

	private WeakReference<TouchController> controllerRef;

	public GlobalTouchController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		final TouchController controller = controllerRef.get();
		if (controller != null) {
			return controller.dispatchTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final TouchController controller = controllerRef.get();
		if (controller != null) {
			return controller.onInterceptTouch(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final TouchController controller = controllerRef.get();
		if (controller != null) {
			return controller.onTouch(ev);
		}
		else {
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Must be called before the first touch event, because each override reads controllerRef.
	 */
	public void setTouchController(TouchController controller) {
		this.controllerRef = new WeakReference<TouchController>(controller);
	}

	public interface TouchController {
		boolean onInterceptTouch(MotionEvent ev);

		boolean onTouch(MotionEvent ev);

		boolean dispatchTouchEvent(MotionEvent ev);
	}

	public static class ViewTouchDispatcher implements TouchController {

		/**
		 * Grows bounds outward by each side of offset. A padding of 10 on every side turns
		 * (100,100)-(200,200) into (90,90)-(210,210).
		 */
		public static void expandRect(Rect bounds, Rect offset) {
			bounds.top -= offset.top;
			bounds.left -= offset.left;
			bounds.bottom += offset.bottom;
			bounds.right += offset.right;
		}

		/**
		 * Uses the view's visible part in global coordinates. It returns false without expanding
		 * anything when no part is visible. Extra padding comes from the view's tag keyed by
		 * R.integer.TOUCH_PADDING.
		 */
		private boolean getVisibleTouchBounds(final View view, final Rect bounds) {
			boolean b = view.getGlobalVisibleRect(bounds);
			if (b) {
				if (view.getTag(R.integer.TOUCH_PADDING) != null) {
					final Rect padding = (Rect) view.getTag(R.integer.TOUCH_PADDING);
					expandRect(bounds, padding);
				}
			}
			return b;
		}

		private final Object lock = new Object();

		private List<View> views;

		/**
		 * A view missing from this map is treated as untouchable during dispatch.
		 */
		private Map<View, Boolean> viewTouchable;

		private AtomicBoolean enabled;

		public ViewTouchDispatcher() {
			views = new ArrayList<View>();
			viewTouchable = new HashMap<View, Boolean>();
			enabled = new AtomicBoolean(true);
		}

		/**
		 * Always claims interception and never consumes through onTouch; routing happens only in
		 * dispatchTouchEvent.
		 */
		@Override
		public boolean onInterceptTouch(MotionEvent ev) {
			return true;
		}

		@Override
		public boolean onTouch(MotionEvent event) {
			return false;
		}

		/**
		 * Appends at the end, which dispatch treats as the top, and returns the new index. Adding
		 * a view twice creates two list entries but one flag.
		 */
		public int addView(View v, boolean touchable) {
			synchronized (lock) {
				views.add(v);
				viewTouchable.put(v, touchable);
				return views.size() - 1;
			}
		}

		@Override
		public boolean dispatchTouchEvent(final MotionEvent event) {
			// The enabled flag is checked without taking the lock.
			if (!enabled.get()) {
				return false;
			}
			synchronized (lock) {
				if (views == null) {
					return false;
				}
				boolean dispatched;
				final int action = event.getActionMasked();
				final Rect bounds = new Rect();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						int idx = event.getActionIndex();
						float x = event.getX(idx);
						float y = event.getY(idx);
						// Walks from the last-added view down. The first view whose
						// dispatchTouchEvent returns true ends the search.
						for (int i = views.size() - 1; i >= 0; i--) {
							final View v = views.get(i);
							if (v != null) {
								final Boolean touchable = viewTouchable.get(v);
								if (touchable != null && touchable) {
									if (getVisibleTouchBounds(v, bounds)) {
										if (bounds.contains((int) x, (int) y)) {
											// The event is shifted by the view's global top-left
											// and shifted back afterwards, so other candidates and
											// the caller see the original location. Because bounds
											// include any padding, x 120 with left 90 and padding
											// 10 reaches the view as 40.
											float xDelta = -bounds.left;
											float yDelta = -bounds.top;
											event.offsetLocation(xDelta, yDelta);
											dispatched = v.dispatchTouchEvent(event);
											event.offsetLocation(-xDelta, -yDelta);
											if (dispatched) {
												break;
											}
										}
									}
								}
							}
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						// Same hit test as for down events, using the pointer that was lifted.
						idx = event.getActionIndex();
						x = event.getX(idx);
						y = event.getY(idx);
						for (int i = views.size() - 1; i >= 0; i--) {
							final View v = views.get(i);
							if (v != null) {
								final Boolean touchable = viewTouchable.get(v);
								if (touchable != null && touchable) {
									if (getVisibleTouchBounds(v, bounds)) {
										if (bounds.contains((int) x, (int) y)) {
											float xDelta = -bounds.left;
											float yDelta = -bounds.top;
											event.offsetLocation(xDelta, yDelta);
											dispatched = v.dispatchTouchEvent(event);
											event.offsetLocation(-xDelta, -yDelta);
											if (dispatched) {
												break;
											}
										}
									}
								}
							}
						}
						break;
					// Cancel events are not forwarded to any view.
					case MotionEvent.ACTION_CANCEL:
						break;
					// Moves are sent without a hit test and whatever each view returns, so a view
					// keeps receiving moves after the pointer leaves it.
					case MotionEvent.ACTION_MOVE:
						int size = views.size();
						for (int i = size - 1; i >= 0; i--) {
							final View v = views.get(i);
							if (v != null) {
								final Boolean touchable = viewTouchable.get(v);
								if (touchable != null && touchable) {
									if (getVisibleTouchBounds(v, bounds)) {
										float xDelta = -bounds.left;
										float yDelta = -bounds.top;
										event.offsetLocation(xDelta, yDelta);
										v.dispatchTouchEvent(event);
										event.offsetLocation(-xDelta, -yDelta);
									}
								}
							}
						}
						break;
				}
				// Returns true whether or not any view consumed the event.
				return true;
			}
		}

		/**
		 * pos follows List.add: it must be between 0 and size, or an IndexOutOfBoundsException is
		 * thrown.
		 */
		public int addViewAt(View v, boolean touchable, int pos) {
			synchronized (lock) {
				views.add(pos, v);
				viewTouchable.put(v, touchable);
				return pos;
			}
		}

		/**
		 * Placing the view right after target gives it the next-higher dispatch priority. An
		 * unknown target appends, which is the highest priority.
		 */
		public int addViewAfter(View v, View target, boolean touchable) {
			synchronized (lock) {
				int index = views.indexOf(target);
				if (index != -1) {
					index++;
					addViewAt(v, touchable, index);
					return index;
				}
				else {
					return addView(v, touchable);
				}
			}
		}

		/**
		 * Placing the view at target's index gives it priority just below target. An unknown
		 * target appends.
		 */
		public int addViewBefore(View v, View target, boolean touchable) {
			synchronized (lock) {
				int index = views.indexOf(target);
				if (index != -1) {
					addViewAt(v, touchable, index);
					return index;
				}
				else {
					return addView(v, touchable);
				}
			}
		}

		/**
		 * Returns the previous state.
		 */
		public boolean setEnabled(boolean enable) {
			boolean ret = enabled.getAndSet(enable);
			return ret;
		}

		/**
		 * List.remove drops only the first entry of a view that was added more than once.
		 */
		public boolean removeView(View v) {
			synchronized (lock) {
				viewTouchable.remove(v);
				return views.remove(v);
			}
		}

		/**
		 * Only updates views that are already registered; an unknown view is not added to the map.
		 */
		public void setViewTouchable(View v, boolean touchable) {
			synchronized (lock) {
				Boolean b = viewTouchable.get(v);
				if (b != null && touchable != b) {
					b = touchable;
					viewTouchable.put(v, b);
				}
			}
		}
	}
}
