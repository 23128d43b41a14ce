/*
 * Callbacks for attaching, detaching, completion and progress of a model.
 */
package com.calnedor.funfortoddlers;

public interface ModelListener {

    void onAttached(PurchaseCallback drawContext);

    void onDetached(PurchaseCallback drawContext);

    void onComplete();

    void onProgress(double progress);
}
