/*
 * Callback for being told when a window gains or loses focus.
 */
package com.calnedor.funfortoddlers;

public interface WindowFocusListener {
    public void onWindowFocusChanged(boolean hasFocus);
}
