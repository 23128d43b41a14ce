/*
 * Animated particle sprite (stars, snow or bubbles) built on one AnimationModel. The constructor
 * picks the frame drawables from effectType and, for type 1, from the colour. It then sets wobble,
 * radius and angle, bounce and frame ticks before installing the model and sizing the background
 * from its first frame. Each render call counts startIndex up, calls setPaused(true) at tick 27
 * and, for shrinking effects, lowers scale from tick 22; update applies that scale. restart
 * rewinds the count and visual state so the view can be replayed.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;

class PixelEffectView extends GameImageViewInterpolated {

    // ─── Pixel effect colors ───
    enum PixelColor {
        PIXEL_EFFECT_COLOR_ORANGE,
        PIXEL_EFFECT_COLOR_BLUE,
        PIXEL_EFFECT_COLOR_GREEN,
        PIXEL_EFFECT_COLOR_PINK,
        PIXEL_EFFECT_COLOR_PURPLE,
        PIXEL_EFFECT_COLOR_DARK_BLUE,
        PIXEL_EFFECT_COLOR_LIGHT_GREEN,
        PIXEL_EFFECT_COLOR_BROWN
    }

    private final boolean shrinks;
    private float scale;

    PixelEffectView(Context context, int effectType, float radius,
                    float targetRadius, double angle, boolean doWobble,
                    boolean shrink, AnimationModel.Wobble.Direction wobbleDirection) {
        // Delegates with orange, which selects applyStar1 when effectType is 1; for other types
        // the colour is ignored.
        this(context, effectType, radius, targetRadius, angle, doWobble, shrink, wobbleDirection, PixelColor.PIXEL_EFFECT_COLOR_ORANGE);
    }

    PixelEffectView(Context context, int effectType, float radius,
                    float targetRadius, double angle, boolean doWobble, boolean shrink,
                    AnimationModel.Wobble.Direction wobbleDirection,
                    PixelColor color) {
        super(context);
        this.shrinks = shrink;
        this.scale = 1.0f;

        AnimationModel model = new AnimationModel(1, true);

        // Only 0, 1, 20 and 21 are distinct; any other effectType, e.g. 5, falls through to
        // applyStar2.
        if (effectType == 0) {
            applyStar0(model);
        } else if (effectType == 1) {
            // Switching on a null colour throws NullPointerException, but only on this effectType
            // 1 path.
            switch (color) {
                case PIXEL_EFFECT_COLOR_GREEN:
                    applyStar3(model);
                    break;
                case PIXEL_EFFECT_COLOR_BLUE:
                    applyStar4(model);
                    break;
                case PIXEL_EFFECT_COLOR_PURPLE:
                    applyStar5(model);
                    break;
                case PIXEL_EFFECT_COLOR_PINK:
                    applyStar6(model);
                    break;
                case PIXEL_EFFECT_COLOR_DARK_BLUE:
                    applyStar7(model);
                    break;
                case PIXEL_EFFECT_COLOR_LIGHT_GREEN:
                    applyStar9(model);
                    break;
                case PIXEL_EFFECT_COLOR_BROWN:
                    applyStar10(model);
                    break;
                case PIXEL_EFFECT_COLOR_ORANGE:
                default:
                    applyStar1(model);
                    break;
            }
        } else if (effectType == 20) {
            applySnow(model);
        } else if (effectType == 21) {
            applyBubble(model);
        } else {
            applyStar2(model);
        }

        // Wobble is enabled only on request, with a fixed amount of 12 in the given direction.
        if (doWobble) {
            model.setWobbling(true);
            model.setWobble(wobbleDirection, 12.0f);
        }

        // The radius passed on is targetRadius doubled and then run through ScreenUtils.scaleText.
        model.setRadiusAndAngle(ScreenUtils.scaleText(targetRadius * 2.0f), angle);
        model.setBounce(true);
        model.setFrameTicks(12);

        setModels(model);

        // Must follow one of the apply methods, since it reads the first frame id they set; that
        // frame's drawable sizes the view's background.
        ScreenUtils.applyBackgroundWidth(context.getResources(), this, model.getFrameIds()[0]);
        loadResources();
    }

    // ─── Model application ───

    private void applyBubble(AnimationModel model) {
        // Snow and bubble use a single frame and, unlike the star variants, do not call
        // setReady(true).
        model.setFrameIds(R.drawable.pixeleffect_bubble0_0);
        model.setFrameOrder(0);
    }

    private void applySnow(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_snow0_0);
        model.setFrameOrder(0);
    }

    private void applyStar0(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star0_0, R.drawable.pixeleffect_star0_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar1(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star1_0, R.drawable.pixeleffect_star1_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar2(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star2_0, R.drawable.pixeleffect_star2_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar3(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star3_0, R.drawable.pixeleffect_star3_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar4(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star4_0, R.drawable.pixeleffect_star4_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar5(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star5_0, R.drawable.pixeleffect_star5_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar6(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star6_0, R.drawable.pixeleffect_star6_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar7(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star7_0, R.drawable.pixeleffect_star7_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar9(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star9_0, R.drawable.pixeleffect_star9_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    private void applyStar10(AnimationModel model) {
        model.setFrameIds(R.drawable.pixeleffect_star10_0, R.drawable.pixeleffect_star10_1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
    }

    // ─── Lifecycle ───

    void restart() {
        // Rewinding to 0 restarts the shrink and pause timeline counted in render.
        startIndex = 0;
        playCurrentModel();
        // Scale is reset in the field as well as on the view; otherwise the next shrinking render
        // would continue from the old, reduced value.
        scale = 1.0f;
        setScaleX(1.0f);
        setScaleY(scale);
        this.setTranslationX(0.0f);
        this.setTranslationY(0.0f);
        this.setAlpha(1.0f);
    }

    // ─── Animation ───

    @Override
    public void update(double frameAlpha) {
        super.update(frameAlpha);

        AnimationModel model = getCurrentModel();
        if (model == null || !model.isBounce()) return;

        // Applies the scale last computed by render; non-shrinking effects keep their scale
        // untouched.
        if (startIndex >= 22 && shrinks) {
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    @Override
    public void render(float deltaTimeSeconds) {
        super.render(deltaTimeSeconds);

        AnimationModel model = getCurrentModel();
        if (model == null || !model.isBounce()) return;

        // Counts render calls since restart; the pause and shrink checks below key off this count.
        startIndex++;
        // Because this tests equality, the pause call fires once per run, even though startIndex
        // keeps growing past 27.
        if (startIndex == 27) {
            model.setPaused(true);
        }

        if (startIndex >= 22 && shrinks) {
            if (startIndex % 1 == 0) {
                // Drops 0.11 per tick from tick 22: 1.0 becomes 0.89, 0.78 and so on, down to
                // about 0.12 at tick 29, then reaches the 0.01 floor at tick 30 and stays there.
                scale = Math.max(scale - 0.11f, 0.01f);
            }
        }
    }
}
