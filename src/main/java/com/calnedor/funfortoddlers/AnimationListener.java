package com.calnedor.funfortoddlers;

public interface AnimationListener {
    void onShow(Animatable view);
    void onHide(Animatable view);
    void onLayout(Animatable view);
    void onEvent(Animatable view, int eventType, GameImageViewInterpolated.TransformKind kind);
    void onRemove(Animatable view);
    void onAttach(Animatable view);
    void onDetach(Animatable view);

    /** No-op base class — override only the events you care about. */
    abstract class GameListenerAdapter implements AnimationListener {
        /**
         * onLayout and onDetach have no default here, so every subclass must still implement both.
         */
        @Override
        public void onShow(Animatable view) {}

        @Override
        public void onHide(Animatable view) {}


        @Override
        public void onEvent(Animatable view, int action, GameImageViewInterpolated.TransformKind kind) { }

        @Override
        public void onRemove(Animatable view) {}


        @Override
        public void onAttach(Animatable view) {}
    }
}
