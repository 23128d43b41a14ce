/*
 * Six lifecycle event constants: create, start, pause, unpause and two stop-and-release kinds.
 */
package com.calnedor.funfortoddlers;

public enum LifecycleEvent {
    CREATE,
    STOP_AND_FULL_RELEASE,
    STOP_AND_SOFT_RELEASE,
    PAUSE,
    START,
    UNPAUSE;
}
