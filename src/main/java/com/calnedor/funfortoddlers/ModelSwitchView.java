/*
 * Hosts an inner GameImageViewInterpolated that plays one of two animation models. Callers can
 * switch it to the second model, reset the first, or mark the current one complete. setupModels
 * has to run first because every other method uses the inner view it creates. The PurchaseCallback
 * receives onEnd when that view is added and onBegin from removeFromScene.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class ModelSwitchView extends GameImageViewInterpolated {


    public GameImageViewInterpolated gameImageView;
    public int selectedIndex;

    public int rotation;
    public int pendingIndex;


    public ModelSwitchView(Context context) {
        super(context);
    }

    /**
     * Maps randomInt(2) to 0 when it returns 0 and to 1 otherwise.
     */
    private static int getRandomRotation() {

        final int value = ScreenUtils.randomInt(2);
        if (value == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Does nothing when the inner view has no models. Otherwise it picks a random rotation and
     * clears the second model's complete flag while switching to index 1, resetting the model and
     * setting the counter to 2, then sets the flag again.
     */
    public synchronized void swapToSecondModel() {

        final AnimationModel[] models = gameImageView.getModels();
        if (models == null) {
            return;
        }

        rotation = getRandomRotation();

        final AnimationModel newModel = models[1];

        if (newModel != null) {
            newModel.setComplete(false);


            gameImageView.setCurrentModelIndex(1);
            gameImageView.resetCurrentModel();
            updateCounter.set(2);
            newModel.setComplete(true);

        }


    }

    @Override
    public synchronized void detach() {
        super.detach();

    }

    public void setupModels(PurchaseCallback drawContext, AnimationModel m1, AnimationModel m2) {

        gameImageView = new GameImageViewInterpolated(getContext());


        gameImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));


        gameImageView.setModels(m1, m2);

        gameImageView.loadResources();
        addView(gameImageView);
        drawContext.onEnd(gameImageView);


    }

    public synchronized void removeFromScene(PurchaseCallback drawContext) {
        drawContext.onBegin(gameImageView);

    }

    /**
     * Clears the first model's complete flag while the animations reset, then sets it again.
     */
    public synchronized void resetModel() {


        AnimationModel model = gameImageView.getModels()[0];
        model.setComplete(false);
        gameImageView.resetAnimations();
        model.setComplete(true);

    }

    /**
     * Marks the inner view's current model complete, but sets bounce on this view's own current
     * model.
     */
    public void activateModel() {


        gameImageView.getCurrentModel().setComplete(true);

        getCurrentModel().setBounce(true);
    }


}
