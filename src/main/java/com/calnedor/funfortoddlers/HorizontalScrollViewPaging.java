package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link android.widget.HorizontalScrollView} that scrolls page by page.
 * Finger movement scrolls the view; when the last pointer of a gesture is lifted
 * the view snaps to the next, previous or current page. Short touches without
 * scrolling are reported to the tap listener. While the snap animation runs,
 * touch events are ignored.
 */
public class HorizontalScrollViewPaging extends HorizontalScrollView {

    /**
     * Marks "no active pointer".
     */
    private static final int INVALID_POINTER_INDEX_VALUE = -1;
    /**
     * Scales system slops to a quarter, rounded to nearest: a touch slop of 16 gives 16 * 0.25 +
     * 0.5 = 4.5, so 4.
     */
    private static final float OPERATION_SLOP_MULTIPLIER = 0.25f;
    private static final int THREE_SECONDS = 3000;


    //scrolling physics
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int scrollXStart;
    public int minScrollDelta;

    public int scrollSlop;
    private int doubleTapSlop;

    private int currentPage;
    private int pageWidth;
    private int pageCount;

    // Internal heuristics
    private SparseIntArray lastPointerX;
    private AtomicBoolean settled;
    private AnimatorListenerAdapter animationEndListener;
    private int accumulatedScroll;
    private int activePointerId = INVALID_POINTER_INDEX_VALUE;
    private TouchHandler tapListener;

    // The minimum horizontal scroll distance of a gesture that changes the page.
    private int swipeThreshold;
    private long lastEventTime = 1001L;
    private int flingLimit;

    public HorizontalScrollViewPaging(Context context, AttributeSet config) {
        super(context, config);
        init(context);
    }

    private void cancelGesture() {
        velocityTracker.recycle();
        velocityTracker = null;

        // Also reset the active pointers
        resetPointer();
        lastPointerX.clear();
        accumulatedScroll = 0;
        scrollTo(currentPage * pageWidth, 0);
    }

    private void resetPointer() {
        activePointerId = INVALID_POINTER_INDEX_VALUE;
    }

    /**
     * Initiates the scrolling gesture.
     */
    private void onPointerDown(MotionEvent e, int pointerIndex, int pointerId) {
        // Set only the primary pointer
        resetPointer();
        setActivePointer(pointerId, e.getEventTime());
        this.lastEventTime = e.getEventTime();
        lastPointerX.put(pointerId, (int) e.getX(pointerIndex));

        this.tapListener.onTouchPointer(e, pointerIndex);
    }

    /**
     * Ends the scrolling gesture.
     */
    private void onPointerUp(MotionEvent e, int pointerIndex, int pointerId) {

        // A tap the listener accepts skips the snap, so settled stays true and no animation
        // starts.
        if (!handleTapCandidate(pointerId, pointerIndex, e)
                && e.getActionMasked() == MotionEvent.ACTION_UP) {
            snapToPage(pointerId, e);
        }


        // Lost pointer, forget its last position.
        lastPointerX.delete(pointerId);
    }

    /**
     * Checks whether the user scrolled far enough to change the page.
     *
     * @return True if the distance the user scrolled was enough.
     */
    private boolean isSwipeDistanceReached() {
        return Math.abs(accumulatedScroll) >= swipeThreshold;
    }

