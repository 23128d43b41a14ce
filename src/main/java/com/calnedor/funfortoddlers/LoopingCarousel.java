package com.calnedor.funfortoddlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A horizontal scrolling carousel that loops screen-wide background images.
 *
 * <p><b>Architecture:</b></p>
 * <pre>
 *   LoopingCarousel (FrameLayout)
 *       └─ ActiveBackgroundView (tile i)
 *       └─ ActiveBackgroundView (tile i+1)
 *       └─ ...
 * </pre>
 *
 * Tiles are stored in a {@link CircularBuffer} and scroll horizontally.
 * When a tile scrolls far enough off-screen (past a gap margin), it is
 * recycled to the other end of the series.
 *
 * <p><b>Lifecycle:</b> call {@link #setup} with the drawable ids,
 * {@link #setRunning} to start/stop scrolling, {@link #update}/{@link #render}
 * each frame, {@link #detach} on cleanup.</p>
 */
class LoopingCarousel extends FrameLayout implements FrameVisitor {
    /**
     * Checked by update and render on every frame; detach clears it before the layers are
     * released.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public float speed;

    /**
     * Needs at least one item: with none, tail is -1 and next() takes a modulo by zero. head is
     * the front tile and tail the back tile.
     */
    public static class CircularBuffer<T> {
        private int count;
        private int head, tail;
        final T[] items;
        CircularBuffer(T ... items) {
            this.items = items;
            this.count = items.length;
            head = 0;
            tail = count - 1;
        }
        T last() { return items[tail]; }
        T first() { return items[head]; }

        /**
         * The old head becomes the tail. With 3 items, head 0 and tail 2 becomes head 1 and tail
         * 0, and item 0 is returned.
         */
        T next() {
            T out = items[head];
            tail = head;
            head = (head + 1) % count;
            return out;
        }

        /**
         * The old tail becomes the head. With 3 items, head 0 and tail 2 becomes head 2 and tail
         * 1, and item 2 is returned.
         */
        T previous() {
            T out = items[tail];
            head = tail;
            tail--;
            if (tail < 0) {
                tail = count - 1;
            }
            return out;
        }

        void clearLayers() {
            // Only View arrays are cleared; other element types are left alone.
            if (items != null && items instanceof View[]) {
                for (View view: ((View[]) items)) {
                    if (view != null) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                        ScreenUtils.recycleBackground(view);
                    }
                }
            }
        }
    }


    private ActiveBackgroundView[] views;
    private CircularBuffer<ActiveBackgroundView> ring;
    /**
     * Extra distance past the edge before a tile is moved to the other end.
     */
    private final int gap;

    public LoopingCarousel(Context context) {
        super(context);
        gap = ScreenUtils.scaleWidth(50);
    }

    /**
     * Moves at most one tile per call, so a single large step can leave tiles still off-screen.
     */
    private void recycleOffscreen(float vel) {
        if (vel >= 0) {
            // checking in direction of travel first.
            ActiveBackgroundView view = ring.first();
            if (view.baseX + view.getLayoutParams().width + gap <= 0) {
                // recycle by adding it to the end until it comes back around
                ActiveBackgroundView lastView = ring.last();
                ActiveBackgroundView _view = ring.next();
                // The recycled tile is placed right after the current last tile. baseY is set
                // equal to baseX so that update does not interpolate it across the screen from its
                // old position.
                float x = lastView.baseX + lastView.getLayoutParams().width;
                _view.baseY = x;
                _view.baseX = x;
            }
        } else {
            // if moving in other direction, then check from the other end of the series.
            ActiveBackgroundView view = ring.last();
            if (view.baseX > view.getLayoutParams().width + gap) {
                // recycle to the start of the series
                ActiveBackgroundView firstView = ring.first();
                ActiveBackgroundView _view = ring.previous();
                // Uses the last tile's width, which is correct only because setup gives every tile
                // the same width.
                float x = firstView.baseX - view.getLayoutParams().width;
                _view.baseX = x;
                _view.baseY = x;
            }
        }
    }

    @Override
    public void update(double alpha) {
        if (running.get()) {
            ActiveBackgroundView _view;
            for (int i = 0; i < this.ring.items.length; i++) {
                _view = this.ring.items[i];
                // Blends the previous position (baseY) with the current one (baseX). With baseY
                // 100, baseX 90 and alpha 0.25 this gives 97.5, which truncates to 97.
                _view.setX((int) (_view.baseX * alpha + _view.baseY * (1.0 - alpha)));
            }
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void render(float deltaTimeSeconds) {
        if (running.get()) {
            // speed is in pixels per second; a positive speed moves the tiles left.
            float vel = this.speed * deltaTimeSeconds;
            for (ActiveBackgroundView view: ring.items) {
                // Keeps the pre-move position so that update can interpolate between the two
                // positions.
                view.baseY = view.baseX;
                view.baseX = view.baseX - vel;
            }
            recycleOffscreen(vel);
        }
    }

    public void setup(Context context, int[] drawableIds, float speed, float startX,
                      int widthPx, int heightPx) {
        this.views = new ActiveBackgroundView[drawableIds.length];
        this.speed = speed;
        Resources resources = context.getResources();
        setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.TOP | Gravity.START));

        int i = 0;
        for (int resId: drawableIds) {
            ActiveBackgroundView view = new ActiveBackgroundView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    widthPx, heightPx, Gravity.TOP | Gravity.START);
            // Tiles start side by side: with widthPx 1000 and startX 0 they sit at 0, 1000 and
            // 2000.
            float x = widthPx * i + startX;
            view.setX(x);
            view.baseX = x;
            view.baseY = x;
            view.setLayoutParams(params);
            BitmapDrawable drawable = ScreenUtils.getCachedImage(resources, resId);
            views[i] = view;
            // The hardware layer is turned off again in clearLayers during detach.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ScreenUtils.setViewBackground(view, drawable);
            addView(view);
            i++;
        }

        // ring stays null until this line runs, so setup must come before update, render,
        // resetPositions or detach.
        this.ring = new CircularBuffer<>(views);
        resetPositions();
    }

    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void stop() {}


    @Override
    public void detach() {
        running.set(false);
        ring.clearLayers();
    }

    public void resetPositions() {
        // One recycle check with the current speed, then the views snap to baseX with no
        // interpolation.
        recycleOffscreen(this.speed);
        for (ActiveBackgroundView view: ring.items) {
            view.setX(view.baseX);
        }
    }

    public void setRunning(boolean run) {
        running.set(run);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
