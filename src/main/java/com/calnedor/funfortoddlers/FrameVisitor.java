/*
 * Callbacks a GameLoop drives: render each fixed step, update with the interpolation alpha, plus
 * lifecycle hooks.
 */
package com.calnedor.funfortoddlers;

public interface FrameVisitor {
    public void update(double progress);
    public void render(float progress);
    public void pause();
    public void resume();
    public void destroy();
    public void stop();
    public void detach();
}
