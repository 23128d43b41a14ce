/*
 * Callback contract for view lifecycle and animation events, each receiving the FrameVisitor
 * concerned. GameListenerAdapter gives empty bodies for every event except onLayout and onDetach,
 * so its concrete subclasses override only the events they need, plus those two.
 */
package com.calnedor.funfortoddlers;

public interface AnimationListener {
    void onShow(FrameVisitor view);
    void onHide(FrameVisitor view);
    void onLayout(FrameVisitor view);
    void onEvent(FrameVisitor view, int eventType, GameImageViewInterpolated.TransformKind kind);
    void onRemove(FrameVisitor view);
    void onAttach(FrameVisitor view);
    void onDetach(FrameVisitor view);

    /** No-op base class — override only the events you care about. */
    abstract class GameListenerAdapter implements AnimationListener {
        @Override
        public void onShow(FrameVisitor view) {}

        @Override
        public void onHide(FrameVisitor view) {}


        @Override
        public void onEvent(FrameVisitor view, int action, GameImageViewInterpolated.TransformKind kind) { }

        @Override
        public void onRemove(FrameVisitor view) {}


        @Override
        public void onAttach(FrameVisitor view) {}
    }
}
