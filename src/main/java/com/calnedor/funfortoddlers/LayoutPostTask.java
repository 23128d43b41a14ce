/*
 * Configures the screen from the laid-out container's width and height, then shows the splash
 * screen.
 */
package com.calnedor.funfortoddlers;

class LayoutPostTask implements
        Runnable {

    final LayoutListener listener;

    LayoutPostTask(LayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ScreenUtils.configureScreen(listener.activity, listener.layout.getWidth(), listener.layout.getHeight());
        // Transition type 2 matches no case in applyTransition, so no custom animation is set.
        listener.activity.showScreen(Screen.SPLASH, 2);
    }
}
