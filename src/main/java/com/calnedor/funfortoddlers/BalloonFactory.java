/*
 * Builds and animates balloon sprites. createBalloon maps a BalloonType to images, splash, pop
 * image, sound and timing, then returns a BalloonView sized by scale and centred on the spawn
 * point, with one AnimationModel in layer 100 at angle 90, its own WindEffect and a transparent
 * SplashView from createSplash. On each active frame, render moves the balloon through
 * updateRising or updateFalling, chosen by the view's final mode, and update runs
 * checkPopCondition, which calls pop once the balloon passes its top or bottom limit or drifts off
 * the side in layer 106. pop reports to the PoppedListener at most once, and startFalling and
 * showPopFrame swap the model's frames.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.widget.FrameLayout;

import bezier.curve.BezierPoint;

/**
 * Has only static nested types and static methods and is declared abstract, so it is never
 * instantiated and serves as a namespace for createBalloon, createSplash and the types they build.
 */
abstract class BalloonFactory {

    /**
     * Sprite for one balloon. It holds the frames, limits and per-type data that createBalloon
     * fills in, moves itself on render, checks its pop limits on update and reports the first pop
     * to its listener. The mode given to the constructor never changes, so a view stays on the
     * rising path (modes 0 and 1) or the falling path for its whole life.
     */
    public static class BalloonView extends GameImageViewInterpolated {
        /**
         * May be null; every use checks for that first. startFalling disables it, so a falling
         * sprite no longer has its angle flipped.
         */
        private WindEffect wind;
        public int modelIndex = -1;
        /**
         * Burst view made by createSplash for this balloon's SplashType; createSplash leaves it
         * fully transparent.
         */
        private SplashView splashAnimation;
        /**
         * Frame order startFalling plays over poppedImages. createBalloon builds it only when the
         * type has poppedImages, so for every other type it stays null.
         */
        public int[] fallingDownAnimationOrder;
        /**
         * Cycle index startFalling starts from; createBalloon sets it to 0 together with the
         * falling order.
         */
        private int fallingDownFrontImage;
        /**
         * Radius step used on every 27th counted frame while the balloon is in the lower half of
         * the screen. Like slowRiseSpeed below, it goes through ScreenUtils.scaleTextLarge, the
         * same scaling createBalloon applies to balloonSize, so steps and starting radius stay in
         * proportion.
         */
        final float fastRiseSpeed = ScreenUtils.scaleTextLarge(0.07f);
        /**
         * Radius step for the upper half of the screen, and also the step added on every render
         * while the model is in layer 101 after startFalling.
         */
        final float slowRiseSpeed = ScreenUtils.scaleTextLarge(0.04f);

        /**
         * Integer.MAX_VALUE means unset and turns the top test off. Once set, the balloon pops
         * when getY() is at or below this value; setTopEndTopY stores it already stretched by 1.1.
         */
        private int topEndY = Integer.MAX_VALUE;
        /**
         * Same unset marker as topEndY. It is only tested while the model is in layer 101, and the
         * balloon pops when getY() reaches it or goes lower on the screen.
         */
        private int bottomEndY = Integer.MAX_VALUE;
        /**
         * Single frame showPopFrame switches to. It stays -1 for types whose case does not set
         * one, such as the rope-less balloons and the multi, snow and star city balloons.
         */
        public int popImage;
        /**
         * Frames for the falling sequence. createBalloon sets them only for the reward types, the
         * only cases that build a non-null list.
         */
        public int[] poppedImages;
        /**
         * Divisor createBalloon applied to the layout size; showPopFrame hands the same value to
         * ScreenUtils.applyScaledLayout so the pop frame is scaled alike.
         */
        public float scale;
        /**
         * Raw sound resource id for the type, or -1 when its case sets none, which holds for all
         * city, paint and reward balloons.
         */
        public int soundRes;
        public BalloonType balloonType;
        /**
         * Copied from createBalloon's popDelaySeconds: 1500 by default, 1000 for BALLOON_CITY_RAIN
         * and 7000 for the note balloons.
         */
        public int popDelay;
        public int pendingCount;
        /**
         * Receives onPopped at most once per view, because pop checks and sets the popped latch
         * first.
         */
        private PoppedListener poppedListener;

        // modes 0 and 1 use the rising movement, any other mode the falling one
        private final int mode;
        /**
         * Counts render calls spent in layers 100, 102 or 103. Its remainder by 27 (rising) or 15
         * (falling) picks the frames that change the radius. startFalling does not reset it.
         */
        private int frameCount;
        /**
         * Latch read and set inside the synchronized pop, so a second pop, from update or from a
         * caller, returns at once.
         */
        private boolean popped;

        /**
         * Replaces any earlier listener. With null, pop still sets the latch but notifies nobody.
         */
        public void setPoppedOrOutOfScreenListener(PoppedListener listener) {
            this.poppedListener = listener;
        }

        /**
         * createBalloon always passes mode 1. frameCount starts at 0, so the very first counted
         * render is a radius frame, and popped starts false so pop can fire once.
         */
        public BalloonView(Context context,int mode) {
            super(context);
            this.mode = mode;
            this.frameCount=0;
            popped = false;
        }

        /**
         * True only while the model is in layer 106 and the view's left edge has gone more than
         * 1.1 widths past either side. With width 200 on a 1080-pixel-wide screen, x below -220 or
         * above 1300 counts as out.
         */
        private boolean isOutOfScreen(AnimationModel currentAnimation) {
            return currentAnimation.layer.get() == 106 && (getX() + (getLayoutParams().width * 1.1f) < 0 || getX() > ScreenUtils.screenWidth + (getLayoutParams().width * 1.1f));
        }

        /**
         * Runs on each active update of a rising-mode view. The tests are tried in order, top
         * limit, bottom limit while falling, then off the side, and the first that holds clears
         * bounce and complete and calls pop.
         */
        private void checkPopCondition() {
            AnimationModel currentAnimation = getCurrentModel();
            // Bounce is cleared once a pop has been triggered and while startFalling swaps frames,
            // so those calls test nothing.
            if(!currentAnimation.isBounce()) return;

            // Starts false; each branch below is an independent reason to pop, and only one of
            // them needs to hold.
            boolean shouldPop = false;
            float currentY = getY();
            // createBalloon sets the limit from minus the view height, stretched to 1.1 times.
            // With height 300 the limit is -330, so the balloon pops only when its top is at least
            // 330 pixels above the screen, with its bottom edge 30 pixels above it.
            if(topEndY!=Integer.MAX_VALUE && currentY <= topEndY) {
                shouldPop = true;
            } else if(currentAnimation.layer.get() == 101 && (bottomEndY!=Integer.MAX_VALUE && currentY >= bottomEndY)) {
                // state 101: falling down after being hit
                shouldPop = true;
            } else if(isOutOfScreen(currentAnimation)) {
                shouldPop = true;
            }

            // Clearing bounce before pop stops later updates from re-entering this check and also
            // halts updateRising, updateFalling and WindEffect.applyWind, which test the same
            // flag.
            if(shouldPop) {
                currentAnimation.setBounce(false);
                currentAnimation.setComplete(false);
                // pop returns at once after its first call, so even if this line is reached again
                // the listener is not notified twice.
                pop();
            }
        }

        /**
         * Update hook for modes other than 0 and 1; for them update runs no pop check at all.
         */
        private void updateIdle() {
            // NO ACTION
        }

        /**
         * Per-render movement for modes 0 and 1. In layer 101, set by startFalling, the radius
         * grows by slowRiseSpeed on every render. In layers 100, 102 and 103 the radius grows only
         * on every 27th counted frame and the wind runs on the other 26; any other layer does
         * nothing.
         */
        private void updateRising() {
            AnimationModel currentAnimation = getCurrentModel();
            if(!currentAnimation.isBounce()) return;
            // The layer is read once; applyWind may change it to 102 or 103 during this call, but
            // the branch has already been chosen.
            int currentLayer = currentAnimation.layer.get();
            if(currentLayer == 101) {
                // frameCount is not touched here, so it keeps the value it reached while rising.
                currentAnimation.setRadius(currentAnimation.getRadius()+slowRiseSpeed);
            } else if(currentLayer == 100
                    || currentLayer == 103
                    || currentLayer == 102) {
                // frameCount starts at 0, so frames 0, 27, 54 and so on grow the radius and skip
                // the wind on that frame.
                if(frameCount%27==0) {
                    float y = getY();
                    // y grows downwards, so y above half the height means the lower half and the
                    // larger step. A balloon spawned near the bottom gets fastRiseSpeed until it
                    // crosses the middle, then slowRiseSpeed.
                    float speedY = y > ScreenUtils.screenHeight /2.0f ? fastRiseSpeed : slowRiseSpeed;
                    currentAnimation.setRadius(currentAnimation.getRadius() + speedY);
                } else if(wind!=null) {
                    // Because the wind runs only on the 26 non-radius frames of each 27, a wind
                    // period of 10 means 10 of those frames, not 10 renders.
                    wind.applyWind(currentAnimation);
                }
                // Counted only in these three layers, so frames spent in layer 101 or any other
                // layer leave the 27-frame cadence where it was.
                frameCount++;
            }
        }

        /**
         * Per-render movement for modes other than 0 and 1. In layers 100, 102 and 103 the wind
         * runs every frame and every 15th counted frame adds a fixed radius step, without the
         * ScreenUtils scaling the rising steps get.
         */
        private void updateFalling() {
            AnimationModel currentAnimation = getCurrentModel();
            if(!currentAnimation.isBounce()) return;
            int currentLayer = currentAnimation.layer.get();
            if(currentLayer == 100
                    || currentLayer == 103
                    || currentLayer == 102) {
                // Unlike the rising path, the wind also runs on the radius frames here.
                if(this.wind!=null) wind.applyWind(currentAnimation);
                // frameCount also serves updateRising, but mode is final, so a view only ever uses
                // one of the two cadences.
                if(frameCount%15==0) {
                    float y = getY();
                    // y at or below half the height is the upper half, which takes the larger 0.16
                    // step; the lower half takes 0.1.
                    float offset = y <= ScreenUtils.screenHeight /2.0f ? 0.16f : 0.1f;
                    currentAnimation.setRadius(currentAnimation.getRadius() + offset);
                }
                frameCount++;
            }
        }

