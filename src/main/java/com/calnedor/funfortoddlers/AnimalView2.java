/*
 * Builds farm-animal views and switches them between walk, bark and jump animations. The static
 * factory picks a per-species builder from a type code. Each builder gives the outer view one stop
 * model and attaches an inner GameImageViewInterpolated whose models sit at fixed indices: 0 walk,
 * 1 bark, 2 jump. The start methods pick one of those indices on the inner view, and cycleFrames
 * and resetFrameDelay change frame ticks, sharing the alternate flag. frameDelay keeps the walk
 * ticks chosen at build time so that they can be restored.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.widget.FrameLayout;

/*
 * Farm animal view holding a walk, bark and jump animation.
 */

public class AnimalView2 extends GameImageViewInterpolated {
    /**
     * Flipped on each cycleFrames call so that only every second call changes the walk ticks. It
     * starts true, so the first call speeds up; resetFrameDelay sets it false, so the first call
     * after a reset changes nothing.
     */
    private boolean alternate;
    /**
     * Inner view holding the walk, bark and jump models at indices 0, 1 and 2. It stays null until
     * attachAnimationView runs, and every method here except resetFrameDelay checks it for null
     * before use.
     */
    GameImageViewInterpolated animationView;
    /**
     * Set by each builder: horse 0, pig 1, dog 2, cat 3, hen 4, cow 5, goat 6, the same numbers
     * create takes as its type code.
     */
    int animalType;
    public int state;
    public int jumpTargetId;
    float groundY;
    /**
     * Walk ticks picked for this species and variant; resetFrameDelay writes it back after
     * cycleFrames has lowered the ticks.
     */
    int frameDelay;

    /**
     * jumpTargetId starts at -1 here, and alternate starts true so that the first cycleFrames call
     * lowers the walk ticks.
     */
    public AnimalView2(Context context) {
        super(context);
        alternate = true;
        jumpTargetId = -1;
    }

    /**
     * Keeps the reference used by the start, draw and tick methods and adds the view as a child.
     * Builders call this last, after the inner view's models are set and loaded and its layout
     * params are in place.
     */
    private void attachAnimationView(GameImageViewInterpolated view) {
        animationView = view;
        addView(view);
    }

    /**
     * Type codes 1 to 6 select pig through goat; any other value, including 0 or a negative
     * number, yields a horse, and the horse ignores variant.
     */
    static AnimalView2 create(int type, int variant, Context context) {
        switch (type) {
            case 1: return createPig(context, variant);
            case 2: return createDog(context, variant);
            case 3: return createCat(context, variant);
            case 4: return createHen(context, variant);
            case 5: return createCow(context, variant);
            case 6: return createGoat(context, variant);
            default: return createHorse(context);
        }
    }

