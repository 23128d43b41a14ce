/*
 * Builds the game's alien sprites as a two-level view: this outer view carries a movement model,
 * and one child GameImageViewInterpolated carries the frame animations. createByType picks one of
 * eight factory methods. Each factory sizes the outer view from the alien's first drawable and
 * applies shared defaults. It then fills the child's models (index 0 is the moving cycle, index 1
 * a single idle frame, and for type 2 a birth cycle at index 2), copies the outer size onto the
 * child and attaches it. Afterwards the select and reset methods switch the child's model, and
 * render flips the wobble direction at plus or minus turnThreshold.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Acts as a container: attachImageView adds a child view to it, so the animated frames live in the
 * child while this view's own models drive position.
 */
public class FlyingObjectView extends GameImageViewInterpolated {
    /**
     * Set to the factory's type number, 0 to 7, so it matches the value passed to createByType
     * except when the default branch is taken.
     */
    int alienType;
    /**
     * Defaults to 360 from setStandardValues; only types 3 and 4 overwrite it afterwards, with 720
     * and 540.
     */
    int points;
    /**
     * Wobble angle limit used by render; set to 40 for every alien, so the wobble swings between
     * about -40 and +40.
     */
    private int turnThreshold;
    /**
     * Per-type colour for the pixel effect; types 4 and 5 share pink, and types 0 and 6 share
     * orange.
     */
    PixelEffectView.PixelColor effectColor;
    /**
     * Child view holding the frame models; it is null until attachImageView runs, which is why
     * every method that uses it checks for null first.
     */
    GameImageViewInterpolated imageView;
    /**
     * Stored as fractions between 0 and 1 rather than pixels; see setStandardValues for the
     * values.
     */
    private RectF hitBox;
    /**
     * Every factory leaves this at HALF through setStandardValues.
     */
    private RotationMode rotationMode;
    public float scale;
    /**
     * Public state flags with these starting values; nothing in this class reads or changes them
     * after construction.
     */
    public boolean isMovable = true;
    public boolean isCollidable = true;
    public boolean isOnScreen = true;
    public boolean isAnimated = true;
    public boolean isDestroyed = false;

    public FlyingObjectView(Context context) {
        super(context);
    }

    /**
     * Each factory calls this last, after the child's models, resources and layout params are set,
     * so the child is complete when it is added.
     */
    private void attachImageView(GameImageViewInterpolated view) {
        imageView = view;
        addView(view);
    }

    /**
     * Types 0 to 7 each map to their own factory; any other value, including a negative one,
     * builds alien 0, so the result is never null.
     */
    static FlyingObjectView createByType(int type, Context context) {
        FlyingObjectView instance = null;

        switch (type) {
            case 0: instance = createAlien0(context); break;
            case 1: instance = createAlien1(context); break;
            case 2: instance = createAlien2(context); break;
            case 3: instance = createAlien3(context); break;
            case 4: instance = createAlien4(context); break;
            case 5: instance = createAlien5(context); break;
            case 6: instance = createAlien6(context); break;
            case 7: instance = createAlien7(context); break;

            default:
                instance = createAlien0(context); break;
        }

        return instance;
    }

    /**
     * Alien 0 is the only type whose movement uses radius 4.0 and angle 270; types 1 to 7 all use
     * 5.8 and 260.
     */
    private static FlyingObjectView createAlien0(final Context context) {
        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien0_0, 1.0f);
        // Runs right after sizing, so the per-type assignments below (such as points in types 3
        // and 4) overwrite the shared defaults rather than being overwritten by them.
        setStandardValues(flyingObjectView);

