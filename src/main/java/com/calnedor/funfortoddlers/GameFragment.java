package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DragItem;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import androidx.core.view.ViewCompat;
import com.calnedor.funfortoddlers.AnimationListener.GameListenerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameFragment extends BaseFragment implements AppStateTracker.ReadyListener, DropListener, DragListener, ModelListener, AnimationListener {
    /**
     * Starting gas in scaleText units. resetGas puts gasAmount back to it, and maybeReleaseGas
     * only fires while gasAmount is at most one 8-unit step, so a spawn adds a burst only when no
     * gas has been added since the last reset.
     */
    private static final float START_GAS_DP = ScreenUtils.scaleText(4.0f);
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    /**
     * Small piece drawable ids. Its length is totalDrops, and index i here, in puzzleSizes, in the
     * level's small positions and in dragItems all describe the same piece.
     */
    private int[] puzzleIds;
    private PuzzleLayout level;
    /**
     * Drop-target anchor points. createDropTargets rewrites these PointF objects in place
     * (doubled, then shifted), so they hold screen-ready values only after that call.
     */
    private PointF[] targetPoints;
    private int[] animalImageIds;
    /**
     * Pieces dropped so far. onDrop compares it with totalDrops to choose between revealing the
     * next piece and starting the animal sequence.
     */
    private int droppedCount;
    private int totalDrops;
    private Point[] puzzleSizes;
    private List<DragItem> dragItems;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * Views that replace outlines as pieces land, created lazily by the first onDrop.
     * createHorseView reads element 6, so the animal sequence needs at least seven drops.
     */
    private List<GameImageViewInterpolated> placedViews;
    private int[] animalTypes;
    private FrameLayout animalPickerLayer;
    private ArrayList<ImageView> pickerButtons;
    private HorseBounceController bounceController;
    private ArrayList<ImageView> animalViews;
    /**
     * The road herd. startAnimalSequence creates it, createBaseAnimal puts baseAnimal in first,
     * spawnAnimal appends and the full-barn reset cuts it back to baseAnimal alone. Element 0 is
     * therefore always baseAnimal, and size()-1 counts the extra animals.
     */
    private ArrayList<AnimalView2> animals;
    private ImageView puzzlesMenuButton;
    private int difficulty;
    /**
     * Number of extra animals that fills the big barn. updateMaxAnimals sets it from difficulty,
     * onButtonTapped and checkBarnFull compare it with size()-1, and addAnimalToBarn closes the
     * barn when its count equals it.
     */
    private int barnCapacity;
    private boolean introEnabled = false;
    private AnimalView2 baseAnimal;
    /**
     * Guard for openPuzzlesMenu; compareAndSet lets only the first tap navigate.
     */
    private AtomicBoolean exitRequested;
    private JakeDragLayer dragLayer;
    private int[] dropSoundIds;
    private StateTracker stateTracker;
    /**
     * For each drag step, the indexes of the outlines that showNextDragItem reveals together with
     * the piece of the same step; nextDropIndex walks through it.
     */
    private int[][] dropOrder;
    private int nextDropIndex;
    /**
     * Listener given to every road animal through addListener. It is built in onCreateView and
     * handles obstacle jumps and landings.
     */
    private AnimationListener animalListener;
    private FrameLayout roadLayer;
    private LoopingCarousel hillsLayer;
    private ImageView speedButton;
    private ImageView barkButton;
    private ToggleImageView barnButton;
    private ImageView obstacleButton;
    /**
     * Hill scroll speed in pixels, derived from gasAmount with scaleByWidth. releaseGas stops
     * adding gas once this reaches scaleByWidth(44).
     */
    private float gasPosition;
    /**
     * Gas in scaleText units. applyGasLevel hands it to obstacles and barns as their model radius,
     * and new obstacles and barns take it as their starting radius.
     */
    private float gasAmount;
    /**
     * Static fields initialise in textual order, so START_GAS_DP already holds its value when this
     * pixel version is computed from it.
     */
    private static final float START_GAS_PX = ScreenUtils.scaleByWidth(START_GAS_DP);
    private ImageView sidePanel;
    /**
     * Half of the side panel's width beyond scaleWidth(287); createDragItems subtracts it from
     * every piece's left margin.
     */
    private int labelOffset;
    /**
     * Bound to the looper of the thread that constructs the fragment. Every delayed step in this
     * class is posted here, and one onPause branch drops the whole queue.
     */
    Handler handler = new Handler();
    private AppStateTracker lifecycleHelper;
    private PurchaseCallback sceneManager;
    private Point[] startPoints;
    private SoundClip neighSound;
    private GameImageViewInterpolated horseView;
    /**
     * Plays the road-phase clips and the looping music. It is started in onCreateView and shut
     * down in onDestroyView.
     */
    SoundLoader sounds;
    private ShuffledCycle2 obstacleRandom;
    private DragController dragController;
    /**
     * How many pieces the intro drops automatically; -1 means every drag item.
     */
    private int visibleAnimalLimit = 7;
    /**
     * Created in onCreateView, before onPause, onReady or slideSceneUp can send it commands.
     */
    private SoundLooper soundLooper;

    /**
     * Shared shape of both barn kinds so hideBarn can retire either one. The barns get
     * setShouldTranslate from their base view class.
     */
    private interface Translatable {
        void setActive(boolean b);
        void setShouldTranslate(boolean b);
    }

    /**
     * Phases that gate the road buttons. NONE is added at construction and never removed, which is
     * why every allowed set contains it.
     */
    private enum HorseState {
        NONE, BARK,
        OBSTACLE,
        BARN_TOWARDS,
        BARN_OPEN,
        BARN_LEAVING
    }

    /**
     * Holds the active HorseState set and the running flag. Each button is accepted only when
     * every active state belongs to that button's allowed set, and obstacles and barns add and
     * remove states as they move, which reopens the buttons.
     */
    private class StateTracker {
        ObstacleSpawner obstacleSpawner;
        BarnSpawner barnSpawner;

        /**
         * Worked case: during a barn approach the set is {NONE, BARN_TOWARDS}. speedAllowed
         * contains both, so gas still works, while barnAllowed, obstacleAllowed and barkAllowed
         * lack BARN_TOWARDS and refuse taps.
         */
        private final EnumSet<HorseState> barnAllowed = EnumSet.of(HorseState.NONE);
        private final EnumSet<HorseState> obstacleAllowed = EnumSet.of(HorseState.NONE);
        private final EnumSet<HorseState> barkAllowed = EnumSet.of(HorseState.NONE, HorseState.BARN_LEAVING);
        private final EnumSet<HorseState> speedAllowed = EnumSet.of(HorseState.NONE, HorseState.OBSTACLE, HorseState.BARN_TOWARDS, HorseState.BARN_LEAVING);
        /**
         * A HashSet, so adding a state twice keeps one copy and a single removeState clears it.
         */
        private Set<HorseState> states;
        /**
         * Stays false until slideSceneUp finishes. Until then onButtonTapped, isBarkReady and the
         * speed listener do nothing, although the buttons are already registered for touch.
         */
        private final AtomicBoolean running;
        /**
         * Whether the speed button is being held; gasTickRunnable repeats gas only while this is
         * true.
         */
        private boolean ready;

        StateTracker() {
            states = new HashSet<>();
            states.add(HorseState.NONE);
            running = new AtomicBoolean(false);
            ready = false;
        }

        synchronized void addState(HorseState state) {
            Log.d("horse", "addState: " + state);
            states.add(state);
        }

        synchronized boolean isBarkReady() {
            if (!running.get()) {
                return false;
            }
            return matchesStates(barkAllowed);
        }
        
        /**
         * Passes only when the allowed set contains every active state, so one disallowed state
         * blocks the button whatever the others are.
         */
        synchronized boolean matchesStates(EnumSet<HorseState> matchedStates) {
            return matchedStates.containsAll(states);
        }

        boolean isRunning() {
            return running.get();
        }

        /**
         * Matches the buttons by identity; any view other than the four road buttons is refused.
         */
        synchronized boolean canTap(View view) {
            if (view == speedButton) {
                return matchesStates(speedAllowed);
            } else if (view == barkButton) {
                return matchesStates(barkAllowed);
            } else if (view == barnButton) {
                return matchesStates(barnAllowed);
            } else if (view == obstacleButton) {
                return matchesStates(obstacleAllowed);
            }
            return false;
        }

        /**
         * Entry point for bark, barn and obstacle taps; the speed button works through its own
         * press listener instead.
         */
        public synchronized void onButtonTapped(View view) {
            if (!running.get()) {
                return;
            }
            if (view == barkButton) {
                if (canTap(view)) {
                    // BARK blocks further bark, barn and obstacle taps until the last delayed
                    // sound in barkAll removes it.
                    addState(HorseState.BARK);
                    barkAll();
                }
            } else if (view == barnButton) {
                if (!canTap(view)) {
                    return;
                }
                // Spawners are created on first use; applyGasLevel and setButtonsEnabled skip them
                // while they are null.
                if (barnSpawner == null) {
                    barnSpawner = new BarnSpawner();
                }
                // BARN_TOWARDS goes in before the spawn so repeated barn taps are refused at once.
                // spawnBarn takes it back out if no small barn is free.
                stateTracker.addState(HorseState.BARN_TOWARDS);
                // size() includes baseAnimal. With barnCapacity 12, a herd of 12 (11 extras) still
                // gets a small barn and the chance to add one more, while a herd of 13 (12 extras)
                // gets the big barn.
                if (animals.size() - 1 < barnCapacity) {
                    barnSpawner.spawnBarn();
                } else {
                    sounds.play(GameFragment.this.F(), R.raw.button_click);
                    barnSpawner.spawnBigBarn();
                }
            } else if (view == obstacleButton) {
                if (!canTap(view)) {
                    return;
                }
                if (obstacleSpawner == null) {
                    obstacleSpawner = new ObstacleSpawner();
                }
                obstacleSpawner.spawn();
            }
        }

        synchronized void removeState(HorseState state) {
            Log.d("horse", "removeState: " + state);
            states.remove(state);
        }

        synchronized void setRunning(boolean run) {
            running.set(run);
        }

        /**
         * Holding past the press duration turns repeats on. Turning it off also cancels any queued
         * tick, so gas stops as soon as the finger lifts.
         */
        void setGasEnabled(boolean enabled) {
            ready = enabled;
            if (!enabled) {
                handler.removeCallbacks(gasTickRunnable);
            }
        }
    }

    /**
     * Owns at most one looping music stream. streamId is -1 when nothing plays, so start only runs
     * from that state, and fade out or stop return to it so a later start can play again.
     */
    private class SoundLooper {
        private int streamId = -1;

        // 1 pause, 2 resume, 3 start, 4 fade out, 5 stop
        private synchronized void handleSoundCommand(int command) {
            if (command == 1) {
                if (streamId > 0) {
                    sounds.pausePlayer(streamId);
                }
            } else if (command == 2) {
                if (streamId > 0) {
                    sounds.resumePlayer(streamId);
                }
            } else if (command == 3) {
                if (streamId < 0) {
                    streamId = sounds.playLoopingWithVolume(GameFragment.this.F(), R.raw.a038831464_caribbean_kids_party, 0.5f);
                }
            } else if (command == 4) {
                if (streamId > 0) {
                    // Fade out hands the stream to scheduleRemoval with 600 and forgets it at
                    // once, so later pause and resume commands no longer reach it.
                    sounds.scheduleRemoval(streamId, 600);
                    streamId = -1;
                }
            } else if (command == 5) {
                if (streamId > 0) {
                    sounds.removePlayerLater(streamId);
                    streamId = -1;
                }
            }
        }
    }

    /**
     * One pooled jump object. active2 marks it as in use, kind holds the spawn number that jumping
     * animals remember, and hitCount tracks how many animals have jumped it since its last show.
     */
    private class Obstacle extends GameImageViewInterpolated {
        private boolean active2;
        private boolean initialized;
        private int kind;
        private int hitCount;

        public Obstacle(Context context) {
            super(context);
            active2 = false;
        }

        /**
         * level picks one of three drawables (0, 1 or anything else). kind is the spawner's
         * running count, so each appearance of a pooled obstacle gets a new kind, and animals that
         * jumped its earlier appearance will jump again.
         */
        public synchronized void show(int level, int kind) {
            int layerGfxId;
            this.kind = kind;
            if (level == 0) {
                layerGfxId = R.drawable.horse_jumpobject0;
            } else if (level == 1) {
                layerGfxId = R.drawable.horse_jumpobject1;
            } else {
                layerGfxId = R.drawable.horse_jumpobject2;
            }
            ScreenUtils.applyBackgroundWidth(getResources(), this, layerGfxId);
            // The first show builds the model and adds the view to dragLayer. Later shows only
            // swap the frame, raise the view and restart the model with the current gas as its
            // radius.
            if (!initialized) {
                sceneManager.onEnd(this);
                initialized = true;
                final AnimationModel modelPeacock = new AnimationModel();
                modelPeacock.setFrameIds(layerGfxId);
                modelPeacock.setFrameOrder(0);
                modelPeacock.setRadiusAndAngle(gasAmount, 180.0);
                setModels(modelPeacock);
                dragLayer.addView(this);
            } else {
                setCurrentModelCoords(new int[]{layerGfxId}, new int[]{0});
                bringToFront();
                dragLayer.invalidate();
                playCurrentModel();
                getCurrentModel().setRadius(gasAmount);
            }
            // Reset on each appearance so the first jumper gets the louder slide sound again.
            hitCount = 0;
            loadResources();
            // Starts just past the right edge, standing on top of the road.
            setX(ScreenUtils.screenWidth);
            setY(roadLayer.getY() - getLayoutParams().height);
            // Stage 1 means approaching; update moves it to the next stage.
            updateCounter.set(1);
        }

        public synchronized boolean isActive2() {
            return active2;
        }

        /**
         * The first jump on an appearance plays at volume 0.5, every later jump at 0.2.
         */
        public synchronized void markHit() {
            if (hitCount == 0) {
                sounds.playWithVolume(getContext(), R.raw.a021485081_slide_up, 0.5f);
            } else {
                sounds.playWithVolume(getContext(), R.raw.a021485081_slide_up, 0.2f);
            }
            hitCount++;
        }

        /**
         * Runs on each animation step. In stage 1, once the obstacle's right edge passes the
         * screen middle it enters stage 2 and drops OBSTACLE, so another obstacle may be spawned.
         * It is recycled once it is fully past the left edge plus a scaled 44 margin; a 100-wide
         * obstacle with a 44 margin is recycled at x ≤ -144.
         */
        @Override
        public void update(double dt) {
            super.update(dt);
            final AnimationModel model = getCurrentModel();
            if (model != null && model.isBounce()) {
                int uc = updateCounter.get();
                if (uc == 1) {
                    if (getX() + getWidth() < ScreenUtils.screenWidth * 0.5f) {
                        updateCounter.set(2);
                        stateTracker.removeState(HorseState.OBSTACLE);
                    }
                }
                boolean barrierRemove = getX() + ScreenUtils.scaleWidth(44) <= -getWidth();
                if (barrierRemove) {
                    stateTracker.obstacleSpawner.recycle(this);
                }
            }
        }

        public synchronized void setActive(boolean active) {
            this.active2 = active;
        }
    }

    /**
     * Pool of three obstacles. OBSTACLE blocks the obstacle button until the newest one reaches
     * mid-screen, so at most one obstacle approaches at a time, and the three slots cover those
     * still crossing the left half.
     */
    private class ObstacleSpawner extends GameListenerAdapter {
        Obstacle[] obstacles = new Obstacle[3];
        private int spawnCount = 0;

        ObstacleSpawner() {
        }

        /**
         * Takes the first empty slot (creating an Obstacle) or the first inactive one, scanning in
         * order. When all three are busy it withdraws OBSTACLE and returns without a sound.
         */
        synchronized void spawn() {
            stateTracker.addState(HorseState.OBSTACLE);
            Obstacle ob = null;
            for (int i = 0; i < obstacles.length; i++) {
                Obstacle test = obstacles[i];
                if (test == null) {
                    ob = new Obstacle(GameFragment.this.F());
                    obstacles[i] = ob;
                    break;
                }
                if (!test.isActive2()) {
                    ob = test;
                    break;
                }
            }
            if (ob == null) {
                stateTracker.removeState(HorseState.OBSTACLE);
                return;
            }
            sounds.play(GameFragment.this.F(), R.raw.button_click);
            // spawnCount is passed as kind before it is increased, so kinds run 0, 1, 2 and so on
            // across all slots.
            ob.show(nextObstacleType(), spawnCount);
            ob.setActive(true);
            ob.setShouldTranslate(true);
            // A spawn made at starting speed gets one free gas burst so the object actually moves
            // in.
            maybeReleaseGas();
            spawnCount++;
        }

        synchronized void recycle(Obstacle obstacle) {
            obstacle.setShouldTranslate(false);
            obstacle.setActive(false);
        }

        /**
         * Only active obstacles are started or halted; recycled ones stay parked off screen.
         */
        synchronized void setObstaclesTranslate(boolean trans) {
            for (Obstacle obstacle : obstacles) {
                if (obstacle != null && obstacle.isActive2()) {
                    obstacle.setShouldTranslate(trans);
                }
            }
        }

        /**
         * Speed goes to every created obstacle, active or not, so a reused one already carries the
         * current value; show also sets it again.
         */
        synchronized void setObstaclesSpeed(float speed) {
            for (GameImageViewInterpolated obstacle : obstacles) {
                if (obstacle != null) {
                    AnimationModel am = obstacle.getCurrentModel();
                    if (am != null) {
                        am.setRadius(speed);
                    }
                }
            }
        }

        @Override
        public void onLayout(FrameVisitor a) {

        }

        @Override
        public void onDetach(FrameVisitor a) {

        }
    }

    /**
     * The herd's final barn. Animals are reparented into it, shrunk and stacked into four slots.
     * slotCounts counts animals per slot for the current visit, and doorView is a child overlay
     * whose frame 0 is closed and frame 1 open.
     */
    private class BigBarn extends GameImageViewInterpolated implements Translatable {
        private ArrayList<AnimalView2> animalsInside;
        private boolean initialized;
        private int[] slotCounts;
        private GameImageViewInterpolated doorView;

        public BigBarn(Context context) {
            super(context);
            animalsInside = new ArrayList<>();
        }

        /**
         * The overlay copies the barn's width, height and gravity so its door frames line up with
         * the interior image.
         */
        private void addDoorView() {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            doorView = new GameImageViewInterpolated(getContext());
            doorView.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height, lp.gravity));
            final AnimationModel model = new AnimationModel();
            model.setFrameIds(R.drawable.horse_bigbarn0_closed, R.drawable.horse_bigbarn0_open);
            model.setFrameOrder(0, 1);
            doorView.setModels(model);
            doorView.loadResources();
            addView(doorView);
            sceneManager.onEnd(doorView);
        }

        /**
         * closeDoor and openDoor do nothing until addDoorView has run during the first show.
         */
        private void closeDoor() {
            if (doorView != null) {
                final AnimationModel model = doorView.getCurrentModel();
                if (model != null) {
                    model.setCycleIndex(0);
                    doorView.resetAnimations();
                }
            }
        }

        private void openDoor() {
            if (doorView != null) {
                final AnimationModel model = doorView.getCurrentModel();
                if (model != null) {
                    sounds.playWithVolume(getContext(), R.raw.opendoors, 0.5f);
                    model.setCycleIndex(1);
                    doorView.resetAnimations();
                }
            }
        }

        public void addAnimal(AnimalView2 animal) {
            animalsInside.add(animal);
        }

        /**
         * slotCounts is created by show, so the slot methods need show to have run first.
         */
        public int getSlotCount(int slotIdx) {
            return slotCounts[slotIdx];
        }

        public int getAnimalCount() {
            return animalsInside.size();
        }

        public void incrementSlot(int slot) {
            slotCounts[slot]++;
        }

        /**
         * The first show sizes the view, builds the interior model, sets it on the road line,
         * inserts it into dragLayer relative to the exit button and adds the door. slotCounts is
         * replaced on every show, so slot stacking restarts with each visit.
         */
        public synchronized void show() {
            if (!initialized) {
                ScreenUtils.applyScaledLayout(getResources(), this, R.drawable.horse_bigbarn0_interior, 1.0f);
                sceneManager.onEnd(this);
                initialized = true;
                final AnimationModel animation = new AnimationModel();
                animation.setFrameIds(R.drawable.horse_bigbarn0_interior);
                animation.setFrameOrder(0);
                animation.setRadiusAndAngle(gasAmount, 180.0);
                setModels(animation);
                loadResources();
                setY(roadLayer.getY() - getLayoutParams().height);
                ScreenUtils.addViewAfter(this, puzzlesMenuButton, dragLayer);
                addDoorView();
            } else {
                playCurrentModel();
                getCurrentModel().setRadius(gasAmount);
            }
            slotCounts = new int[4];
            setX(ScreenUtils.screenWidth);
            updateCounter.set(1);
        }

        /**
         * Stage 1: when 92% of the barn is on screen it swaps BARN_TOWARDS for BARN_OPEN, halts
         * all scrolling, pins the barn, opens the door, mutes the neigh clip and sends the herd in
         * 400 ms later. Stage 2 ends BARN_LEAVING once the 89% mark is inside the screen. Stage 3
         * hides the barn after it has fully left and detaches each animal it held.
         */
        @Override
        public void update(double dt) {
            super.update(dt);
            final AnimationModel model = getCurrentModel();
            if (model != null && model.isBounce()) {
                int uc = updateCounter.get();
                if (uc == 1) {
                    if (getX() + getWidth() * 0.92f < ScreenUtils.screenWidth) {
                        stateTracker.addState(HorseState.BARN_OPEN);
                        stateTracker.removeState(HorseState.BARN_TOWARDS);
                        updateCounter.set(2);
                        setButtonsEnabled(false);
                        // Pins the barn so exactly 92% of it shows; with a 1000 px screen and a
                        // 400 px barn, x becomes 632.
                        setX(ScreenUtils.screenWidth - getWidth() * 0.92f);
                        openDoor();
                        neighSound.setVolume(0.0f);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (GameFragment.this.z() != null) {
                                    moveAnimalsToBarn();
                                }
                            }
                        }, 400);
                    }
                } else if (uc == 2) {
                    if (getX() + getWidth() * 0.89f < ScreenUtils.screenWidth) {
                        updateCounter.set(3);
                        stateTracker.removeState(HorseState.BARN_LEAVING);
                        Log.d("horse", "publish: new barn=");
                    }
                } else if (uc == 3) {
                    boolean barrierRemove = getX() + ScreenUtils.scaleWidth(44) <= -getWidth();
                    if (barrierRemove) {
                        stateTracker.barnSpawner.hideBarn(this);
                        for (AnimalView2 animal : animalsInside) {
                            // onBegin mirrors the onEnd call spawnAnimal made for this animal,
                            // before the view leaves the barn and the touch dispatcher.
                            sceneManager.onBegin(animal);
                            removeView(animal);
                            touchController.removeView(animal);
                        }
                        // The list is cleared only here, so a new visit starts empty once the
                        // previous barn has fully scrolled away.
                        animalsInside.clear();
                    }
                }
            }
        }

        /**
         * The big barn has no active flag; spawnBigBarn simply reuses the single instance.
         */
        @Override
        public synchronized void setActive(boolean active) {

        }
    }

    /**
     * Pooled small barn with a closed frame 0 and an open frame 1. active3 marks it as in use
     * until hideBarn.
     */
    private class SmallBarn extends GameImageViewInterpolated implements Translatable {
        private boolean active3;
        private boolean initialized;

        public SmallBarn(Context context) {
            super(context);
            active3 = false;
        }

        /**
         * Puts the barn back on its closed frame and restarts the model; called when the picker
         * closes.
         */
        private void stopAndReset() {
            AnimationModel model = getCurrentModel();
            if (model != null) {
                model.setCycleIndex(0);
                resetAnimations();
                playCurrentModel();
            }
        }
        
        private void openDoors() {
            AnimationModel model = getCurrentModel();
            if (model != null) {
                sounds.playWithVolume(getContext(), R.raw.opendoors, 0.5f);
                model.setCycleIndex(1);
                resetAnimations();
            }
        }

        /**
         * Same first-show setup as the big barn, at scale 1.1 and without a separate door overlay.
         * Every show restarts it at the right edge in stage 1.
         */
        public synchronized void show() {
            if (!initialized) {
                ScreenUtils.applyScaledLayout(getResources(), this, R.drawable.horse_barn0_closed, 1.1f);
                sceneManager.onEnd(this);
                initialized = true;
                final AnimationModel pa = new AnimationModel();
                pa.setFrameIds(R.drawable.horse_barn0_closed, R.drawable.horse_barn0_open);
                pa.setFrameOrder(0, 1);
                pa.setRadiusAndAngle(gasAmount, 180.0);
                setModels(pa);
                loadResources();
                setY(roadLayer.getY() - getLayoutParams().height);
                ScreenUtils.addViewAfter(this, puzzlesMenuButton, dragLayer);
            } else {
                playCurrentModel();
                getCurrentModel().setRadius(gasAmount);
            }
            setX(ScreenUtils.screenWidth);
            updateCounter.set(1);
        }

        public synchronized boolean isActive3() {
            return active3;
        }

        /**
         * Stage 1 matches the big barn: at 92% on screen it pins the barn, opens the doors, halts
         * scrolling, mutes the neigh clip and swaps BARN_TOWARDS for BARN_OPEN, then shows the
         * animal picker 500 ms later. Stages 2 and 3 end BARN_LEAVING and finally hide the barn
         * once it is off screen.
         */
        @Override
        public void update(double dt) {
            super.update(dt);
            final AnimationModel model = getCurrentModel();
            if (model != null && model.isBounce()) {
                int uc = updateCounter.get();
                if (uc == 1) {
                    if (getX() + getWidth() * 0.92f < ScreenUtils.screenWidth) {
                        updateCounter.set(2);
                        setButtonsEnabled(false);
                        setX(ScreenUtils.screenWidth - getWidth() * 0.92f);
                        openDoors();
                        neighSound.setVolume(0.0f);
                        stateTracker.addState(HorseState.BARN_OPEN);
                        stateTracker.removeState(HorseState.BARN_TOWARDS);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (GameFragment.this.z() != null) {
                                    outer().showAnimalPicker(SmallBarn.this);
                                }
                            }
                        }, 500);
                    }
                } else if (uc == 2) {
                    if (getX() + getWidth() * 0.89f < ScreenUtils.screenWidth) {
                        updateCounter.set(3);
                        stateTracker.removeState(HorseState.BARN_LEAVING);
                        Log.d("horse", "publish: new barn=");
                    }
                } else if (uc == 3) {
                    boolean barrierRemove = getX() + ScreenUtils.scaleWidth(44) <= -getWidth();
                    if (barrierRemove) {
                        stateTracker.barnSpawner.hideBarn(this);
                    }
                }
            }
        }

        /**
         * Gives the posted runnable the enclosing fragment so it can call showAnimalPicker.
         */
        final GameFragment outer() {
            return GameFragment.this;
        }

        @Override
        public synchronized void setActive(boolean active) {
            active3 = active;
        }
    }

    /**
     * Owns up to three small barns and one big barn. It passes speed and scrolling changes on to
     * them and retires them through hideBarn.
     */
    private class BarnSpawner extends GameListenerAdapter {
        private BigBarn bigBarn;
        SmallBarn[] barns = new SmallBarn[3];

        BarnSpawner() {
        }

        /**
         * Same slot search as ObstacleSpawner.spawn. With no free barn it withdraws the
         * BARN_TOWARDS that onButtonTapped has just added.
         */
        synchronized void spawnBarn() {
            SmallBarn ob = null;
            for (int i = 0, barnsLength = barns.length; i < barnsLength; i++) {
                SmallBarn test = barns[i];
                if (test == null) {
                    ob = new SmallBarn(GameFragment.this.F());
                    barns[i] = ob;
                    break;
                }
                if (!test.isActive3()) {
                    ob = test;
                    break;
                }
            }
            if (ob == null) {
                stateTracker.removeState(HorseState.BARN_TOWARDS);
                return;
            }
            sounds.play(GameFragment.this.F(), R.raw.button_click);
            ob.show();
            ob.setActive(true);
            ob.setShouldTranslate(true);
            maybeReleaseGas();
        }

        /**
         * There is only one big barn, created on first use and shown again on each later call.
         */
        synchronized void spawnBigBarn() {
            if (bigBarn == null) {
                bigBarn = new BigBarn(GameFragment.this.F());
            }
            bigBarn.show();
            bigBarn.setActive(true);
            bigBarn.setShouldTranslate(true);
            maybeReleaseGas();
        }

        /**
         * Stops the barn's movement and clears its active flag; for a big barn setActive does
         * nothing.
         */
        synchronized void hideBarn(Translatable borrowedBarn) {
            borrowedBarn.setShouldTranslate(false);
            borrowedBarn.setActive(false);
        }

        /**
         * The big barn is moved only once it has a model, which its first show creates.
         */
        synchronized void setBarnsTranslate(boolean trans) {
            for (SmallBarn sm : barns) {
                if (sm!=null && sm.isActive3()) {
                    sm.setShouldTranslate(trans);
                }
            }
            if (bigBarn!=null) {
                if (bigBarn.getCurrentModel()!=null) {
                    bigBarn.setShouldTranslate(trans);
                }
            }
        }

        /**
         * Speed goes to every created barn, active or not.
         */
        synchronized void setBarnsSpeed(float speed) {
            for (GameImageViewInterpolated obas : barns) {
                if (obas != null) {
                    AnimationModel am = obas.getCurrentModel();
                    if (am != null) {
                        am.setRadius(speed);
                    }
                }
            }
            if (bigBarn != null) {
                AnimationModel am = bigBarn.getCurrentModel();
                if (am != null) {
                    am.setRadius(speed);
                }
            }
        }

        @Override
        public void onLayout(FrameVisitor a) {

        }

        @Override
        public void onDetach(FrameVisitor a) {

        }
    }

    /**
     * A tap makes the animal sound and bark only while its animation view's current model has
     * spriteId 0 and isBarkReady passes (running, and every active state in barkAllowed). The
     * animal is registered with the touch dispatcher with the flag false; startNewRound and the
     * picker later make it touchable.
     */
    private void setupAnimalTouch(AnimalView2 animalView2) {
        animalView2.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                AnimalView2 self = (AnimalView2) view;
                final GameImageViewInterpolated animationView = self.animationView;
                if (animationView != null && animationView.getCurrentModel().spriteId == 0) {
                    if (stateTracker.isBarkReady()) {
                        feedAnimal(self);
                    }
                }
            }
        });
        touchController.addView(animalView2, false);
    }

    /**
     * Places an animal at one of four fixed points inside the barn, offset by how many animals the
     * slot already holds. Slots 0 and 3 climb 5% of the barn height per earlier animal: in a 500
     * px barn the third animal in slot 0 (cnt 2) sits 50 px above the first.
     */
    private void positionAnimalInBarn(AnimalView2 animal, BigBarn barn, int slotIdx) {
        int cnt = barn.getSlotCount(slotIdx);
        float y;
        if (slotIdx == 0) {
            if (cnt == 0) {
                animal.setX(barn.getWidth() * 0.3f - animal.getLayoutParams().width * 0.6f);
                y = barn.getHeight() * 0.29f - animal.getLayoutParams().height * 0.42f;
            } else {
                float r = -barn.getHeight() * 0.05f * cnt;
                animal.setX(barn.getWidth() * 0.3f - animal.getLayoutParams().width * 0.6f);
                y = barn.getHeight() * 0.29f - animal.getLayoutParams().height * 0.42f + r;
            }
        } else if (slotIdx == 2) {
            if (cnt == 0) {
                animal.setX(barn.getWidth() * 0.278f - animal.getLayoutParams().width * 0.6f);
                y = barn.getHeight() * 0.69f;
            } else {
                // Slot 2 cycles through three heights: cnt 1 is 10% higher, cnt 2 is 20% higher,
                // and cnt 3 gets 0%, which is the first animal's spot again.
                float m = cnt % 3;
                float r = -barn.getHeight() * 0.1f * m;
                animal.setX(barn.getWidth() * 0.278f - animal.getLayoutParams().width * 0.6f);
                y = barn.getHeight() * 0.69f + r;
            }
        } else if (slotIdx == 1) {
            if (cnt == 0) {
                animal.setX(barn.getWidth() * 0.542f - animal.getLayoutParams().width * 0.8f);
                y = barn.getHeight() * 0.275f - animal.getLayoutParams().height * 0.32f;
            } else {
                float x,z;
                // Slot 1 cycles through three offsets: cnt%3 of 1 moves 7% of the barn width
                // right, 2 moves 9% of the barn height up, and 0 (cnt 3, 6 and so on) does both.
                float m = cnt % 3;
                if (m==1) {
                    x = barn.getWidth() * 0.07f;
                    z = 0;
                } else if (m==2) {
                    x = 0;
                    z = -barn.getHeight() * 0.09f;
                } else {
                    x = barn.getWidth() * 0.07f;
                    z = -barn.getHeight() * 0.09f;
                }
                animal.setX(barn.getWidth() * 0.542f - animal.getLayoutParams().width * 0.8f + x);
                y = barn.getHeight() * 0.275f - animal.getLayoutParams().height * 0.32f + z;
            }
        } else {
            // slotIdx == 3
            if (cnt == 0) {
                animal.setX(barn.getWidth() * 0.705f - animal.getLayoutParams().width * 0.65f);
                y = barn.getHeight() * 0.535f - animal.getLayoutParams().height * 0.4f;
            } else {
                float r = -barn.getHeight() * 0.05f * cnt;
                animal.setX(barn.getWidth() * 0.705f - animal.getLayoutParams().width * 0.65f);
                y = barn.getHeight() * 0.535f - animal.getLayoutParams().height * 0.4f + r;
            }
        }
        animal.setY(y);
    }

    /**
     * Stores each animal's current child index in dragLayer in its state field and unregisters
     * every animal. It then registers them again in ascending child order, so the dispatcher's
     * order follows drawing order; animalListener also compares these state values when a jumper
     * lands.
     */
    private void updateAnimalZOrder() {
        List<AnimalView2> animalsCopy = new ArrayList<>(animals);
        for (AnimalView2 animal : animals) {
            animal.state = dragLayer.indexOfChild(animal);
            touchController.removeView(animal);
        }
        Collections.sort(animalsCopy, new Comparator<AnimalView2>() {
            @Override
            public int compare(AnimalView2 o1, AnimalView2 o2) {
                return Integer.valueOf(o1.state).compareTo(o2.state);
            }
        });
        Log.d("horse", "setAnimalZIndex: nr of animals "+animalsCopy.size());
        for (AnimalView2 animalView2 : animalsCopy) {
            Log.d("horse", "setAnimalZIndex:  "+animalView2.state);
            touchController.addView(animalView2, true);
        }
    }

    private void applyBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer, level.getBackgroundRes());
    }

    /**
     * Pushes the gas values to the three movers: the hills get the pixel speed, obstacles and
     * barns the gasAmount radius. Spawners that do not exist yet are skipped.
     */
    private void applyGasLevel() {
        hillsLayer.setSpeed(gasPosition);
        if (stateTracker.obstacleSpawner != null) {
            stateTracker.obstacleSpawner.setObstaclesSpeed(gasAmount);
        }
        if (stateTracker.barnSpawner != null) {
            stateTracker.barnSpawner.setBarnsSpeed(gasAmount);
        }
    }

    /**
     * difficulty 0 gives 12 and any other value 15; onCreateView sets difficulty to 0 just before
     * calling this.
     */
    private void updateMaxAnimals() {
        if (this.difficulty != 0) {
            barnCapacity = 15;
        } else {
            barnCapacity = 12;
        }
    }

    /**
     * Changes only whether the exit button takes touches, not whether it is visible.
     */
    private void setExitButtonVisible(boolean visible) {
        touchController.setViewTouchable(puzzlesMenuButton, visible);
    }

    /**
     * The road spans the screen width and starts with 37% of its height visible at the bottom;
     * with an 800 px screen and a 400 px road, y is 652. slideSceneUp later raises it until its
     * bottom meets the screen bottom.
     */
    private void addRoadLayer() {
        roadLayer = new FrameLayout(F());
        int drawable = R.drawable.iphone5_horse_road0;
        ScreenUtils.setBackgroundFitHeight(getResources(), roadLayer, drawable);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) roadLayer.getLayoutParams();
        lp.width = ScreenUtils.screenWidth;
        roadLayer.setLayoutParams(lp);
        float y = ScreenUtils.screenHeight - lp.height * 0.37f;
        roadLayer.setY(y);
        dragLayer.addView(roadLayer);
    }

    /**
     * Outline views are first added to dragLayer here, before the exit button, and made opaque;
     * then the piece with the same index is raised and made draggable. nextDropIndex must be below
     * both dropOrder.length and dragItems.size(), and onDrop only calls this while drops remain.
     */
    private void showNextDragItem() {
        int[] dropPuzzles = dropOrder[nextDropIndex];
        for (int dropPuzzle : dropPuzzles) {
            ScreenUtils.addViewBefore(animalViews.get(dropPuzzle), puzzlesMenuButton, dragLayer);
            animalViews.get(dropPuzzle).setAlpha(1.0f);
        }
        DragItem dragItem = dragItems.get(nextDropIndex);
        View item = (View) dragItem.getViewReference().get();
        if (item != null) {
            item.setAlpha(1.0f);
            item.bringToFront();
            dragLayer.invalidate();
            dragItem.setDraggable(true);
        }
        nextDropIndex++;
    }

    /**
     * Fits four square buttons with five equal gaps across the screen. With a 1000 px screen and
     * 200 px buttons each gap is (1000 - 800) / 5 = 40, so buttons start at x = 40, 280, 520 and
     * 760, in the order speed, barn, bark, obstacle.
     */
    private void createTopButtons() {
        int drawable = R.drawable.horse_button_speed;
        BitmapFactory.Options info = ScreenUtils.decodeBounds(getResources(), drawable);
        int res = (int) (ScreenUtils.scaleWidth(info.outWidth) * 0.97f);
        int mg = (int) ((float) (ScreenUtils.screenWidth - res * 4) / 5);
        ImageView[] ivs = createButtonRow(4, res, mg, mg);
        int idx = 0;
        createSpeedButton(ivs[idx++]);
        createBarnButton(ivs[idx++]);
        createBarkButton(ivs[idx++]);
        createObstacleButton(ivs[idx++]);
    }

    /**
     * Small sparkle played over a newly spawned animal: five frames shown twice, the last held for
     * one more step, seven ticks each. When the model reports its event, removal from dragLayer is
     * posted to the handler.
     */
    private void addMagicStars(final AnimalView2 av) {
        final GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
        ScreenUtils.applyScaledLayout(getResources(), stars, R.drawable.magicstars_0, 0.8f);
        final AnimationModel model = new AnimationModel();
        model.setFrameIds(R.drawable.magicstars_0,
                R.drawable.magicstars_1,
                R.drawable.magicstars_2,
                R.drawable.magicstars_3,
                R.drawable.magicstars_4
        );
        model.setFrameOrder(0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4);
        model.setFrameTicks(7);
        stars.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor a) {

            }

            @Override
            public void onEvent(FrameVisitor a, int ev, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(a, ev, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.z() != null) {
                            dragLayer.removeView(stars);
                        }
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor a) {

            }
        });
        stars.setModels(model);
        stars.loadResourcesFrom(F());
        sceneManager.onEnd(stars);
        ScreenUtils.centerViewOn(stars, av);
        ScreenUtils.addViewAfter(stars, av, dragLayer);
        stars.setShouldAnimate(true);
    }

    /**
     * Builds one hidden outline and one DropTarget for each entry in animalTypes. Each outline is
     * fitted to height. Positive x positions are stretched by scale (ratio of bigScaledHeight to
     * startX, from the first large image) and pulled back by diff and adj, which leaves a point at
     * xOffset where it was.
     */
    private void createDropTargets() {
        animalViews = new ArrayList<>();
        int topLimit = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources res = getResources();
        
        int cnt = animalTypes.length;
        BitmapFactory.Options info = ScreenUtils.decodeBounds(res, animalImageIds[0]);
        final int sh = ScreenUtils.scaleHeight(info.outHeight);
        final int bigScaledHeight = ScreenUtils.scaleRatioCeil(sh, info.outHeight, info.outWidth);
        int startX = ScreenUtils.scaleWidth(info.outWidth);
        float x = targetPoints[0].x * 2.0f;
        x = x - startPoints[0].x / 2.0f;
        
        // Worked example: bigScaledHeight 220 and startX 200 give scale 1.1 and diff 20. An
        // xOffset of 100 gives adj = (int)(110 - 100 + 0.5) = 10, so a target at x0 300 stays at
        // 330 - 20 - 10 = 300, while one at 500 moves to 550 - 30 = 520.
        int xOffset = ScreenUtils.scaleWidthCeil(x);
        float scale = (float) bigScaledHeight / startX;
        int diff = bigScaledHeight - startX;
        int adj = (int) (xOffset * scale - xOffset + 0.5f);
        for (int i = 0; i < cnt; i++) {
            ImageView view = new ImageView(F());
            int drawable = animalImageIds[i];
            ScreenUtils.setBackgroundFitHeight(res, view, drawable);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            final int height = lp.height;
            final int width = lp.width;
            float y;
            int flip;
            final Point point = startPoints[i];
            final PointF point2 = targetPoints[i];
            // Converts the level's point in place: double it, then subtract half the start point
            // truncated to int; target (100, 50) with start (30, 21) becomes (185, 90).
            point2.x *= 2.0f;
            point2.y *= 2.0f;
            point2.x -= (int) (point.x / 2.0f);
            point2.y -= (int) (point.y / 2.0f);
            flip = ScreenUtils.scaleHeightCeil(point2.y);
            y = flip;
            int x0 = ScreenUtils.scaleWidthCeil(point2.x);
            // A zero or negative x is left unscaled.
            if (x0 > 0) {
                x0 = (int) (x0 * scale - diff - adj + 0.5f);
            }
            view.setX(x0);
            view.setY(y);
            animalViews.add(view);
            view.setAlpha(0.0f);
            // The drop rectangle uses the outline's fitted width and height at its final position.
            Rect rect = new Rect(x0, (int) y, x0 + width, height + (int) y);
            DropTarget targetZone = new DropTarget(this, i, rect, topLimit);
            dragController.addDropTarget(targetZone);
        }
        // Intro only: 500 ms after setup, the first visibleAnimalLimit pieces are dropped onto the
        // target with the same index by calling onDrop directly, 70 ms apart from 500 ms.
        // dragItems is filled by createDragItems after this method returns and before these
        // runnables run.
        if (introEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> fragments = dragController.getDropTargets();
                    int limit = visibleAnimalLimit == -1 ? dragItems.size() : visibleAnimalLimit;
                    int delay = 500;
                    for (int i = 0; i < limit; i++) {
                        final DragItem item = dragItems.get(i);
                        final int index = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DropTarget targetZone2 = fragments.get(index);
                                onDrop(item, targetZone2);
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Starts the road phase at starting gas: the hills scroll, and the base animal animates and
     * becomes touchable.
     */
    private void startNewRound() {
        resetGas();
        hillsLayer.setRunning(true);
        baseAnimal.animationView.setShouldAnimate(true);
        touchController.setViewTouchable(baseAnimal, true);
    }

    /**
     * Dark panel at the top right that holds the pieces. Its height is a scaled 287, its width is
     * derived from that height with the 287 and 272 ratio, and its left margin pushes it against
     * the right edge; its rectangle later becomes the drag source bounds.
     */
    private void createSidePanel() {
        sidePanel = new ImageView(F());
        int drawable = R.drawable.button_background_dark;
        ScreenUtils.setBackgroundResource(getResources(), sidePanel, drawable);
        int height = ScreenUtils.scaleHeight(287);
        int width = ScreenUtils.scaleRatioCeil(height, 287.0f, 272.0f);
        int removeSpace = ScreenUtils.scaleWidth(287);

        labelOffset = (width - removeSpace) / 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        lp.setMargins(ScreenUtils.screenWidth - width, 0, 0, 0);
        sidePanel.setLayoutParams(lp);
        dragLayer.addView(sidePanel);
    }

    /**
     * Creates one hidden, non-draggable DragItem per piece. Each view is sized from puzzleSizes
     * (the outline size), placed at the level's small position, centred within scaleWidth of that
     * size and shifted left by labelOffset. Its drag scale is how much larger the piece image is
     * than that layout size, but at least 1.
     */
    private void createDragItems() {
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // building a bitmap.
        final BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        // Needs dragController to exist already; onCreateView creates it before calling this.
        dragLayer.setDragController(dragController);

        Resources res = getResources();

        final PointF[] relative = level.getSmallPositions();
        int index = 0;
        for (final int puzzleId : puzzleIds) {
            FrameLayout view = new GameImageViewInterpolated(F());
            ScreenUtils.setViewBackground(view, ScreenUtils.loadCachedDrawable(res, puzzleId));
            BitmapFactory.decodeResource(getResources(), puzzleId, info);
            int sh = ScreenUtils.scaleHeight(info.outHeight);
            int x = ScreenUtils.scaleWidth(info.outWidth);
            Point point = puzzleSizes[index];
            int rewY = ScreenUtils.scaleHeight(point.y);
            int bigScaledWidth = ScreenUtils.scaleRatioCeil((float) rewY, point.y, point.x);
            int dw = ScreenUtils.scaleWidth(point.x);
            PointF rel = relative[index];
            int left = labelOffset;
            int topY = ScreenUtils.scaleHeightCeil(rel.y);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bigScaledWidth, rewY, Gravity.START | Gravity.TOP);
            lp.setMargins(ScreenUtils.scaleWidthCeil(rel.x) + ((dw - bigScaledWidth) / 2) - left, topY, 0, 0);
            view.setLayoutParams(lp);
            dragLayer.addView(view);
            view.setAlpha(0.0f);
            DragItem dparent = new DragItem(view, this, index);
            dparent.setDraggable(false);
            // Example: a natural width of 240 over a layout width of 200 gives 1.2, and a natural
            // height of 150 over 150 gives 1.0. Wide screens take the smaller value, 1.0; others
            // take the larger, 1.2.
            final float scaleX = (float) x / bigScaledWidth;
            final float scaleY = sh / (float) rewY;
            float scaleX2 = scaleX > 1.0f ? scaleX : 1.0f;
            float scaleY2 = scaleY > 1.0f ? scaleY : 1.0f;
            float finalScale = ScreenUtils.wideScreen ? Math.min(scaleY2, scaleX2) : Math.max(scaleY2, scaleX2);
            dparent.setDragScale(finalScale, finalScale);
            dragController.addDragItem(dparent);
            dragItems.add(dparent);
            index++;
        }
        // Reveals step 0 at once; later steps follow each drop.
        showNextDragItem();
    }

    /**
     * Back button scaled by 1.2 and nudged up and left by a few percent of its width. The
     * TOUCH_PADDING tag pads its touch area by 15% of its size, so a 100 by 80 button gets 15 and
     * 12 px extra.
     */
    private void createExitButton() {
        puzzlesMenuButton = new ImageView(F());
        ScreenUtils.setBackgroundScaled(getResources(), puzzlesMenuButton, level.getBackButtonRes(), 1.2f);
        int bigHeight = puzzlesMenuButton.getLayoutParams().height;
        int bigWidth = puzzlesMenuButton.getLayoutParams().width;
        puzzlesMenuButton.setX(-bigWidth * 0.04f);
        puzzlesMenuButton.setY(-bigWidth * 0.045f);
        // A fully transparent colour filter leaves the image unchanged until a tap replaces it
        // with the darker one.
        puzzlesMenuButton.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
        puzzlesMenuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View view) {
                puzzlesMenuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                sounds.play(GameFragment.this.F(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        int widthIncrease = (int) (bigWidth * 1.15f) - bigWidth;
        int heightIncrease = (int) (bigHeight * 1.15f) - bigHeight;
        puzzlesMenuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, widthIncrease, heightIncrease));
        touchController.addView(puzzlesMenuButton, true);
        dragLayer.addView(puzzlesMenuButton);
    }

    /**
     * Starts or halts scrolling only: the hills, active obstacles and shown barns. Button
     * touchability is not changed here; the HorseState checks do the gating.
     */
    private void setButtonsEnabled(boolean enable) {
        if (hillsLayer != null) {
            hillsLayer.setRunning(enable);
        }
        if (stateTracker.obstacleSpawner!=null) {
            stateTracker.obstacleSpawner.setObstaclesTranslate(enable);
        }
        if (stateTracker.barnSpawner!=null) {
            stateTracker.barnSpawner.setBarnsTranslate(enable);
        }
    }

    /**
     * Invisible until slideSceneUp fades it in. Taps before then reach onButtonTapped but stop at
     * the running check.
     */
    private void createBarkButton(ImageView button) {
        barkButton = button;
        ScreenUtils.setBackgroundResource(getResources(), barkButton, R.drawable.horse_button_bark);
        barkButton.setAlpha(0.0f);
        barkButton.setOnTouchListener(new TintTouchListener(true) {
            @Override
            public void onPressEnd(View view) {
                stateTracker.onButtonTapped(barkButton);
            }
        });
        touchController.addView(barkButton, true);
        roadLayer.addView(barkButton);
    }

    /**
     * Replaces the template from createButtonRow with a two-drawable toggle of the same size and
     * place; the template itself is never added to a layer. checkBarnFull toggles it, and the
     * full-barn reset calls showFirst.
     */
    private void createBarnButton(ImageView button) {
        barnButton = new ToggleImageView(F());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        barnButton.setLayoutParams(new FrameLayout.LayoutParams(
                lp.width, lp.height, lp.gravity
        ));
        barnButton.setX(button.getX());
        barnButton.setY(button.getY());
        barnButton.setDrawables(R.drawable.horse_button_animals, R.drawable.horse_button_barn);
        barnButton.setAlpha(0.0f);
        barnButton.setOnTouchListener(new TintTouchListener(true) {
            @Override
            public void onPressEnd(View view) {
                stateTracker.onButtonTapped(barnButton);
            }
        });
        touchController.addView(barnButton, true);
        roadLayer.addView(barnButton);
    }

    /**
     * Lays out count square buttons of side w in a row, starting at startX with spacer between
     * them, centred vertically in the road; a 300 px road and 200 px buttons give y = 50.
     * roadLayer must exist, and the views are returned without being added to any layer.
     */
    private ImageView[] createButtonRow(int count, int w, int startX, int spacer) {
        int idx;
        ImageView[] ivs;
        ImageView iv;
        ivs = new ImageView[count];
        final float ty = (roadLayer.getLayoutParams().height - w) / 2.0f;
        idx = 0;
        for (int i = 0; i < count; i++) {
            iv = new ImageView(F());
            iv.setLayoutParams(new FrameLayout.LayoutParams(
                    w, w, Gravity.START | Gravity.TOP
            ));
            iv.setX(startX);
            iv.setY(ty);
            startX += w + spacer;
            ivs[idx++] = iv;
        }
        return ivs;
    }

    /**
     * A press releases gas once and queues gasTickRunnable 360 ms later. Holding for 250 ms sets
     * ready, so the queued tick releases gas again and queues the next one. Release or cancel
     * clears ready and removes the queued tick, so a tap shorter than 250 ms gives exactly one
     * burst.
     */
    private void createSpeedButton(ImageView button) {
        speedButton = button;
        ScreenUtils.setBackgroundResource(getResources(), speedButton, R.drawable.horse_button_speed);
        speedButton.setAlpha(0.0f);
        final PressTouchListener listener = new PressTouchListener(true) {
            @Override
            public void onRelease() {
                stateTracker.setGasEnabled(false);
            }

            @Override
            public void onHoldTimeout() {
                if (stateTracker.isRunning() && stateTracker.canTap(speedButton)) {
                    stateTracker.setGasEnabled(true);
                }
            }

            @Override
            public void onPress() {
                if (stateTracker.isRunning() && stateTracker.canTap(speedButton)) {
                    releaseGas();
                }
            }

            @Override
            public void onCancel() {
                stateTracker.setGasEnabled(false);
            }
        };
        listener.setPressDuration(250);
        speedButton.setOnTouchListener(listener);
        touchController.addView(speedButton, true);
        roadLayer.addView(speedButton);
    }

    /**
     * Three hill images on a looping carousel, starting at START_GAS_PX. They sit so that 3% of
     * their height overlaps the top of the road and are inserted into dragLayer before the road;
     * sceneManager and roadLayer must already exist.
     */
    private void createHills() {
        final int[] ids = new int[]{R.drawable.horse_layer0_hills_0, R.drawable.horse_layer0_hills_1, R.drawable.horse_layer0_hills_2};
        final BitmapFactory.Options info = ScreenUtils.decodeBounds(getResources(), R.drawable.horse_layer0_hills_0);
        final int sh = ScreenUtils.scaleHeight(info.outHeight);
        final int scaledWidth = ScreenUtils.scaleRatioCeil((float) sh, info.outHeight, info.outWidth);
        hillsLayer = new LoopingCarousel(F());
        hillsLayer.setup(F(), ids, START_GAS_PX, 0, scaledWidth, sh);
        float ty = roadLayer.getY() - sh * 0.97f;
        hillsLayer.setY(ty);
        sceneManager.onEnd(hillsLayer);
        ScreenUtils.addViewBefore(hillsLayer, roadLayer, dragLayer);
    }

    private void createObstacleButton(ImageView button) {
        obstacleButton = button;
        ScreenUtils.setBackgroundResource(getResources(), obstacleButton, R.drawable.horse_button_obstacle);
        obstacleButton.setAlpha(0.0f);
        obstacleButton.setOnTouchListener(new TintTouchListener(true) {
            @Override
            public void onPressEnd(View view) {
                stateTracker.onButtonTapped(obstacleButton);
            }
        });
        touchController.addView(obstacleButton, true);
        roadLayer.addView(obstacleButton);
    }

    /**
     * Plays the sound for the animal's type, then the bark animation.
     */
    private void feedAnimal(AnimalView2 animalView2) {
        playAnimalSound(animalView2);
        animalView2.startBark();
    }

    /**
     * Each animal sounds 200 ms after the previous one, starting at 200 ms; with three animals
     * that is 200, 400 and 600 ms, and the 600 ms run removes BARK. Animals are captured at call
     * time, so later changes to the list do not change who sounds.
     */
    private void barkAll() {
        final int animalCount = animals.size();
        int delay = 200;
        for (int i = 0; i < animalCount; i++) {
            final AnimalView2 pet = animals.get(i);
            final int index = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.z() != null) {
                        feedAnimal(pet);
                        if (index == animalCount - 1) {
                            stateTracker.removeState(HorseState.BARK);
                        }
                    }
                }
            }, delay);
            delay += 200;
        }
    }

    /**
     * Assigned in onCreateView. It repeats releaseGas only while z() is non-null, ready is set,
     * the tracker is running and the speed button's states allow it.
     */
    private Runnable gasTickRunnable;

    /**
     * Each call speeds the neigh clip by 0.05 up to 1.5 and plays the gas sound. While gasPosition
     * is below scaleByWidth(44) it also adds 8 units of gas, recomputes the pixel speed, pushes it
     * out and steps every animal's frames; ignoring scaling, gas runs 4, 12, 20, 28, 36, 44 and
     * stops after five bursts. neighSound must exist, and slideSceneUp creates it in the same step
     * that sets running.
     */
    private void releaseGas() {
        float x = neighSound.rate;
        if (x < 1.5f) {
            neighSound.setRate(x + 0.05f);
        }
        sounds.playWithVolume(F(), R.raw.a008910410_animal_horse_gas2, 0.3f);
        float maxGas = ScreenUtils.scaleByWidth(44.0f);
        if (gasPosition < maxGas) {
            Log.d("horse", "doGas: yes "+gasPosition);
            gasAmount += ScreenUtils.scaleText(8.0f);
            gasPosition = ScreenUtils.scaleByWidth(gasAmount);
            applyGasLevel();
            for (AnimalView2 animal : animals) {
                animal.cycleFrames();
            }
        }
        // A tick is always queued, but it only releases gas if ready is still set when it fires.
        handler.postDelayed(gasTickRunnable, 360);
    }

    /**
     * Starts the road phase after the last drop. The horse picture is built from the seventh
     * placed view, the invisible base animal is created and the big star effect is attached to the
     * horse. 50 ms later the placed pieces are hidden, and 200 ms later the puzzle views, side
     * panel and their touch entries are cleared and the exit button becomes touchable; the star
     * effect itself reveals the base animal and starts the round.
     */
    private void startAnimalSequence() {
        animals = new ArrayList<>();
        createHorseView();
        createBaseAnimal();
        createBigStarEffect();
        sounds.play(F(), R.raw.magic_wand);
        sounds.playDelayedWithVolume(F(), R.raw.applauds_normal_short, 200, null, 0.5f);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameFragment.this.z() != null) {
                    hidePlacedViews();
                }
            }
        }, 50);
        resetGas();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameFragment.this.z() != null) {
                    removeDroppedViews();
                    clearPlacedAnimals();
                    removeDragItemViews();
                    removeSidePanel();
                    setExitButtonVisible(true);
                }
            }
        }, 200);
    }

    /**
     * The count of existing animals of this type is read before the new one is appended, so
     * getNewAnimalCenterX then sees a herd size that includes it. The animal stands on the road
     * and gets the jump listener, the walk switch, sparkles and tap handling, and the herd's touch
     * order is rebuilt.
     */
    private AnimalView2 spawnAnimal(int animalType) {
        AnimalView2 animal = AnimalView2.create(animalType, countAnimalsOfType(animalType), F());
        animals.add(animal);
        float centerX = getNewAnimalCenterX();
        animal.setY(roadLayer.getY() - animal.getLayoutParams().height);
        animal.setX(centerX - animal.getLayoutParams().width / 2.0f);
        dragLayer.addView(animal);
        sceneManager.onEnd(animal);
        animal.drawAnimation(sceneManager);
        animal.animationView.setShouldAnimate(true);
        animal.addListener(animalListener);
        attachAnimalListener(animal);
        addMagicStars(animal);
        setupAnimalTouch(animal);
        sounds.playWithVolume(F(), R.raw.magic_wand, 0.8f);
        updateAnimalZOrder();
        return animal;
    }

    /**
     * Picks a horizontal spot from the herd size (base and new animal included), relative to the
     * base animal's centre; for the first extra animal (size 2) the centre lies a scaled 160 left
     * of the base. Size 3 nudges animal 1 right by a scaled 30, size 5 moves animal 3 to the base
     * animal's child index, and size 8 moves the base animal just after animal len-3. Sizes above
     * 15 use the base centre unchanged.
     */
    private float getNewAnimalCenterX() {
        int len = animals.size();
        int nr = len;
        Log.d("horse", "getCenterXForAnimal: nr Of an "+nr);
        float centerX =  baseAnimal.getX() + baseAnimal.getWidth() / 2.0f;
        int off;
        AnimalView2 moveAni;
        switch (nr) {
        case 2:
            off = 160;
            break;
        case 3:
            off = 240;
            float out = ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
            centerX -= out;
            moveAni = animals.get(1);
            moveAni.setX(moveAni.getX() + ScreenUtils.scaleText(ScreenUtils.scaleWidth(30)));
            return centerX;
        case 4:
            off = 200;
            return centerX + ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
        case 5:
            off = 40;
            centerX -= ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
            moveAni = animals.get(3);
            moveViewToGroup(this.dragLayer, this.dragLayer, moveAni, this.dragLayer.indexOfChild(baseAnimal));
            return centerX;
        case 6:
            off = 120;
            return centerX + ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
        case 7:
            off = 190;
            break;
        case 8:
            off = 240;
            centerX -= ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
            moveViewToGroup(dragLayer, dragLayer, baseAnimal, dragLayer.indexOfChild(animals.get(len - 3)) + 1);
            return centerX;
        case 9:
            off = 20;
            break;
        case 10:
            off = 300;
            break;
        case 11:
            off = 400;
            break;
        case 12:
            off = 480;
            break;
        case 13:
            off = 10;
            break;
        case 14:
            off = 70;
            break;
        case 15:
            off = 100;
            break;
        default:
            return centerX;
        }
        centerX -= ScreenUtils.scaleText(ScreenUtils.scaleWidth(off));
        return centerX;
    }

    /**
     * Values come from a ShuffledCycle2 over 3, created on first use. Obstacle.show maps 0 and 1
     * to their drawables and any other value to the third.
     */
    private int nextObstacleType() {
        if (obstacleRandom == null) {
            obstacleRandom = new ShuffledCycle2(3, false);
        }
        return obstacleRandom.next();
    }

    /**
     * Only the first call can navigate, even if the activity lookup returns null.
     */
    private void openPuzzlesMenu() {
        if (exitRequested.compareAndSet(false, true)) {
            ParentActivity activity = getParentActivity();
            if (activity != null) {
                activity.showScreen(Screen.PUZZLES_MENU, 0);
            }
        }
    }

    /**
     * Added to the animal's inner animation view: an event with ev 1 and kind ANIMATION switches
     * the animal back to walking, posted to the handler. Used for the base animal and for every
     * spawned one.
     */
    private void attachAnimalListener(final AnimalView2 animal) {
        GameListenerAdapter listener = new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor a) {

            }

            @Override
            public void onEvent(FrameVisitor a, final int ev, final GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(a, ev, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.z() != null && ev == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                            animal.startWalk();
                        }
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor a) {

            }
        };
        animal.animationView.addListener(listener);
    }

    /**
     * The horse picture is placed from the seventh placed view: up by 9% of its own height and
     * left by 43.5% of its own width.
     */
    private void createHorseView() {
        horseView = new GameImageViewInterpolated(F());
        ScreenUtils.setBackgroundFitHeight(getResources(), horseView, R.drawable.horse);
        View lastView = placedViews.get(6);
        horseView.setY(
                lastView.getY() - horseView.getLayoutParams().height * 0.09f);
        horseView.setX(
                lastView.getX() - horseView.getLayoutParams().width * 0.435f);
        dragLayer.addView(horseView);
    }

    /**
     * Type 0 with count 0. It stays hidden (alpha 0) until the star effect reaches frame 3, and
     * stands centred on screen on the road.
     */
    private void createBaseAnimal() {
        baseAnimal = AnimalView2.create(0, 0, F());
        attachAnimalListener(baseAnimal);
        baseAnimal.setY(roadLayer.getY() - baseAnimal.getLayoutParams().height);
        baseAnimal.setX(ScreenUtils.screenWidth / 2.0f - baseAnimal.getLayoutParams().width / 2.0f);
        setupAnimalTouch(baseAnimal);
        baseAnimal.addListener(animalListener);
        baseAnimal.setAlpha(0.0f);
        sceneManager.onEnd(baseAnimal);
        baseAnimal.drawAnimation(sceneManager);
        dragLayer.addView(baseAnimal);
        animals.add(baseAnimal);
    }

    /**
     * SoundPool only for the two puzzle-phase clicks. soundIds maps each raw id to the pool's
     * sample id, and the set drops duplicates if the list repeats an id.
     */
    private void loadSounds() {
        int[] puzzleSoundIds = new int[] {
                R.raw.buttonclick,
                R.raw.pickup_1 };

        Set<Integer> soundSet = new HashSet<>();
        for (int id : puzzleSoundIds) {
            soundSet.add(id);
        }
        soundIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);
        for (final int soundId : soundSet) {
            soundIds.put(soundId, soundPool.load(F(), soundId, 1));
        }
    }

    /**
     * Skips the base animal at index 0 and restarts animation and sound only for indexes 1 to 3,
     * the first three animals put into the barn.
     */
    private void activateFirstAnimals() {
        for (int i = 1; i < animals.size(); i++) {
            AnimalView2 next = animals.get(i);
            if (i<4) {
                next.animationView.setShouldAnimate(true);
                playAnimalSound(next);
            }
        }
    }

    /**
     * Each extra animal (type not 0) slides so its centre meets the barn's centre, 500 ms each,
     * starting 400 ms in and 500 ms apart. A barn at x 600 that is 400 wide and a 100 px animal
     * give a target x of 750. ButtonAnimatorListener receives this fragment and the animal.
     */
    private void moveAnimalsToBarn() {
        final BigBarn barn = stateTracker.barnSpawner.bigBarn;
        float x0 = barn.getX() + barn.getWidth() / 2.0f;
        int delay = 400;
        for (AnimalView2 animalView2 : animals) {
            if (animalView2.animalType != 0) {
                animalView2.animate().x(x0 - animalView2.getWidth() / 2.0f).setDuration(500).setStartDelay(delay)
                        .setListener(new ButtonAnimatorListener(this, animalView2));
                delay += 500;
            }
        }
    }

    /**
     * Reparents the animal into the barn at child index 0, so it draws beneath the door overlay
     * added earlier, shrinks it to 85%, stands it at the bottom centre and sets its update counter
     * to 90. addAnimalToBarn halves it again, so a 200 px animal ends at 85 px, with int sizes
     * truncating at each step.
     */
    final void moveAnimalToBarn(AnimalView2 animalView2) {
        final BigBarn barn = stateTracker.barnSpawner.bigBarn;
        dragLayer.removeView(animalView2);
        barn.addView(animalView2, 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) animalView2.getLayoutParams();
        lp.width *= 0.85f;
        lp.height *= 0.85f;
        animalView2.setLayoutParams(lp);
        animalView2.setX(barn.getWidth() / 2.0f - lp.width / 2.0f);
        animalView2.setY(barn.getHeight() - lp.height);
        animalView2.updateCounter.set(90);

        addAnimalToBarn(animalView2, barn);
    }

    /**
     * The slot cycles 0, 1, 2, 3 by arrival order, and positioning uses the slot's count before it
     * is increased. The sixth animal (barn count 5) goes to slot 1 with count 1, which places it
     * 7% of the barn width to the right.
     */
    private void addAnimalToBarn(AnimalView2 animalView2, final BigBarn barn) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) animalView2.getLayoutParams();
        lp.width *= 0.5f;
        lp.height *= 0.5f;
        animalView2.setLayoutParams(lp);
        animalView2.animationView.setShouldAnimate(false);

        int pos = barn.getAnimalCount() % 4;
        positionAnimalInBarn(animalView2, barn, pos);
        barn.incrementSlot(pos);
        barn.addAnimal(animalView2);
        // The barn closes only when its count equals barnCapacity exactly. 400 ms later the first
        // three animals put in animate, the door closes, gas resets, scrolling resumes, the neigh
        // clip is heard again, the herd shrinks to the base animal, BARN_OPEN becomes BARN_LEAVING
        // and the barn button shows its first drawable.
        if (barn.getAnimalCount() == this.barnCapacity) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.z() != null) {
                        activateFirstAnimals();
                        barn.closeDoor();
                        resetGas();
                        setButtonsEnabled(true);
                        neighSound.setVolume(0.4f);
                        animals.clear();
                        animals.add(baseAnimal);
                        stateTracker.addState(HorseState.BARN_LEAVING);
                        stateTracker.removeState(HorseState.BARN_OPEN);
                        barnButton.showFirst();
                    }
                }
            }, 400);
        }
    }

    /**
     * Large sparkle over the finished horse picture. onLayout watches the model's first frame and
     * acts once when it changes to 3: it hides the picture, moves the sparkle onto the base animal
     * at 0.6 scale and, if the base animal has a model, shows it, slides the scene up and starts
     * the round. The model's event then hides and removes the sparkle and, one post later,
     * releases the horse picture.
     */
    private void createBigStarEffect() {
        final GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
        ScreenUtils.applyScaledLayout(getResources(), stars, R.drawable.bigger_magic_stars_0, 0.75f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stars.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        stars.setLayoutParams(lp);
        final AnimationModel model = new AnimationModel();
        model.setFrameIds(R.drawable.bigger_magic_stars_0, R.drawable.bigger_magic_stars_1,
                R.drawable.bigger_magic_stars_2, R.drawable.bigger_magic_stars_3,
                R.drawable.bigger_magic_stars_3, R.drawable.bigger_magic_stars_0,
                R.drawable.bigger_magic_stars_0
        );
        model.setComplete(true);
        model.setFrameOrder(AnimationModel.buildIdentityOrder(model.getFrameIds()));
        model.setFrameTicks(9);
        stars.addListener(new GameListenerAdapter() {

            // Starts at -1 so the first frame observed always counts as a change.
            int lastFrame = -1;

            @Override
            public void onLayout(FrameVisitor a) {
                final AnimationModel current = ((GameImageViewInterpolated) a).getCurrentModel();
                if (current != null) {
                    final int c = current.getFirstFrame();
                    if (lastFrame != c) {
                        if (c == 3) {
                            horseView.setAlpha(0.0f);
                            horseView.removeView(stars);
                            baseAnimal.addView(stars);
                            stars.setScaleX(0.6f);
                            stars.setScaleY(0.6f);
                            stars.setY(baseAnimal.getHeight() * 0.35f);
                            stars.setX(-baseAnimal.getWidth() * 0.1f);
                            if (baseAnimal.getCurrentModel() != null) {
                                baseAnimal.setAlpha(1.0f);
                                slideSceneUp();
                                startNewRound();
                            }
                        }
                        lastFrame = c;
                    }
                }
            }

            @Override
            public void onEvent(FrameVisitor a, int ev, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(a, ev, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.z() != null) {
                            stars.setAlpha(0.0f);
                            baseAnimal.removeView(stars);
                            sceneManager.onBegin(stars);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (GameFragment.this.z() != null) {
                                        removeHorseView();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor a) {

            }
        });
        stars.setModels(model);
        stars.loadResourcesFrom(F());
        sceneManager.onEnd(stars);
        // Clipping is turned off so the sparkle can extend past the horse picture.
        horseView.setClipChildren(false);
        horseView.addView(stars);
    }

    /**
     * offsetY is how far the road's bottom lies below the screen. The road, hills and base animal
     * are raised by it while the four buttons fade in, over 500 ms with a linear interpolator. The
     * ObjectAnimators target translationY computed from getY, which gives the new position when
     * the layout top is 0; with road y 652, height 400 and screen height 800, offsetY is 252 and
     * the road ends at 400.
     */
    private void slideSceneUp() {
        AnimatorSet animatorSet = new AnimatorSet();
        float offsetY = roadLayer.getY() + roadLayer.getHeight() - ScreenUtils.screenHeight;
        Log.d("horse", "moveRoadAndTheRestUp: offsety " + (roadLayer.getY() + roadLayer.getHeight()) + ", scrh " + ScreenUtils.screenHeight + ", oofset y " + offsetY);
        ObjectAnimator roadAnim = ObjectAnimator.ofFloat(roadLayer, "translationY", roadLayer.getY() - offsetY);
        ObjectAnimator hillsAnim = ObjectAnimator.ofFloat(hillsLayer, "translationY", hillsLayer.getY() - offsetY);
        ObjectAnimator horseAnim = ObjectAnimator.ofFloat(baseAnimal, "translationY", baseAnimal.getY() - offsetY);
        ObjectAnimator gasPedalAnim = ObjectAnimator.ofFloat(speedButton, "alpha", 1.0f);
        ObjectAnimator barnButtonAnim = ObjectAnimator.ofFloat(barnButton, "alpha", 1.0f);
        ObjectAnimator barkButtonAnim = ObjectAnimator.ofFloat(barkButton, "alpha", 1.0f);
        ObjectAnimator obstacleButtonAnim = ObjectAnimator.ofFloat(obstacleButton, "alpha", 1.0f);
        animatorSet.play(hillsAnim);
        animatorSet.play(roadAnim);
        animatorSet.play(horseAnim);
        animatorSet.play(gasPedalAnim);
        animatorSet.play(barnButtonAnim);
        animatorSet.play(barkButtonAnim);
        animatorSet.play(obstacleButtonAnim);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(500);
        // running becomes true only after the slide, in the same step that creates the neigh clip
        // and starts the music, so gas and the buttons cannot act earlier.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.z() != null) {
                            stateTracker.setRunning(true);
                            sounds.playWithVolume(GameFragment.this.F(), R.raw.a032123092_horse_snort_comb_new, 0.5f);
                            neighSound = new SoundClip(GameFragment.this.F(), R.raw.a008910410_horse_wav);
                            neighSound.setRate(0.9f);
                            neighSound.setVolume(0.4f);
                            neighSound.start();
                            soundLooper.handleSoundCommand(3);
                        }
                    }
                });
            }
        });
        animatorSet.start();
    }

    /**
     * A negative index, which indexOfChild returns for a missing child, appends the view at the
     * end instead.
     */
    private static void moveViewToGroup(ViewGroup sourceGroup, ViewGroup targetGroup, View viewToMove, int index) {
        sourceGroup.removeView(viewToMove);
        if (index >= 0) {
            targetGroup.addView(viewToMove, index);
        } else {
            targetGroup.addView(viewToMove);
        }
    }

    /**
     * Counts by animalType in the current herd, base animal included; for type 0 that means the
     * base animal is counted too.
     */
    private int countAnimalsOfType(int animalType) {
        int cnt = 0;
        for (AnimalView2 animal : animals) {
            if (animal.animalType == animalType) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Removes every drop outline and releases its background; also called from onDestroyView.
     */
    private synchronized void removeDroppedViews() {
        for (View animal : animalViews) {
            dragLayer.removeView(animal);
            ScreenUtils.recycleBackground(animal);
        }
    }

    /**
     * Releases only the picture's background; the view stays in dragLayer, already hidden by the
     * star effect.
     */
    private synchronized void removeHorseView() {
        if (horseView != null) {
            ScreenUtils.recycleBackground(horseView);
        }
    }

    private void hidePlacedViews() {
        int cnt = placedViews.size();
        for (int i = 0; i < cnt; i++) {
            GameImageViewInterpolated placed = placedViews.get(i);
            placed.setAlpha(0.0f);
        }
    }

    /**
     * Adds a burst only while gasAmount is at most 8 units. From the starting 4, a spawn jumps to
     * 12, and after that spawns add nothing until resetGas.
     */
    private void maybeReleaseGas() {
        float roomForAnimals = ScreenUtils.scaleText(8.0f);
        if (gasAmount <= roomForAnimals) {
            releaseGas();
        }
    }

    private void removeSidePanel() {
        dragLayer.removeView(sidePanel);
        ScreenUtils.recycleBackground(sidePanel);
    }

    /**
     * Releases the background of each piece view still reachable through its DragItem; views whose
     * reference returns null are skipped.
     */
    private synchronized void removeDragItemViews() {
        if (dragItems != null) {
            for (DragItem item : dragItems) {
                View view = (View) item.getViewReference().get();
                if (view != null) {
                    ScreenUtils.recycleBackground(view);
                }
            }
        }
    }

    /**
     * Removes the placed pieces from the layer and the touch dispatcher. In intro mode the drag
     * item views with the same indexes are also unregistered, pairing placedViews[i] with
     * dragItems[i] because the intro drops pieces in index order.
     */
    private void clearPlacedAnimals() {
        GameImageViewInterpolated placedView;
        int nr = placedViews.size();
        for (int i = 0; i < nr; i++) {
            placedView = placedViews.get(i);
            dragLayer.removeView(placedView);
            ScreenUtils.recycleBackground(placedView);
            touchController.removeView(placedView);
            if (introEnabled) {
                View item = (View) dragItems.get(i).getViewReference().get();
                touchController.removeView(item);
            }
        }
    }

    /**
     * Does nothing when no picker is showing. It nulls the layer so the next small barn builds a
     * fresh picker.
     */
    private synchronized void removePickerLayer() {
        if (animalPickerLayer != null) {
            dragLayer.removeView(animalPickerLayer);
            ScreenUtils.recycleBackground(animalPickerLayer);
            animalPickerLayer = null;
            if (pickerButtons != null) {
                for (View v : pickerButtons) {
                    touchController.removeView(v);
                    ScreenUtils.recycleBackground(v);
                }
                pickerButtons.clear();
                pickerButtons = null;
            }
        }
    }

    /**
     * Fires once the extras reach barnCapacity: with 12, adding the twelfth extra (herd size 13)
     * toggles the button to its other drawable.
     */
    private void checkBarnFull() {
        // one animal = baseAnimal
        if (animals.size() - 1 > this.barnCapacity - 1) {
            barnButton.toggle();
        }
    }

    /**
     * Type 0 (the base animal) and any unknown type fall back to the horse sound; the cow button
     * maps to 5, which plays the cow clip.
     */
    private void playAnimalSound(AnimalView2 animalView2) {
        switch (animalView2.animalType) {
            case 1:
                sounds.play(F(), R.raw.pig_new);
                break;
            case 2:
                sounds.play(F(), R.raw.dog_bark);
                break;
            case 3:
                sounds.play(F(), R.raw.cat3);
                break;
            case 4:
                sounds.play(F(), R.raw.rooster3);
                break;
            case 5:
                sounds.play(F(), R.raw.a008734975_cow);
                break;
            case 6:
                sounds.play(F(), R.raw.goat1);
                break;
            default:
                sounds.play(F(), R.raw.a008700295_horse);
                break;
        }
    }

    /**
     * Builds a full-screen overlay of animal buttons over an open small barn and halts scrolling.
     * Each button is tagged with its drawable id, which typeFor turns into an animal type. On a
     * 1000 px screen that is not wide, margin and spacing are 5, buttons are 327 wide with a step
     * of 332, so the columns start at 5, 337 and 669.
     */
    private void showAnimalPicker(final SmallBarn barn) {
        if (animalPickerLayer == null) {
            animalPickerLayer = new FrameLayout(F());
            animalPickerLayer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.START | Gravity.TOP));
            Resources res = getResources();
            final int bg = R.drawable.iphone5_horse_button_background;
            ScreenUtils.setBackgroundResource(res, animalPickerLayer, bg);

            final int id = R.drawable.horse_button_dog;

            // 6 buttons, 2 rows of 3
            int margin = (int) (ScreenUtils.screenWidth * 0.005);
            int spacing = (int) (ScreenUtils.screenWidth * 0.005);
            int buttonWidth;
            int topLeftOffset;
            if (ScreenUtils.wideScreen) {
                // Wide screens divide the space by 3.5 for three buttons; on a 1000 px screen that
                // gives 280 px buttons and a left offset of (1000 - 840) / 2 = 80.
                buttonWidth = (int) ((ScreenUtils.screenWidth - margin * 2 - spacing * 2) / 3.5f+0.5f);
                topLeftOffset = (int)((ScreenUtils.screenWidth - (margin * 2 - spacing * 2 + 3 * buttonWidth)) / 2.0f+0.5f);
            } else {
                buttonWidth = (int) ((ScreenUtils.screenWidth - margin * 2 - spacing * 2) / 3.0f+0.5f);
                topLeftOffset = spacing;
            }
            int buttonHeight = ScreenUtils.calcHeightFromWidth(getResources(), buttonWidth, id);
            final int remainingSpace = ScreenUtils.screenHeight - buttonHeight * 2;
            final int gap = (int) (0.1f*margin+0.5f);
            // The two rows are centred vertically with a small gap between them.
            int topMargin = (int) ((remainingSpace - gap) / 2.0f + 0.5f);
            final int firstRowTopMargin = 0 + topMargin;
            final int step = margin + buttonWidth;

            pickerButtons = new ArrayList<>();
            int marginLeft = topLeftOffset;
            final PressHighlightTouchListener pl = new PressHighlightTouchListener() {
                private int typeFor(int tag) {
                    switch (tag) {
                    case R.drawable.horse_button_pig:
                        return 1;
                    case R.drawable.horse_button_dog:
                        return 2;
                    case R.drawable.horse_button_cat:
                        return 3;
                    case R.drawable.horse_button_hen:
                        return 4;
                    case R.drawable.horse_button_goat:
                        return 6;
                    default:
                        return 5;
                    }
                }

                @Override
                public synchronized void onTapped(View view) {
                    ScreenUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                    int tag = (Integer) view.getTag();
                    int pt = typeFor(tag);
                    final AnimalView2 animalView2 = spawnAnimal(pt);
                    resetGas();
                    barn.stopAndReset();
                    neighSound.setVolume(0.4f);
                    removePickerLayer();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (GameFragment.this.z() != null) {
                                setButtonsEnabled(true);
                                stateTracker.addState(HorseState.BARN_LEAVING);
                                stateTracker.removeState(HorseState.BARN_OPEN);
                                checkBarnFull();
                                touchController.setViewTouchable(animalView2, true);
                            }
                        }
                    }, 700);
                }
            };
            int[] ids = new int[]{R.drawable.horse_button_dog, R.drawable.horse_button_cat, R.drawable.horse_button_hen,
                    R.drawable.horse_button_cow, R.drawable.horse_button_pig, R.drawable.horse_button_goat};
            int idx = 0;
            int marginTop = firstRowTopMargin;
            for (int duration = 0, idsLength = ids.length; duration < idsLength; duration++) {
                int s = ids[duration];
                ImageView button = new ImageView(F());
                pickerButtons.add(button);
                button.setTag(s);
                ScreenUtils.setBackgroundResource(res, button, s);
                // Inserting at index 0 puts each new button first in the overlay's child order.
                animalPickerLayer.addView(button,0);
                // Every third button starts a new row at the left offset, one button height plus
                // the gap lower.
                if (idx > 0 && idx % 3 == 0) {
                    marginTop += buttonHeight + gap;
                    marginLeft = topLeftOffset;
                }
                button.setOnTouchListener(pl);
                touchController.addView(button, true);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.START | Gravity.TOP);
                lp.setMargins(marginLeft, marginTop, 0, 0);
                button.setLayoutParams(lp);
                marginLeft += step;
                idx++;
            }
            dragLayer.addView(animalPickerLayer);
            setButtonsEnabled(false);
        }
    }

    /**
     * Returns the hills, obstacles and barns to starting gas. The neigh clip, once it exists, goes
     * back to speed 0.9, and every animal's frame delay is reset; the null checks cover calls made
     * before slideSceneUp and before the herd exists.
     */
    private void resetGas() {
        gasPosition = START_GAS_PX;
        gasAmount = START_GAS_DP;
        applyGasLevel();
        if (neighSound != null) {
            neighSound.setSpeed(0.9f);
        }
        if (animals != null) {
            for (AnimalView2 animal : animals) {
                if (animal != null) {
                    animal.resetFrameDelay();
                }
            }
        }
    }

    /**
     * Returns the layer set in onCreateView; it is null before that.
     */
    @Override
    public View createView() {
        return dragLayer;
    }

    @Override
    public void onPause() {
        super.onPause();

        // transition the state machine
        lifecycleHelper.transitionTo(AppStateTracker.FocusState.pause);

        // When g0() is true, the layer is clipped to the screen (clip bounds only when
        // isJellyBeanMr2OrLater allows). Every pending runnable on the handler is dropped,
        // including queued gas ticks and delayed state changes, and the scene gets a soft stop.
        // Otherwise the scene is paused and so is the music stream.
        if (g0()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            handler.removeCallbacksAndMessages(null);
            sceneManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, lifecycleHelper);
        } else {
            sceneManager.handleAction(LifecycleEvent.PAUSE, lifecycleHelper);
            soundLooper.handleSoundCommand(1);
        }

        if (neighSound != null)
            neighSound.pause();

        // Pauses every stream of the puzzle-phase pool; onReady resumes them.
        soundPool.autoPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        lifecycleHelper.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onProgress(double percentTTC) {
    }

    @Override
    public void onShow(FrameVisitor a) {

    }

    @Override
    public void onHide(FrameVisitor a) {

    }

    @Override
    public void onDragEnter(DragItem source, DropTarget dropTarget) {
    }

    @Override
    public void onDragExit(DragItem source, DropTarget dest) {
    }

    @Override
    public void onLayout(FrameVisitor a) {

    }

    @Override
    public void onAttached(PurchaseCallback externalSceneManager) {

    }

    @Override
    public void onDetached(PurchaseCallback externalSceneManager) {

    }

    /**
     * Each completion callback advances the tutorial bounce by one tick.
     */
    @Override
    public void onComplete() {
        if (bounceController != null) {
            bounceController.tick();
        }
    }

    @Override
    public void onEvent(FrameVisitor a, int ev, GameImageViewInterpolated.TransformKind kind) {

    }

    @Override
    public void onRemove(FrameVisitor a) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            lifecycleHelper.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            lifecycleHelper.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    /**
     * Ends the tutorial hint, plays the pickup click and grows the piece to its drag scale over
     * 200 ms.
     */
    @Override
    public void onDragStart(DragItem source) {
        View pb = (View) source.getViewReference().get();
        if (pb != null) {
            if (bounceController != null) {
                bounceController.stop();
            }
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            pb.animate().scaleX(source.getDragScaleX()).scaleY(source.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onAttach(FrameVisitor a) {

    }

    /**
     * Undoes onPause: restarts the scene, the pool, the music stream and the neigh clip if it
     * exists.
     */
    @Override
    public void onReady() {
        sceneManager.handleAction(LifecycleEvent.START, lifecycleHelper);

        soundPool.autoResume();
        soundLooper.handleSoundCommand(2);
        if (neighSound != null)
            neighSound.resume();
    }

    @Override
    public void onDetach(FrameVisitor a) {

    }

    /**
     * The target index, not the piece index, picks the sound, the outline and the placed image.
     * The placed view takes the outline's position and the target's size, sits after the outline
     * in dragLayer and replays the sound on tap when the id is positive. The last drop starts the
     * animal sequence on the next handler pass; every other drop reveals the next step.
     */
    @Override
    public void onDrop(DragItem source, DropTarget target) {
        // Stops the piece from being dragged again once it has landed.
        source.setDraggable(false);
        droppedCount++;
        final int soundId = dropSoundIds[target.index];
        View view = animalViews.get(target.index);
        view.setAlpha(0.0f);
        Log.d("horse", "onDrop: index " + target.index);
        GameImageViewInterpolated placed = new GameImageViewInterpolated(F());
        ScreenUtils.setViewBackground(placed, ScreenUtils.loadCachedDrawable(getResources(), animalTypes[target.index]));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.START | Gravity.TOP);
        placed.setX(view.getX());
        placed.setY(view.getY());
        placed.setLayoutParams(lp);
        ScreenUtils.addViewAfter(placed, view, dragLayer);
        if (placedViews == null) {
            placedViews = new ArrayList<>();
        }
        placedViews.add(placed);
        touchController.addViewBefore(placed, puzzlesMenuButton, true);
        if (soundId > 0) {
            sounds.play(F(), soundId);
            placed.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float x, float y) {
                    if (GameFragment.this.z() != null) {
                        sounds.play(GameFragment.this.F(), soundId);
                    }
                }
            });
        }
        if (droppedCount == totalDrops) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.z() != null) {
                        startAnimalSequence();
                    }
                }
            });
        } else {
            showNextDragItem();
        }
    }

    /**
     * Builds everything in dependency order: level data and sounds, background, touch dispatcher,
     * road, then buttons and hills (which read the road), drag controller, side panel, outlines,
     * pieces (which read labelOffset), exit button, drag bounds, and last the runnables and
     * listeners used later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.puzzle_view, group, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
        (sounds = new SoundLoader()).start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameFragment.this.z() != null) {
                    // 520 ms after creation, MediaPlayerHolder.releasePlayer is called if z() is
                    // non-null.
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520);
        gasPosition = START_GAS_PX;
        lifecycleHelper = new AppStateTracker(this);
        nextDropIndex = 0;
        // One PUZZLE_2 session feeds every level array: small ids are the pieces, medium ids the
        // images onDrop places, large ids the outlines, and the groups the reveal order.
        puzzleIds = (level = PuzzleLevelType.PUZZLE_2.createSession()).getSmallIds();
        animalTypes = level.getMediumIds();
        startPoints = level.getMediumPositions();
        animalImageIds = level.getLargeIds();
        targetPoints = level.getPositions();
        dropSoundIds = level.getSoundIds();
        totalDrops = puzzleIds.length;
        droppedCount = 0;
        puzzleSizes = level.getCenters();
        dropOrder = level.getGroups();
        // Listeners created below read stateTracker, so it exists before any of them can fire.
        stateTracker = new StateTracker();
        loadSounds();
        difficulty = 0;
        // createHills and the spawned views call sceneManager.onEnd, so it must be created before
        // them.
        sceneManager = PurchaseFactory.create(this, F());
        applyBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        addRoadLayer();
        createTopButtons();
        createHills();
        DragController controller = dragController = new DragController(F());
        dragLayer.setDragController(controller);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);
        createSidePanel();
        createDropTargets();
        createDragItems();
        createExitButton();
        // The side panel's rectangle, from the layout params set in createSidePanel, becomes the
        // drag source bounds.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sidePanel.getLayoutParams();
        int leftMargin = layoutParams.leftMargin;
        int topMargin = layoutParams.topMargin;
        dragController.setDragSourceBounds(new Rect(leftMargin, topMargin,
                layoutParams.width + leftMargin, layoutParams.height + topMargin));
        exitRequested = new AtomicBoolean(false);
        gasTickRunnable = new Runnable() {
            @Override
            public void run() {
                // Every condition is checked again when the tick fires, so a tick queued before a
                // barn opens does nothing once BARN_OPEN blocks speed.
                if (GameFragment.this.z() != null && stateTracker.ready && stateTracker.isRunning() && stateTracker.canTap(speedButton)) {
                    releaseGas();
                }
            }
        };
        // Reads the tutorial preference once, when it is created.
        bounceController = new HorseBounceController();
        updateMaxAnimals();
        soundLooper = new SoundLooper();
        animalListener = new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor a) {
                // Called for each road animal during layout. A walking animal (88) jumps an active
                // obstacle when its right edge reaches the obstacle's centre and it has not yet
                // jumped that kind: it is lifted onto the obstacle, remembers its ground y and
                // marks the obstacle hit. For an obstacle at x 500 that is 100 wide, a right edge
                // at 550 or more triggers the jump; at most one obstacle is handled per call.
                AnimalView2 animal = (AnimalView2) a;
                if (stateTracker.obstacleSpawner != null) {
                    float right = animal.getX() + animal.getWidth();
                    int state = animal.updateCounter.get();
                    for (Obstacle obstacle : stateTracker.obstacleSpawner.obstacles) {
                        if (obstacle != null && obstacle.isActive2()) {
                            // 88 = walking, 89 = jumping over an obstacle
                            if (state == 88) {
                                if (obstacle.getX() + obstacle.getWidth() / 2.0f - right <= 0.0f && obstacle.kind != animal.jumpTargetId) {
                                    animal.startJump();
                                    animal.groundY = animal.getY();
                                    animal.setY(obstacle.getY() - animal.getHeight());
                                    animal.updateCounter.set(89);
                                    animal.jumpTargetId = obstacle.kind;
                                    obstacle.markHit();
                                    return;
                                }
                            } else if (state == 89 && obstacle.kind == animal.jumpTargetId
                                    && obstacle.getX() + obstacle.getWidth() * 0.3f - animal.getX() <= 0.0f) {
                                // A jumping animal lands once its x is 30% into the obstacle it
                                // jumped (x 530 or more in the example above): it walks again at
                                // its ground y. It then moves in dragLayer's child order to the
                                // index of the walking animal that already cleared the same
                                // obstacle with the highest state below its own, or to the
                                // obstacle's index if there is none.
                                animal.startWalk();
                                animal.setY(animal.groundY);
                                animal.updateCounter.set(88);
                                AnimalView2 behind = null;
                                for (AnimalView2 other : animals) {
                                    if (other != animal && other.jumpTargetId == obstacle.kind && other.updateCounter.get() == 88) {
                                        int otherOrder = other.state;
                                        if (otherOrder < animal.state && (behind == null || behind.state < otherOrder)) {
                                            behind = other;
                                        }
                                    }
                                }
                                if (behind != null) {
                                    moveViewToGroup(dragLayer, dragLayer, animal, dragLayer.indexOfChild(behind));
                                } else {
                                    moveViewToGroup(dragLayer, dragLayer, animal, dragLayer.indexOfChild(obstacle));
                                }
                                sounds.playWithVolume(GameFragment.this.F(), R.raw.chicken_landing, 0.5f);
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor a) {

            }
        };
        return view;
    }

    @Override
    public void onDragEnd(DragItem source) {
    }

    /**
     * Releases the scene, the background bitmaps, the sound pool and clips, and the picker. The
     * button and panel views are checked for null because setup may have stopped part way.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sceneManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, lifecycleHelper);
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        removeHorseView();
        if (neighSound != null) {
            neighSound.release();
            neighSound = null;
        }
        if (puzzlesMenuButton != null) {
            ScreenUtils.recycleBackground(puzzlesMenuButton);
        }
        if (placedViews != null) {
            for (View placed : placedViews) {
                ScreenUtils.recycleBackground(placed);
            }
            placedViews.clear();
        }
        removeDragItemViews();
        removeDroppedViews();
        if (soundPool != null) {
            soundPool.release();
        }
        if (sidePanel != null) {
            ScreenUtils.recycleBackground(sidePanel);
        }
        if (roadLayer != null) {
            ScreenUtils.recycleBackground(roadLayer);
        }
        if (speedButton != null) {
            ScreenUtils.recycleBackground(speedButton);
        }
        if (barkButton != null) {
            ScreenUtils.recycleBackground(barkButton);
        }
        if (barnButton != null) {
            barnButton.recycleDrawables();
        }
        if (obstacleButton != null) {
            ScreenUtils.recycleBackground(obstacleButton);
        }
        sounds.shutdown();
        removePickerLayer();
    }

    /**
     * Tutorial hint that wiggles the first piece while active. After an initial hold, every 12
     * ticks it moves the piece between its start spot and a spot a scaled 10 px down and left,
     * tinting outline 0 while down; after eight such moves it holds again. The model's layer value
     * marks the phase: 3 holding, 1 up, 2 down.
     */
    private class HorseBounceController {

        private float startX = 0;
        private float startY = 0;
        private float bounceHeight = ScreenUtils.scaleHeight(10);
        private float bounceOffsetX = -ScreenUtils.scaleWidth(10);

        private boolean firstTick = true;
        private int cycleCount = 0;
        private int holdCount = 0;
        private int frameTick = 0;

        AtomicBoolean active;

        private HorseBounceController() {

            // Active only when AppPrefs.showTutorial returns true at creation.
            active = new AtomicBoolean(AppPrefs.showTutorial(GameFragment.this.F()));
        }

        /**
         * getAndSet makes only the first stop write the preference and clear the tint.
         */
        synchronized void stop() {
            if (active.getAndSet(false)) {
                AppPrefs.setTutorialDone(GameFragment.this.F(),false);
                View pb = (View) dragItems.get(0).getViewReference().get();
                if (pb != null) {
                    ScreenUtils.resetTint(animalViews.get(0));
                }
            }
        }

        synchronized void tick() {
            if (!active.get()) {
                return;
            }
            if (dragItems.size() > 0) {
                View piece = (View) dragItems.get(0).getViewReference().get();
                if (piece != null) {
                    final GameImageViewInterpolated b = (GameImageViewInterpolated) piece;
                    final AnimationModel am = b.getCurrentModel();
                    // The first tick swaps in a fresh model with layer 3 and bounce off, and
                    // records the piece's position through the handler so the wiggle has a spot to
                    // return to.
                    if (firstTick) {
                        firstTick = false;
                        final AnimationModel clone = new AnimationModel();
                        clone.layer.set(3);
                        b.setModels(clone);
                        clone.setBounce(false);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (GameFragment.this.z() != null) {
                                    startY = b.getY();
                                    startX = b.getX();
                                }
                            }
                        });
                    } else {
                        // Timing: the hold lasts 91 ticks (holdCount 0 to 90). The moves then
                        // happen at frameTick 0, 12 and so on up to 84, and the eighth move
                        // returns the piece to its start; on the next tick both counters clear and
                        // the hold begins again.
                        if (cycleCount == 8) {
                            holdCount = 0;
                            cycleCount = 0;
                            am.layer.set(3);
                        } else {
                            if (am.layer.get() == 3) {
                                if (holdCount == 90) {
                                    am.layer.set(1);
                                    frameTick = 0;
                                    cycleCount = 0;
                                }
                                holdCount++;
                            } else {
                                if (frameTick % 12 == 0) {
                                    if (am.layer.get() == 1) {
                                        am.layer.set(2);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (GameFragment.this.z() != null) {
                                                    ScreenUtils.tintView(animalViews.get(0), 0x55000000);
                                                    b.setX(startX + bounceOffsetX);
                                                    b.setY(startY + bounceHeight);
                                                }
                                            }
                                        });
                                    } else {
                                        am.layer.set(1);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (GameFragment.this.z() != null) {
                                                    ScreenUtils.resetTint(animalViews.get(0));
                                                    b.setX(startX);
                                                    b.setY(startY);
                                                }
                                            }
                                        });
                                    }
                                    cycleCount++;
                                }
                                frameTick++;
                            }
                        }
                    }
                }
            }
        }
    }
}