    /**
     * Horse has one fixed setup: scale 1.1 and 12 walk ticks, with no variant branch.
     */
    private static AnimalView2 createHorse(Context context) {
        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.horse_walk0, 1.1F);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.horse_walk0, R.drawable.horse_walk1, R.drawable.horse_walk2);
        // Entries index into the three frame ids above, so each must be 0, 1 or 2. The 22 entries
        // alternate 0 and 1, with frame 2 shown once at the 19th entry.
        walkModel.setFrameOrder(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1);
        // Of the three models, only the walk model is marked ready here.
        walkModel.setReady(true);
        walkModel.setFrameTicks(12);
        barkModel.setFrameIds(R.drawable.horse_bark0, R.drawable.horse_bark1);
        // Bark plays 0,1,0,1 and then holds frame 1 for one more step, at 12 ticks for every
        // species and variant.
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        // Jump has a single frame and no setFrameTicks call, so its ticks are whatever
        // AnimationModel starts with.
        jumpModel.setFrameIds(R.drawable.horse_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 0;
        // The outer view gets its own model, radius 4 and angle 90, separate from the inner view's
        // three animation models.
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        // -1 is MATCH_PARENT for width and height, so the inner view fills the outer one; 8388659
        // is Gravity.TOP | Gravity.START.
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        // Matches the walk ticks set above, so resetFrameDelay restores 12.
        animal.frameDelay = 12;
        return animal;
    }

    /**
     * The variant picks scale and walk ticks: 1 gives 1.4 and 13, 2 gives 1.15 and 12, 3 gives 1.3
     * and 11, 4 gives 1.22 and 11, and any other value gives 1.12 and 11. For example, variant 2
     * builds the pig at scale 1.15 with 12 ticks per frame.
     */
    private static AnimalView2 createPig(Context context, int variant) {
        float animalScale;
        int frameTicks = 11;
        if (variant == 1) {
            animalScale = 1.4F;
            frameTicks = 13;
        } else if (variant == 2) {
            animalScale = 1.15F;
            frameTicks = 12;
        } else if (variant == 3) {
            animalScale = 1.3F;
        } else if (variant == 4) {
            animalScale = 1.22F;
        } else {
            animalScale = 1.12F;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.pig_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.pig_walk0, R.drawable.pig_walk1, R.drawable.pig_walk2);
        // 27 entries alternating 1 and 0, with frame 2 at the 16th and 27th entries.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.pig_bark0, R.drawable.pig_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.pig_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 1;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        // Stores the variant's walk ticks, not a fixed value, so a reset returns this pig to the
        // speed its variant chose.
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * Variant 1 gives 1.3 and 13 ticks, variant 2 gives 1.15 and 10 ticks, and variants 3, 4 and
     * any other keep the 11-tick default with scales 1.24, 1.22 and 1.2.
     */
    private static AnimalView2 createDog(Context context, int variant) {
        float animalScale;
        int frameTicks = 11;
        if (variant == 1) {
            animalScale = 1.3F;
            frameTicks = 13;
        } else if (variant == 2) {
            animalScale = 1.15F;
            frameTicks = 10;
        } else if (variant == 3) {
            animalScale = 1.24F;
        } else if (variant == 4) {
            animalScale = 1.22F;
        } else {
            animalScale = 1.2F;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.dog_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.dog_walk0, R.drawable.dog_walk1, R.drawable.dog_walk2);
        // 25 entries; frame 2 appears at the 6th and 23rd.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2, 1, 0);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.dog_bark0, R.drawable.dog_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.dog_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 2;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * The default is 13 ticks, used for variants 3, 4 and any other; variant 1 gives 11 and
     * variant 2 gives 10, the latter with the largest cat scale, 1.4.
     */
    private static AnimalView2 createCat(Context context, int variant) {
        float animalScale;
        int frameTicks = 13;
        if (variant == 1) {
            animalScale = 1.26F;
            frameTicks = 11;
        } else if (variant == 2) {
            animalScale = 1.4F;
            frameTicks = 10;
        } else if (variant == 3) {
            animalScale = 1.17F;
        } else if (variant == 4) {
            animalScale = 1.22F;
        } else {
            animalScale = 1.12F;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.cat_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.cat_walk0, R.drawable.cat_walk1, R.drawable.cat_walk2);
        // 21 entries; frame 2 appears at the 16th and 21st.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 2);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.cat_bark0, R.drawable.cat_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.cat_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 3;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * Every branch assigns frameTicks, so it needs no initial value: variant 1 gives 1.3 and 10, 2
     * gives 1.15 and 11, 3 gives 1.4 and 12, 4 gives 1.22 and 12, and any other gives 1.12 and 12.
     */
    private static AnimalView2 createHen(Context context, int variant) {
        float animalScale;
        int frameTicks;
        if (variant == 1) {
            animalScale = 1.3F;
            frameTicks = 10;
        } else if (variant == 2) {
            animalScale = 1.15F;
            frameTicks = 11;
        } else if (variant == 3) {
            animalScale = 1.4F;
            frameTicks = 12;
        } else if (variant == 4) {
            animalScale = 1.22F;
            frameTicks = 12;
        } else {
            animalScale = 1.12F;
            frameTicks = 12;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.hen_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.hen_walk0, R.drawable.hen_walk1, R.drawable.hen_walk2);
        // 23 entries; frame 2 appears once, at the 20th.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.hen_bark0, R.drawable.hen_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.hen_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 4;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * The default of 14 ticks, kept by variants 3, 4 and any other, is the slowest walk in these
     * builders. Variant 3 gives the largest scale here, 1.45.
     */
    private static AnimalView2 createCow(Context context, int variant) {
        float animalScale;
        int frameTicks = 14;
        if (variant == 1) {
            animalScale = 1.4F;
            frameTicks = 11;
        } else if (variant == 2) {
            animalScale = 1.3F;
            frameTicks = 12;
        } else if (variant == 3) {
            animalScale = 1.45F;
        } else if (variant == 4) {
            animalScale = 1.32F;
        } else {
            animalScale = 1.22F;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.cow_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.cow_walk0, R.drawable.cow_walk1, R.drawable.cow_walk2);
        // 19 entries; frame 2 appears once, as the last entry.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.cow_bark0, R.drawable.cow_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.cow_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 5;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * Same scales as the hen for each variant. The ticks differ only for variants 1 and 2: variant
     * 1 gives 10, variant 2 gives 13, and all others give 12.
     */
    private static AnimalView2 createGoat(Context context, int variant) {
        float animalScale;
        int frameTicks;
        if (variant == 1) {
            animalScale = 1.3F;
            frameTicks = 10;
        } else if (variant == 2) {
            animalScale = 1.15F;
            frameTicks = 13;
        } else if (variant == 3) {
            animalScale = 1.4F;
            frameTicks = 12;
        } else if (variant == 4) {
            animalScale = 1.22F;
            frameTicks = 12;
        } else {
            animalScale = 1.12F;
            frameTicks = 12;
        }

        AnimationModel walkModel = new AnimationModel(0, false);
        AnimationModel barkModel = new AnimationModel(1, false);
        AnimationModel jumpModel = new AnimationModel(2, false);
        AnimalView2 animal = new AnimalView2(context);
        GameImageViewInterpolated animationView = new GameImageViewInterpolated(context);
        ScreenUtils.applyScaledLayout(context.getResources(), animal, R.drawable.goat_walk0, animalScale);
        setStandardValues(animal);
        walkModel.setFrameIds(R.drawable.goat_walk0, R.drawable.goat_walk1, R.drawable.goat_walk2);
        // 19 entries; frame 2 appears at the 8th and the last.
        walkModel.setFrameOrder(1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2);
        walkModel.setReady(true);
        walkModel.setFrameTicks(frameTicks);
        barkModel.setFrameIds(R.drawable.goat_bark0, R.drawable.goat_bark1);
        barkModel.setFrameOrder(0, 1, 0, 1, 1);
        barkModel.setFrameTicks(12);
        jumpModel.setFrameIds(R.drawable.goat_jump0);
        jumpModel.setFrameOrder(0);
        animal.animalType = 6;
        AnimationModel stopModel = new AnimationModel();
        stopModel.setRadiusAndAngle(4.0F, 90.0D);
        animal.setModels(stopModel);
        animationView.setModels(walkModel, barkModel, jumpModel);
        animationView.loadResources();
        animationView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 8388659));
        animal.attachAnimationView(animationView);
        animal.frameDelay = frameTicks;
        return animal;
    }

    /**
     * Each builder calls this right after applyScaledLayout and before any model is set, putting
     * the inherited updateCounter at 88.
     */
    private static void setStandardValues(AnimalView2 animal) {
        animal.updateCounter.set(88);
    }

    /**
     * Hands the inner view to the callback's onEnd; when no inner view is attached, the callback
     * is not called.
     */
    void drawAnimation(PurchaseCallback drawContext) {
        if (animationView != null) {
            drawContext.onEnd(animationView);
        }
    }

    /**
     * Selects index 1, the bark model, on the inner view and calls setComplete(true) on it. The
     * null check covers an index with no model behind it.
     */
    public void startBark() {
        if (animationView != null) {
            animationView.setCurrentModelIndex(1);
            AnimationModel currentModel = animationView.getCurrentModel();
            if (currentModel != null) {
                currentModel.setComplete(true);
            }
        }
    }

    // Speeds up the walk animation on every second call, down to a minimum of 5 ticks per frame.
    public void cycleFrames() {
        // Always changes models[0], the walk model, whatever model is current; alternate still
        // flips when no inner view exists. Trace from 8 ticks with alternate true: calls 1, 3 and
        // 5 set 7, 6 and 5, and later calls leave 5, because 5 fails the >= 6 test.
        if (alternate && animationView != null) {
            AnimationModel walkModel = animationView.getModels()[0];
            if (walkModel != null) {
                int frameTicks = walkModel.getFrameTicks();
                if (frameTicks >= 6) {
                    walkModel.setFrameTicks(frameTicks - 1);
                }
            }
        }

        alternate = !alternate;
    }

    /**
     * Writes frameDelay to whichever model is current, so after startBark it sets the bark ticks
     * rather than the walk ticks. Because alternate becomes false, the next cycleFrames call only
     * flips the flag and the call after it lowers the ticks.
     */
    public void resetFrameDelay() {
        alternate = false;
        AnimationModel currentModel = animationView.getCurrentModel();
        if (currentModel != null) {
            currentModel.setFrameTicks(frameDelay);
        }
    }

    /**
     * Selects index 0, the walk model, and calls setComplete(true) on it, in the same steps as
     * startBark.
     */
    public void startWalk() {
        if (animationView != null) {
            animationView.setCurrentModelIndex(0);
            AnimationModel currentModel = animationView.getCurrentModel();
            if (currentModel != null) {
                currentModel.setComplete(true);
            }
        }
    }

    /**
     * Selects index 2, the single-frame jump model, and calls setComplete(true) on it.
     */
    public void startJump() {
        if (animationView != null) {
            animationView.setCurrentModelIndex(2);
            AnimationModel currentModel = animationView.getCurrentModel();
            if (currentModel != null) {
                currentModel.setComplete(true);
            }
        }
    }

    /**
     * Only delegates to the superclass; the inner view's update is not called from here.
     */
    @Override
    public void update(double dt) {
        super.update(dt);
    }

    /**
     * Only delegates to the superclass; drawing the inner view goes through drawAnimation instead.
     */
    @Override
    public void render(float dt) {
        super.render(dt);
    }
}
