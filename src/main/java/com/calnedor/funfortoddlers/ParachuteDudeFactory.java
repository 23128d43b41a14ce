/*
 * Builds the parachuting Critter characters used alongside AirplaneRewardView and chooses where
 * the next one appears. createDudeByIndex routes an index to one of eleven near-identical
 * factories. Each factory sizes a Critter at 0.7 of a drawable's bounds and gives it one looping
 * parachute model. It then records its own number in frameIndex and a raw resource id in idleIndex
 * before loading resources. nextSpawnPoint reads the airplane view's position, width and count. It
 * returns a point at the plane's y, shifted horizontally either by an edge rule or by a
 * count-dependent step.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.Gravity;
import android.widget.FrameLayout;

class ParachuteDudeFactory {
    /**
     * Dude 0 takes its size from the _0 parachute drawable, whereas the other factories measure
     * their first frame drawable _1. Otherwise all eleven share one recipe. They differ only in
     * drawables, the number stored in frameIndex, the raw resource in idleIndex and the order of
     * the model setter calls.
     */
    private static Critter createDude0(Context context) {

        final Critter drawnPerson = new Critter(context);
        // Only outWidth and outHeight of the returned options are read, and only to size the
        // layout.
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude0_parachute_0);
        final float scale = 0.7f;
        // Both bitmap dimensions are multiplied by 0.7 before scaling. For example, a 200 by 300
        // drawable passes 140 to scaleWidthCeil and 210 to scaleHeightCeil, with the view anchored
        // top-start.
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        // The single model loops with bounce on, starts at cycle index 0 and not complete, and
        // uses 12 frame ticks. Its radius of 5 at angle 270 is passed unscaled, unlike the
        // MonsterView factories, which pass their radius through scaleText.
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude0_parachute_1,
                R.drawable.airplane_dude0_parachute_2,
                R.drawable.airplane_dude0_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setLooping(true);
        parachute.setFrameTicks(12);
        parachute.setRadiusAndAngle(5, 270);

        // frameIndex receives the same number as the factory, 0 here and 10 in createDude10, so it
        // matches the case in createDudeByIndex that built the Critter.
        drawnPerson.frameIndex = 0;
        drawnPerson.updateCounter.set(1);
        // idleIndex holds a raw resource id, not a position in any list.
        drawnPerson.idleIndex = R.raw.a038003147_happy_short_1;
        drawnPerson.setModels(parachute);

        // Resources are loaded last, after setModels has attached the parachute model.
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude1(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude1_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude1_parachute_1,
                R.drawable.airplane_dude1_parachute_2,
                R.drawable.airplane_dude1_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setLooping(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 1;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.a036764609_happy_short;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    /**
     * Dude 10 sits between dudes 1 and 2 in the file but is reached only through case 10.
     */
    private static Critter createDude10(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude10_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude10_parachute_1,
                R.drawable.airplane_dude10_parachute_2,
                R.drawable.airplane_dude10_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setLooping(true);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 10;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.a025246037_simple_male_success_shout;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude2(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude2_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude2_parachute_1,
                R.drawable.airplane_dude2_parachute_2,
                R.drawable.airplane_dude2_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setLooping(true);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 2;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.puzzle9_juppi;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude3(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude3_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude3_parachute_1,
                R.drawable.airplane_dude3_parachute_2,
                R.drawable.airplane_dude3_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setLooping(true);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 3;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.a034131636_happy_short;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude4(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude4_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude4_parachute_1,
                R.drawable.airplane_dude4_parachute_2,
                R.drawable.airplane_dude4_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setLooping(true);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 4;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.puzzle11_yoho;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude5(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude5_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude5_parachute_1,
                R.drawable.airplane_dude5_parachute_2,
                R.drawable.airplane_dude5_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setLooping(true);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 5;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.a033764162_happy_short;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude6(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude6_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude6_parachute_1,
                R.drawable.airplane_dude6_parachute_2,
                R.drawable.airplane_dude6_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setLooping(true);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 6;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.rewardfall_chipmunk_laughing_at_2;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude7(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude7_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude7_parachute_1,
                R.drawable.airplane_dude7_parachute_2,
                R.drawable.airplane_dude7_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setLooping(true);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 7;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.a024467348_happy_short;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude8(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude8_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude8_parachute_1,
                R.drawable.airplane_dude8_parachute_2,
                R.drawable.airplane_dude8_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setLooping(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 8;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.rewardfall_success_laughter_real;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    private static Critter createDude9(Context context) {

        final Critter drawnPerson = new Critter(context);
        final BitmapFactory.Options opt = ScreenUtils.decodeBounds(context.getResources(),
                R.drawable.airplane_dude9_parachute_1);
        final float scale = 0.7f;
        drawnPerson.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils
                .scaleWidthCeil(opt.outWidth * scale), ScreenUtils
                .scaleHeightCeil(opt.outHeight * scale), Gravity.START | Gravity.TOP));
        AnimationModel parachute = new AnimationModel(0, true);
        parachute.setFrameIds(R.drawable.airplane_dude9_parachute_1,
                R.drawable.airplane_dude9_parachute_2,
                R.drawable.airplane_dude9_parachute_3);
        parachute.setFrameOrder(0, 1);
        parachute.setCycleIndex(0);
        parachute.setComplete(false);
        parachute.setBounce(true);
        parachute.setLooping(true);
        parachute.setRadiusAndAngle(5, 270);
        parachute.setFrameTicks(12);

        drawnPerson.frameIndex = 9;
        drawnPerson.updateCounter.set(1);
        drawnPerson.idleIndex = R.raw.rewardfall_falling_fear_moan_real;
        drawnPerson.setModels(parachute);
        drawnPerson.loadResources();
        return drawnPerson;
    }

    /**
     * Indexes 0 through 10 pick the factory with the same number. Anything else, such as 11 or -1,
     * builds dude 0, so this never returns null.
     */
    static Critter createDudeByIndex(int idIndex, Context context) {
        switch (idIndex) {
        case 0:
            return createDude0(context);
        case 1:
            return createDude1(context);
        case 2:
            return createDude2(context);
        case 3:
            return createDude3(context);
        case 4:
            return createDude4(context);
        case 5:
            return createDude5(context);
        case 6:
            return createDude6(context);
        case 7:
            return createDude7(context);
        case 8:
            return createDude8(context);
        case 9:
            return createDude9(context);
        case 10:
            return createDude10(context);
        default:
            return createDude0(context);
        }
    }

    /**
     * The returned y is always the airplane's own y. The x depends first on where the plane sits
     * against the screen edges and only then on its count.
     */
    static PointF nextSpawnPoint(AirplaneRewardView airplaneView) {
        // The count only selects the step in the switch below; it is ignored when either edge
        // branch returns first.
        final int max = airplaneView.getCount();
        float x1 = airplaneView.getX();
        final float y1 = airplaneView.getY();
        final float right = x1 + airplaneView.getWidth();

        // At or past the left edge, the point moves to the plane's right side, so x = -50 with
        // width 300 gives x 250.
        if (x1 <= 0) {
            x1 += airplaneView.getWidth();
            return new PointF(x1, y1);
        } else if (right >= ScreenUtils.screenWidth) {
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(20));
            return new PointF(x1, y1);
        }

        // Counts 1 to 8 map to fixed design widths, each passed through scaleWidthCeil and then
        // scaleText. For count 2 with x = 100, the result is 100 plus
        // scaleText(scaleWidthCeil(180)).
        switch (max) {
        case 1:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(60));
            break;
        case 2:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(180));
            break;
        case 3:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(80));
            break;
        case 4:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(220));
            break;
        case 5:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(140));
            break;
        case 6:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(260));
            break;
        case 7:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(160));
            break;
        case 8:
            x1 += ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(110));
            break;
        // Counts of 0, 9 and above, and negatives land here. 140 goes through scaleWidth and is
        // doubled, and the result then goes through scaleWidthCeil and scaleText as well, so this
        // step is width-scaled twice.
        default:
            x1 += ScreenUtils
            .scaleText(ScreenUtils.scaleWidthCeil(ScreenUtils.scaleWidth(140) * 2));
            break;
        }

        return new PointF(x1, y1);
    }

}
