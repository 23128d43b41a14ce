/*
 * Keeps the state of one animated sprite: which drawable resources make up its frames and in what
 * order, the decoded frames themselves, a range of values walked over a span of 33 ms ticks, a
 * screen offset derived from a radius and an angle, and an optional Wobble that steps and
 * interpolates a view's rotation. Frame bitmaps are decoded by preload and freed by releaseAll or
 * releaseUnusedFrames. Those methods and reload all work under a private lock and a disposed flag,
 * so once the model is disposed no later preload or reload brings frames back. Most playback
 * counters are package-visible plain fields, while the pause, ready, complete, bounce, scrolling
 * and pending-frame state goes through methods synchronized on the instance.
 */
package com.calnedor.funfortoddlers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AnimationModel {
    private final boolean highRes;
    /**
     * Starts at -1 in the constructor; clone copies its current value into the new model.
     */
    public AtomicInteger layer;


    private float minValue;
    private float maxValue;

    int stepIndex;

    private float radius = 0;
    private float offsetX;
    private float offsetY;
    private float pivotX;
    private float pivotY;
    private int frameSpan;


    int repeatCount;

    private boolean bounce;

    int startDelay;
    int endDelay;
    int frameIndex;

    int startFrame;

    int endFrame;

    /**
     * loadFrames fills frames in the same index order, so frames[i] is the image decoded from
     * frameResIds[i].
     */
    private int[] frameResIds;
    /**
     * Sequence of frame positions for playback, as produced for example by buildIdentityOrder or
     * buildWrapOrder.
     */
    private int[] frameOrder;
    private BitmapDrawable[] frames;

    private Wobble wobble;

    float spin;

    int counter;

    boolean pendingFinish;

    boolean finished;

    AtomicBoolean frameReady;
    /**
     * Set by loadFrames and cleared only by the constructor and reload, so a later preload skips
     * decoding until reload supplies new ids.
     */
    private boolean loaded;
    private boolean repeating;
    boolean active;

    /**
     * frameTicks and framePeriod describe the same frame length, in 33.33 ms ticks and in
     * milliseconds; setFrameTicks and setFramePeriodMs each update both.
     */
    private int frameTicks;
    private double framePeriod;

    double progress;

    double lastSpeed;

    private int firstFrame;

    private double angle;

    double lastX;
    double lastY;

    private float stepSize;

    double nextY;

    double nextX;

    private int loopIndex;

    private int cycleIndex;

    private int startAt;

    private int speed;

    AtomicInteger tickCount;

    private int pendingFrame;

    private boolean paused;

    AtomicInteger pendingTicks;

    private boolean looping;

    private boolean running;

    /**
     * minFrames is how many nextStep calls the span needs and elapsedFrames counts those calls;
     * isFinished compares the two, and setRange or setFrameSpan restart the count.
     */
    private int minFrames;

    private int elapsedFrames;

    /**
     * Guards frames, disposed and the decoding in preload, reload and both release methods.
     */
    private final Object lock;

    /**
     * Set by either release method and never cleared in this class, which turns later preload and
     * reload calls into no-ops.
     */
    private boolean disposed;
    private boolean scrolling;
    private boolean ready;

    private boolean visible;

    double angleAccum;

    AtomicInteger completedCount;

    int spriteId;

    private boolean complete;

    int frameCount;

    long startTime;

    AtomicInteger stopRequests;

    /**
     * Uses sprite id -1 and the normal-resolution loader.
     */
    AnimationModel() {
        this(-1, false);
    }

    /**
     * resetState must run before resetPlayback, because resetPlayback calls set on pendingTicks
     * and frameReady, which resetState creates; in the other order it would throw a
     * NullPointerException. The default frame length is 12 ticks, 400 ms.
     */
    public AnimationModel(int spriteId, boolean highRes) {
        this.radius = 0;
        this.angle = 0;
        this.complete = false;
        this.framePeriod = 30;
        this.bounce = false;
        this.loaded = false;
        this.repeating = true;
        this.startAt = 0;
        this.speed = 1;
        this.paused = false;
        this.looping = true;
        this.running = true;
        this.minFrames = 0;
        this.elapsedFrames = 0;
        this.lock = new Object();
        this.disposed = false;
        this.scrolling = false;
        this.visible = true;
        this.spriteId = spriteId;
        this.highRes = highRes;
        resetState();
        resetPlayback();
        this.layer = new AtomicInteger(-1);
        setFrameTicks(12);
    }

    /**
     * Turns the span in ms into 33 ms ticks and spreads the range evenly over them. For a span of
     * 500 and a range 0..100, totalFrames is about 15.15, minFrames is 16 and each nextStep yields
     * about 6.6. With a span of 0, minFrames is 0, so isFinished is true at once, and the float
     * division gives an infinite or NaN step.
     */
    private void updateFrameMetrics() {
        float totalFrames = getFrameSpan() / 33f;
        this.minFrames = (int) Math.ceil(totalFrames);
        this.stepSize = (getMaxValue() - getMinValue()) / totalFrames;
    }

    private int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Decodes every resource id in order, through getCachedImage when highRes is set and
     * loadCachedDrawable otherwise; its only caller, preload, holds lock.
     */
    private void loadFrames(Resources res) {
        frames = new BitmapDrawable[frameResIds.length];
        int i = 0;
        for (int id : frameResIds) {
            BitmapDrawable drawable;
            if (highRes) drawable = ScreenUtils.getCachedImage(res, id);
            else drawable = ScreenUtils.loadCachedDrawable(res, id);
            frames[i++] = drawable;
        }
        loaded = true;
    }

    private void ensureWobble() {
        if (wobble == null) {
            wobble = new Wobble();
        }
    }

    /**
     * Recycles each decoded bitmap, clears its slot and drops the array; it leaves loaded as it
     * is, and reload clears that flag itself.
     */
    private void releaseFrames() {
        if (frames != null) {
            int i = 0;
            for (BitmapDrawable d : frames) {
                if (d != null) {
                    ScreenUtils.recycleBitmap(d.getBitmap());
                    frames[i] = null;
                }
                i++;
            }
            frames = null;
        }
    }

    /**
     * Only the constructor calls it; the atomic holders it creates are the ones resetPlayback
     * later resets through set rather than replacing.
     */
    private void resetState() {
        progress = 0;
        startTime = 0;
        startFrame = 0;
        frameCount = 0;
        active = false;
        tickCount = new AtomicInteger(0);
        spin = 0;
        counter = 0;
        angleAccum = 0;
        pendingTicks = new AtomicInteger(0);
        stopRequests = new AtomicInteger(0);
        completedCount = new AtomicInteger(0);
        lastX = 0;
        lastY = 0;
        nextY = 0;
        nextX = 0;
        stepIndex = 0;
        repeatCount = 0;
        endDelay = 0;
        startDelay = 0;
        pendingFrame = -1;
        finished = false;
        pendingFinish = false;
        frameReady = new AtomicBoolean(false);
    }

    /**
     * Converts the polar position to pixels: angle is in degrees, x follows the cosine and y the
     * negated sine because screen y grows downward. For radius 10 at 90 degrees, offsetX is about
     * 0 and offsetY is minus the height-scaled 10, so the offset points up the screen.
     */
    private void updateOffsets() {
        double radians = Math.toRadians(angle);
        this.offsetX = ScreenUtils.scaleByWidth((float) Math.cos(radians) * radius);
        this.offsetY = -ScreenUtils.scaleByHeight((float) Math.sin(radians) * radius);
    }

    /**
     * Plays each frame once in order: three ids give {0, 1, 2}; only the array length is used.
     */
    public static int[] buildIdentityOrder(int[] resIds) {
        int length = resIds.length;
        int[] frames = new int[length];
        for (int i = 0; i < length; i++) {
            frames[i] = i;
        }
        return frames;
    }

    /**
     * Like the identity order but with the last frame listed twice: three ids give {0, 1, 2, 2}.
     * An empty array gives {-1}.
     */
    static int[] buildWrapOrder(int[] resIds) {
        int size = resIds.length;
        int[] order = new int[size + 1];
        for (int i = 0; i < order.length; i++) {
            if (i == (order.length -1)) {
                order[i] = i - 1;
            } else {
                order[i] = i;
            }
        }
        return order;
    }

    private int getFrameSpan() {
        return frameSpan;
    }

    private float getMaxValue() {
        return maxValue;
    }

    private void setFrame(int newFrameIndex) {
        this.frameIndex = newFrameIndex;
    }

    float getPivotX() {
        return pivotX;
    }

    float getOffsetY() {
        return offsetY;
    }

    float getPivotY() {
        return pivotY;
    }

    /**
     * True once nextStep has been called at least minFrames times since the last setRange or
     * setFrameSpan.
     */
    boolean isFinished() {
        return this.elapsedFrames >= this.minFrames;
    }

    boolean isLooping() {
        return this.looping;
    }

    boolean isRepeating() {
        return this.repeating;
    }

    boolean isVisible() {
        return this.visible;
    }

    boolean isRunning() {
        return this.running;
    }

    synchronized boolean isReady() {
        return this.ready;
    }

    boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Does nothing when frames are already loaded, no ids are set, or the model is disposed; the
     * disposed check sits inside lock, so a release that finished first always wins.
     */
    void preload(Resources res) {
        if (!loaded && this.frameResIds != null) {
            synchronized (lock) {
                if (!disposed) {
                    loadFrames(res);
                }
            }
        }
    }

    /**
     * Marks the model disposed and recycles every frame except any that shares its bitmap with the
     * given view's background. The background must be a BitmapDrawable or the cast throws. With no
     * view or no background, nothing is recycled and the array keeps all its frames, yet disposed
     * is still set.
     */
    void releaseUnusedFrames(View background) {
        synchronized(lock) {
            disposed = true;
            if (frames != null) {
                int i = 0;
                Bitmap bg;
                if (background != null && background.getBackground() != null) {
                    bg = ((BitmapDrawable) background.getBackground()).getBitmap();
                } else {
                    bg = null;
                }
                for (BitmapDrawable fdw : frames) {
                    if (bg != null) {
                        if (fdw != null && fdw.getBitmap() != bg) {
                            ScreenUtils.recycleBitmap(fdw.getBitmap());
                            frames[i] = null;
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Disposes the model for good and recycles every frame bitmap.
     */
    void releaseAll() {
        synchronized (lock) {
            disposed = true;
            releaseFrames();
        }
    }

    /**
     * Rewinds the playback cursor: first frame, loop index and pending frame go back to -1,
     * counters to zero and repeating back on; ids, frames, timing and range stay as they are.
     */
    void resetPlayback() {
        firstFrame = -1;
        loopIndex = -1;
        startAt = 0;
        angleAccum = 0;
        pendingTicks.set(0);
        pendingFrame = -1;
        finished = false;
        counter = 0;
        pendingFinish = false;
        frameReady.set(false);
        repeating = true;
    }

    void resetWobble() {
        ensureWobble();
        wobble.reset();
    }

    /**
     * Clears any stop requests and sets running, so the model plays again.
     */
    public void restart() {
        stopRequests.set(0);
        setRunning(true);
    }

    /**
     * Changing the span or the range both restart the elapsed count and recompute minFrames and
     * stepSize.
     */
    public void setFrameSpan(int span) {
        this.frameSpan = span;
        this.elapsedFrames = 0;
        updateFrameMetrics();
    }

    public void setRange(float min, float max) {
        this.minValue = min;
        this.maxValue = max;
        this.elapsedFrames = 0;
        updateFrameMetrics();
    }

    /**
     * Offsets are recomputed only when the angle really changes; setRadius and setRadiusAndAngle
     * follow the same rule.
     */
    public void setAngle(double angle) {
        if (this.angle != angle) {
            this.angle = angle;
            updateOffsets();
        }
    }

    public void setFrameOrder(int... frameIds) {
        frameOrder = frameIds;
    }

    public void setFirstFrame(int first) {
        this.firstFrame = first;
    }

    void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Swaps in a new set of images: old bitmaps are recycled first, then the new ids and order are
     * stored, loaded is cleared so the next preload decodes them, and playback rewinds. A disposed
     * model ignores the call.
     */
    public synchronized void reload(int[] resIds, int[] frameIds) {
        synchronized (lock) {
            if (!disposed) {
                setComplete(false);
                releaseFrames();
                setFrameIds(resIds);
                setFrameOrder(frameIds);
                loaded = false;
                resetPlayback();
            }
        }
    }

    void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setFrameIds(int... frameIds) {
        this.frameResIds = frameIds;
    }

    float getMinValue() {
        return minValue;
    }

    synchronized void setPendingFrame(int frame) {
        this.pendingFrame = frame;
    }

    /**
     * Counts one tick toward isFinished and returns the per-tick increment computed by
     * updateFrameMetrics.
     */
    float nextStep() {
        this.elapsedFrames++;
        return this.stepSize;
    }

    void setCycleIndex(int index) {
        this.cycleIndex = index;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    void setLoopIndex(int index) {
        this.loopIndex = index;
    }

    public double getAngle() {
        return angle;
    }

    public void setWobble(Wobble.Direction direction, float step) {
        ensureWobble();
        wobble.start(direction, step);
    }

    int[] getFrameOrder() {
        return frameOrder;
    }

    public synchronized void setComplete(boolean complete) {
        this.complete = complete;
    }

    double getFramePeriod() {
        return framePeriod;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    float getWobbleAngle() {
        ensureWobble();
        return wobble.getStartRotation();
    }

    public void setWobbling(boolean activate) {
        if (wobble != null) {
            wobble.setEnabled(activate);
        }
    }

    public int getFirstFrame() {
        return firstFrame;
    }

    public synchronized void setBounce(boolean bounce) {
        this.bounce = bounce;
    }

    public int[] getFrameIds() {
        return frameResIds;
    }

    public void setRadius(float radius) {
        if (this.radius != radius) {
            this.radius = radius;
            updateOffsets();
        }
    }

    synchronized int getPendingFrame() {
        return pendingFrame;
    }

    public void setRadiusAndAngle(float radius, double angle) {
        if (this.radius != radius || this.angle != angle) {
            this.radius = radius;
            this.angle = angle;
            updateOffsets();
        }
    }

    BitmapDrawable[] getFrames() {
        return frames;
    }

    void setFrameCount(int count) {
        this.frameCount = count;
    }

    int getCycleIndex() {
        return cycleIndex;
    }

    void setStartAt(int start) {
        this.startAt = start;
    }

    int getLoopIndex() {
        return loopIndex;
    }

    int getSpeed() {
        return speed;
    }

    // One tick lasts 33.33 ms (30 ticks per second)
    void setFramePeriodMs(int periodMs) {
        // Rounds to the nearest whole tick: 100 ms gives 3.0 + 0.5, so 3 ticks, and 50 ms gives 2.
        // framePeriod keeps the exact ms, so it can differ from the tick count times 33.33.
        this.frameTicks = (int) ((periodMs / 33.333333333333336) + 0.5);
        this.framePeriod = periodMs;
    }

    public Wobble getWobble() {
        return wobble;
    }

    public void setFrameTicks(int ticks) {
        this.frameTicks = ticks;
        // 12 ticks, the constructor default, gives 400 ms.
        this.framePeriod = ticks * 33.333333333333336;
    }

    public float getRadius() {
        return radius;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    int getFrameCount() {
        // Recomputes minFrames and stepSize as a side effect; the returned frameCount is simply
        // the value last given to setFrameCount.
        updateFrameMetrics();
        return frameCount;
    }

    synchronized boolean isPaused() {
        return paused;
    }

    int getStartAt() {
        return startAt;
    }

    boolean isWobbleActive() {
        return wobble != null ? wobble.isEnabled() : false;
    }

    int getFrameTicks() {
        return frameTicks;
    }

    synchronized boolean isScrolling() {
        return scrolling;
    }

    float getOffsetX() {
        return offsetX;
    }

    public synchronized boolean isBounce() {
        return bounce;
    }

    @Override
    public AnimationModel clone() {
        // The copy shares no arrays with this model, but it gets no decoded frames, no wobble and
        // default pause, bounce and complete flags, so it must be preloaded on its own. Both
        // frameResIds and frameOrder must be set, since each is cloned. setRange and setFrameSpan
        // each recompute the step metrics, and the second call runs with both values in place.
        AnimationModel state = new AnimationModel(spriteId, highRes);
        state.setFrameIds(frameResIds.clone());
        state.setFrameOrder(frameOrder.clone());
        state.setFrameTicks(getFrameTicks());
        state.setFrameCount(getFrameCount());
        state.setStartAt(getStartAt());
        state.setFrame(getFrameIndex());
        state.setRange(getMinValue(), getMaxValue());
        state.setFrameSpan(getFrameSpan());
        state.setRadiusAndAngle(getRadius(), getAngle());
        state.layer.set(layer.get());
        state.setReady(isReady());

        return state;
    }

    /**
     * Rocks a view back and forth: each step adds rotationStep to a target angle and queues one
     * pending step, and each applyRotation consumes one queued step by blending from the previous
     * target to the new one. The first step after construction or reset reads the view's current
     * rotation as the starting point.
     */
    public static class Wobble {

        private AtomicInteger pendingSteps;
        private float rotationStep = 0;
        private boolean enabled = false;
        float startRotation;
        private boolean needsSnapshot;
        private Direction direction;
        private float lastRotation;

        public enum Direction {
            LEFT,
            RIGHT
        }

        public Wobble() {
            this.needsSnapshot = true;
            this.direction = Direction.LEFT;
            this.pendingSteps = new AtomicInteger(0);
        }

        float getStartRotation() {
            return startRotation;
        }

        public synchronized Direction getDirection() {
            return direction;
        }

        /**
         * Only the first call after construction or reset reads the view, so later steps build on
         * the stored angle rather than the view's live rotation.
         */
        synchronized void captureRotation(View spriteView) {
            if (needsSnapshot) {
                lastRotation = startRotation = spriteView.getRotation();
                needsSnapshot = false;
            }
        }

        /**
         * Sets the view between the previous and the current target: with lastRotation 10,
         * startRotation 15 and alpha 0.4, the view gets 12. Nothing happens when no step is queued
         * or the wobble is off.
         */
        public void applyRotation(View spriteView, double alpha) {
            boolean pendingWobble = isEnabled() && (pendingSteps.get() > 0);
            if (pendingWobble) {
                spriteView.setRotation((float) (startRotation * alpha + lastRotation * (1 - alpha)));
                pendingSteps.decrementAndGet();
            }
        }

        synchronized void reset() {
            pendingSteps.set(0);
            needsSnapshot = true;
        }

        /**
         * turnLeft and turnRight flip the sign of the current step only when the direction
         * actually changes, keeping its size; startLeft and startRight set the size and make left
         * negative and right positive.
         */
        synchronized void turnLeft() {
            if (direction != Direction.LEFT) {
                direction = Direction.LEFT;
                rotationStep = -rotationStep;
            }
        }

        synchronized void startLeft(float stepDeg) {
            direction = Direction.LEFT;
            rotationStep = -stepDeg;
        }

        synchronized void turnRight() {
            if (direction != Direction.RIGHT) {
                direction = Direction.RIGHT;
                rotationStep = -rotationStep;
            }
        }

        synchronized void startRight(float stepDeg) {
            direction = Direction.RIGHT;
            rotationStep = stepDeg;
        }

        void start(Direction dir, float step) {
            if (dir == Direction.LEFT) {
                startLeft(step);
            } else {
                startRight(step);
            }
        }

        public synchronized void setEnabled(boolean isActive) {
            this.enabled = isActive;
        }

        synchronized boolean isEnabled() {
            return this.enabled;
        }

        /**
         * Advances the target by one step only while enabled; alpha is not used here.
         */
        public synchronized void step(View spriteView, double alpha) {
            if (enabled) {
                captureRotation(spriteView);
                lastRotation = startRotation;
                startRotation += rotationStep;
                pendingSteps.incrementAndGet();
            }
        }
    }
}