    /**
     * Sets up the paging state and the touch thresholds.
     *
     * @param context The context used to read the view configuration.
     */
    private void init(Context context) {
        this.currentPage = 0;
        pageCount = 0;
        this.pageWidth = 0;
        // Needs getContext(), which is set once the super constructor has run.
        updateMaxFlingLimit();
        this.accumulatedScroll = 0;
        accumulatedScroll = 0;
        scrollXStart = 0;
        lastPointerX = new SparseIntArray();
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        // A lift counts as a fast fling only above six times the system minimum fling velocity.
        minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity() * 6;
        maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        // With a touch slop of 16 this is (int) (0.16 + 0.5) = 0, so any nonzero movement scrolls.
        minScrollDelta = (int) (viewConfig.getScaledTouchSlop() * 0.01f + 0.5f);
        scrollSlop = (int) (viewConfig.getScaledTouchSlop() * OPERATION_SLOP_MULTIPLIER + 0.5f);
        doubleTapSlop = (int) (viewConfig.getScaledDoubleTapSlop() * OPERATION_SLOP_MULTIPLIER + 0.5f);
        // Starts true so the first touch is handled; only the animation end listener sets it back
        // to true after a snap.
        this.settled = new AtomicBoolean(true);
        this.animationEndListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                settled.set(true);
            }
        };
    }

    private void setActivePointer(int id, long time) {
        this.activePointerId = id;
    }

    private boolean isFastFling(int pointerId) {
        VelocityTracker vt = velocityTracker;
        // Velocity in pixels per second, capped at maxFlingVelocity.
        vt.computeCurrentVelocity(1000, maxFlingVelocity);
        final boolean result = Math.abs(vt.getXVelocity(pointerId)) > minFlingVelocity;
        // Recycled after each read, so the next event makes onTouchEvent obtain a new tracker.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return result;
    }


    /* Moves to the neighbouring page if the gesture was a fast fling or long enough,
     * then animates the scroll position to the current page. Touch input is blocked
     * until the animation ends. */
    private void snapToPage(int pointerId, MotionEvent e) {

        settled.set(false);
        // isFastFling runs first and always recycles the tracker, even when the swipe distance
        // alone would decide.
        if (isFastFling(pointerId) || isSwipeDistanceReached()) {
                // Positive accumulated scroll means the finger moved left, which advances the
                // page.
                if (accumulatedScroll > 0 && currentPage < pageCount) {
                    currentPage = Math.min(currentPage + 1, pageCount - 1);
                } else if (currentPage > 0) {
                    currentPage--;
                }
        }
        // Animates scrollX to the page start: page 2 at width 800 gives 1600.
        final ObjectAnimator animator =
                ObjectAnimator.ofInt(this, "scrollX", (currentPage) * pageWidth);
        animator.addListener(animationEndListener);
        animator.setDuration(150L);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        this.tapListener.onTouchDown(e);
        // Cleared so the next gesture measures its distance from zero.
        accumulatedScroll = 0;
    }

    private boolean handleTapCandidate(int pointerId, int pointerIndex, MotionEvent e) {
        final int totalScroll = Math.abs(getScrollX() - scrollXStart);
        // A tap is the active pointer lifting after less than doubleTapSlop of scrolling since the
        // last down.
        final boolean isTapPointer = pointerId == activePointerId && totalScroll < this.doubleTapSlop;

        if (this.tapListener != null && isTapPointer) {
            // Cleared so a later lift with the same id is not taken as a tap.
            this.activePointerId = INVALID_POINTER_INDEX_VALUE;
            return this.tapListener.
                    onTouchPointer(e, pointerIndex);
        }

        this.tapListener.onTouchDown(e);
        return false;
    }

    private void updateMaxFlingLimit() {
        this.flingLimit =
                (int) (ViewConfiguration.get(getContext()).
                        getScaledMaximumFlingVelocity() * 0.35f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Prevent the event from propagating further
        onTouchEvent(event);
        // Children and interception are bypassed; onTouchEvent runs directly and false is returned
        // whatever it consumed.
        return false;
    }

    @Override
    public void fling(int velocityY) {
        // Inverts the velocity and clamps it to the fling limit
        int velocity = -velocityY;
        if (velocity > flingLimit) {
            velocity = flingLimit;
        } else if (velocity < -flingLimit) {
            velocity = -flingLimit;
        }
        super.fling(velocity);
    }

    public int getCurrentpage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        // Jumps without animation and leaves settled unchanged.
        scrollTo(currentPage * pageWidth, 0);
    }

    /**
     * Until this is called pageWidth is 0, so every snap goes to 0. The threshold is also 0, so
     * every lift that isn't a tap counts as a swipe.
     */
    public void setPaging(int pageCount, int pageWidth, int swipeThreshold) {
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.swipeThreshold = swipeThreshold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While the snap animation runs, events are dropped, not even added to the velocity
        // tracker.
        if (!settled.get()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        final int action = e.getActionMasked();
        final int pointerIndex = e.getActionIndex();
        final int pointerId = e.getPointerId(pointerIndex);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Remember where the scroll started for tap detection
                scrollXStart = getScrollX();

                onPointerDown(e, pointerIndex, pointerId);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e, pointerIndex, pointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelGesture();
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = 0;
                final int pointerCount = e.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    int currentPointerId = e.getPointerId(i);
                    final int currentTouchX = (int) e.getX(i);
                    final int lastTouchX = lastPointerX.get(currentPointerId, currentTouchX);
                    // Last minus current, so a finger moving left gives a positive delta: 300 to
                    // 280 gives 20.
                    final int currentDelta = (lastTouchX - currentTouchX);

                    // The largest single-pointer movement wins, sign included; the other pointers
                    // only update their last X.
                    if (Math.abs(currentDelta) > Math.abs(delta)) {
                        delta = currentDelta;
                    }
                    lastPointerX.put(currentPointerId, currentTouchX);
                }

                // Measured against the previous handled event; lastEventTime is updated afterwards
                // either way.
                final long timeDiff = e.getEventTime() - this.lastEventTime;
                // Only movement within three seconds of the previous event scrolls
                // the view or is reported to the tap listener.
                if (timeDiff < THREE_SECONDS) {
                    if (Math.abs(delta) > this.minScrollDelta) {

                        // Movement is amplified by 10%: a delta of 20 scrolls 22.
                        final int scrolled = (int) (delta * 1.1f);

                        smoothScrollBy(scrolled, 0);
                        accumulatedScroll += scrolled;
                        // Moves larger than scrollSlop go to onTouchDown; moves at or below
                        // minScrollDelta go to onTouchUp.
                        if (Math.abs(delta) > scrollSlop) {
                            this.tapListener.onTouchDown(e);
                        }
                    } else {
                        this.tapListener.onTouchUp(e);
                    }
                }
                this.lastEventTime = e.getEventTime();
                break;
            default:
                return false;
        }
        return true;
    }

    public void setTapListener(TouchHandler touchTargetListener) {
        this.tapListener = touchTargetListener;
    }
}