        /**
         * Switches a hit balloon to its falling sequence. Bounce and complete are cleared first so
         * update and render skip the view while frames, ticks and angle change. The wind is
         * disabled so nothing flips the angle afterwards, and layer 101 plus restored bounce then
         * enable the slow radius growth in updateRising and the bottom test in checkPopCondition.
         * Needs poppedImages and fallingDownAnimationOrder, which createBalloon sets only for the
         * reward types.
         */
        public void startFalling() {
            AnimationModel currentAnimation = getCurrentModel();
            currentAnimation.setBounce(false);
            currentAnimation.setComplete(false);
            if(wind!=null) wind.setEnabled(false);
            // Replaces the rising frames and their order with the falling frames and the order
            // built for them.
            setCurrentModelCoords(poppedImages,fallingDownAnimationOrder);
            currentAnimation.setCycleIndex(fallingDownFrontImage);
            // A fixed 7 ticks per frame replaces the type's own imageTicks for the whole fall.
            currentAnimation.setFrameTicks(7);
            // 270 replaces both the 90 createBalloon set and whatever drift angle the wind last
            // left on the model.
            currentAnimation.setAngle(270.0);
            // Resources are loaded and the animation reset and replayed after the frame swap and
            // before the layer changes, so the new frames are in place when the falling state is
            // armed.
            loadResources();
            resetAnimations();
            playCurrentModel();
            // Layer 101 is what updateRising and checkPopCondition test for the falling behaviour;
            // it is set only after the frames are swapped.
            currentAnimation.layer.set(101);
            // Bounce and complete are restored last, so the next update and render act on the
            // finished falling state.
            currentAnimation.setBounce(true);
            currentAnimation.setComplete(true);
        }

        /**
         * synchronized together with the popped latch, so the listener gets onPopped at most once
         * even if a caller and the update loop pop the same balloon concurrently. The listener
         * runs on the calling thread while this view's lock is held.
         */
        public synchronized void pop(){
            if(popped) return;
            popped=true;
            if(poppedListener!=null) poppedListener.onPopped(this);
        }

        /**
         * Replaces the animation with the single popImage frame and resizes the view around its
         * current centre. A view at x 100 with width 200 has centre 200; if the pop image lays out
         * 300 wide, x becomes 50 and the centre stays at 200.
         */
        public void showPopFrame() {
            // Frame order {0} points at the only frame in the new list.
            setCurrentModelCoords(new int[]{popImage}, new int[]{0});
            // The centre is taken from the current position and measured size before
            // applyScaledLayout changes the layout params; taking it afterwards would mix old
            // position and new size.
            float centerX = getX() + (getWidth() / 2.0f);
            float centerY = getY() + (getHeight() / 2.0f);
            // Sizes the layout params for popImage with the stored scale, the same divisor
            // createBalloon used for the balloon.
            ScreenUtils.applyScaledLayout(getResources(), this, popImage, scale);
            setX(centerX - getLayoutParams().width / 2.0f);
            setY(centerY - getLayoutParams().height / 2.0f);
            loadResources();
        }

        /**
         * Pop checks run on the update tick and movement on the render tick, both only while
         * isActive. mode is final, so the branch never changes for a given view.
         */
        @Override
        public void update(double unscaledTimeSeconds) {
            super.update(unscaledTimeSeconds);
            if (isActive()) {
                if(mode == 0 || mode == 1) {
                    checkPopCondition();
                } else {
                    updateIdle();
                }
            }
        }

        /**
         * Movement runs after the parent render has drawn the frame: mode 0 or 1 takes
         * updateRising, any other mode updateFalling.
         */
        @Override
        public void render(float gameSpeedUnscaled) {
            super.render(gameSpeedUnscaled);
            if(isActive()) {
                if(mode == 0 || mode == 1) {
                    updateRising();
                } else {
                    updateFalling();
                }
            }
        }

        public SplashView getSplashAnimation() {
            return splashAnimation;
        }

        public void setSplashAnimation(SplashView splashAnimation) {
            this.splashAnimation = splashAnimation;
        }

        public void setFallingDownAnimationOrder(int[] fallingDownAnimationOrder) {
            this.fallingDownAnimationOrder = fallingDownAnimationOrder;
        }

        public void setFallingDownFrontImage(int fallingDownFrontImage) {
            this.fallingDownFrontImage = fallingDownFrontImage;
        }

        /**
         * Stores 1.1 times the given value, truncated toward zero by the int cast: -300 becomes
         * -330 and -333 becomes -366. For the negative limit createBalloon passes, this moves the
         * pop line further above the screen.
         */
        public void setTopEndTopY(int topEndY) {
            this.topEndY = (int)(topEndY*1.10f);
        }

        /**
         * Stored as given; createBalloon passes the screen height, and checkPopCondition reads it
         * only in layer 101.
         */
        public void setBottomEndY(int bottomEndY) {
            this.bottomEndY = bottomEndY;
        }

        /**
         * Null is accepted; updateRising, updateFalling and startFalling skip the wind when it is
         * null.
         */
        public void setWind(WindEffect wind) {
            this.wind = wind;
        }

        /**
         * Logs the x coordinate at debug level and places the view by translation, which Android
         * adds to the view's layout position. setX and setY, used elsewhere in this class, write
         * the same translation, so whichever runs last decides the position.
         */
        public void setBezierLocationXy(BezierPoint point){
            Log.d("ContentValues", "setBezierLocationXy: "+point.x);
            setTranslationX(point.x);
            setTranslationY(point.y);
        }
    }


    /**
     * Callback fired by pop, at most once per balloon, with the balloon that popped.
     */
    public interface PoppedListener {
        void onPopped(BalloonView balloon);
    }

    /**
     * Makes a balloon sway by alternating the model's angle between 90 plus angle and 90 minus
     * angle, each held for period calls of applyWind. The current side is stored in the model's
     * layer, 103 for the first and 102 for the second, so the model itself records which way it
     * drifts. createBalloon makes one instance per balloon, so counters are never shared.
     */
    static class WindEffect {

        /**
         * Offset added to and subtracted from 90 when flipping; with 20 the angle alternates
         * between 110 and 70.
         */
        private final float angle;
        /**
         * Number of calls each drift side lasts. createBalloon passes windPeriod unchanged, even
         * 0; with 0 or a negative value the counter never equals it after incrementing, so the
         * side is set once and never flips.
         */
        private final int period;
        /**
         * Calls since the last flip; 0 marks the call on which the next flip happens, and it wraps
         * back to 0 on reaching period.
         */
        private int counter;
        /**
         * Starts true; only startFalling turns it off.
         */
        private boolean enabled;

        /**
         * counter 0 makes the very first applyWind call flip at once, so a new balloon starts
         * drifting immediately.
         */
        WindEffect(float angle, int period) {
            this.angle = angle;
            this.period = period;
            this.counter = 0;
            this.enabled = true;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        // state 100: going straight up, 102 and 103: drifting to one side or the other
        void applyWind(AnimationModel animation) {
            // A disabled wind leaves angle, layer and counter as they were.
            if(!enabled) return;

            // Shares the bounce gate with the movement and pop checks, so no flip happens while
            // startFalling is swapping frames or after a pop was triggered.
            if(!animation.isBounce()) {
                return;
            }

            // Layer 100 with a non-zero counter pins the angle straight up at 90 and does not
            // advance the counter. With counter 0, layer 100 goes to the flip below instead, which
            // is how a fresh balloon leaves layer 100 on its first call.
            if(animation.layer.get() == 100 && counter != 0) {
                if(animation.getAngle() != 90.0)
                    animation.setAngle(90.0);
            } else {
                // Trace with angle 20 and period 3, starting in layer 100: call 1 sets angle 110
                // and layer 103; calls 2 and 3 only count, and call 3 wraps the counter to 0; call
                // 4 sets 70 and layer 102; call 7 returns to 110 and 103.
                if(counter == 0
                        && (
                        animation.layer.get() == 102 ||
                        animation.layer.get() == 100
                )) {
                    // From 102, or the initial 100, the balloon turns to 90 plus angle and is
                    // marked 103.
                    animation.setAngle(angle+90.0f);
                    animation.layer.set(103);
                } else if(counter == 0){
                    // From 103, or any layer other than 100 and 102, the balloon turns to 90 minus
                    // angle and is marked 102.
                    animation.setAngle(90.0f-angle);
                    animation.layer.set(102);

                }
                // Advances on every call that reaches the else branch, including the flipping
                // ones, so each side lasts exactly period calls.
                counter++;
                if(counter == this.period) counter = 0;
            }
        }
    }

    /**
     * Burst sprite shown when a balloon pops; createSplash supplies its frames, width and
     * transparency.
     */
    public static class SplashView extends GameImageViewInterpolated {
        public SplashView(Context context,SplashType type,int offsetX,int offsetY) {
            super(context);
            offsetX = ScreenUtils.scaleWidthCeil(offsetX);
            offsetY = ScreenUtils.scaleHeightCeil(offsetY);
        }
    }

    /**
     * Builds the hidden burst view for a type: frames from splashFrames, order from
     * AnimationModel.buildWrapOrder, width from the first frame, 4 ticks per frame and alpha 0 so
     * nothing shows until a caller raises it. splashFrames must have a case for the type, because
     * its first element is read; every splash type createBalloon chooses has one.
     */
    private static SplashView createSplash(Context context,SplashType type){
        int offsetX=0,offsetY=0;

        SplashView splash = new SplashView(context,type,offsetX,offsetY);
        int[] splashImages = splashFrames(type);
        // Order comes from buildWrapOrder here, while the balloon model uses buildIdentityOrder.
        int[] animationOrder = AnimationModel.buildWrapOrder(splashImages);
        // The first frame alone sets the view width through ScreenUtils.applyBackgroundWidth, and
        // all later frames are shown at that width.
        int firstImageId = splashImages[0];
        // Fixed for every splash type, independent of the balloon's own imageTicks.
        int defaultSplashFrameTicks = 4;
        ScreenUtils.applyBackgroundWidth(context.getResources(),splash,firstImageId);
        AnimationModel models = new AnimationModel();
        models.setFrameIds(splashImages);
        models.setFrameOrder(animationOrder);
        models.setComplete(false);
        models.setFrameTicks(defaultSplashFrameTicks);
        models.setCycleIndex(0);
        splash.setModels(models);

        // Alpha 0 keeps the view laid out but invisible until a caller changes the alpha.
        splash.setAlpha(0f);
        return splash;
    }

