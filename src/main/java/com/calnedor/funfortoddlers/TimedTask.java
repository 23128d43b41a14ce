/*
 * Counts render calls as frames and fires onTimeout once, after roughly a set number of
 * milliseconds. The other FrameVisitor callbacks are ignored.
 */
package com.calnedor.funfortoddlers;

abstract class TimedTask implements FrameVisitor {
    private boolean running = false;
    private int frameCount = 0 ;
    /**
     * Compared against the frame count times 33, so the value given to setDelayFrames is treated
     * as milliseconds.
     */
    private int delayFrames;

    abstract public void onTimeout();

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void detach() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void update(double deltaInMillis) {

    }

    @Override
    public void render(float elapsedFrameMillis) {
      tick();
    }

    public void reset() {
        stop2();
        frameCount = 0;
    }

    public void setDelayFrames(int millis) {
        this.delayFrames = millis;
    }

    /**
     * Does not zero frameCount, so starting again after a timeout without reset fires on the next
     * tick.
     */
    public void start () {
        running = true;
    }

    public void stop2() {
        running = false;
    }

    public void tick() {
        if (running) {
            frameCount++;
            // each frame counts as about 33 ms
            if ((frameCount*33) >= delayFrames) {
                // Stopping before onTimeout lets the callback call start or reset to arm the timer
                // again.
                stop2();
                onTimeout();
            }
        }
    }
}