        // Four-step cycle that reuses frame 1 between 2 and 0 (1, 2, 1, 0), giving a
        // back-and-forth motion from only three distinct drawables.
        model0.setFrameIds(R.drawable.alien0_1, R.drawable.alien0_2, R.drawable.alien0_1, R.drawable.alien0_0);
        // The frame order is built from the frame id list just set, so the ids must be assigned
        // before this call.
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien0_3);
        // The idle model has a single frame and, unlike model0, is neither marked ready nor given
        // a tick count or wobble here.
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        // Frame timing applies only to the moving model; the idle model keeps whatever
        // AnimationModel sets by default.
        model0.setFrameTicks(12);

        flyingObjectView.alienType = 0;

        // movement model
        movementModel = new AnimationModel();
        // This model is given to the outer view, so it moves the whole alien, while the wobble
        // below goes on model0 in the child and tilts only the sprite.
        movementModel.setRadiusAndAngle(4.0f, 270.0);
        // The wobble starts to the right; render turns it left once the angle reaches
        // turnThreshold.
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_ORANGE;

        // The outer view receives only the movement model; frame models go to the child, so
        // switching the child's model index never changes the movement.
        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        // Called after setModels so the resources of every registered model, idle included, are
        // loaded.
        imageView.loadResources();

        // The child is given exactly the outer view's width and height, pinned to the top-start
        // corner. Those sizes come from applyScaledLayout above, so sizing must happen before this
        // line.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    /**
     * Same build as alien 0 except the drawables, the green effect colour and the movement radius
     * and angle.
     */
    private static FlyingObjectView createAlien1(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien1_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien1_1, R.drawable.alien1_2, R.drawable.alien1_1, R.drawable.alien1_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien1_3);
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 1;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_GREEN;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    private static FlyingObjectView createAlien2(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        // Only alien 2 creates a third model, so only this type has a model at index 2 for
        // selectBirthModel.
        AnimationModel birthModel = new AnimationModel(2, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien2_0, 1.15f);
        // Alien 2 is sized with a 1.15 factor instead of 1.0, so it comes out larger than the
        // other types.
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien2_1, R.drawable.alien2_2, R.drawable.alien2_1, R.drawable.alien2_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien2_3);
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        // birth
        birthModel.setFrameIds(R.drawable.alien2_birth0, R.drawable.alien2_birth1, R.drawable.alien2_birth0, R.drawable.alien2_birth2, R.drawable.alien2_birth2);
        // Five frames in the order birth0, birth1, birth0, birth2, birth2; the repeated birth2
        // keeps the last image on screen for two steps.
        birthModel.setFrameOrder(AnimationModel.buildIdentityOrder(birthModel.getFrameIds()));
        // Same tick count, 12, as the moving cycle.
        birthModel.setFrameTicks(12);

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 2;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_BLUE;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        // Registration order fixes the indices: 0 moving, 1 idle, 2 birth, which the select
        // methods rely on.
        imageView.setModels(model0, model1, birthModel);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    private static FlyingObjectView createAlien3(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien3_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien3_1, R.drawable.alien3_2, R.drawable.alien3_1, R.drawable.alien3_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien3_3);
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 3;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_PURPLE;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);
        // Overrides the 360 default from setStandardValues, so alien 3 is worth twice the base
        // points.
        flyingObjectView.points = 720;

        return flyingObjectView;
    }

    private static FlyingObjectView createAlien4(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien4_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien4_1, R.drawable.alien4_2, R.drawable.alien4_1, R.drawable.alien4_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien4_3_rot);
        // Alien 4's idle frame uses a drawable with the _rot suffix, like alien 7; the other types
        // use their plain _3 drawable.
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 4;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_PINK;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);
        // Overrides the 360 default; 540 is one and a half times the base value.
        flyingObjectView.points = 540;

        return flyingObjectView;
    }

    private static FlyingObjectView createAlien5(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien5_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien5_1, R.drawable.alien5_2, R.drawable.alien5_1, R.drawable.alien5_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien5_3);
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 5;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_PINK;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    /**
     * Same build as alien 1 apart from the drawables and the orange colour, which alien 0 also
     * uses.
     */
    private static FlyingObjectView createAlien6(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien6_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien6_1, R.drawable.alien6_2, R.drawable.alien6_1, R.drawable.alien6_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien6_3);
        model1.setFrameOrder(AnimationModel.buildIdentityOrder(model1.getFrameIds()));

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 6;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_ORANGE;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    /**
     * Same build as the others, with a light-green colour and the _rot idle drawable.
     */
    private static FlyingObjectView createAlien7(final Context context) {
        FlyingObjectView.RotationMode rotationMode;

        AnimationModel model0 = new AnimationModel(0, true);
        AnimationModel model1 = new AnimationModel(1, true);
        AnimationModel movementModel;

        FlyingObjectView flyingObjectView = new FlyingObjectView(context);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(context);

        // set fov width/height
        ScreenUtils.applyScaledLayout(context.getResources(), flyingObjectView, R.drawable.alien7_0, 1.0f);
        setStandardValues(flyingObjectView);

        model0.setFrameIds(R.drawable.alien7_1, R.drawable.alien7_2, R.drawable.alien7_1, R.drawable.alien7_0);
        model0.setFrameOrder(AnimationModel.buildIdentityOrder(model0.getFrameIds()));
        model0.setReady(true);

        // idle
        model1.setFrameIds(R.drawable.alien7_3_rot);
        model1.setFrameOrder(0);

        model0.setFrameTicks(12);

        flyingObjectView.alienType = 7;

        // movement model
        movementModel = new AnimationModel();
        movementModel.setRadiusAndAngle(5.8f, 260.0);
        model0.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1.0f);

        // pixelEffect
        flyingObjectView.updateCounter.set(1);
        flyingObjectView.effectColor = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_LIGHT_GREEN;
        rotationMode = RotationMode.FLYINGOBJECT_ROTATION_WHOLE;

        flyingObjectView.setModels(movementModel);
        imageView.setModels(model0, model1);
        imageView.loadResources();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(flyingObjectView.getLayoutParams().width, flyingObjectView.getLayoutParams().height, Gravity.TOP|Gravity.START);
        imageView.setLayoutParams(layoutParams);

        flyingObjectView.attachImageView(imageView);

        return flyingObjectView;
    }

    /**
     * Shared defaults applied by every factory before its per-type values.
     */
    private static void setStandardValues(FlyingObjectView fov) {
        fov.rotationMode = RotationMode.FLYINGOBJECT_ROTATION_HALF;
        fov.turnThreshold = 40;
        fov.points = 360;

        // Reads as left 0.12, top 0.18, right 0.72, bottom 0.7, so the box spans 0.60 across and
        // 0.52 down of the unit range, offset from the top-left corner.
        fov.hitBox = new RectF(0.12f, 0.18f, 0.72f, 0.7f);
    }

    /**
     * Does nothing until a child exists; otherwise it hands the child image view, not this outer
     * view, to the callback's onEnd.
     */
    void renderTo(PurchaseCallback d) {

        if (imageView != null) {
            d.onEnd(imageView);
        }
    }

    /**
     * Index 1 is the single-frame idle model that every factory registers second.
     */
    public void selectIdleModel() {
        if (imageView != null) {
            imageView.setCurrentModelIndex(1);
            imageView.getCurrentModel();
        }
    }

    /**
     * Index 2 exists only for alien 2; for other types getCurrentModel may yield nothing, which
     * the null check guards before marking the model complete.
     */
    public void selectBirthModel() {
        if (imageView != null) {
            imageView.setCurrentModelIndex(2);
            AnimationModel currentModel = imageView.getCurrentModel();
            if (currentModel != null) {
                currentModel.setComplete(true);
            }
        }
    }

    /**
     * Returns the child to model 0, stops it, marks it complete and enables wobbling, so render's
     * wobble-turn check can act on it again.
     */
    public void resetAnimation() {
        if (imageView != null) {
            imageView.setCurrentModelIndex(0);
            AnimationModel currentModel = imageView.getCurrentModel();
            if (currentModel != null) {
                imageView.stopCurrentModel();
                currentModel.setComplete(true);
                currentModel.setWobbling(true);
            }
        }
    }

    /**
     * Acts on this outer view's own current model, which the factories set to the movement model,
     * not on the child's frame models.
     */
    public void setBounce(boolean val) {
        AnimationModel model = getCurrentModel();
        if (model != null) {
            model.setBounce(val);
        }
    }

    /**
     * Delegates entirely to the superclass; the wobble logic is in render.
     */
    @Override
    public void update(double timeDifference) {
        super.update(timeDifference);
    }

    /**
     * The superclass render runs first, so the check below sees the wobble angle after this
     * frame's advance.
     */
    @Override
    public void render(float timeDifference) {
        // reverse the wobble once its angle passes the turn threshold
        super.render(timeDifference);

        if (imageView == null) {
            return;
        }
        AnimationModel model = imageView.getCurrentModel();

        // Only the model with spriteId 0 (the moving cycle in each factory) is checked, and only
        // while its wobble is active; the idle and birth models are left alone.
        if (model != null && model.spriteId == 0 && model.isWobbleActive()) {
            AnimationModel.Wobble wobble = model.getWobble();
            // With turnThreshold 40: moving left with angle -41 calls turnRight, and moving right
            // with angle 40 calls turnLeft. Moving right at -41 changes nothing, because each
            // branch also checks the direction.
            if (wobble.getDirection() == AnimationModel.Wobble.Direction.LEFT && model.getWobbleAngle() <= -turnThreshold) {
                wobble.turnRight();
            } else if (wobble.getDirection() == AnimationModel.Wobble.Direction.RIGHT && model.getWobbleAngle() >= turnThreshold) {
                wobble.turnLeft();
            }
        }
    }

    /**
     * HALF is the value every factory leaves in place via setStandardValues.
     */
    enum RotationMode {
        FLYINGOBJECT_ROTATION_HALF,
        FLYINGOBJECT_ROTATION_WHOLE
    }

}
