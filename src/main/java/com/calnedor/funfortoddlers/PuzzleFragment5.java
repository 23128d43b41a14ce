/*
 * Runs a drag-and-drop puzzle screen. Pieces appear one at a time in the drag source area, which
 * is the frame at the top right. The child drags each piece onto its outlined target, and every
 * drop leaves a picture that replays its sound when tapped. After the last drop, a win sequence
 * turns a chest into a treasure box. Tapping the box releases four Fish that sparkle and call out
 * when tapped; once the leave timer fires they swim back in, the box closes, a curtain drops and
 * the puzzles menu is shown. Timed steps run on one Handler and check getHost(); onCreateView
 * resets the shared counters and flags.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fragment is its own listener for drags, drops, ready state and animation callbacks. Only
 * onDrop, onDragStart, onReady and onWindowFocusChanged among these do work; the other listener
 * methods are empty.
 */
public class PuzzleFragment5 extends BaseFragment implements
        AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {
    /**
     * Set once by makeDinoLeave. It stops a second leave pass and silences the treasure box tap
     * sounds once the exit has begun.
     */
    private boolean dinosLeaving;
    /**
     * The four Fish built by addDinos; openTreasure reads them by index 0 to 3, so the list must
     * hold at least four.
     */
    private ArrayList<Fish> dinos;
    /**
     * Small piece drawables, one drag item per entry; its length becomes pieceCount.
     */
    private int[] pieceIds;
    /**
     * Target centres from the level data, stored halved; addPieceTargets doubles these PointF
     * objects in place, so a second pass over the same array would double them again.
     */
    private PointF[] pieceCenters;
    private ArrayList<View> pieceViews;
    /**
     * Sound per target index; a value of 0 or less means onDrop plays nothing and adds no tap
     * listener.
     */
    private int[] pieceSoundIds;
    private int[] pieceImageIds;
    private int[] pieceDrawableIds;
    /**
     * Target sizes, used to turn each doubled centre into a top-left corner.
     */
    private Point[] dropPoints;
    private int pieceCount;
    /**
     * Pictures created by onDrop, in drop order. The list only exists after the first drop, and
     * addChest reads entry 4, so it needs at least five drops.
     */
    private List<GameImageViewInterpolated> droppedViews;
    private JakeDragLayer puzzleLayer;
    private DragController dragController;
    private List<DragItem> dragItems;
    private PuzzleLayout puzzleData;
    /**
     * Number of drops so far; reaching pieceCount starts the win sequence.
     */
    private int droppedCount;
    private ImageView backgroundFrame;
    private PurchaseCallback purchaseCallback;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * For each step, the indices into pieceViews of the outlines revealed together with that
     * step's piece.
     */
    private int[][] pieceSlots;
    /**
     * Built in the constructor, so it posts to the Looper of the thread that created the fragment;
     * every delayed step in this class goes through it.
     */
    private Handler handler;
    private GameImageViewInterpolated chestView;
    private ImageView puzzleButton;
    /**
     * When true, addPieceTargets drops the pieces by itself and removePieceViews also unregisters
     * the drag item views.
     */
    private boolean useDragItems = false;
    /**
     * How many pieces the automatic drop places; -1 means every drag item.
     */
    private int maxDragItems = 7;
    private Point[] pieceSizes;
    /**
     * Half the gap between the frame width and the scaled 287 width, set by addBackgroundFrame and
     * subtracted from every drag item x.
     */
    private int pieceMarginX;
    /**
     * Next step for showNextPiece; reset to 0 in onCreateView and advanced once per reveal.
     */
    private int pieceIndex;
    private AppStateTracker stateTracker;
    private SoundLoader soundPlayer;
    private GameImageViewInterpolated treasureBox;
    /**
     * Starts at 4 in onCreateView, one per Fish; onDinoArrived starts playDinoExit on the arrival
     * that brings it to zero.
     */
    private AtomicInteger remainingAnimations;
    private ImageView curtainView;
    /**
     * Ensures openMenu switches screens at most once per created view.
     */
    private AtomicBoolean exitRequested;
    /**
     * Started by the first treasure opening; when it fires it posts makeDinoLeave.
     */
    private TimedTask leaveTimer;
    private GameImageViewInterpolated magicStarsView;
    private ImageView openTreasureImage;
    private ImageView openTreasureFront;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the sound id returned by SoundPool.load.
     */
    private SparseIntArray soundIds;
    private SoundCueController soundCue;

    /**
     * Handler() with no argument binds to the Looper of the constructing thread.
     */
    public PuzzleFragment5() {
        handler = new Handler();
    }

    /**
     * Builds the four Fish, created with 0 to 3, each hidden and centred on treasureBox, which
     * must already exist. Each records its centred x in scaleFactor and its y in offsetDelta;
     * playDinoExit later reads offsetDelta. Each also gets dinoListener for swimming home and
     * turning round, is registered with purchaseCallback, and gets its tap handler. openTreasure
     * inserts the Fish into puzzleLayer.
     */
    private void addDinos() {
        dinos = new ArrayList<>();
        Fish dino1 = Fish.create(0, getContext());
        Fish dino2 = Fish.create(1, getContext());
        Fish dino3 = Fish.create(2, getContext());
        Fish dino4 = Fish.create(3, getContext());
        dinos.add(dino1);
        dinos.add(dino2);
        dinos.add(dino3);
        dinos.add(dino4);
        for (Fish dino : dinos) {
            dino.setAlpha(0f);
            ScreenUtils.centerViewOn(dino, treasureBox);
            dino.scaleFactor = dino.getX();
            dino.offsetDelta = dino.getY();
            dino.addListener(dinoListener);
            purchaseCallback.onEnd(dino);
            dino.addTo(purchaseCallback);
            setDinoTouch(dino);
        }
    }

    /**
     * Places the chest relative to the fifth dropped picture: raised by 18% of its own height and
     * moved left by 5% of its width. The layout params come from setBackgroundFitHeight, so they
     * are read after it. Example: a 200 px high chest over a picture at y 500 ends at y 464.
     */
    private void addChest() {
        chestView = new GameImageViewInterpolated(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), chestView, R.drawable.treasurechest);
        View target = droppedViews.get(4);
        chestView.setY(target.getY() - chestView.getLayoutParams().height * 0.18f);
        chestView.setX(target.getX() - chestView.getLayoutParams().width * 0.05f);
        puzzleLayer.addView(chestView);
    }

    /**
     * Eighteen sparkle views for one Fish tap: eight with 21 as the second argument, five with 1
     * and five with 0. They differ in their float pair and fifth argument. placeEffect pushes each
     * one outward along its own model angle.
     */
    private PixelEffectView[] createSparkles() {
        Context ctx = getContext();
        return new PixelEffectView[]{
                new PixelEffectView(ctx, 21, 2.3f, 4f, 0d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 2.3f, 4.3f, 50d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 2.1f, 4f, 90d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 1.9f, 3.8f, 120d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 2f, 3.9f, 150d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 2f, 4.6f, 190d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 2.4f, 3.6f, 240d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 21, 1.9f, 3.8f, 300d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 1, 2f, 3.4f, 30d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 1, 2.1f, 3.3f, 130d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 1, 2.7f, 3.6f, 190d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 1, 2.4f, 3.4f, 260d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 1, 2.7f, 3.6f, 335d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 0, 1.1f, 2.7f, 80d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 0, 1.1f, 2.6f, 140d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 0, 1.1f, 2.6f, 180d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 0, 1.1f, 2.9f, 250d, true, true, AnimationModel.Wobble.Direction.RIGHT),
                new PixelEffectView(ctx, 0, 1.1f, 2.8f, 355d, true, true, AnimationModel.Wobble.Direction.RIGHT)
        };
    }

    /**
     * Builds the closed box as a two-frame animation (treasure_0 then treasure_1), placed bottom
     * centre and kept hidden. addMagicStars makes it visible at star frame 3. The tap listener
     * opens it once and afterwards only plays sounds. The layout listener plays a sound each time
     * the shown frame changes.
     */
    private void addTreasureBox() {
        treasureBox = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyBackgroundWidth(getResources(), treasureBox, R.drawable.treasure_0);
        AnimationModel anim = new AnimationModel();
        anim.setFrameIds(R.drawable.treasure_0, R.drawable.treasure_1);
        anim.setFrameOrder(0, 1);
        anim.setFrameTicks(12);
        anim.setReady(true);
        // Example: on a 1080 px high screen a 400 px box gets y = 1080 - 360 = 720, so 10% of it
        // lies below the bottom edge.
        treasureBox.setY(ScreenUtils.screenHeight - treasureBox.getLayoutParams().height * 0.9f);
        treasureBox.setX(ScreenUtils.screenWidth / 2f - treasureBox.getLayoutParams().width / 2f);
        treasureBox.setOnTouchListener(new TapTouchListener() {
            // Kept per listener: the first tap opens the box and later taps only play sounds.
            boolean opened = false;

            @Override
            public void onTap(View view, float x, float y) {
                // Passed only to the last coin sound, so taps come back after the whole jingle has
                // finished.
                final SoundLoader.CompletionCallback callback = new SoundLoader.CompletionCallback() {

                    @Override
                    public void onComplete() {
                        touchController.setViewTouchable(treasureBox, true);
                    }
                };

                if (getHost() != null) {
                    // Taps are turned off before either branch. When the box is open and the Fish
                    // are already leaving, neither branch runs and this handler does not turn taps
                    // back on.
                    touchController.setViewTouchable(treasureBox, false);
                    if (opened && !dinosLeaving) {
                        soundPlayer.play(getContext(), R.raw.chicken_landing);
                        soundPlayer.playDelayed(getContext(), R.raw.coins_short, 100, null);
                        soundPlayer.playDelayed(getContext(), R.raw.coins_short, 200, callback);
                    } else if(!opened){
                        // open treasure
                        openTreasure();
                        opened = true;
                        // enable touches after animations

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getHost() != null) {
                                    touchController.setViewTouchable(treasureBox, true);
                                }
                            }
                        }, 1000l);

                        // The leave countdown starts from the first opening, not from the win.
                        leaveTimer.start();
                    }
                }
            }

        });
        treasureBox.addListener(new AnimationListener.GameListenerAdapter() {
            // Frame for which a sound was last played, so each frame change sounds once.
            int lastFirstFrame = -1;

            @Override
            public void onShow(FrameVisitor source) {
                super.onShow(source);
                // Reset when shown so the first frame after reappearing plays its sound again.
                lastFirstFrame = -1;
            }

            @Override
            public void onLayout(FrameVisitor source) {
                AnimationModel model = treasureBox.getCurrentModel();
                // Acts only while the model reports isComplete; frame 0 plays the landing sound
                // and frame 1 the flapping sound at 40% volume.
                if (model != null && model.isComplete()) {
                    int frame = model.getFirstFrame();
                    if (frame != lastFirstFrame) {
                        if (frame == 0) {
                            soundPlayer.play(getContext(), R.raw.chicken_landing);
                        }else if (frame == 1) {
                            soundPlayer.playWithVolume(getContext(), R.raw.handsflap, 0.40f);
                        }
                        lastFirstFrame = frame;
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }

        });
        // Invisible until frame 3 of the magic stars.
        treasureBox.setAlpha(0f);
        treasureBox.setModels(anim);
        treasureBox.loadResources();
        purchaseCallback.onEnd(treasureBox);
        puzzleLayer.addView(treasureBox);
    }

    /**
     * Shared by all four Fish. On a layout pass with a bouncing model, a Fish marked alive with
     * updateCounter at zero swims into the open treasure. Any other Fish is checked for having
     * swum past an edge and is turned round.
     */
    AnimationListener dinoListener = new AnimationListener.GameListenerAdapter() {

        @Override
        public void onLayout(FrameVisitor source) {
            Fish dino = (Fish) source;
            AnimationModel model = dino.getCurrentModel();
            if (model != null && model.isBounce()) {
                // ended bouncing animation, start moving to target location
                if (dino.alive && dino.updateCounter.get() == 0) {
                    dino.setShouldTranslate(false);
                    // The target puts the Fish near the horizontal centre of the open treasure,
                    // offset left by 48% of its own width, with its bottom on the treasure's
                    // vertical centre.
                    float dinoX = openTreasureImage.getX() + openTreasureImage.getWidth() / 2f - dino.getWidth() * 0.48f;
                    float dinoY = openTreasureImage.getY() + openTreasureImage.getHeight() / 2f - dino.getHeight();
                    float dinoDeltaX = Math.abs(dinoX - dino.getX());
                    float dinoDeltaY = Math.abs(dinoY - dino.getY());
                    float dinoDistance = (float) Math.sqrt(Math.pow(dinoDeltaX, 2) + Math.pow(dinoDeltaY, 2));
                    // Duration grows with distance for a steady speed of 650 scaled units per 2000
                    // ms. Example: if scaleHeightCeil(650) yields 1300 px and the Fish is 650 px
                    // away, the swim takes 1000 ms.
                    int duration = (int) (dinoDistance / ScreenUtils.scaleHeightCeil(650f) * 2000f);
                    dino.animate().x(dinoX).y(dinoY).setDuration(duration).setListener(
                            new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    // Posted so onDinoArrived runs from the handler queue after
                                    // the animator callback, where getHost() can be checked.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getHost() != null) {
                                                // check the count, play finished sequence
                                                onDinoArrived();
                                            }
                                        }
                                    });
                                }

                        }).start();
                } else {
                    // check if any remaining swimming dino has reached opposite side,
                    // then change its direction
                    checkOffscreen(dino, model);
                }
            }
        }

        @Override
        public void onDetach(FrameVisitor source) {
        }

        private void checkOffscreen(Fish dino, AnimationModel model) {
            // Slack past the edge is 0.5% of screen width; on a 1920 px screen a Fish must be 9.6
            // px beyond it.
            float threshold = ScreenUtils.screenWidth * 0.005f;
            if ((dino.faceRight && dino.getX() + dino.getLayoutParams().width + threshold < 0f) || (dino.hasRotation && dino.getX() > ScreenUtils.screenWidth + dino.getLayoutParams().width + threshold)) {
                // turn around
                turnAround(dino, model);
            }
        }

        // Types 0 and 3 mirror animatedView, swap the model angle between 0 and 180, and flip both
        // facing flags. Types 1 and 2 are replayed and jumped to the edge on the side they face.
        // Example: facing right with width 200 on a 1920 px screen gives x = 1940; otherwise x =
        // -220.
        private void turnAround(Fish dino, AnimationModel model) {
            if (model != null) {
                if (dino.animatedView != null && dino.fishType == 0 || dino.fishType == 3) {
                    dino.animatedView.setScaleX(dino.animatedView.getScaleX() == -1f ? 1f : -1f);
                    model.setAngle(dino.faceRight ? 0.0 : 180.0);
                    dino.faceRight = !dino.faceRight;
                    dino.hasRotation = !dino.hasRotation;
                } else if (dino.animatedView != null && dino.fishType == 1 || dino.fishType == 2) {
                    dino.setShouldTranslate(false);
                    dino.playCurrentModel();
                    dino.setX(dino.faceRight ? ScreenUtils.screenWidth + dino.getLayoutParams().width * 0.1f : -dino.getLayoutParams().width * 1.1f);
                    dino.setCurrentModelFlag(true);
                }
            }
        }

    };

    /**
     * The HashSet drops repeated ids so each sound loads once. The pool plays up to six streams at
     * a time. load returns at once with a pool id, which is stored under its resource id at
     * priority 1.
     */
    private void loadSounds() {
        int[] ids = new int[]{
                R.raw.buttonclick,
                R.raw.pickup_1
        };

        Set<Integer> resSet = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            resSet.add(ids[i]);
        }
        soundIds = new SparseIntArray();
        int maxStreams = 6;
        soundPool = ScreenUtils.createSoundPool(maxStreams);
        for (int resId : resSet) {
            soundIds.put(resId, soundPool.load(getContext(), resId, 1));
        }
    }

    /**
     * synchronized together with dinosLeaving limits this to one run. It stops leaveTimer and
     * unregisters each Fish whose visible flag is false. For each such Fish it schedules a timer
     * that marks it alive. The delays are staggered: the first such Fish gets 200 frames, the next
     * 300, and so on. Once alive, dinoListener sends it into the treasure.
     */
    private synchronized void makeDinoLeave() {
        if(!dinosLeaving) {
            dinosLeaving = true;
            leaveTimer.stop2();
            Log.d("fish", "makeDinoLeave: my delay");
            int frameDelay = 100;
            for (final Fish dino : dinos) {
                if(!dino.visible) {
                    frameDelay += 100;
                    touchController.removeView(dino);
                    final int finalDelay = frameDelay;
                    TimedTask timer = new TimedTask() {
                        @Override
                        public void onTimeout() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getHost() != null && dino != null) {
                                        // dinoListener reads alive on its next bounce to start the
                                        // swim home.
                                        dino.alive = true;
                                        Log.d("fish", "doIt: my delay " + finalDelay);
                                    }
                                }
                            });
                        }
                    };
                    timer.setDelayFrames(frameDelay);
                    purchaseCallback.onEnd(timer);
                    timer.start();
                }
            }
        }
    }

    /**
     * The atomic decrement lets only the arrival that reaches zero start the exit; later calls go
     * negative and do nothing.
     */
    private void onDinoArrived() {
        if (remainingAnimations.decrementAndGet() == 0) {
            playDinoExit();
        }
    }

    /**
     * Brings the open front layer forward so the Fish sink behind it. Each AnimatorSet.play call
     * without with or after starts its animator together with all the others. The set duration and
     * AccelerateInterpolator apply to every child. The box closes 400 ms after the set ends.
     */
    private void playDinoExit() {
        openTreasureFront.bringToFront();
        puzzleLayer.invalidate();
        AnimatorSet set = new AnimatorSet();
        for (GameImageViewInterpolated dino : dinos) {
            // Target translationY is offsetDelta (the centred y from addDinos) plus 15% of the
            // front layer height; with offsetDelta 600 and a 200 px front it is 630.
            ObjectAnimator translateY = ObjectAnimator.ofFloat(dino, "translationY", dino.offsetDelta + openTreasureFront.getHeight() * 0.15f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(dino, "scaleX", 0.85f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(dino, "scaleY", 0.85f);
            set.play(translateY);
            set.play(scaleX);
            set.play(scaleY);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getHost() != null) {
                            closeTreasure();
                        }
                    }
                }, 400l);
            }
        });
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(1000l);
        set.start();
    }

    /**
     * Needs addDinos to have run, since it reads four Fish. It plays the opening sounds and stacks
     * two open layers centred on the box: box, open image, then open front. It switches the box to
     * the single open frame and shows the Fish under the open image. After 200 ms it launches
     * them, and sound action 3 starts the looping music if none is playing.
     */
    private void openTreasure() {
        final Fish dino0 = dinos.get(0), dino1 = dinos.get(1), dino2 = dinos.get(2), dino3 = dinos.get(3);

        soundPlayer.play(getContext(), R.raw.window_open);
        soundPlayer.playDelayedWithVolume(getContext(), R.raw.piece_dring_1, 200, null, 0.7f);

        openTreasureImage = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), openTreasureImage, R.drawable.treasure_open2);
        ScreenUtils.centerViewOn(openTreasureImage, treasureBox);

        openTreasureFront = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), openTreasureFront, R.drawable.treasure_open1);
        ScreenUtils.centerViewOn(openTreasureFront, treasureBox);

        // The closed-box animation is stopped before its model is swapped to a single frame id
        // with order 0.
        treasureBox.setShouldAnimate(false);
        int id = R.drawable.treasure_open0;
        treasureBox.setCurrentModelCoords(new int[]{id}, new int[]{0});
        treasureBox.loadResources();

        ScreenUtils.addViewAfter(openTreasureImage, treasureBox, puzzleLayer);
        ScreenUtils.addViewAfter(openTreasureFront, openTreasureImage, puzzleLayer);

        // Each Fish goes in just before openTreasureImage, so all of them draw under the open
        // layers until animateDinosOut brings them forward.
        ScreenUtils.addViewBefore(dino1, openTreasureImage, puzzleLayer);
        ScreenUtils.addViewBefore(dino2, openTreasureImage, puzzleLayer);
        ScreenUtils.addViewBefore(dino3, openTreasureImage, puzzleLayer);
        ScreenUtils.addViewBefore(dino0, openTreasureImage, puzzleLayer);

        for (Fish dino: dinos) {
            dino.setAlpha(1.0f);
            dino.animatedView.setShouldAnimate(true);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHost() != null) {
                    animateDinosOut(dino0, dino1, dino2, dino3);
                }
            }
        }, 200l);

        soundCue.applySoundAction(3);
    }

    /**
     * A seven-frame star burst, centred by gravity at 75% scale, starts inside chestView with
     * child clipping off. At frame 3 it hides the chest, moves into treasureBox at 60% scale and
     * shows the box. On the model's event it is hidden, removed and handed to
     * purchaseCallback.onBegin. Then the chest bitmap is released and the box becomes tappable.
     * chestView and treasureBox must both exist first.
     */
    private void addMagicStars() {
        final GameImageViewInterpolated stars = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyScaledLayout(getResources(), stars, R.drawable.bigger_magic_stars_0, 0.75f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stars.getLayoutParams();
        params.gravity = Gravity.CENTER;
        stars.setLayoutParams(params);
        AnimationModel anim = new AnimationModel();
        // Repeated ids hold the fourth image and the first image for two steps each; the frame
        // order is built from this id list.
        anim.setFrameIds(
                R.drawable.bigger_magic_stars_0,
                R.drawable.bigger_magic_stars_1,
                R.drawable.bigger_magic_stars_2,
                R.drawable.bigger_magic_stars_3,
                R.drawable.bigger_magic_stars_3,
                R.drawable.bigger_magic_stars_0,
                R.drawable.bigger_magic_stars_0
                );
        anim.setComplete(true);
        anim.setFrameOrder(AnimationModel.buildIdentityOrder(anim.getFrameIds()));
        anim.setFrameTicks(9);
        stars.addListener(new AnimationListener.GameListenerAdapter() {
            int lastFirstFrame = -1;

            @Override
            public void onEvent(FrameVisitor visitor, int what, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, what, kind);
                // Posted so the stars are detached outside the animation callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHost() != null) {
                            stars.setAlpha(0f);
                            treasureBox.removeView(stars);
                            purchaseCallback.onBegin(stars);
                            // A second post defers releasing the chest and enabling box taps until
                            // the stars have been removed.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (getHost() != null) {
                                        removeChest();
                                        touchController.addView(treasureBox, true);
                                    }
                                }

                            });
                        }
                    }
                });
            }

            @Override
            public void onLayout(FrameVisitor source) {
                AnimationModel model = ((GameImageViewInterpolated) source).getCurrentModel();
                if (model != null) {
                    int frame = model.getFirstFrame();
                    if (lastFirstFrame != frame) {
                        if (frame == 3) {

                            chestView.setAlpha(0f);
                            chestView.removeView(stars);

                            // move the magic stars from the chest onto the treasure box
                            treasureBox.addView(stars);
                            stars.setScaleX(0.6f);
                            stars.setScaleY(0.6f);

                            // Relative to the box: 35% of its height down and 10% of its width to
                            // the left.
                            stars.setY(treasureBox.getHeight() * 0.35f);
                            stars.setX(-treasureBox.getWidth() * 0.10f);

                            AnimationModel treasureAnim = treasureBox.getCurrentModel();
                            if (treasureAnim != null) {
                                treasureAnim.setComplete(true);
                                treasureBox.setAlpha(1f);
                            }
                        }

                        lastFirstFrame = frame;
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }

        });
        stars.setModels(anim);
        stars.loadResourcesFrom(getContext());
        purchaseCallback.onEnd(stars);

        chestView.setClipChildren(false);
        chestView.addView(stars);
    }

    /**
     * Removes the target outlines (pieceViews) from the layer and releases their backgrounds.
     */
    private synchronized void removeDinoViews() {
        for (View dinoView : pieceViews) {
            puzzleLayer.removeView(dinoView);
            ScreenUtils.recycleBackground(dinoView);
        }
    }

    /**
     * Only releases the chest's background; the view itself stays in the layer, already made
     * transparent at star frame 3.
     */
    private synchronized void removeChest() {
        if (chestView != null) {
            ScreenUtils.recycleBackground(chestView);
        }
    }

    /**
     * Only makes the dropped pictures transparent; removePieceViews takes them out 150 ms later.
     */
    private void hideDinos() {
        for (int i = 0, size = droppedViews.size(); i < size; i++) {
            GameImageViewInterpolated dropView = droppedViews.get(i);
            dropView.setAlpha(0f);
        }
    }

    private void removeBackground() {
        puzzleLayer.removeView(backgroundFrame);
        ScreenUtils.recycleBackground(backgroundFrame);
    }

    /**
     * Skips items whose view is gone, then clears the list, so a later call does nothing.
     */
    private synchronized void removeDragItems() {
        if (dragItems != null) {
            for (DragItem dragItem : dragItems) {
                View item = (View) dragItem.getViewReference().get();
                if (item != null) {
                    ScreenUtils.recycleBackground(item);
                }
            }
            dragItems.clear();
        }
    }

    /**
     * Removes each dropped picture from the layer and the touch dispatcher. With useDragItems it
     * also unregisters the drag item at the same index, so dragItems must be at least as long as
     * droppedViews.
     */
    private void removePieceViews() {
        for (int i = 0, count = droppedViews.size(); i < count; i++) {
            GameImageViewInterpolated dino = droppedViews.get(i);
            puzzleLayer.removeView(dino);
            ScreenUtils.recycleBackground(dino);
            touchController.removeView(dino);
            if (useDragItems) {
                touchController.removeView((View) dragItems.get(i).getViewReference().get());
            }
        }
    }

    private void addBackgroundPanel() {
        Resources res = getResources();
        ScreenUtils.setBackgroundResource(res, puzzleLayer, puzzleData.getBackgroundRes());
    }

    private void setButtonTouchable(boolean shouldBeTouchable) {
        touchController.setViewTouchable(puzzleButton, shouldBeTouchable);
    }

    /**
     * In the for header pieceSlots[pieceIndex] reads the field, because the loop variable's scope
     * is the loop body; inside, the loop variable is an index into pieceViews. Each listed outline
     * is inserted under the button and shown, then the step's drag item is raised and made
     * draggable. It is called once from addDragItems and after every drop but the last, so the
     * highest step read is pieceCount - 1.
     */
    private void showNextPiece() {
        for (int pieceIndex : pieceSlots[pieceIndex]) {
            View piece = pieceViews.get(pieceIndex);
            ScreenUtils.addViewBefore(piece, puzzleButton, puzzleLayer);
            piece.setAlpha(1f);
        }
        // After the loop, pieceIndex is the field again.
        DragItem dragItem = dragItems.get(pieceIndex);
        View item = (View) dragItem.getViewReference().get();
        if (item != null) {
            item.setAlpha(1f);
            item.bringToFront();
            puzzleLayer.invalidate();
            dragItem.setDraggable(true);
        }
        // Advances even when the item view is gone, so the next drop still reveals the following
        // step.
        pieceIndex++;
    }

    /**
     * The first tap builds the 18 sparkles and places them after the Fish in drawing order; later
     * taps restart the same set. The Fish switches to eating, type 3 stops moving, and the type's
     * sound plays. Taps stay off until the landing listener sees event 1.
     */
    private void setDinoTouch(final Fish dino) {
        dino.setOnTouchListener(new TapTouchListener() {
            PixelEffectView[] effects;

            @Override
            public void onTap(View view, float x, float y) {
                touchController.setViewTouchable(dino, false);
                if (effects == null) {
                    // Attached only once, because effects is null only on the first tap.
                    attachLandingListener();
                    // add effects
                    effects = createSparkles();
                    for (PixelEffectView effect : effects) {
                        ScreenUtils.centerViewOn(effect, dino);
                        placeEffect(effect);
                        ScreenUtils.addViewAfter(effect, dino, puzzleLayer);
                        purchaseCallback.onEnd(effect);
                    }
                } else {
                    // re-use effects
                    for (PixelEffectView effect : effects) {
                        effect.restart();
                        ScreenUtils.centerViewOn(effect, dino);
                        placeEffect(effect);
                        AnimationModel model = effect.getCurrentModel();
                        if (model != null) {
                            model.setBounce(true);
                            model.setComplete(true);
                        }
                    }
                }
                dino.setEatingState();
                if (dino.fishType == 3) {
                    dino.setShouldTranslate(false);
                }
                soundPlayer.play(getContext(), pieceSoundFor(dino));
            }

            private void attachLandingListener() {
                dino.animatedView.addListener(new AnimationListener.GameListenerAdapter() {
                    @Override
                    public void onLayout(FrameVisitor vis) {}

                    @Override
                    public void onEvent(FrameVisitor vis, int what, GameImageViewInterpolated.TransformKind kind) {
                        super.onEvent(vis, what, kind);
                        if (getHost() != null) {
                            // Any event lets type 3 move again, but only what == 1 ends the eating
                            // round.
                            if (dino.fishType == 3) {
                                dino.setShouldTranslate(true);
                            }
                            if (what == 1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getHost() != null) {
                                            dino.setSwimmingState();
                                            // Sparkles are hidden and their flags cleared, so the
                                            // next tap's restart starts them fresh.
                                            for (PixelEffectView effect : effects) {
                                                effect.setAlpha(0f);
                                                AnimationModel effectAnimation = effect.getCurrentModel();
                                                if (effectAnimation != null) {
                                                    effectAnimation.setBounce(false);
                                                    effectAnimation.setComplete(false);
                                                }
                                            }
                                            touchController.setViewTouchable(dino, true);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onDetach(FrameVisitor vis) {}

                });
            }

            // len is the scaled text size of a scaled 80. The per-type offset flips with the
            // facing flags. Each sparkle is then pushed out along its model angle: x grows by
            // len·cos and y falls by len·sin, because screen y grows downward. Example: angle 90
            // moves it straight up by len, and angle 0 moves it right.
            private void placeEffect(PixelEffectView effect) {
                float len = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(80f));
                float movX = 0f, movY = 0f;
                if (dino.fishType == 0) {
                    movX = dino.getLayoutParams().width * 0.2f;
                    if (!dino.hasRotation) {
                        movX = -movX;
                    }
                    movY = -dino.getLayoutParams().height * 0.1f;
                } else if (dino.fishType == 1) {
                    movY = -dino.getLayoutParams().height * 0.2f;
                    if (dino.faceRight) {
                        movX = -dino.getLayoutParams().width * 0.1f;
                    }
                } else if (dino.fishType == 2) {
                    movX = dino.getLayoutParams().width;
                    movX = dino.hasRotation ? movX * 0.2f : movX * 0.05f;
                } else if (dino.fishType == 3) {
                    movX = dino.getLayoutParams().width * 0.2f;
                    if (!dino.hasRotation) {
                        movX = -movX;
                    }
                    movY = -dino.getLayoutParams().height * 0.2f;
                }
                float newX = effect.getX() + (movX + (float) (len * Math.cos(Math.toRadians(effect.getCurrentModel().getAngle()))));
                float newY = effect.getY() + (movY + (float) (-len * Math.sin(Math.toRadians(effect.getCurrentModel().getAngle()))));
                effect.setX(newX);
                effect.setY(newY);
            }

        });
    }

    /**
     * The curtain starts at y = -height, so sliding down by its height over 2400 ms brings it to 0
     * and covers the screen. When it lands, the star model is marked complete and paused, the wand
     * sound plays, and the curtain becomes tappable. Applause plays now, and sound action 4 fades
     * the music out.
     */
    private void showCurtainDrop() {
        curtainView.animate().yBy(curtainView.getHeight()).setDuration(2400).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getHost() != null) {
                    AnimationModel model = magicStarsView.getCurrentModel();
                    if (model != null) {
                        model.setComplete(true);
                        model.setPaused(true);

                        soundPlayer.playDelayedWithVolume(getContext(), R.raw.magic_wand, 200, null, 0.7f);
                    }
                    touchController.addView(curtainView, true);
                }
            }

        }).start();
        // Made visible after the slide is set up; addCurtain left it transparent.
        curtainView.setAlpha(1f);

        soundPlayer.playWithVolume(getContext(), R.raw.applauds_normal_short, 0.7f);

        soundCue.applySoundAction(4);
    }

    /**
     * bringToFront in the order 1, 2, 0, 3 leaves Fish 3 on top. Each is registered untappable and
     * becomes tappable and starts moving when its launch ends. Fish 1 waits a further 1500 ms
     * before moving. A ViewPropertyAnimator starts on its own on the next frame, so these builders
     * need no start() call.
     */
    private void animateDinosOut(final Fish dino0, final Fish dino1, final Fish dino2, final Fish dino3) {
        dino1.bringToFront();
        touchController.addView(dino1, false);
        dino2.bringToFront();
        touchController.addView(dino2, false);
        dino0.bringToFront();
        touchController.addView(dino0, false);
        dino3.bringToFront();
        puzzleLayer.invalidate();
        touchController.addView(dino3, false);

        // Fish 0 rises 40% of its own height and shifts left by 10% of the screen, over 1000 ms.
        dino0.animate().yBy(-dino0.getLayoutParams().height * 0.4f).xBy(-ScreenUtils.screenWidth * 0.1f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getHost() != null) {
                    touchController.setViewTouchable(dino0, true);
                    dino0.setShouldTranslate(true);
                }
            }

        }).setDuration(1000l);
        dino1.animate().yBy(-ScreenUtils.screenHeight * 0.42f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getHost() != null) {
                    touchController.setViewTouchable(dino1, true);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (getHost() != null) {
                                dino1.setShouldTranslate(true);
                            }
                        }

                    }, 1500l);
                }
            }

        }).setDuration(1000l);
        dino2.animate().yBy(-ScreenUtils.screenHeight * 0.565f).xBy(ScreenUtils.screenWidth * 0.125f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getHost() != null) {
                    touchController.setViewTouchable(dino2, true);
                    dino2.setShouldTranslate(true);
                }
            }

        }).setDuration(1000l);
        // Fish 3 drops 1% of the screen and ends flush with the right edge (an absolute x), over
        // 2500 ms.
        dino3.animate().yBy(ScreenUtils.screenHeight * 0.01f).x(ScreenUtils.screenWidth - dino3.getLayoutParams().width).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getHost() != null) {
                    touchController.setViewTouchable(dino3, true);
                    dino3.setShouldTranslate(true);
                }
            }

        }).setDuration(2500l);
    }

    /**
     * Creates one invisible outline per entry from the large images, each registered as a
     * DropTarget with its index and a touch padding of 18% of screen height. Each doubled centre
     * is moved to a top-left corner by half the target size and scaled. Positive x values are then
     * corrected by heightRatio. pieceImageIds, pieceCenters and dropPoints must be at least as
     * long as pieceDrawableIds.
     */
    private void addPieceTargets() {
        pieceViews = new ArrayList<>();
        final int touchPadding = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources res = getResources();
        int targetCount = pieceDrawableIds.length;
        BitmapFactory.Options options = ScreenUtils.decodeBounds(res, pieceImageIds[0]);
        // Both scaled sizes come from the bounds of the first large image; heightRatio compares
        // the two scalings.
        int largeViewHeight = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
        int largeViewWidth = ScreenUtils.scaleWidth(options.outWidth);
        // Uses pieceCenters[0] before the loop doubles it in place.
        int screenPivotPosition = ScreenUtils.scaleWidthCeil(pieceCenters[0].x * 2f - dropPoints[0].x / 2f);
        float heightRatio = (float) largeViewHeight / largeViewWidth;
        float unscaledHeightDelta = largeViewHeight - largeViewWidth;
        float pivot = screenPivotPosition;
        // Example: pivot 100 and heightRatio 1.5 give deltaX = (150 - 100 + 0.5) → 50.
        int deltaX = (int) ((pivot * heightRatio) - pivot + 0.5f);

        for (int i = 0; i < targetCount; i++) {
            ImageView pieceView = new ImageView(getContext());
            ScreenUtils.setBackgroundFitHeight(res, pieceView, pieceImageIds[i]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pieceView.getLayoutParams();
            int height = params.height;
            int width = params.width;
            Point size = dropPoints[i];
            PointF point = pieceCenters[i];
            point.x *= 2f;
            point.y *= 2f;
            point.x = point.x - (int) (size.x / 2f);
            point.y = point.y - (int) (size.y / 2f);

            float y = ScreenUtils.scaleHeightCeil(point.y);
            int x = ScreenUtils.scaleWidthCeil(point.x);

            if (x > 0) {
                // Example: heightRatio 1.5, unscaledHeightDelta 100, deltaX 50 and x 200 give 300
                // - 100 - 50 = 150; x of 0 or less is left alone.
                x = (int) (x * heightRatio - unscaledHeightDelta - deltaX + 0.5f);
            }

            pieceView.setX(x);
            pieceView.setY(y);

            pieceViews.add(pieceView);
            pieceView.setAlpha(0f);

            int top = (int) y;
            // onDrop sizes and places the dropped picture from these bounds.
            Rect rect = new Rect(x, top, x + width, top + height);
            DropTarget droppable = new DropTarget(this, i, rect, touchPadding);
            dragController.addDropTarget(droppable);
        }

        if (useDragItems) {
            // Each drag item i is dropped on target i: 500 ms after setup the first one at a
            // further 500 ms, then 570, 640 and so on.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<?> queue = dragController.getDropTargets();
                    int size = maxDragItems == -1 ? dragItems.size() : maxDragItems;
                    int delay = 500;
                    for (int i = 0; i < size; i++) {
                        final DragItem dragItem = dragItems.get(i);
                        final int finalI = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(dragItem, (DropTarget) queue.get(finalI));
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * A dark panel at the top right, 287 scaled units high, with its width derived from that
     * height using 287 and 272. The left margin puts its right edge on the screen edge.
     * onCreateView uses these params as the drag source bounds.
     */
    private void addBackgroundFrame() {
        backgroundFrame = new ImageView(getContext());
        Resources res = getResources();
        ScreenUtils.setBackgroundResource(res, backgroundFrame, R.drawable.button_background_dark);
        int height = ScreenUtils.scaleHeight(287);
        int width = ScreenUtils.scaleRatioCeil(height, 287f, 272f);
        // Example: a 300 px frame and a 280 px scaled 287 give a margin of 10 px.
        pieceMarginX = (width - ScreenUtils.scaleWidth(287)) / 2;
        FrameLayout.LayoutParams paramsBg = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        paramsBg.setMargins(ScreenUtils.screenWidth - width, 0, 0, 0);
        backgroundFrame.setLayoutParams(paramsBg);
        puzzleLayer.addView(backgroundFrame);
    }

    /**
     * With inJustDecodeBounds set, decodeResource returns no bitmap and only fills outWidth and
     * outHeight. Each piece is sized from pieceSizes by scaled height, keeping its aspect, and
     * placed at its small position. It stays hidden and undraggable until showNextPiece reveals
     * its step. Its drag scale grows it toward the source image size while dragged.
     */
    private void addDragItems() {
        Resources res = getResources();
        PointF[] smallPositions = puzzleData.getSmallPositions();
        int index = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        puzzleLayer.setDragController(dragController);
        for (int id : pieceIds) {
            GameImageViewInterpolated pieceView = new GameImageViewInterpolated(getContext());
            ScreenUtils.setViewBackground(pieceView, ScreenUtils.loadCachedDrawable(res, id));

            // measure source size
            BitmapFactory.decodeResource(getResources(), id, options);
            int sourceHeight = ScreenUtils.scaleHeight(options.outHeight);
            int sourceWidth = ScreenUtils.scaleWidth(options.outWidth);

            Point size = pieceSizes[index];
            int unscaledWidth = size.x;
            int unscaledHeight = size.y;
            int pieceHeight = ScreenUtils.scaleHeight(unscaledHeight);
            float pieceHeightF = pieceHeight;
            int pieceWidth = ScreenUtils.scaleRatioCeil(pieceHeightF, unscaledHeight, unscaledWidth);
            int unscaledScreenWidth = ScreenUtils.scaleWidth(unscaledWidth);
            PointF point = smallPositions[index];
            // Centres the piece in its unscaled width: 120 against a 100 px piece adds 10.
            int widthAdjust = (unscaledScreenWidth-pieceWidth)/2;
            int x = ScreenUtils.scaleWidthCeil(point.x)+widthAdjust-pieceMarginX;
            int y = ScreenUtils.scaleHeightCeil(point.y);
            FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(pieceWidth, pieceHeight, Gravity.TOP | Gravity.START);
            pieceParams.setMargins(x, y, 0, 0);
            pieceView.setLayoutParams(pieceParams);
            puzzleLayer.addView(pieceView);

            pieceView.setAlpha(0f);

            DragItem dragItem = new DragItem(pieceView, this, index);
            dragItem.setDraggable(false);

            // scale the dragged piece up to its source size
            float scaleX = (float) sourceWidth / pieceWidth;
            float scaleY = sourceHeight / pieceHeightF;
            // !(x > 1) also sends NaN to 1, so the scale never shrinks a piece. Example: a 80 px
            // source over a 100 px piece gives 0.8, clamped to 1.
            if (!(scaleX > 1.0f)) {
                scaleX = 1.0f;
            }
            if (!(scaleY > 1.0f)) {
                scaleY = 1.0f;
            }

            float scale;
            // Example: scaleX 3 and scaleY 4 drag at 3 on a wide screen and at 4 otherwise.
            if (ScreenUtils.wideScreen) {
                scale = Math.min(scaleY, scaleX);
            } else {
                scale = Math.max(scaleY, scaleX);
            }
            dragItem.setDragScale(scale, scale);

            dragController.addDragItem(dragItem);
            dragItems.add(dragItem);
            index++;
        }

        // Reveals the first step; later steps follow each drop.
        showNextPiece();
    }

    /**
     * The back button, scaled by 1.2 and nudged up and left by 4% and 4.5% of its width. It starts
     * with a transparent filter and darkens on tap with black at alpha 0x99, about 60%. Its tap
     * area grows 15% to the right and bottom; a 100 px wide button gains 15 px. Added last, so it
     * draws above the pieces.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addPuzzleButton() {
        puzzleButton = new ImageView(getContext());
        Resources res = getResources();

        ScreenUtils.setBackgroundScaled(res, puzzleButton, puzzleData.getBackButtonRes(), 1.2f);
        int height = puzzleButton.getLayoutParams().height;
        int width = puzzleButton.getLayoutParams().width;
        float x = width * -0.040f;
        float y = width * -0.045f;
        puzzleButton.setX(x);
        puzzleButton.setY(y);

        Drawable backgroundDrawable = puzzleButton.getBackground();
        backgroundDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

        puzzleButton.setOnTouchListener(new PressHighlightTouchListener() {

            @Override
            public void onTapped(View view) {
                puzzleButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openMenu();
            }

        });

        final Rect touchPadding = new Rect(
                0,
                0,
                (int) (width * 1.15f) - width,
                (int) (height * 1.15f) - height
        );
        puzzleButton.setTag(R.integer.TOUCH_PADDING, touchPadding);

        touchController.addView(puzzleButton, true);
        puzzleLayer.addView(puzzleButton);
    }

    /**
     * Restores the closed frame, hides and stops the Fish, shows the box, hides both open layers,
     * and calls endGame 1400 ms later.
     */
    private void closeTreasure() {
        soundPlayer.play(getContext(), R.raw.policedoor_close);

        treasureBox.setCurrentModelCoords(new int[]{R.drawable.treasure_0}, new int[]{0});
        treasureBox.loadResources();

        for (Fish dino : dinos) {
            dino.setAlpha(0f);
            dino.setShouldAnimate(false);
        }

        treasureBox.setAlpha(1f);
        openTreasureImage.setAlpha(0f);
        openTreasureFront.setAlpha(0f);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHost() != null) {
                    endGame();
                }
            }
        }, 1400);
    }

    /**
     * addChest and addTreasureBox must come before addMagicStars, which attaches to chestView and
     * reaches treasureBox. treasureBox must also exist before addDinos centres the Fish on it. The
     * dropped pictures are hidden at 50 ms. At 200 ms the puzzle views go, the button is
     * re-enabled and the Fish are built.
     */
    private void startWinSequence() {
        addChest();
        addTreasureBox();
        addMagicStars();
        soundPlayer.play(getContext(), R.raw.magic_wand);
        soundPlayer.playDelayedWithVolume(getContext(), R.raw.applauds_normal_short, 200, null, 0.3f);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideDinos();
            }

        }, 50l);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getHost() != null) {
                    removeDinoViews();
                    removePieceViews();
                    removeDragItems();
                    removeBackground();
                    setButtonTouchable(true);
                    addDinos();
                }
            }

        }, 200);
    }

    /**
     * addCurtain runs first so curtainView and the flying stars exist. The posted step disables
     * and fades the button over 200 ms, makes the curtain tappable 900 ms later, and starts the
     * drop.
     */
    private void endGame() {
        addCurtain();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getHost() != null) {
                    touchController.setViewTouchable(puzzleButton, false);
                    puzzleButton.animate().alpha(0f).setDuration(200).start();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (getHost() != null) {
                                touchController.addView(curtainView, true);
                            }
                        }

                    }, 900);
                    showCurtainDrop();
                }
            }
        });
    }

    /**
     * Types 0 to 3 each have a sound; any other type falls back to the type 0 sound.
     */
    private int pieceSoundFor(Fish dino) {
        switch(dino.fishType) {
            case 0: return R.raw.a038416765_whale_wee;
            case 1: return R.raw.a051531832_ouch_pain_voice_male;
            case 2: return R.raw.puzzle11_yoho;
            case 3: return R.raw.snail_frightened;
        }
        return R.raw.a038416765_whale_wee;
    }

    /**
     * compareAndSet lets only the first caller switch screens, whether it is the button, the
     * curtain or the star event. The flag stays set even if no parent activity is found.
     */
    private void openMenu() {
        if (exitRequested.compareAndSet(false, true)) {
            ParentActivity home = getParentActivity();
            if (home != null) {
                home.showScreen(Screen.PUZZLES_MENU, 0);
            }
        }
    }

    /**
     * A full-screen curtain placed one screen height above view and transparent; tapping it opens
     * the menu.
     */
    private void addCurtain() {
        curtainView = new ImageView(getContext());
        int width = ScreenUtils.screenWidth;
        int height = ScreenUtils.screenHeight;
        FrameLayout.LayoutParams paramsCurtain = new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | Gravity.START);
        curtainView.setLayoutParams(paramsCurtain);
        curtainView.setX(0);
        curtainView.setY(-height);

        Resources res = getResources();
        ScreenUtils.setBackgroundResource(res, curtainView, R.drawable.iphone5_drop_curtain_red);

        curtainView.setAlpha(0f);

        puzzleLayer.addView(curtainView);

        curtainView.setOnTouchListener(new TapTouchListener() {

            @Override
            public void onTap(View view, float x, float y) {
                if (getHost() != null) {
                    openMenu();
                }
            }

        });
        addFlyingStars();
    }

    /**
     * Seven star frames played from the second image round to the first, centred on screen and
     * starting transparent. An event of kind ANIMATION posts openMenu.
     */
    private void addFlyingStars() {
        AnimationModel anim = new AnimationModel();
        anim.setFrameIds(
                R.drawable.iphone5_flyingobjects_stars0_0,
                R.drawable.iphone5_flyingobjects_stars0_1,
                R.drawable.iphone5_flyingobjects_stars0_2,
                R.drawable.iphone5_flyingobjects_stars0_3,
                R.drawable.iphone5_flyingobjects_stars0_4,
                R.drawable.iphone5_flyingobjects_stars0_5,
                R.drawable.iphone5_flyingobjects_stars0_6
        );

        anim.setFrameOrder(1, 2, 3, 4, 5, 6, 0);
        anim.setFrameTicks(12);
        anim.setRange(0f, 1f);
        anim.setFrameSpan(250);

        magicStarsView = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyBackgroundWidth(getResources(), magicStarsView, anim.getFrameIds()[0]);
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) magicStarsView.getLayoutParams();
        magicStarsView.setX(ScreenUtils.screenWidth / 2f - pp.width / 2f);
        magicStarsView.setY(ScreenUtils.screenHeight / 2f - pp.height / 2f);
        magicStarsView.setModels(anim);
        magicStarsView.loadResources();

        magicStarsView.addListener(new AnimationListener.GameListenerAdapter() {

            @Override
            public void onLayout(FrameVisitor vis) {
            }

            @Override
            public void onEvent(FrameVisitor vis, int what, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(vis, what, kind);

                if (kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // finally exit screen
                            if (getHost() != null) {
                                openMenu();
                            }
                        }

                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor vis) {
            }

        });
        magicStarsView.setAlpha(0f);
        puzzleLayer.addView(magicStarsView);
        purchaseCallback.onEnd(magicStarsView);
    }

    @Override
    public View createView() {
        // puzzleLayer is set in onCreateView, so this returns null before that runs.
        return puzzleLayer;
    }

    /**
     * When the fragment is being removed, children placed outside the layer are clipped to the
     * screen, using ViewCompat.setClipBounds on JB MR2 or later. All queued handler steps are
     * dropped, and purchaseCallback gets a soft release. On an ordinary pause it gets PAUSE and
     * the music pauses. The sound pool pauses in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        stateTracker.transitionTo(AppStateTracker.FocusState.pause);
        if (isRemoving()) {
            puzzleLayer.setClipChildren(true); // enable clipping
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                ViewCompat.setClipBounds(puzzleLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            handler.removeCallbacksAndMessages(null);

            purchaseCallback.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, stateTracker);
        } else {
            purchaseCallback.handleAction(LifecycleEvent.PAUSE, stateTracker);
            soundCue.applySoundAction(1);
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stateTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    /**
     * Listener callbacks that need no work at fragment level.
     */
    @Override
    public void onProgress(double d) {
    }

    @Override
    public void onShow(FrameVisitor vis) {
    }

    @Override
    public void onHide(FrameVisitor vis) {
    }

    @Override
    public void onDragEnter(DragItem item, DropTarget droppable) {
    }

    @Override
    public void onDragExit(DragItem item, DropTarget droppable) {
    }

    @Override
    public void onLayout(FrameVisitor vis) {
    }

    @Override
    public void onAttached(PurchaseCallback purchaser) {
    }

    @Override
    public void onDetached(PurchaseCallback purchaser) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onEvent(FrameVisitor vis, int what, GameImageViewInterpolated.TransformKind kind) {
    }

    @Override
    public void onRemove(FrameVisitor vis) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwards window focus to the state tracker, alongside the transitions from onPause and
        // onResume.
        stateTracker.transitionTo(hasFocus ? AppStateTracker.FocusState.onWindowFocusChangedFocused : AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onDragStart(DragItem item) {
        // Plays the pickup sound through the pool and grows the piece to its drag scale over 200
        // ms.
        View view = (View) item.getViewReference().get();
        if (view != null) {
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getDragScaleX()).scaleY(item.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onAttach(FrameVisitor vis) {
    }

    @Override
    public void onReady() {
        // Starts purchaseCallback, resumes the sound pool and, via action 2, resumes any looping
        // music.
        purchaseCallback.handleAction(LifecycleEvent.START, stateTracker);
        soundPool.autoResume();
        soundCue.applySoundAction(2);
    }

    @Override
    public void onDetach(FrameVisitor vis) {
    }

    /**
     * droppable.index selects the sound, outline and picture. The outline is hidden and replaced
     * by a picture sized to the drop bounds, inserted after it, and registered for taps ahead of
     * the button. Example: with six pieces, the sixth drop posts the win sequence; earlier drops
     * reveal the next step.
     */
    @Override
    public void onDrop(DragItem item, DropTarget droppable) {
        // A dropped piece can no longer be dragged.
        item.setDraggable(false);
        droppedCount++;
        int dropped = droppable.index;
        final int soundResId = pieceSoundIds[dropped];
        View targetView = pieceViews.get(dropped);
        targetView.setAlpha(0f);
        Log.d("fish", "onDrop: index " + droppable.index);
        GameImageViewInterpolated dino = new GameImageViewInterpolated(getContext());
        ScreenUtils.setViewBackground(dino, ScreenUtils.loadCachedDrawable(getResources(), pieceDrawableIds[droppable.index]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(droppable.bounds.width(), droppable.bounds.height(), Gravity.TOP | Gravity.START);
        dino.setX(droppable.bounds.left);
        dino.setY(droppable.bounds.top);
        dino.setLayoutParams(params);
        ScreenUtils.addViewAfter(dino, targetView, puzzleLayer);
        if (droppedViews == null) {
            droppedViews = new ArrayList<>();
        }
        droppedViews.add(dino);
        touchController.addViewBefore(dino, puzzleButton, true);

        if (soundResId > 0) {
            soundPlayer.play(getContext(), soundResId);
            dino.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View view, float x, float y) {
                    // click to play identification sound
                    if (getHost() != null) {
                        soundPlayer.play(getContext(), soundResId);
                    }
                }
            });
        }

        if (droppedCount == pieceCount) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (getHost() != null) {
                        startWinSequence();
                    }
                }

            });
        } else {
            showNextPiece();
        }
    }

    /**
     * Order matters here. soundPlayer must start before any sound plays. addBackgroundFrame sets
     * pieceMarginX for addDragItems and the drag source bounds. addPieceTargets fills pieceViews
     * before addDragItems calls showNextPiece. purchaseCallback must exist before leaveTimer is
     * registered with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.puzzle_view, container, false);
        puzzleLayer = (JakeDragLayer) v.findViewById(R.id.puzzle_layer);

        soundPlayer = new SoundLoader();
        soundPlayer.start();
        // MediaPlayerHolder's player is released 520 ms after the view is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHost() != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520);
        stateTracker = new AppStateTracker(this);
        pieceIndex = 0;

        // All level data comes from the PUZZLE_14 session.
        puzzleData = PuzzleLevelType.PUZZLE_14.createSession();
        pieceIds = puzzleData.getSmallIds();
        pieceDrawableIds = puzzleData.getMediumIds();
        dropPoints = puzzleData.getMediumPositions();
        pieceImageIds = puzzleData.getLargeIds();
        pieceCenters = puzzleData.getPositions();
        pieceSoundIds = puzzleData.getSoundIds();
        pieceCount = pieceIds.length;
        droppedCount = 0;
        pieceSizes = puzzleData.getCenters();
        pieceSlots = puzzleData.getGroups();
        loadSounds();
        addBackgroundPanel();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(getContext());
        puzzleLayer.setDragController(dragController);
        puzzleLayer.setNonDragController(touchController);
        dinosLeaving = false;
        puzzleLayer.setClipChildren(false);
        purchaseCallback = PurchaseFactory.create(this, getContext());
        addBackgroundFrame();
        addPieceTargets();
        addDragItems();
        addPuzzleButton();
        // One count per Fish, matching the four built in addDinos.
        remainingAnimations = new AtomicInteger(4);

        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) backgroundFrame.getLayoutParams();
        dragController.setDragSourceBounds(new Rect(pp.leftMargin, pp.topMargin, pp.leftMargin + pp.width, pp.topMargin + pp.height));

        exitRequested = new AtomicBoolean(false);

        leaveTimer = new TimedTask() {

            @Override
            public void onTimeout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHost() != null) {
                            makeDinoLeave();
                        }
                    }
                });
            }

        };
        // Delay passed to setDelayFrames; the timer only starts on the first treasure opening.
        leaveTimer.setDelayFrames(38000);

        purchaseCallback.onEnd(leaveTimer);

        soundCue = new SoundCueController();
        return v;
    }

    @Override
    public void onDragEnd(DragItem item) {
    }

    /**
     * Fully releases purchaseCallback, then releases the bitmaps of every view this class built
     * and the sound pool, and shuts down soundPlayer. droppedViews is null if nothing was ever
     * dropped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        purchaseCallback.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, stateTracker);

        if (puzzleLayer != null) {
            ScreenUtils.recycleBackground(puzzleLayer);
        }
        removeChest();

        if (puzzleLayer != null) {
            ScreenUtils.recycleBackground(puzzleLayer);
        }
        if (curtainView != null) {
            ScreenUtils.recycleBackground(curtainView);
        }
        if (puzzleButton != null) {
            ScreenUtils.recycleBackground(puzzleButton);
        }
        if (droppedViews != null) {
            for (View view : droppedViews) {
                ScreenUtils.recycleBackground(view);
            }
            droppedViews.clear();
        }
        // Does nothing when the win sequence has already cleared the list.
        removeDragItems();
        removeDinoViews();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (backgroundFrame != null) {
            ScreenUtils.recycleBackground(backgroundFrame);
        }
        soundPlayer.shutdown();
    }

    /**
     * Tracks the looping music started by openTreasure; pendingSoundId of -1 means no loop is
     * active.
     */
    private class SoundCueController {
        private int pendingSoundId = -1;

        // 1 pauses, 2 resumes, 3 starts the music, 4 fades it out, 5 stops it
        private synchronized void applySoundAction(int action) {
            switch (action) {
                case 1:
                    if (pendingSoundId > 0) {
                        soundPlayer.pausePlayer(pendingSoundId);
                    }
                    break;
                case 2:
                    if (pendingSoundId > 0) {
                        soundPlayer.resumePlayer(pendingSoundId);
                    }
                    break;
                case 3:
                    // Starts a loop only when none is active, so repeated openings never stack
                    // music.
                    if (pendingSoundId < 0) {
                        pendingSoundId = soundPlayer.playLoopingWithVolume(getContext(), R.raw.a038831464_caribbean_kids_party, 0.5f);
                    }
                    break;
                case 4:
                    if (pendingSoundId > 0) {
                        // Removal is scheduled with 600 as its delay, and the id is reset so
                        // action 3 could start a fresh loop.
                        soundPlayer.scheduleRemoval(pendingSoundId, 600);
                        pendingSoundId = -1;
                    }
                    break;
                case 5:
                    if (pendingSoundId > 0) {
                        soundPlayer.removePlayerLater(pendingSoundId);
                        pendingSoundId = -1;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
