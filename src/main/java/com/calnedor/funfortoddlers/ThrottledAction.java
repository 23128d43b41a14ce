/*
 * Counts ticks while enabled and calls onThresholdReached once, disabling itself, when the count
 * times 33 first reaches the threshold.
 */
package com.calnedor.funfortoddlers;

import java.util.concurrent.atomic.AtomicInteger;

abstract class ThrottledAction
{
    private boolean enabled;
    private AtomicInteger counter;
    private int threshold;

    public ThrottledAction()
    {
        enabled = false;
        counter = new AtomicInteger(0);
    }

    public abstract void onThresholdReached();

    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    public void tick()
    {
        // The counter only grows and is never reset. With a threshold of 100, ticks give 33, 66,
        // 99 and then 132, so it fires on the fourth enabled tick; a threshold of 0 fires on the
        // first.
        if (enabled
            && (counter.incrementAndGet()*33) >= threshold)
        {
            disable();
            onThresholdReached();
        }

    }
}
