/*
 * Builds the animal views for hide-and-seek. A factory turns an id from 0 to 5 into an outer
 * AnimalView that holds one animated child view. The outer view keeps a single model of its own.
 * The child holds three models: 0 loops the idle frames, 1 plays a second frame set, and 2 shows
 * the reward balloon frames. startHappyAnimation, resetToIdle and startFinalAnimation each select
 * one child model, copy its index into updateCounter and turn animation on. They do nothing while
 * animatedChild is null, so attachAnimatedChild, which every factory calls last, must run first.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Outer view of one animal: it carries the position model and contains the child that draws the
 * frames.
 */
public class AnimalView extends GameImageViewInterpolated {
    public int unusedPublicInt;
    int unusedIntA;
    int unusedIntB;
    float homeX, homeY;
    /**
     * Child that shows the frames; null until attachAnimatedChild runs, which is why each
     * animation method checks it first.
     */
    GameImageViewInterpolated animatedChild;
    /**
     * Each factory sets this to its own id from 0 to 5; when createAnimal falls back to the rabbit
     * for any other id, this is 0.
     */
    int animalIndex;
    /**
     * These three start at -1, and saveState hands all three to the sound player for later
     * removal.
     */
    private int savedIndexA = -1;
    private int savedIndexB = -1;
    private int savedIndexC = -1;
    /**
     * Each factory sets this and toString returns it; it stays null for a view built straight from
     * the constructor.
     */
    private String animalName;
    HideAndSeekFragment.HidingPlace sharedState = new HideAndSeekFragment.HidingPlace();

    public AnimalView(Context context) {
        super(context);
    }

    /**
     * The field is stored before addView, so the animation methods can see the child as soon as it
     * is in the view tree. The factories call this only after the child's models, resources and
     * layout params are set.
     */
    private void attachAnimatedChild(GameImageViewInterpolated animatedChild){
        this.animatedChild = animatedChild;
        addView(animatedChild);
    }

    /**
     * Maps ids 0 to 5 to rabbit, squirrel, fox, bear, cat and dog. Any other id, negative ones
     * included, falls to the default: createAnimal(9, ctx) returns a view whose toString is
     * "rabbit" and whose animalIndex is 0.
     */
    static AnimalView createAnimal(int animalId, Context context) {
        AnimalView result;
        switch (animalId){
            case 0:
                result = createRabbit(context);
                break;
            case 1:
                result = createSquirrel(context);
                break;
            case 2:
                result = createFox(context);
                break;
            case 3:
                result = createBear(context);
                break;
            case 4:
                result = createCat(context);
                break;
            case 5:
                result = createDog(context);
                break;
            default:
                result = createRabbit(context);
        }
        return result;
    }

