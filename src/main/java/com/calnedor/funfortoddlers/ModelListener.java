package com.calnedor.funfortoddlers;

public interface ModelListener {

    void onAttached(DrawContext drawContext);

    void onDetached(DrawContext drawContext);

    void onComplete();

    void onProgress(double progress);
}
