/*
 * Declares begin and end hooks that take a FrameVisitor, plus a lifecycle-event handler that
 * returns a boolean.
 */
package com.calnedor.funfortoddlers;

public interface PurchaseCallback 
{
	public void onBegin(FrameVisitor animation);
	public void onEnd(FrameVisitor animation);
	boolean handleAction(LifecycleEvent action, AppStateTracker lifecycleChecker);
}