    /**
     * Every factory follows the same steps with its own drawables. It sizes the outer view from
     * the first idle frame at factor 1.0 and builds the idle, second and reward models. It gives
     * the outer view a model with radius ScreenUtils.scaleText(2.8f) and angle 180. It then hands
     * the three models to the child in that order, because the animation methods select them by
     * index 0, 1 and 2.
     */
    private static AnimalView createRabbit(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);
        homeView.animalName = "rabbit";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal0_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal0_0,
                R.drawable.hidenseek_animal0_1,
                R.drawable.hidenseek_animal0_2);
        // Nine steps over three frames: the order shows 1, 2, 1, 0 twice and then holds frame 0
        // for one more step; 12 is passed as the frame ticks.
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        // Unlike the idle and reward models, this second model is given no frame ticks and is not
        // marked ready here.
        hiddenModel.setFrameIds(R.drawable.hidenseek_animal0_3,
                R.drawable.hidenseek_animal0_4,
                R.drawable.hidenseek_animal0_5,
                R.drawable.hidenseek_animal0_6);
        // Plays the four frames once in order and repeats the last one, so the sequence ends on
        // frame 3.
        hiddenModel.setFrameOrder(0, 1, 2, 3, 3);

        homeView.animalIndex = 0;

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal0_rewardballon0,
                R.drawable.animaltown_animal0_rewardballon1);
        // The two balloon frames alternate, with the same 12 ticks as the idle model.
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);
        childView.setModels(idleModel, hiddenModel, rewardModel);
        // loadResources comes after setModels, so the three models are already in place when it
        // runs.
        childView.loadResources();

        // MATCH_PARENT with START|TOP gravity makes the child fill the outer view, so the size
        // that applyScaledLayout gives the outer view also bounds the frames.
        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }

    private static AnimalView createSquirrel(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);
        homeView.animalName = "squ";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal1_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal1_0,
                R.drawable.hidenseek_animal1_1,
                R.drawable.hidenseek_animal1_2);
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        hiddenModel.setFrameIds(R.drawable.hidenseek_animal1_3,
                R.drawable.hidenseek_animal1_4);
        // Two frames alternate 0, 1, 0, 1 and then hold on 1.
        hiddenModel.setFrameOrder(0, 1, 0, 1, 1);

        homeView.animalIndex = 1;

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal1_rewardballon0,
                R.drawable.animaltown_animal1_rewardballon1);
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);

        childView.setModels(idleModel, hiddenModel, rewardModel);
        childView.loadResources();

        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }

    private static AnimalView createFox(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);
        homeView.animalName = "fox";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal2_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal2_0,
                R.drawable.hidenseek_animal2_1,
                R.drawable.hidenseek_animal2_2);
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        hiddenModel.setFrameIds(R.drawable.hidenseek_animal2_3,
                R.drawable.hidenseek_animal2_4);
        hiddenModel.setFrameOrder(0, 1, 0, 1, 1);

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal2_rewardballon0,
                R.drawable.animaltown_animal2_rewardballon1);
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);
        homeView.animalIndex = 2;
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);

        childView.setModels(idleModel, hiddenModel, rewardModel);
        childView.loadResources();

        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }


    private static AnimalView createBear(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);

        homeView.animalName = "bear";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal3_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal3_0,
                R.drawable.hidenseek_animal3_1,
                R.drawable.hidenseek_animal3_2);
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        hiddenModel.setFrameIds(R.drawable.hidenseek_animal3_3,
                R.drawable.hidenseek_animal3_4);
        hiddenModel.setFrameOrder(0, 1, 0, 1, 1);

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal3_rewardballon0,
                R.drawable.animaltown_animal3_rewardballon1);
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);

        homeView.animalIndex = 3;
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);

        childView.setModels(idleModel, hiddenModel, rewardModel);
        childView.loadResources();

        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }

    private static AnimalView createCat(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);
        homeView.animalName = "cat";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal4_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal4_0,
                R.drawable.hidenseek_animal4_1,
                R.drawable.hidenseek_animal4_2);
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        hiddenModel.setFrameIds(R.drawable.hidenseek_animal4_3,
                R.drawable.hidenseek_animal4_4,
                R.drawable.hidenseek_animal4_5);
        // Three frames play once in order, with the last one shown twice.
        hiddenModel.setFrameOrder(0, 1, 2, 2);

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal4_rewardballon0,
                R.drawable.animaltown_animal4_rewardballon1);
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);

        homeView.animalIndex = 4;
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);

        childView.setModels(idleModel, hiddenModel, rewardModel);
        childView.loadResources();

        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }

    private static AnimalView createDog(Context context) {
        AnimationModel idleModel = new AnimationModel(0, false);
        AnimationModel hiddenModel = new AnimationModel(1, false);
        AnimalView homeView = new AnimalView(context);
        GameImageViewInterpolated childView = new GameImageViewInterpolated(context);
        homeView.animalName = "dog";

        ScreenUtils.applyScaledLayout(context.getResources(), homeView, R.drawable.hidenseek_animal5_0, 1.0f);

        idleModel.setFrameIds(R.drawable.hidenseek_animal5_0,
                R.drawable.hidenseek_animal5_1,
                R.drawable.hidenseek_animal5_2);
        idleModel.setFrameOrder(1, 2, 1, 0, 1, 2, 1, 0, 0);
        idleModel.setFrameTicks(12);
        idleModel.setReady(true);

        hiddenModel.setFrameIds(R.drawable.hidenseek_animal5_3,
        R.drawable.hidenseek_animal5_4);
        // Unlike the other two-frame animals, this order starts on frame 1 and ends holding frame
        // 0.
        hiddenModel.setFrameOrder(1, 0, 1, 0, 0);

        AnimationModel rewardModel = new AnimationModel(2, false);
        rewardModel.setFrameIds(
                R.drawable.animaltown_animal5_rewardballon0,
                R.drawable.animaltown_animal5_rewardballon1);
        rewardModel.setFrameOrder(0, 1);
        rewardModel.setFrameTicks(12);
        rewardModel.setReady(true);

        homeView.animalIndex = 5;
        AnimationModel homeModel = new AnimationModel();
        homeModel.setRadiusAndAngle(ScreenUtils.scaleText(2.8f), 180);
        homeView.setModels(homeModel);

        childView.setModels(idleModel, hiddenModel, rewardModel);
        childView.loadResources();

        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
        homeView.attachAnimatedChild(childView);
        return homeView;
    }

    /**
     * Selects child model 1 and records 1 in updateCounter. Unlike the other two animation
     * methods, it leaves the outer view's size unchanged.
     */
    public void startHappyAnimation() {
        if (animatedChild != null){
            animatedChild.setCurrentModelIndex(1);
            animatedChild.setShouldAnimate(true);
            updateCounter.set(1);
        }
    }

    /**
     * Returns the child to model 0 and resizes this view from the idle model's first frame,
     * passing 1.4285715 where the factories pass 1.0. The landing runnables read the height before
     * calling this and read the new layout height afterwards.
     */
    public void resetToIdle() {
        if (animatedChild != null){
            animatedChild.setCurrentModelIndex(0);
            updateCounter.set(0);
            // Index 0 is the first id given to setFrameIds; for the rabbit that is
            // R.drawable.hidenseek_animal0_0.
            int imageId = animatedChild.getCurrentModel().getFrameIds()[0];
            ScreenUtils.applyScaledLayout(getResources(), this,imageId, 1.4285715f);
            animatedChild.setShouldAnimate(true);
        }
    }

    /**
     * Switches the child to the balloon model and sets this view's width from the balloon's first
     * frame.
     */
    public void startFinalAnimation() {
        if (animatedChild != null) {
            animatedChild.setCurrentModelIndex(2);
            updateCounter.set(2);
            ScreenUtils.applyBackgroundWidth(getResources(), this, animatedChild.getCurrentModel().getFrameIds()[0]);
            // Called on this outer view, getCurrentModel returns the model the factory set with
            // radius and angle, not the child's balloon model. The null check covers views that no
            // factory built.
            AnimationModel info = getCurrentModel();
            if (info != null){
                info.setReady(true);
            }
            animatedChild.setShouldAnimate(true);
        }
    }

    /**
     * Synchronized on this view. It passes each saved index to removePlayerLater, and each is -1
     * unless assigned elsewhere.
     */
    synchronized void saveState(SoundLoader player) {
        player.removePlayerLater(savedIndexA);
        player.removePlayerLater(savedIndexB);
        player.removePlayerLater(savedIndexC);
    }

    /**
     * Returns the short name a factory set, such as "squ" for the squirrel, or null for a view no
     * factory built.
     */
    @Override
    public String toString() {
        return animalName;
    }
}