    /**
     * Maps a splash type to its drawable frame ids: three for SPLASH_MEDIUM, SPLASH_SNOW and each
     * paint-splash case, four for the plain colours, five for SPLASH_GHOST and two for
     * SPLASH_STAR. A type without a case, such as SPLASH_PAINTSPLASH_TURQUOISE, returns null.
     */
    private static int[] splashFrames(SplashType type){
        int[] splashImages=null;
        switch (type){
            case SPLASH_MEDIUM: {
                // SPLASH_MEDIUM, the createBalloon default, uses the three bubble burst frames.
                splashImages = new int[]{R.drawable.bubble_burst_1_0, R.drawable.bubble_burst_1_1, R.drawable.bubble_burst_1_2};
                break;
            }
            case SPLASH_PINK: {
                splashImages = new int[]{R.drawable.splash_pink0_op_test,R.drawable.splash_pink1,R.drawable.splash_pink2,R.drawable.splash_pink3};
                break;
            }
            case SPLASH_LIGHTPINK: {
                splashImages = new int[]{R.drawable.splash_lightpink0,R.drawable.splash_lightpink1,R.drawable.splash_lightpink2,R.drawable.splash_lightpink3};
                break;
            }
            case SPLASH_PURPLE: {
                splashImages = new int[]{R.drawable.splash_purple0,R.drawable.splash_purple1,R.drawable.splash_purple2,R.drawable.splash_purple3};
                break;
            }
            case SPLASH_LIGHTGREEN: {
                splashImages = new int[]{R.drawable.splash_lightgreen0,R.drawable.splash_lightgreen1,R.drawable.splash_lightgreen2,R.drawable.splash_lightgreen3};
                break;
            }
            case SPLASH_LIGHTTURQUOISE: {
                splashImages= new int[]{R.drawable.splash_lightturquoise0,R.drawable.splash_lightturquoise1,R.drawable.splash_lightturquoise2,R.drawable.splash_lightturquoise3};
                break;
            }
            case SPLASH_LIGHTBLUE: {
                splashImages= new int[]{R.drawable.splash_lightblue0,R.drawable.splash_lightblue1,R.drawable.splash_lightblue2,R.drawable.splash_lightblue3};
                break;
            }
            case SPLASH_RED: {
                splashImages= new int[]{R.drawable.splash_red0,R.drawable.splash_red1,R.drawable.splash_red2,R.drawable.splash_red3};
                break;
            }
            case SPLASH_ORANGE: {
                splashImages= new int[]{R.drawable.splash_orange0,R.drawable.splash_orange1,R.drawable.splash_orange2,R.drawable.splash_orange3};
                break;
            }
            case SPLASH_BLUE: {
                splashImages = new int[]{R.drawable.splash_blue0,R.drawable.splash_blue1,R.drawable.splash_blue2,R.drawable.splash_blue3};
                break;
            }
            case SPLASH_GREEN: {
                splashImages= new int[]{R.drawable.splash_green0,R.drawable.splash_green1,R.drawable.splash_green2,R.drawable.splash_green3};
                break;
            }
            case SPLASH_YELLOW: {
                splashImages= new int[]{R.drawable.splash_yellow0,R.drawable.splash_yellow1,R.drawable.splash_yellow2,R.drawable.splash_yellow3};
                break;
            }
            case SPLASH_GHOST: {
                // The ghost set is the longest, with five frames.
                splashImages = new int[]{
                        R.drawable.balloon_city_ghostsplash0,
                        R.drawable.balloon_city_ghostsplash1,
                        R.drawable.balloon_city_ghostsplash2,
                        R.drawable.balloon_city_ghostsplash3,
                        R.drawable.balloon_city_ghostsplash4
                };
                break;
            }
            case SPLASH_STAR: {
                // The star set is the shortest, with two frames.
                splashImages= new int[]{R.drawable.balloon_city_starsplash0,R.drawable.balloon_city_starsplash1};
                break;
            }
            case SPLASH_SNOW: {
                splashImages = new int[]{
                        R.drawable.balloon_city_snowsplash0,
                        R.drawable.balloon_city_snowsplash1,
                        R.drawable.balloon_city_snowsplash2
                };
                break;
            }
            case SPLASH_PAINTSPLASH_BLUE: {
                // Paint-splash cases keep break on the same line; each yields three frames.
                splashImages= new int[]{R.drawable.coloursplash_splash_blue0,R.drawable.coloursplash_splash_blue1,R.drawable.coloursplash_splash_blue2};break;
            }
            case SPLASH_PAINTSPLASH_GREEN: {
                splashImages= new int[]{R.drawable.coloursplash_splash_green0,R.drawable.coloursplash_splash_green1,R.drawable.coloursplash_splash_green2};break;
            }
            case SPLASH_PAINTSPLASH_LIGHTPINK: {
                splashImages= new int[]{R.drawable.coloursplash_splash_lightpink0,R.drawable.coloursplash_splash_lightpink1,R.drawable.coloursplash_splash_lightpink2};break;
            }
            case SPLASH_PAINTSPLASH_LIGHTTURQUOISE: {
                splashImages= new int[]{R.drawable.coloursplash_splash_lightturquoise0,R.drawable.coloursplash_splash_lightturquoise1,R.drawable.coloursplash_splash_lightturquoise2};break;
            }
            case SPLASH_PAINTSPLASH_ORANGE: {
                splashImages= new int[]{R.drawable.coloursplash_splash_orange0,R.drawable.coloursplash_splash_orange1,R.drawable.coloursplash_splash_orange2};break;
            }
            case SPLASH_PAINTSPLASH_BLACK: {
                splashImages= new int[]{R.drawable.coloursplash_splash_black0,R.drawable.coloursplash_splash_black1,R.drawable.coloursplash_splash_black2};break;
            }
            case SPLASH_PAINTSPLASH_PINK: {
                splashImages= new int[]{R.drawable.coloursplash_splash_pink0,R.drawable.coloursplash_splash_pink1,R.drawable.coloursplash_splash_pink2};break;
            }
            case SPLASH_PAINTSPLASH_PURPLE: {
                splashImages= new int[]{R.drawable.coloursplash_splash_purple0,R.drawable.coloursplash_splash_purple1,R.drawable.coloursplash_splash_purple2};break;
            }
            case SPLASH_PAINTSPLASH_RED: {
                splashImages= new int[]{R.drawable.coloursplash_splash_red0,R.drawable.coloursplash_splash_red1,R.drawable.coloursplash_splash_red2};break;
            }
            case SPLASH_PAINTSPLASH_YELLOW: {
                splashImages= new int[]{R.drawable.coloursplash_splash_yellow0,R.drawable.coloursplash_splash_yellow1,R.drawable.coloursplash_splash_yellow2};break;
            }
        }
        return splashImages;
    }

    /**
     * Builds a balloon for a type. The switch only picks resources and timing; the code after it
     * is shared: size the view from balloonImage, shrink it by scale, centre it on the spawn
     * point, build one rising model in layer 100 at angle 90 with radius from balloonSize, set the
     * pop limits, attach falling frames when present, then wind and splash. The view is always
     * made in mode 1, so it takes the rising path.
     */
    static BalloonView createBalloon(Context context, BalloonType type, float scale, int windPeriod, float windDirectionAngle, float balloonSize, PointF balloonSpawnPosition){

        // Defaults kept by any case that does not override them: bubble burst splash, no falling
        // frames, pop image -1, pop delay 1500 and sound -1.
        SplashType splashType=SplashType.SPLASH_MEDIUM;
        int[] poppedImages = null;
        int popImage = -1;
        int popDelaySeconds = 1500;
        int soundRes = -1;


        // Stays -1 for types with no case, such as the BUBBLE_ constants and BALLOON_PAINT_RELOAD,
        // and that -1 then becomes the view's image and its only animation frame.
        int balloonImage=-1;
        int[] imageFiles = null;
        // Frame ticks follow the wind period, or 18 when that is 0; many cases override this with
        // a fixed value such as 14.
        int imageTicks = windPeriod;
        if(imageTicks==0) imageTicks = 18;
        // Doubled before scaling, so balloonSize 1 becomes scaleTextLarge(2); the result is the
        // model's starting radius.
        balloonSize = ScreenUtils.scaleTextLarge(balloonSize * 2.0f);


        switch (type){
            // Animal balloons share one pattern: a single static frame, a colour splash matching
            // the balloon, a pop image of the animal and an animal sound. poppedImages stays null,
            // so they have no falling sequence.
            case BALLOON_SHEEP: {
                balloonImage = R.drawable.balloon_sheep_pink0;
                splashType = SplashType.SPLASH_PINK;
                poppedImages = null;
                // The animal alone, shown by showPopFrame in place of the balloon.
                popImage = R.drawable.balloon_sheep0;
                popDelaySeconds = 1500;
                // Only the id is stored; playing the sound belongs to the code that reads
                // soundRes.
                soundRes = R.raw.puzzle10_sheep;
                break;
            }
            case BALLOON_COALA: {
                balloonImage = R.drawable.balloon_coala_purple0;
                splashType = SplashType.SPLASH_PURPLE;
                poppedImages = null;
                popImage = R.drawable.balloon_coala0;
                popDelaySeconds = 1500;
                soundRes = R.raw.koala_bear_2;
                break;
            }
            case BALLOON_COW: {
                balloonImage = R.drawable.balloon_cow_lightgreen0;
                splashType = SplashType.SPLASH_LIGHTGREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_cow0;
                popDelaySeconds = 1500;
                soundRes = R.raw.puzzle10_cow;
                break;
            }
            case BALLOON_DEER: {
                balloonImage = R.drawable.balloon_deer_lightblue0;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_deer0;
                popDelaySeconds = 1500;
                soundRes = R.raw.deer_hij;
                break;
            }
            case BALLOON_ELEPHANT: {
                balloonImage = R.drawable.balloon_elephant_red0;
                splashType = SplashType.SPLASH_RED;
                poppedImages = null;
                popImage = R.drawable.balloon_elephant0;
                popDelaySeconds = 1500;
                soundRes = R.raw.elephant3;
                break;
            }
            case BALLOON_GIRAFFE: {
                balloonImage = R.drawable.balloon_giraffe_lightturquoise0;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;
                poppedImages = null;
                popImage = R.drawable.balloon_giraffe0;
                popDelaySeconds = 1500;
                soundRes = R.raw.giraff_eating_full3;
                break;
            }

            case BALLOON_HIPPO: {
                balloonImage = R.drawable.balloon_hippo_red0;
                splashType = SplashType.SPLASH_RED;

                poppedImages = null;
                popImage = R.drawable.balloon_hippo0;
                popDelaySeconds = 1500;
                soundRes = R.raw.hippo;
                break;
            }
            case BALLOON_LION: {
                balloonImage = R.drawable.balloon_lion_purple0;
                splashType = SplashType.SPLASH_PURPLE;
                poppedImages = null;
                popImage = R.drawable.balloon_lion0;
                popDelaySeconds = 1500;
                soundRes = R.raw.lion2;
                break;
            }
            case BALLOON_OWL: {
                balloonImage = R.drawable.balloon_owl_blue0;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_owl0;
                popDelaySeconds = 1500;
                soundRes = R.raw.owlcall;
                break;
            }
            case BALLOON_RABBIT: {
                balloonImage = R.drawable.balloon_rabbit_lightturquoise0;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;
                poppedImages = null;
                popImage = R.drawable.balloon_rabbit0;
                popDelaySeconds = 1500;
                soundRes = R.raw.cartoon_rabbit_squeak;
                break;
            }
            case BALLOON_RACCOON: {
                balloonImage = R.drawable.balloon_raccoon_orange0;
                splashType = SplashType.SPLASH_ORANGE;
                poppedImages = null;
                popImage = R.drawable.balloon_raccoon0;
                popDelaySeconds = 1500;
                soundRes = R.raw.raccoon_distress_call;
                break;
            }
            case BALLOON_TIGER: {
                balloonImage = R.drawable.balloon_tiger_lightblue0;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_tiger0;
                popDelaySeconds = 1500;
                soundRes = R.raw.tiger2;
                break;
            }
            case BALLOON_CAT: {
                balloonImage = R.drawable.balloon_cat_blue0;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_cat0;
                popDelaySeconds = 1500;
                soundRes = R.raw.cat3;
                break;
            }
            case BALLOON_DOG: {
                balloonImage = R.drawable.balloon_dog_green0;
                splashType = SplashType.SPLASH_GREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_dog0;
                popDelaySeconds = 1500;
                soundRes = R.raw.dog_new;
                break;
            }
            case BALLOON_MONKEY: {
                balloonImage = R.drawable.balloon_monkey_yellow0;
                splashType = SplashType.SPLASH_YELLOW;
                poppedImages = null;
                popImage = R.drawable.balloon_monkey0;
                popDelaySeconds = 1500;
                soundRes = R.raw.monkey3;
                break;
            }
            case BALLOON_PIG: {
                balloonImage = R.drawable.balloon_pig_yellow0;
                splashType = SplashType.SPLASH_YELLOW;
                poppedImages = null;
                popImage = R.drawable.balloon_pig0;
                popDelaySeconds = 1500;
                soundRes = R.raw.pig1;
                break;
            }
            case BALLOON_ZEBRA: {
                balloonImage = R.drawable.balloon_zebra_green0;
                splashType = SplashType.SPLASH_GREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_zebra0;
                popDelaySeconds = 1500;
                soundRes = R.raw.zebra4;
                break;
            }
            case BALLOON_BEAR: {
                balloonImage = R.drawable.balloon_bear_lightpink0;
                splashType = SplashType.SPLASH_LIGHTPINK;
                poppedImages = null;
                popImage = R.drawable.balloon_bear0;
                popDelaySeconds = 1500;
                soundRes = R.raw.bear;
                break;
            }
            case BALLOON_CHICKEN: {
                balloonImage = R.drawable.balloon_chicken_lightgreen0;
                splashType = SplashType.SPLASH_LIGHTGREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_chicken0;
                popDelaySeconds = 1500;
                soundRes = R.raw.chick_sound_raw;
                break;
            }
            case BALLOON_FROG: {
                balloonImage = R.drawable.balloon_frog_pink0;
                splashType = SplashType.SPLASH_PINK;
                poppedImages = null;
                popImage = R.drawable.balloon_frog0;
                popDelaySeconds = 1500;
                soundRes = R.raw.frog2;
                break;
            }

            // Rope-less balloons set only image and splash, so pop image and sound keep -1 and the
            // pop delay stays 1500.
            case BALLOON_NOROPE_PINK:{
                balloonImage= R.drawable.balloon_pink0;
                splashType = SplashType.SPLASH_PINK;
                break;
            }
            case BALLOON_NOROPE_GREEN:{
                balloonImage= R.drawable.balloon_green0;
                splashType = SplashType.SPLASH_GREEN;
                break;
            }
            case BALLOON_NOROPE_BLUE:{
                balloonImage= R.drawable.balloon_blue0;
                splashType = SplashType.SPLASH_BLUE;
                break;
            }
            case BALLOON_NOROPE_LIGHT_BLUE:{
                balloonImage= R.drawable.balloon_lightblue0;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                break;
            }
            case BALLOON_NOROPE_PURPLE:{
                balloonImage= R.drawable.balloon_purple0;
                splashType = SplashType.SPLASH_PURPLE;break;
            }
            case BALLOON_NOROPE_RED:{
                balloonImage= R.drawable.balloon_red0;
                splashType = SplashType.SPLASH_RED;break;
            }
            case BALLOON_NOROPE_LIGHT_TURQUOISE:{
                balloonImage= R.drawable.balloon_lightturquoise0;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;break;
            }
            case BALLOON_NOROPE_YELLOW:{
                balloonImage= R.drawable.balloon_yellow0;
                splashType = SplashType.SPLASH_YELLOW;break;
            }
            case BALLOON_NOROPE_LIGHT_GREEN:{
                balloonImage= R.drawable.balloon_lightgreen0;
                splashType = SplashType.SPLASH_LIGHTGREEN;break;
            }
            case BALLOON_NOROPE_LIGHT_PINK:{
                balloonImage= R.drawable.balloon_lightpink0;
                splashType = SplashType.SPLASH_LIGHTPINK;break;
            }
            case BALLOON_NOROPE_ORANGE:{
                balloonImage= R.drawable.balloon_orange0;
                splashType = SplashType.SPLASH_ORANGE;break;
            }
            // Instrument and vehicle balloons follow the animal pattern: one frame, matching
            // colour splash, pop image and sound.
            case BALLOON_ACCORDION:
                balloonImage = R.drawable.balloon_accordion_lightgreen0;
                splashType = SplashType.SPLASH_LIGHTGREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_accordion0;
                popDelaySeconds = 1500;
                soundRes = R.raw.accordion2_long;
                break;
            case BALLOON_AMBULANCE:
                balloonImage = R.drawable.balloon_ambulance_orange0;
                splashType = SplashType.SPLASH_ORANGE;
                poppedImages = null;
                popImage = R.drawable.balloon_ambulance0;
                popDelaySeconds = 1500;
                soundRes = R.raw.ambulance6;
                break;
            case BALLOON_CAR_0:
                balloonImage = R.drawable.balloon_car0_pink0;
                splashType = SplashType.SPLASH_PINK;
                poppedImages = null;
                popImage = R.drawable.balloon_car0;
                popDelaySeconds = 1500;
                soundRes = R.raw.car2;
                break;
            case BALLOON_CAR_1:
                balloonImage = R.drawable.balloon_car1_orange0;
                splashType = SplashType.SPLASH_ORANGE;
                poppedImages = null;
                popImage = R.drawable.balloon_car1;
                popDelaySeconds = 1500;
                soundRes = R.raw.car_horn_2;
                break;
            case BALLOON_CAR_2:
                balloonImage = R.drawable.balloon_car2_lightpink0;
                splashType = SplashType.SPLASH_LIGHTPINK;
                poppedImages = null;
                popImage = R.drawable.balloon_car2;
                popDelaySeconds = 1500;
                soundRes = R.raw.car3;
                break;
            case BALLOON_CAR_3:
                balloonImage = R.drawable.balloon_car3_lightpink0;
                splashType = SplashType.SPLASH_LIGHTPINK;
                poppedImages = null;
                popImage = R.drawable.balloon_car3;
                popDelaySeconds = 1500;
                soundRes = R.raw.car1;
                break;
            case BALLOON_CAR_4:
                balloonImage = R.drawable.balloon_car4_yellow0;
                splashType = SplashType.SPLASH_YELLOW;
                poppedImages = null;
                popImage = R.drawable.balloon_car4;
                popDelaySeconds = 1500;
                soundRes = R.raw.car_horn_1_real;
                break;
            case BALLOON_CRANE:
                balloonImage = R.drawable.balloon_crane_red0;
                splashType = SplashType.SPLASH_RED;
                poppedImages = null;
                popImage = R.drawable.balloon_crane0;
                popDelaySeconds = 1500;
                soundRes = R.raw.digger3;
                break;
            case BALLOON_DIGGER:
                balloonImage = R.drawable.balloon_digger_red0;
                splashType = SplashType.SPLASH_RED;
                poppedImages = null;
                popImage = R.drawable.balloon_digger0;
                popDelaySeconds = 1500;
                soundRes = R.raw.digger2;
                break;
            case BALLOON_DRUM:
                balloonImage = R.drawable.balloon_drum_lightblue0;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_drum0;
                popDelaySeconds = 1500;
                soundRes = R.raw.drums3;
                break;
            case BALLOON_FIRETRUCK:
                balloonImage = R.drawable.balloon_firetruck_lightblue0;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_firetruck0;
                popDelaySeconds = 1500;
                soundRes = R.raw.firetruck1;
                break;
            case BALLOON_GUITAR:
                balloonImage = R.drawable.balloon_guitar_purple0;
                splashType = SplashType.SPLASH_PURPLE;
                poppedImages = null;
                popImage = R.drawable.balloon_guitar0;
                popDelaySeconds = 1500;
                soundRes = R.raw.guitar3_long;
                break;
            case BALLOON_HARMONICA:
                balloonImage = R.drawable.balloon_harmonica_green0;
                splashType = SplashType.SPLASH_GREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_harmonica0;
                popDelaySeconds = 1500;
                soundRes = R.raw.harmonica;
                break;
            case BALLOON_HELICOPTER:
                balloonImage = R.drawable.balloon_helicopter_lightturquoise0;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;
                poppedImages = null;
                popImage = R.drawable.balloon_helicopter0;
                popDelaySeconds = 1500;
                soundRes = R.raw.helicopter4;
                break;
            case BALLOON_PIANO:
                balloonImage = R.drawable.balloon_piano_orange0;
                splashType = SplashType.SPLASH_ORANGE;
                poppedImages = null;
                popImage = R.drawable.balloon_piano0;
                popDelaySeconds = 1500;
                soundRes = R.raw.piano4;
                break;
            case BALLOON_POLICECAR:
                balloonImage = R.drawable.balloon_police_purple0;
                splashType = SplashType.SPLASH_PURPLE;
                poppedImages = null;
                popImage = R.drawable.balloon_police0;
                popDelaySeconds = 1500;
                soundRes = R.raw.policecar3_short;
                break;
            case BALLOON_TAXI:
                balloonImage = R.drawable.balloon_taxi_blue0;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_taxi0;
                popDelaySeconds = 1500;
                soundRes = R.raw.a026945943_car_horn;
                break;
            case BALLOON_TRUCK:
                balloonImage = R.drawable.balloon_truck_lightgreen0;
                splashType = SplashType.SPLASH_LIGHTGREEN;
                poppedImages = null;
                popImage = R.drawable.balloon_truck0;
                popDelaySeconds = 1500;
                soundRes = R.raw.truck1;
                break;
            case BALLOON_TRUMPET:
                balloonImage = R.drawable.balloon_trumpet_blue0;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popImage = R.drawable.balloon_trumpet0;
                popDelaySeconds = 1500;
                soundRes = R.raw.trumpet2;
                break;
            case BALLOON_VIOLIN:
                balloonImage = R.drawable.balloon_violin_lightpink0;
                splashType = SplashType.SPLASH_LIGHTPINK;
                poppedImages = null;
                popImage = R.drawable.balloon_violin0;
                popDelaySeconds = 1500;
                soundRes = R.raw.violin1;
                break;
            
            // City balloons set a pop image but no sound, so soundRes is -1 for all of them.
            case BALLOON_CITY_APPLE:
                balloonImage = R.drawable.balloon_city_apple0_lightblue;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_apple1;
                break;
            case BALLOON_CITY_BLUECAR:
                balloonImage = R.drawable.balloon_city_bluecar0_yellow;
                splashType = SplashType.SPLASH_YELLOW;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_bluecar1;
                break;
            case BALLOON_CITY_CANDY:
                balloonImage = R.drawable.balloon_city_candy0_orange;
                splashType = SplashType.SPLASH_ORANGE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_candy1;
                break;
            case BALLOON_CITY_GHOST:
                balloonImage = R.drawable.balloon_city_ghost0;
                splashType = SplashType.SPLASH_GHOST;
                poppedImages = null;
                // Ghost and spaceship fix ticks at 14 instead of following the wind period.
                imageTicks = 14;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_ghost1;
                break;
            // MULTI, SNOW and STAR set only image and splash, so their pop image stays -1.
            case BALLOON_CITY_MULTI:
                balloonImage = R.drawable.balloon_city_multiballoons0_lightblue;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                break;
            case BALLOON_CITY_RAIN:
                balloonImage = R.drawable.balloon_city_rain0_blue;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                // The rain balloon alone uses a pop delay of 1000.
                popDelaySeconds = 1000;
                soundRes = -1;
                popImage = R.drawable.balloon_city_rain1;
                break;
            case BALLOON_CITY_REDCAR:
                balloonImage = R.drawable.balloon_city_redcar0_pink;
                splashType = SplashType.SPLASH_PINK;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_redcar1;
                break;
            case BALLOON_CITY_SNOW:
                balloonImage = R.drawable.balloon_city_snow0_purple;
                // SNOW and STAR use their own splash types, whose frames are the snow and star
                // sets in splashFrames.
                splashType = SplashType.SPLASH_SNOW;
                break;
            case BALLOON_CITY_STAR:
                balloonImage = R.drawable.balloon_city_star0;
                splashType = SplashType.SPLASH_STAR;
                break;
            case BALLOON_CITY_HELICOPTER:
                balloonImage = R.drawable.balloon_city_helicopter0_lightturquoise;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_helicopter1;
                break;
            case BALLOON_CITY_AMBULANCE:
                balloonImage = R.drawable.balloon_city_ambulance0_blue;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_ambulance1;
                break;
            case BALLOON_CITY_TAXI:
                balloonImage = R.drawable.balloon_city_taxi0_purple;
                splashType = SplashType.SPLASH_PURPLE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_taxi1;
                break;
            case BALLOON_CITY_POLICECAR:
                balloonImage = R.drawable.balloon_city_policecar0_green;
                splashType = SplashType.SPLASH_GREEN;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_policecar1;
                break;
            case BALLOON_CITY_CRANE:
                balloonImage = R.drawable.balloon_city_crane0_blue;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_crane1;
                break;
            case BALLOON_CITY_FIRETRUCK:
                balloonImage = R.drawable.balloon_city_firetruck0_lightblue;
                splashType = SplashType.SPLASH_LIGHTBLUE;
                poppedImages = null;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_firetruck0;
                break;
            case BALLOON_CITY_SPACESHIP:
                balloonImage = R.drawable.balloon_city_spaceship0_blue;
                splashType = SplashType.SPLASH_BLUE;
                poppedImages = null;
                imageTicks = 14;
                popDelaySeconds = 1500;
                soundRes = -1;
                popImage = R.drawable.balloon_city_spaceship1;
                break;
            // Note balloons animate two frames, starting on the note1 image while the view is
            // sized from the note0 image. All colours share one pop image and take the longest pop
            // delay, 7000; no sound is set.
            case BALLOON_CITY_NOTE_BLUE:
                balloonImage = R.drawable.balloon_city_note0_blue;
                imageFiles = new int[]{R.drawable.balloon_city_note1_blue,R.drawable.balloon_city_note0_blue};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType = SplashType.SPLASH_BLUE;break;
            case BALLOON_CITY_NOTE_GREEN:
                balloonImage = R.drawable.balloon_city_note0_green;
                imageFiles = new int[]{R.drawable.balloon_city_note1_green,R.drawable.balloon_city_note0_green};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType = SplashType.SPLASH_GREEN;break;
            case BALLOON_CITY_NOTE_LIGHTTURQUOISE:
                balloonImage = R.drawable.balloon_city_note0_lightturquoise;
                imageFiles = new int[]{R.drawable.balloon_city_note1_lightturquoise,R.drawable.balloon_city_note0_lightturquoise};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType = SplashType.SPLASH_LIGHTTURQUOISE;break;
            case BALLOON_CITY_NOTE_ORANGE:
                balloonImage = R.drawable.balloon_city_note0_orange;
                imageFiles = new int[]{R.drawable.balloon_city_note1_orange,R.drawable.balloon_city_note0_orange};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType = SplashType.SPLASH_ORANGE;break;
            case BALLOON_CITY_NOTE_PINK:
                balloonImage = R.drawable.balloon_city_note0_pink;
                imageFiles = new int[]{R.drawable.balloon_city_note1_pink,R.drawable.balloon_city_note0_pink};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType=SplashType.SPLASH_PINK;break;
            case BALLOON_CITY_NOTE_PURPLE:
                balloonImage = R.drawable.balloon_city_note0_purple;
                imageFiles = new int[]{R.drawable.balloon_city_note1_purple,R.drawable.balloon_city_note0_purple};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType=SplashType.SPLASH_PURPLE;break;
            case BALLOON_CITY_NOTE_RED:
                balloonImage = R.drawable.balloon_city_note0_red;
                imageFiles = new int[]{R.drawable.balloon_city_note1_red,R.drawable.balloon_city_note0_red};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType=SplashType.SPLASH_RED;break;
            case BALLOON_CITY_NOTE_YELLOW:
                balloonImage = R.drawable.balloon_city_note0_yellow;
                imageFiles = new int[]{R.drawable.balloon_city_note1_yellow,R.drawable.balloon_city_note0_yellow};
                popImage = R.drawable.balloon_city_note1;
                popDelaySeconds = 7000;
                splashType=SplashType.SPLASH_YELLOW;break;

            // Colour balloons loop a fixed frame list that mostly alternates frames 0 and 1 with
            // an occasional frame 2, at 14 ticks. The list length sets the loop: 9 frames for
            // pink, 13 for light turquoise and 20 for the other colours.
            case BALLOON_CITY_COLOR_PINK:
                balloonImage = R.drawable.balloon_city_colourballoon0_pink;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_pink,
                        R.drawable.balloon_city_colourballoon1_pink,
                        R.drawable.balloon_city_colourballoon0_pink,
                        R.drawable.balloon_city_colourballoon1_pink,
                        R.drawable.balloon_city_colourballoon0_pink,
                        R.drawable.balloon_city_colourballoon1_pink,
                        R.drawable.balloon_city_colourballoon2_pink,
                        R.drawable.balloon_city_colourballoon0_pink,
                        R.drawable.balloon_city_colourballoon1_pink
                };
                splashType=SplashType.SPLASH_PINK;imageTicks=14;break;
            case BALLOON_CITY_COLOR_LIGHTTURQUOISE:
                balloonImage = R.drawable.balloon_city_colourballoon0_lightturquoise;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon0_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon0_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon0_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon0_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon2_lightturquoise,
                        R.drawable.balloon_city_colourballoon1_lightturquoise,
                        R.drawable.balloon_city_colourballoon0_lightturquoise
                };
                splashType=SplashType.SPLASH_LIGHTTURQUOISE;imageTicks=14;break;
            case BALLOON_CITY_COLOR_GREEN:
                balloonImage = R.drawable.balloon_city_colourballoon0_green;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon2_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon2_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green,
                        R.drawable.balloon_city_colourballoon0_green,
                        R.drawable.balloon_city_colourballoon1_green
                };
                splashType=SplashType.SPLASH_GREEN;imageTicks=14;break;
            case BALLOON_CITY_COLOR_BLUE:
                balloonImage=R.drawable.balloon_city_colourballoon0_blue;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon2_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon2_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue,
                        R.drawable.balloon_city_colourballoon0_blue,
                        R.drawable.balloon_city_colourballoon1_blue
                };
                splashType=SplashType.SPLASH_BLUE;imageTicks=14;break;
            case BALLOON_CITY_COLOR_LIGHTPINK:
                balloonImage=R.drawable.balloon_city_colourballoon0_lightpink;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon2_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon2_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink,
                        R.drawable.balloon_city_colourballoon0_lightpink,
                        R.drawable.balloon_city_colourballoon1_lightpink
                };
                splashType=SplashType.SPLASH_LIGHTPINK;imageTicks=14;break;
            case BALLOON_CITY_COLOR_ORANGE:
                balloonImage=R.drawable.balloon_city_colourballoon0_orange;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon2_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon2_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange,
                        R.drawable.balloon_city_colourballoon0_orange,
                        R.drawable.balloon_city_colourballoon1_orange
                };
                splashType=SplashType.SPLASH_ORANGE;imageTicks=14;break;
            case BALLOON_CITY_COLOR_PURPLE:
                balloonImage=R.drawable.balloon_city_colourballoon0_purple;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon2_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon2_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple,
                        R.drawable.balloon_city_colourballoon0_purple,
                        R.drawable.balloon_city_colourballoon1_purple
                };
                splashType=SplashType.SPLASH_PURPLE;imageTicks=14;break;
            case BALLOON_CITY_COLOR_RED:
                balloonImage=R.drawable.balloon_city_colourballoon0_red;
                imageFiles = new int[]{
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon2_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon2_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red,
                        R.drawable.balloon_city_colourballoon0_red,
                        R.drawable.balloon_city_colourballoon1_red
                };
                splashType=SplashType.SPLASH_RED;imageTicks=14;break;

            // Paint balloons: two frames, a colour-stain pop image and the matching paint splash,
            // at 14 ticks and with no sound. Each _2 variant differs from its pair only in using
            // the colourstain1 pop image.
            case BALLOON_PAINT_COLOR_PINK:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_pink, R.drawable.balloon_coloursplash1_pink};
                popImage = R.drawable.coloursplash_colourstain_pink;
                splashType = SplashType.SPLASH_PAINTSPLASH_PINK;
                balloonImage=R.drawable.balloon_coloursplash0_pink;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_PINK_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_pink, R.drawable.balloon_coloursplash1_pink};
                popImage = R.drawable.coloursplash_colourstain1_pink;
                splashType = SplashType.SPLASH_PAINTSPLASH_PINK;
                balloonImage=R.drawable.balloon_coloursplash0_pink;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_LIGHTTURQUOISE:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_lightturquoise, R.drawable.balloon_coloursplash1_lightturquoise};
                popImage = R.drawable.coloursplash_colourstain_lightturquoise;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTTURQUOISE;
                balloonImage=R.drawable.balloon_coloursplash0_lightturquoise;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_LIGHTTURQUOISE_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_lightturquoise, R.drawable.balloon_coloursplash1_lightturquoise};
                popImage = R.drawable.coloursplash_colourstain1_lightturquoise;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTTURQUOISE;
                balloonImage=R.drawable.balloon_coloursplash0_lightturquoise;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
	        case BALLOON_PAINT_COLOR_GREEN:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_green, R.drawable.balloon_coloursplash1_green};
                popImage = R.drawable.coloursplash_colourstain_green;
                splashType = SplashType.SPLASH_PAINTSPLASH_GREEN;
		        balloonImage=R.drawable.balloon_coloursplash0_green;
	            poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_GREEN_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_green, R.drawable.balloon_coloursplash1_green};
                popImage = R.drawable.coloursplash_colourstain1_green;
                splashType=SplashType.SPLASH_PAINTSPLASH_GREEN;
                balloonImage=R.drawable.balloon_coloursplash0_green;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_BLUE:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_blue, R.drawable.balloon_coloursplash1_blue};
                popImage = R.drawable.coloursplash_colourstain_blue;
                splashType = SplashType.SPLASH_PAINTSPLASH_BLUE;
                balloonImage=R.drawable.balloon_coloursplash0_blue;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_BLUE_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_blue, R.drawable.balloon_coloursplash1_blue};
                popImage=R.drawable.coloursplash_colourstain1_blue;
                splashType = SplashType.SPLASH_PAINTSPLASH_BLUE;
                balloonImage=R.drawable.balloon_coloursplash0_blue;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
	        case BALLOON_PAINT_COLOR_LIGHTPINK:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_lightpink, R.drawable.balloon_coloursplash1_lightpink};
                popImage = R.drawable.coloursplash_colourstain_lightpink;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTPINK;
		        balloonImage=R.drawable.balloon_coloursplash0_lightpink;
	            poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_LIGHTPINK_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_lightpink, R.drawable.balloon_coloursplash1_lightpink};
                popImage = R.drawable.coloursplash_colourstain1_lightpink;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTPINK;
                balloonImage=R.drawable.balloon_coloursplash0_lightpink;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_ORANGE:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_orange, R.drawable.balloon_coloursplash1_orange};
                popImage = R.drawable.coloursplash_colourstain_orange;
                splashType = SplashType.SPLASH_PAINTSPLASH_ORANGE;
                balloonImage=R.drawable.balloon_coloursplash0_orange;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_ORANGE_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_orange, R.drawable.balloon_coloursplash1_orange};
                popImage = R.drawable.coloursplash_colourstain1_orange;
                splashType = SplashType.SPLASH_PAINTSPLASH_ORANGE;
                balloonImage=R.drawable.balloon_coloursplash0_orange;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_PURPLE:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_purple, R.drawable.balloon_coloursplash1_purple};
                popImage = R.drawable.coloursplash_colourstain_purple;
                splashType = SplashType.SPLASH_PAINTSPLASH_PURPLE;
                balloonImage=R.drawable.balloon_coloursplash0_purple;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_PURPLE_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_purple, R.drawable.balloon_coloursplash1_purple};
                popImage = R.drawable.coloursplash_colourstain1_purple;
                splashType = SplashType.SPLASH_PAINTSPLASH_PURPLE;
                balloonImage=R.drawable.balloon_coloursplash0_purple;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_RED:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_red, R.drawable.balloon_coloursplash1_red};
                popImage = R.drawable.coloursplash_colourstain_red;
                splashType = SplashType.SPLASH_PAINTSPLASH_RED;
                balloonImage=R.drawable.balloon_coloursplash0_red;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_RED_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_red, R.drawable.balloon_coloursplash1_red};
                popImage = R.drawable.coloursplash_colourstain1_red;
                splashType = SplashType.SPLASH_PAINTSPLASH_RED;
                balloonImage=R.drawable.balloon_coloursplash0_red;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_YELLOW:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_yellow, R.drawable.balloon_coloursplash1_yellow};
                popImage = R.drawable.coloursplash_colourstain_yellow;
                splashType = SplashType.SPLASH_PAINTSPLASH_YELLOW;
                balloonImage=R.drawable.balloon_coloursplash0_yellow;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_COLOR_YELLOW_2:{
                imageFiles = new int[]{R.drawable.balloon_coloursplash0_yellow, R.drawable.balloon_coloursplash1_yellow};
                popImage = R.drawable.coloursplash_colourstain1_yellow;
                splashType = SplashType.SPLASH_PAINTSPLASH_YELLOW;
                balloonImage=R.drawable.balloon_coloursplash0_yellow;
                poppedImages=null;
                soundRes = -1;
                imageTicks = 14;
                break;
            }
            // Shaped paint balloons (car, cloud, robot, heart, dino, helicopter, train, ghost) set
            // the same fields as the colour ones except soundRes, which keeps its -1 default.
            case BALLOON_PAINT_CAR:{
                balloonImage=R.drawable.balloon_coloursplash_car0_lightpink;
                poppedImages=null;
                imageFiles = new int[]{R.drawable.balloon_coloursplash_car0_lightpink, R.drawable.balloon_coloursplash_car1_lightpink};
                popImage = R.drawable.coloursplash_colourstain_car_lightpink;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTPINK;
                imageTicks = 14;
                break;
            }
            case BALLOON_PAINT_RED_CAR:{
                balloonImage=R.drawable.balloon_coloursplash_car0_red;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_car0_red, R.drawable.balloon_coloursplash_car1_red};
                popImage = R.drawable.coloursplash_colourstain_car_red;
                splashType = SplashType.SPLASH_PAINTSPLASH_RED;
                imageTicks = 14;
                break;
            }
	        // The light pink cloud takes its frames from the coloursplash_cloud images rather than
	        // the balloon_coloursplash_ prefix the other shapes use.
	        case BALLOON_PAINT_CLOUD:{
                balloonImage=R.drawable.coloursplash_cloud0_lightpink;
                poppedImages=null;
                imageFiles = new int[]{R.drawable.coloursplash_cloud0_lightpink, R.drawable.coloursplash_cloud1_lightpink};
                popImage = R.drawable.coloursplash_colourstain_cloud_lightpink;
                splashType = SplashType.SPLASH_PAINTSPLASH_LIGHTPINK;
                imageTicks = 14;
                break;
            }

	        case BALLOON_PAINT_ROBOT:{
		        balloonImage=R.drawable.balloon_coloursplash_robot0_green;
		        poppedImages=null;
		        imageFiles = new int[] {R.drawable.balloon_coloursplash_robot0_green, R.drawable.balloon_coloursplash_robot1_green};
		        popImage = R.drawable.coloursplash_colourstain_robot_green;
		        splashType = SplashType.SPLASH_PAINTSPLASH_GREEN;
		        imageTicks = 14;
		        break;
		        
	        }
	        case BALLOON_PAINT_HEART:{
		        balloonImage=R.drawable.balloon_coloursplash_heart0_pink;
		        poppedImages=null;
		        imageFiles = new int[] {R.drawable.balloon_coloursplash_heart0_pink, R.drawable.balloon_coloursplash_heart1_pink};
		        popImage = R.drawable.coloursplash_colourstain_heart_pink;
		        splashType = SplashType.SPLASH_PAINTSPLASH_PINK;
		        imageTicks = 14;
		        
		        break;
	        }
	        case BALLOON_PAINT_YELLOW_HEART:{
		        balloonImage=R.drawable.balloon_coloursplash_heart0_yellow;
		        poppedImages=null;
		        imageFiles = new int[] {R.drawable.balloon_coloursplash_heart0_yellow, R.drawable.balloon_coloursplash_heart1_yellow};
		        popImage = R.drawable.coloursplash_colourstain_heart_yellow;
		        splashType = SplashType.SPLASH_PAINTSPLASH_YELLOW;
		        imageTicks = 14;
		        break;
	        }
	        case BALLOON_PAINT_CLOUD_GREEN:{
                balloonImage=R.drawable.balloon_coloursplash_cloud0_green;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_cloud0_green, R.drawable.balloon_coloursplash_cloud1_green};
                popImage = R.drawable.coloursplash_colourstain_cloud_green;
                splashType = SplashType.SPLASH_PAINTSPLASH_GREEN;
                imageTicks = 14;
		        break;
                
	        }
	        case BALLOON_PAINT_DINO:{
                balloonImage=R.drawable.balloon_coloursplash_dino0_blue;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_dino0_blue, R.drawable.balloon_coloursplash_dino1_blue};
                popImage = R.drawable.coloursplash_colourstain_dino_blue;
		        splashType = SplashType.SPLASH_PAINTSPLASH_BLUE;
                imageTicks = 14;
                break;

            }
            case BALLOON_PAINT_HELICOPTER:{
                balloonImage=R.drawable.balloon_coloursplash_helicopter0_purple;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_helicopter0_purple, R.drawable.balloon_coloursplash_helicopter1_purple};
                popImage = R.drawable.coloursplash_colourstain_helicopter_purple;
		        splashType = SplashType.SPLASH_PAINTSPLASH_PURPLE;
                imageTicks = 14;
                break;

            }
            case BALLOON_PAINT_TRAIN:{
                balloonImage=R.drawable.balloon_coloursplash_train0_orange;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_train0_orange, R.drawable.balloon_coloursplash_train1_orange};
                popImage = R.drawable.coloursplash_colourstain_train_orange;
		        splashType = SplashType.SPLASH_PAINTSPLASH_ORANGE;
                imageTicks = 14;
                break;
                
            }
            case BALLOON_PAINT_GHOST:{
                balloonImage=R.drawable.balloon_coloursplash_ghost0_black;
                poppedImages=null;
                imageFiles = new int[] {R.drawable.balloon_coloursplash_ghost0_black, R.drawable.balloon_coloursplash_ghost1_black};
                popImage = R.drawable.coloursplash_colourstain_ghost_black;
                // The ghost is the only type using the black paint splash.
                splashType = SplashType.SPLASH_PAINTSPLASH_BLACK;
                imageTicks = 14;
                break;
            }
            // Reward balloons are the only types with poppedImages, which gives them a falling
            // sequence for startFalling. Mushroom, crocodile, monster and cake keep the default
            // bubble burst splash; mushroom fixes ticks at 18, the same value the default uses
            // when windPeriod is 0.
            case BALLOON_MUSHROOM_RED:{
                imageFiles = new int[]{R.drawable.reward_balloon1_00, R.drawable.reward_balloon1_01, R.drawable.reward_balloon1_00, R.drawable.reward_balloon1_01, R.drawable.reward_balloon1_02, R.drawable.reward_balloon1_01};
                poppedImages = new int[]{R.drawable.reward_balloon1_06, R.drawable.reward_balloon1_05, R.drawable.reward_balloon1_06, R.drawable.reward_balloon1_05, R.drawable.reward_balloon1_04, R.drawable.reward_balloon1_05};
                imageTicks = 18;
                popImage = R.drawable.reward_balloon1_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon1_00;
                break;
            }
            
            case BALLOON_CROCODILE_PINK:{
                imageFiles = new int[]{R.drawable.reward_balloon2_00, R.drawable.reward_balloon2_01, R.drawable.reward_balloon2_00, R.drawable.reward_balloon2_01, R.drawable.reward_balloon2_02, R.drawable.reward_balloon2_01};
                // Crocodile's falling sequence has 4 frames, against 6 for mushroom, monster, cake
                // and penguin.
                poppedImages = new int[]{R.drawable.reward_balloon2_04, R.drawable.reward_balloon2_05, R.drawable.reward_balloon2_04, R.drawable.reward_balloon2_05};
                imageTicks = 14;
                popImage = R.drawable.reward_balloon2_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon2_00;
                break;
            }
            
        
            case BALLOON_MONSTER_GREEN:{
            	
                imageFiles = new int[]{R.drawable.reward_balloon4_00, R.drawable.reward_balloon4_01, R.drawable.reward_balloon4_00, R.drawable.reward_balloon4_01, R.drawable.reward_balloon4_02, R.drawable.reward_balloon4_01};
                poppedImages = new int[]{R.drawable.reward_balloon4_04, R.drawable.reward_balloon4_05, R.drawable.reward_balloon4_04, R.drawable.reward_balloon4_05, R.drawable.reward_balloon4_06, R.drawable.reward_balloon4_05};
                // Each reward type fixes its own ticks: 13 here, 14 for crocodile and 15 for cake,
                // penguin, small monster and robot.
                imageTicks = 13;
                popImage = R.drawable.reward_balloon4_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon4_00;
                break;
            }
            case BALLOON_CAKE_LIGHT_BLUE:{
                imageFiles = new int[]{R.drawable.reward_balloon5_00, R.drawable.reward_balloon5_01, R.drawable.reward_balloon5_00, R.drawable.reward_balloon5_01, R.drawable.reward_balloon5_02, R.drawable.reward_balloon5_01};
                poppedImages = new int[]{R.drawable.reward_balloon5_04, R.drawable.reward_balloon5_05, R.drawable.reward_balloon5_04, R.drawable.reward_balloon5_05, R.drawable.reward_balloon5_06, R.drawable.reward_balloon5_05};
                imageTicks = 15;
                popImage = R.drawable.reward_balloon5_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon5_00;
                break;
            }
            case BALLOON_PENGUIN_PINK:{
                // Penguin's frame list has 8 entries and starts on reward_balloon7_01, while the
                // view is sized from reward_balloon7_00.
                imageFiles = new int[]{R.drawable.reward_balloon7_01, R.drawable.reward_balloon7_02, R.drawable.reward_balloon7_04,
                		R.drawable.reward_balloon7_02, R.drawable.reward_balloon7_01, R.drawable.reward_balloon7_03, R.drawable.reward_balloon7_01, R.drawable.reward_balloon7_02};
                poppedImages = new int[]{R.drawable.reward_balloon7_11, R.drawable.reward_balloon7_12, R.drawable.reward_balloon7_11, R.drawable.reward_balloon7_12,
                		R.drawable.reward_balloon7_11, R.drawable.reward_balloon7_12};
                imageTicks = 15;
                popImage = R.drawable.reward_balloon7_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon7_00;
                splashType = SplashType.SPLASH_PAINTSPLASH_PINK;
                break;
            }
            case BALLOON_SMALL_MONSTER_ORANGE:{
                imageFiles = new int[]{R.drawable.reward_balloon8_00, R.drawable.reward_balloon8_01, R.drawable.reward_balloon8_00, R.drawable.reward_balloon8_01, R.drawable.reward_balloon8_00, R.drawable.reward_balloon8_01};
                // 15 falling frames, the longest list apart from the robot's 25.
                poppedImages = new int[]{R.drawable.reward_balloon8_02, R.drawable.reward_balloon8_03, R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03,
                		R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03,  R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03,
                		R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03, R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03,
                		R.drawable.reward_balloon8_04, R.drawable.reward_balloon8_03, R.drawable.reward_balloon8_04
                		
                		};
                imageTicks = 15;
                popImage = R.drawable.reward_balloon8_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon8_00;
                splashType = SplashType.SPLASH_PAINTSPLASH_ORANGE;
                break;
            }
            case BALLOON_ROBOT_STRIPES:{
                // The robot's falling list repeats most frames twice in a row, 25 entries in all,
                // so each image holds for two frame slots.
                imageFiles = new int[]{R.drawable.reward_balloon9_00, R.drawable.reward_balloon9_01, R.drawable.reward_balloon9_00, R.drawable.reward_balloon9_01, R.drawable.reward_balloon9_02, R.drawable.reward_balloon9_01};
                poppedImages = new int[]{R.drawable.reward_balloon9_03, R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_05,
                		R.drawable.reward_balloon9_05, R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_07, R.drawable.reward_balloon9_07,
                		R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_05, R.drawable.reward_balloon9_05,
                		R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_07, R.drawable.reward_balloon9_07,
                		R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_04, R.drawable.reward_balloon9_05, R.drawable.reward_balloon9_05,
                		R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_06, R.drawable.reward_balloon9_07, R.drawable.reward_balloon9_07,
                		};
                imageTicks = 15;
                popImage = R.drawable.reward_balloon9_03;
                soundRes = -1;
                balloonImage=R.drawable.reward_balloon9_00;
                splashType = SplashType.SPLASH_PAINTSPLASH_ORANGE;
                break;
            }
            // BALLOON_PAINT_RELOAD and every constant without a case keep all defaults, including
            // balloonImage -1.
            case BALLOON_PAINT_RELOAD:
            default:
                break;
        }

        // Mode 1 selects the rising movement in render and the pop checks in update.
        BalloonView balloon = new BalloonView(context,1);
        // Sets the layout params from balloonImage to fit a height; they are read back below for
        // scaling and centring.
        ScreenUtils.setBackgroundFitHeight(context.getResources(),balloon,balloonImage);

        // scale divides both sides, so 2.0 halves the balloon: 400 by 300 becomes 200 by 150,
        // truncated to int. At exactly 1.0 the size is left as set. A scale of 0 makes the float
        // division infinite, and the int cast then yields Integer.MAX_VALUE.
        if(scale!=1.0f) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) balloon.getLayoutParams();
            params.height = (int)(params.height/scale);
            params.width = (int)(params.width/scale);
            balloon.setLayoutParams(params);
        }
        int height = balloon.getLayoutParams().height;
        int width = balloon.getLayoutParams().width;
        // The spawn point is the balloon's centre: with spawn (540, 1900) and size 200 by 150 the
        // view is placed at (440, 1825).
        float x = ((balloonSpawnPosition.x)) - width/2.0f;
        float y = (balloonSpawnPosition.y) - height/2.0f;
        balloon.setX(x);
        balloon.setY(y);

        // Types without an animation list get a one-frame list of their static image.
        if(imageFiles == null) imageFiles = new int[]{balloonImage};
        AnimationModel models = new AnimationModel();
        // Bounce true switches on the movement, wind and pop checks, which all test it; layer 100
        // is the straight-up state WindEffect leaves on its first call, and angle 90 is the
        // direction the wind swings around.
        models.setReady(true);
        models.setFrameIds(imageFiles);
        models.setFrameOrder(AnimationModel.buildIdentityOrder(imageFiles));
        models.setComplete(true);
        models.setBounce(true);
        models.setFrameTicks(imageTicks);
        models.setCycleIndex(0);
        models.setRadiusAndAngle(balloonSize,90.0);
        models.layer.set(100);
        balloon.setModels(models);

        // The top limit is minus the height, which setTopEndTopY stretches to 1.1 times; the
        // bottom limit is the screen height and is tested only once startFalling sets layer 101.
        int topEndY = -(height);
        int bottomEndY = ScreenUtils.screenHeight;
        balloon.setTopEndTopY(topEndY);
        balloon.setBottomEndY(bottomEndY);

        // Only reward types reach this; the falling order is built over poppedImages and playback
        // starts at front image 0.
        if(poppedImages != null) {
            balloon.poppedImages = poppedImages;
            balloon.setFallingDownAnimationOrder(AnimationModel.buildIdentityOrder(poppedImages));
            balloon.setFallingDownFrontImage(0);
        }

        // windPeriod goes in unchanged even when it is 0, unlike imageTicks, which switches to 18
        // in that case.
        balloon.setWind(new WindEffect(windDirectionAngle,windPeriod));

        // The splash is built now but stays transparent until a caller shows it.
        SplashView splash = createSplash(context,splashType);
        balloon.setSplashAnimation(splash);
        balloon.popImage=popImage;
        balloon.scale=scale;
        balloon.soundRes=soundRes;
        balloon.balloonType = type;
        // popDelaySeconds is copied as is into popDelay.
        balloon.popDelay = popDelaySeconds;
        return balloon;
    }

    /**
     * Splash frame sets chosen per balloon type in createBalloon and resolved to frames by
     * splashFrames.
     */
    public enum SplashType {
        SPLASH_MEDIUM,
        SPLASH_PINK,
        SPLASH_PURPLE,
        SPLASH_LIGHTGREEN,
        SPLASH_LIGHTBLUE,
        SPLASH_RED,
        SPLASH_LIGHTTURQUOISE,
        SPLASH_BLUE,
        SPLASH_ORANGE,
        SPLASH_GREEN,
        SPLASH_YELLOW,
        SPLASH_LIGHTPINK,
        SPLASH_GHOST,
        SPLASH_STAR,
        SPLASH_SNOW,
        SPLASH_PAINTSPLASH_BLUE,
        SPLASH_PAINTSPLASH_GREEN,
        SPLASH_PAINTSPLASH_LIGHTPINK,
        SPLASH_PAINTSPLASH_LIGHTTURQUOISE,
        SPLASH_PAINTSPLASH_ORANGE,
        SPLASH_PAINTSPLASH_PINK,
        SPLASH_PAINTSPLASH_PURPLE,
        SPLASH_PAINTSPLASH_RED,
        /**
         * No case in splashFrames, which returns null for it.
         */
        SPLASH_PAINTSPLASH_TURQUOISE,
        SPLASH_PAINTSPLASH_YELLOW,
        SPLASH_PAINTSPLASH_BLACK
    }

    /**
     * Balloon kinds accepted by createBalloon. Order here differs from the switch order, and the
     * switch matches by constant, not by position.
     */
    public enum BalloonType {
        BALLOON_SHEEP,
        BALLOON_COALA,
        BALLOON_COW,
        BALLOON_DEER,
        BALLOON_ELEPHANT,
        BALLOON_GIRAFFE,
        BALLOON_HIPPO,
        BALLOON_LION,
        BALLOON_OWL,
        BALLOON_RABBIT,
        BALLOON_RACCOON,
        BALLOON_MONKEY,
        BALLOON_PIG,
        BALLOON_TIGER,
        BALLOON_CAT,
        BALLOON_DOG,
        BALLOON_ZEBRA,
        BALLOON_BEAR,
        BALLOON_CHICKEN,
        BALLOON_FROG,
        BALLOON_MUSHROOM_RED,
        BALLOON_CROCODILE_PINK,
        BALLOON_MONSTER_GREEN,
        BALLOON_CAKE_LIGHT_BLUE,
        /**
         * BALLOON_GREEN, BALLOON_LIGHT_BLUE, BALLOON_PINK, BALLOON_PURPLE, BALLOON_RED,
         * BALLOON_TURQUOISE and BALLOON_YELLOW have no case in createBalloon, unlike their NOROPE
         * counterparts, and build with all defaults.
         */
        BALLOON_GREEN,
        BALLOON_NOROPE_GREEN,
        BALLOON_LIGHT_BLUE,
        BALLOON_NOROPE_LIGHT_BLUE,
        BALLOON_PINK,
        BALLOON_NOROPE_PINK,
        BALLOON_PURPLE,
        BALLOON_NOROPE_PURPLE,
        BALLOON_RED,
        BALLOON_NOROPE_RED,
        BALLOON_TURQUOISE,
        BALLOON_YELLOW,
        BALLOON_NOROPE_YELLOW,
        BALLOON_NOROPE_BLUE,
        BALLOON_NOROPE_LIGHT_PINK,
        BALLOON_NOROPE_LIGHT_TURQUOISE,
        BALLOON_NOROPE_LIGHT_GREEN,
        BALLOON_NOROPE_ORANGE,
        /**
         * The BUBBLE_ constants have no case in createBalloon and build with all defaults,
         * including balloonImage -1.
         */
        BUBBLE_NORMAL,
        BUBBLE_CUTIES_0,
        BUBBLE_CUTIES_1,
        BUBBLE_CUTIES_2,
        BUBBLE_CUTIES_3,
        BUBBLE_CUTIES_4,
        BUBBLE_CUTIES_5,
        BUBBLE_SHEEP,
        BUBBLE_DUCK,
        BUBBLE_PIG,
        BUBBLE_HEN,
        BUBBLE_HORN,
        BUBBLE_COW,
        BALLOON_ACCORDION,
        BALLOON_AMBULANCE,
        BALLOON_CAR_0,
        BALLOON_CAR_1,
        BALLOON_CAR_2,
        BALLOON_CAR_3,
        BALLOON_CAR_4,
        BALLOON_CRANE,
        BALLOON_DIGGER,
        BALLOON_DRUM,
        BALLOON_FIRETRUCK,
        BALLOON_GUITAR,
        BALLOON_HARMONICA,
        BALLOON_HELICOPTER,
        BALLOON_PIANO,
        BALLOON_POLICECAR,
        BALLOON_TAXI,
        BALLOON_TRUCK,
        BALLOON_TRUMPET,
        BALLOON_VIOLIN,
        BALLOON_CITY_APPLE,
        BALLOON_CITY_BLUECAR,
        BALLOON_CITY_CANDY,
        BALLOON_CITY_GHOST,
        BALLOON_CITY_RAIN,
        BALLOON_CITY_REDCAR,
        BALLOON_CITY_SNOW,
        BALLOON_CITY_STAR,
        BALLOON_CITY_MULTI,
        BALLOON_CITY_HELICOPTER,
        BALLOON_CITY_AMBULANCE,
        BALLOON_CITY_TAXI,
        BALLOON_CITY_POLICECAR,
        BALLOON_CITY_CRANE,
        BALLOON_CITY_FIRETRUCK,
        BALLOON_CITY_SPACESHIP,
        BALLOON_CITY_COLOR_GREEN,
        BALLOON_CITY_COLOR_LIGHTTURQUOISE,
        BALLOON_CITY_COLOR_PINK,
        BALLOON_CITY_NOTE_BLUE,
        BALLOON_CITY_NOTE_GREEN,
        BALLOON_CITY_NOTE_LIGHTTURQUOISE,
        BALLOON_CITY_NOTE_ORANGE,
        BALLOON_CITY_NOTE_PINK,
        BALLOON_CITY_NOTE_PURPLE,
        BALLOON_CITY_NOTE_RED,
        BALLOON_CITY_NOTE_YELLOW,
        BALLOON_CITY_COLOR_BLUE,
        BALLOON_CITY_COLOR_LIGHTPINK,
        BALLOON_CITY_COLOR_ORANGE,
        BALLOON_CITY_COLOR_PURPLE,
        BALLOON_CITY_COLOR_RED,
        BALLOON_PAINT_COLOR_GREEN,
        BALLOON_PAINT_COLOR_GREEN_2,
        BALLOON_PAINT_COLOR_LIGHTTURQUOISE,
        BALLOON_PAINT_COLOR_LIGHTTURQUOISE_2,
        BALLOON_PAINT_COLOR_PINK,
        BALLOON_PAINT_COLOR_PINK_2,
        BALLOON_PAINT_COLOR_BLUE,
        BALLOON_PAINT_COLOR_BLUE_2,
        BALLOON_PAINT_COLOR_LIGHTPINK,
        BALLOON_PAINT_COLOR_LIGHTPINK_2,
        BALLOON_PAINT_COLOR_ORANGE,
        BALLOON_PAINT_COLOR_ORANGE_2,
        BALLOON_PAINT_COLOR_PURPLE,
        BALLOON_PAINT_COLOR_PURPLE_2,
        BALLOON_PAINT_COLOR_RED,
        BALLOON_PAINT_COLOR_RED_2,
        /**
         * No case in createBalloon, unlike the LIGHTTURQUOISE pair, so this and its _2 variant
         * take the defaults.
         */
        BALLOON_PAINT_COLOR_TURQUOISE,
        BALLOON_PAINT_COLOR_TURQUOISE_2,
        BALLOON_PAINT_COLOR_YELLOW,
        BALLOON_PAINT_COLOR_YELLOW_2,
        BALLOON_PAINT_CAR,
        BALLOON_PAINT_DINO,
        BALLOON_PAINT_HELICOPTER,
        BALLOON_PAINT_TRAIN,
        BALLOON_PAINT_RED_CAR,
        BALLOON_PAINT_CLOUD,
        BALLOON_PAINT_ROBOT,
        BALLOON_PAINT_HEART,
        BALLOON_PAINT_YELLOW_HEART,
        BALLOON_PAINT_GHOST,
        BALLOON_PAINT_CLOUD_GREEN,
        /**
         * Listed in createBalloon's switch next to default, so it builds with the defaults.
         */
        BALLOON_PAINT_RELOAD,
        BALLOON_PENGUIN_PINK,
        BALLOON_SMALL_MONSTER_ORANGE,
        BALLOON_ROBOT_STRIPES
    }

}
