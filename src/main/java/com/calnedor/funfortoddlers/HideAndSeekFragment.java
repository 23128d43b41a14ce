package com.calnedor.funfortoddlers;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import androidx.core.view.ViewCompat;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DragItem;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the listener for the drag controller, for AppStateTracker readiness and for animation
 * callbacks. Only onDrop, onDragStart and onReady do real work among these callbacks. The
 * FrameVisitor callbacks here are empty because each animated view gets its own
 * GameListenerAdapter.
 */
public class HideAndSeekFragment extends BaseFragment implements AppStateTracker.ReadyListener,
        DropListener, DragListener, AnimationListener, ModelListener {
    /**
     * Order in which slots get their piece revealed. revealNextSlot reads the entry at
     * nextRevealIndex, and the array length (16) becomes pieceCount, so the jigsaw ends after
     * sixteen drops. Slot indices 11, 13 and 17 never appear, so those drop targets never get a
     * draggable; revealLinkedPiece fills 11 and 17 instead.
     */
    private final int[] sequenceOrder = {0, 1, 2, 3, 4, 18, 5, 6, 7, 8, 9, 10, 12, 14, 15, 16};
    /**
     * Scenery layers of the hide-and-seek scene, built by loadLayerImages. Each CounterView's
     * value holds the horizontal correction computed in loadLayerObject, and placeHidingAnimal
     * adds that correction to the x of any animal hidden behind the layer.
     */
    private CounterView layer0House;
    private CounterView layer1Tree;
    private CounterView layer2Fence0;
    private CounterView layer2House;
    private CounterView layer3Fence0;
    private CounterView layer4House0;
    private CounterView layer4House1;
    private CounterView layer5Tree1;
    private CounterView layer5Tree0;
    private CounterView layer6Fence0;
    private CounterView layer6Tree0;
    private CounterView layer6Tree1;
    private CounterView layer6Tree2;
    private CounterView layer7House0;
    private CounterView layer7House1;
    private CounterView layer7Postbox0;
    private CounterView layer8Chimney0;
    private CounterView layer8Fence0;
    /**
     * Receives each animated view through onEnd (stars also go through onBegin). It is driven by
     * LifecycleEvent actions from onPause, onReady and onDestroyView.
     */
    private PurchaseCallback spriteLoader;
    /**
     * Root of the game: createView returns it and every view is added to it. Its child order is
     * the draw order, which the hiding logic relies on to put scenery over animals.
     */
    private JakeDragLayer dragLayer;
    /**
     * Outline image per drop target, indexed like the DropTarget index. createSlots creates them
     * hidden without attaching them; revealNextSlot attaches and shows them.
     */
    private ArrayList<View> slotViews;
    /**
     * Holds the six animals in the order 3, 5, 4, 2, 1, 0, as set by initAnimalList.
     * createMagicStars and moveAnimalToSlot index into this list. restoreZOrder re-sorts it in
     * place after each hiding pass.
     */
    private ArrayList<AnimalView> animals;
    /**
     * Button placed slightly past the top-left corner that opens the puzzles menu. rebuildScene
     * brings it in front of the scenery and keeps it touchable.
     */
    private ImageView backdropView;
    private DragController dragController;
    /**
     * Never added to the layout. It only serves as the identity that the inactivity timer passes
     * to ClickStateGate.onViewClicked to ask for a hint.
     */
    View helpButton;
    /**
     * Per-piece fit size (from getCenters). createDraggables scales it into each draggable's
     * resting width and height.
     */
    private Point[] slotSizes;
    /**
     * Per-slot centre (from getPositions). createSlots doubles each point in place before scaling
     * it.
     */
    private PointF[] slotCenters;
    /**
     * Per-slot width and height (from getMediumPositions), used to size each drop target and its
     * outline.
     */
    private Point[] cellPoints;
    /**
     * Image shown once a slot is filled, used by onDrop and revealLinkedPiece and indexed by slot.
     */
    private int[] slotResIds;
    private ImageView backgroundView;
    /**
     * Outline image of each empty slot, applied to slotViews in createSlots.
     */
    private int[] slotDrawables;
    /**
     * One draggable is created per entry, in this order, which fixes each DragItem's index.
     */
    private int[] pieceResIds;
    /**
     * Sound per slot index. It plays on drop and on later taps of the placed image, and a value of
     * 0 or below means the slot is silent.
     */
    private int[] pieceSounds;
    /**
     * Equals sequenceOrder.length. onDrop starts the animal stage when placedCount reaches it.
     */
    private int pieceCount;
    private int placedCount;
    /**
     * Level data for PUZZLE_4, the source of every per-slot and per-piece array above.
     */
    private PuzzleLayout puzzleConfig;
    /**
     * Decides which views receive taps outside dragging. Views join it through addView or
     * addViewBefore and are switched on and off with setViewTouchable.
     */
    private GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * Bound to the thread that constructs the fragment. Every timed step of the game is posted
     * here, and onPause can clear all of them at once.
     */
    Handler handler = new Handler();
    /**
     * Draggables indexed by touchableIndex, which follows pieceResIds. revealNextSlot looks one up
     * by slot index, so piece order must line up with slot indices.
     */
    private List<DragItem> slotTouchables;
    private AnimalView animal0View;
    /**
     * For each slot index, lists the slotViews indices to attach and show when that slot's piece
     * is revealed.
     */
    private int[][] revealGroups;
    /**
     * Set to 0 in onCreateView and advanced by each revealNextSlot call. createDraggables makes
     * the first call and each of the fifteen non-final drops makes one more, so it ends at 16.
     */
    private int nextRevealIndex;
    /**
     * Pool for short effects; only the pickup sound at drag start is played from it. It is
     * auto-paused and auto-resumed with the fragment and released in onDestroyView.
     */
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to its id in soundPool.
     */
    private SparseIntArray soundIds;
    /**
     * Created in onCreateView but first started when the countdown view reports its event. Each
     * timeout asks the gate for a hint and restarts the timer; collectAnimal stops it at six
     * finds.
     */
    TimedTask inactivityTimer;
    /**
     * Created on the first found animal; it attaches itself to dragLayer in its constructor.
     */
    private ScoreBoardView scoreBoard;
    /**
     * Animals collected in the current round. Six entries end the round in collectAnimal;
     * celebrateWin iterates the list and onAllFound clears it.
     */
    private ArrayList<AnimalView> foundAnimals;
    /**
     * Built once by startCountdown. beginGameRunning replays it each round, and its listener
     * starts the hiding.
     */
    private GameImageViewInterpolated countdownView;
    /**
     * Lets only one request for the puzzles menu through for the life of the view.
     */
    private AtomicBoolean menuLaunched;
    /**
     * Animals not yet tapped this round. It is refilled from animals when the countdown ends,
     * shrunk by showFoundAnimal, and sampled by the hint.
     */
    private ArrayList<AnimalView> remainingAnimals;
    /**
     * Each is created by its createAnimal method. The digit matches the animalIndex given to
     * AnimalView.createAnimal, which selects that animal's grid cell, sounds and hiding offsets.
     */
    private AnimalView animal3View;
    private AnimalView animal4View;
    private AnimalView animal5View;
    private AnimalView animal2View;
    private AnimalView animal1View;
    /**
     * Shuffled indices of hiding places for the current mode. It is kept across rounds while the
     * mode stays the same and is only reset.
     */
    private HidingOrder<Integer> hidingOrder;
    /**
     * Scenery tags already taken in the current hiding pass. setupHidingOrder clears it before the
     * six animals are placed.
     */
    private Set<SceneryPiece> usedHidingLayers;
    /**
     * Holds the active game states, the click lock, the win count (phase) and the hiding mode.
     */
    private ClickStateGate stateGate;
    /**
     * Images of filled slots, in drop order, with the two linked images inserted by
     * revealLinkedPiece. createMagicStars and revealLinkedPiece address entries by position, so
     * this order matters.
     */
    private List<GameImageViewInterpolated> revealedViews;
    /**
     * One balloon per animal index, created on the first win and reused afterwards.
     */
    private GameImageViewInterpolated[] rewardViews;
    /**
     * Records which reward views already carry the onLayout listener, so repeated wins do not
     * stack listeners on the same balloon.
     */
    private final Set<View> rewardsWithListener = new HashSet<>();
    /**
     * Drives the looping win music. It is created on the first win, so earlier callers check for
     * null.
     */
    private GameSoundController gameSound;
    /**
     * Panel at the right edge that holds the draggable pieces. Its rectangle becomes the drag
     * source bounds, and it is removed once the jigsaw is done.
     */
    private ImageView boardView;
    /**
     * Horizontal correction computed by createBoardFrame and subtracted from each draggable's x.
     */
    private int boardOffsetX;
    /**
     * Orders animals by the child index, in dragLayer, of the scenery view each one hides behind.
     * A missing view gives index -1 and sorts first.
     */
    Comparator zOrderComparator = new Comparator<AnimalView>() {
        @Override
        public int compare(AnimalView lhs, AnimalView rhs) {
            return Integer.valueOf(dragLayer.indexOfChild(lhs.sharedState.getBehindView()))
                    .compareTo(dragLayer.indexOfChild(rhs.sharedState.getBehindView()));
        }
    };
    /**
     * Translucent full-screen view shown during a win. After onAllFound it is the tap target that
     * starts the next round.
     */
    private ImageView shadeView;
    /**
     * Number of drops the autoReveal path simulates; -1 would mean every draggable.
     */
    private int revealCount = 15;
    /**
     * When true, createSlots schedules simulated drops in sequence. It is false and is never
     * assigned elsewhere, so that path does not run.
     */
    private boolean autoReveal = false;
    /**
     * Plays one-shot and looping sounds. It is started at the top of onCreateView and shut down at
     * the end of onDestroyView.
     */
    SoundLoader soundPlayer;
    /**
     * Controls the forest ambience loop, which is started by rebuildScene and paused or resumed
     * with the fragment.
     */
    private AmbientSoundController ambientSound;
    /**
     * Receives focus and lifecycle transitions and is constructed with this fragment as its
     * argument.
     */
    private AppStateTracker eventLogger;
    /**
     * Created on the first win; later wins move it back above the screen and replay it.
     */
    private GameImageViewInterpolated confettiView;

    /**
     * Builds the back button: a tap darkens it, plays a click and opens the puzzles menu. It joins
     * both the touch controller and dragLayer. The x and y nudges are fractions of its scaled
     * width, so it sits slightly past the corner.
     */
    private void addHelpButton() {
        backdropView = new ImageView(F());
        ScreenUtils.setBackgroundScaled(S(), backdropView, puzzleConfig.getBackButtonRes(), 1.2f);
        // This is the layout size that setBackgroundScaled just set. Both the offsets and the
        // touch padding are derived from it.
        int oldHeight = backdropView.getLayoutParams().height;
        int oldWidth = backdropView.getLayoutParams().width;
        backdropView.setX(-oldWidth * 0.04f);
        backdropView.setY(-oldWidth * 0.045f);
        // Starts with a transparent filter; onTapped switches the same filter to a translucent
        // black as press feedback.
        backdropView.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
        backdropView.setOnTouchListener(new PressHighlightTouchListener() {

            @Override
            public void onTapped(View v) {
                backdropView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(F(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        // Adds extra touch area of 15% of each dimension, stored as the rect's right and bottom
        // under the TOUCH_PADDING tag. Each float product is cut by (int), so for a 200 by 100
        // view the values come out near 30 and 15.
        int touchTolerance = 15;
        backdropView.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0
                , (int) (oldWidth * (1+ (float) touchTolerance / 100)) - oldWidth
                , (int) (oldHeight * (1+ (float)touchTolerance / 100)) - oldHeight));
        // Registered with true as its flag. rebuildScene later calls setBackdropTouchable(true) on
        // it again.
        touchController.addView(backdropView, true);
        dragLayer.addView(backdropView);

    }

    /**
     * Adds a fit-to-height image whose top-left corner sits at 85% of the screen width and 47% of
     * its height. rebuildScene hides it when the scene changes.
     */
    private void addBackgroundImage() {
        backgroundView = new ImageView(F());
        ScreenUtils.setBackgroundFitHeight(S(), backgroundView, R.drawable.animaltown13_1);
        backgroundView.setX(ScreenUtils.screenWidth * .85f);
        backgroundView.setY(ScreenUtils.screenHeight * .47f);
        dragLayer.addView(backgroundView);
    }

    /**
     * Switches all six animals on or off in the touch controller together. restartHiding calls it
     * with true only 300 ms after the animals are placed.
     */
    private void setAnimalsClickable(boolean b) {
        touchController.setViewTouchable(animal4View, b);
        touchController.setViewTouchable(animal2View, b);
        touchController.setViewTouchable(animal3View, b);
        touchController.setViewTouchable(animal1View, b);
        touchController.setViewTouchable(animal5View, b);
        touchController.setViewTouchable(animal0View, b);

    }

    /**
     * Runs when the gate accepts a tap on a hidden animal. It plays the blink and the animal's
     * voice, starts the happy animation, restores full size, centres the animal above everything
     * and stops it taking further taps. Removing it from remainingAnimals keeps the hint from
     * choosing it again. When the list empties, FOUND_ALL_BEES is added, and the gate then refuses
     * animal and hint clicks until onAllFound removes it.
     */
    private void showFoundAnimal(final AnimalView animal) {
        // Built lazily, so the board appears with the first find; the constructor attaches it to
        // dragLayer.
        if (scoreBoard == null) {
            scoreBoard = new ScoreBoardView(F());
        }

        // Keeps the view invisible while its size and position change, and shows it again once
        // they are set.
        animal.setAlpha(0);
        soundPlayer.play(F(), R.raw.cat_blink1);
        playAnimalSound(animal);
        animal.startHappyAnimation();
        // unusedIntA and unusedIntB hold the initial layout size saved by the createAnimal
        // methods. placeHidingAnimal shrank the view, so this brings it back to full size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animal.getLayoutParams();
        params.width = animal.unusedIntA;
        params.height = animal.unusedIntB;
        animal.setLayoutParams(params);
        // Centring uses the new params: e.g. a 300 px wide view on a 1280 px wide screen gets x =
        // 640 - 150 = 490.
        animal.setX(ScreenUtils.screenWidth / 2f - params.width / 2f);
        animal.setY(ScreenUtils.screenHeight / 2f - params.height / 2f);
        animal.bringToFront();
        dragLayer.invalidate();
        animal.setAlpha(1);
        touchController.setViewTouchable(animal, false);//after found animal should not accept clicks anymore
        remainingAnimals.remove(animal);
        if (remainingAnimals.size() == 0)
            stateGate.addState(GameState.FOUND_ALL_BEES);
    }


    /**
     * Tags for scenery pieces, used by HidingPlace.layer, coveringLayers and usedHidingLayers to
     * stop clashing hiding spots in one pass. Some tags, such as TOWN_LAYER6_TREE_TRUNK, have no
     * view field and act only as clash markers.
     */
    enum SceneryPiece {
        TOWN_LAYER0_HOUSE0,
        TOWN_LAYER1_TREE0,
        TOWN_LAYER2_FENCE0,
        TOWN_LAYER2_HOUSE0,
        TOWN_LAYER3_FENCE0,
        TOWN_LAYER4_HOUSE0,
        TOWN_LAYER4_HOUSE1,
        TOWN_LAYER5_TREE0,
        TOWN_LAYER5_TREE1,
        TOWN_LAYER5_TREE2,
        TOWN_LAYER6_FENCE0,
        TOWN_LAYER6_TREE0,
        TOWN_LAYER6_TREE1,
        TOWN_LAYER6_TREE2,
        TOWN_LAYER6_TREE_TRUNK,
        TOWN_LAYER7_HOUSE0,
        TOWN_LAYER7_HOUSE1,
        TOWN_LAYER7_HOUSE2,
        TOWN_LAYER7_POSTBOX0,
        TOWN_LAYER8_CHIMNEY0,
        TOWN_LAYER8_FENCE0,
        TOWN_LAYER8_FENCE1,
        TOWN_LAYER5_TREE_TRUNK
    }

    /**
     * compareAndSet lets only the first call through, so repeated taps ask for the menu once.
     * menuLaunched is never reset here, and a null parent activity skips the request while still
     * using up that one chance.
     */
    private void openPuzzlesMenu() {
        if (menuLaunched.compareAndSet(false, true)) {
            ParentActivity parentActivity = getParentActivity();
            if (parentActivity != null)
                parentActivity.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }


    /**
     * Starts round one after the last animal reaches its spot. It resets the gate to mode 1 and
     * phase 0, makes a fresh foundAnimals list and builds the countdown view. One second later
     * beginGameRunning shows the countdown, and 400 ms after that rebuildScene swaps the board for
     * the scenery while the countdown is on screen.
     */
    private void startCountdown() {
        stateGate.mode = 1;
        stateGate.phase = 0;
        foundAnimals = new ArrayList<>();
        createCountdownView();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns without work when z() is null; the same guard opens most runnables in
                // this class.
                if (z() == null)
                    return;
                beginGameRunning();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        rebuildScene();
                    }
                }, 400);
            }
        }, 1000);

    }


    /**
     * Starts a round, both the first one and every round after a shade click is accepted. Adding
     * GAME_STATE_RUNNING keeps animal and hint taps allowed but makes the shade refuse taps. So
     * the automatic shade click that onAllFound schedules five seconds later does nothing if the
     * player already tapped.
     */
    private void beginGameRunning() {
        // Event 4 schedules removal of the win music after 1000 ms. gameSound is null until the
        // first win, so round one skips this.
        if (gameSound != null)
            gameSound.onEvent(4);
        stateGate.addState(GameState.GAME_STATE_RUNNING);
        soundPlayer.playWithVolume(F(), R.raw.peekabee_countdown_3, 0.6f);
        countdownView.bringToFront();
        dragLayer.invalidate();
        // onAllFound registered the shade for taps after a win; taking it out here stops it
        // catching taps during play.
        if (shadeView != null)
            touchController.removeView(shadeView);
        countdownView.setAlpha(1);
        // Restarts the countdown frames. The view's listener hides the countdown and triggers
        // restartHiding when it reports an event.
        AnimationModel currentModel = countdownView.getCurrentModel();
        if (currentModel != null) {
            countdownView.resetAnimations();
            currentModel.setComplete(true);
        }
    }


    /**
     * Runs once, after the last piece is placed. animal0 must be created first because the other
     * five are inserted before animal0View in dragLayer. The animals list gets a fixed order that
     * createMagicStars uses to pair animals with stars and delays, and removeBoardView then drops
     * the empty piece panel.
     */
    private void initAnimalList() {
        createAnimal0();
        createAnimal1();
        createAnimal5();
        createAnimal2();
        createAnimal3();
        createAnimal4();
        // List order 3, 5, 4, 2, 1, 0: entry 2 is animal4View, which createMagicStars moves
        // without a star, and entry 5 (animal0View) moves last and starts the countdown.
        animals.add(animal3View);
        animals.add(animal5View);
        animals.add(animal4View);
        animals.add(animal2View);
        animals.add(animal1View);
        animals.add(animal0View);
        // Schedules all six arrivals; the returned star array is not kept.
        createMagicStars();
        soundPlayer.play(F(), R.raw.magic_wand);
        removeBoardView();
    }


    /**
     * Win sequence after six animals are collected: applause, shade, confetti and balloons; icons
     * reset after 600 ms and win music starts after 1500 ms. Each found animal plays its final
     * animation, shrinks to 70%, is placed in a grid cell pushed below the screen, and rises on a
     * linear translationY animator with its own start delay and landing listener. All animators
     * run in one AnimatorSet, and phase is increased last so the next restartHiding picks the next
     * mode.
     */
    private void celebrateWin() {
        soundPlayer.playWithVolume(F(), R.raw.success_applauds, 0.6f);
        showShade();
        createConfetti();
        createRewardViews();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                scoreBoard.resetIcons();
            }
        }, 600);
        // displayHeightOffset (1.3 screen heights) pushes the top-row cells (cases 0, 1 and 3)
        // below the screen; animationVerticalOffset (1.6) pushes the bottom-row cells (cases 2, 4
        // and 5).
        final float displayHeightOffset = (float) ScreenUtils.screenHeight * 1.3f;
        final float animationVerticalOffset = (float) ScreenUtils.screenHeight * 1.6f;
        // Created on the first win; beginGameRunning later uses it to schedule the music's
        // removal.
        if (gameSound == null) {
            gameSound = new GameSoundController();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                gameSound.onEvent(3);
            }
        }, 1500);
        // Uses the same offset sizes as moveAnimalToSlot, though each animal index takes a
        // different cell here.
        final float horizontalOffset = ScreenUtils.scaleWidthCeil(70);
        final float verticalOffset = ScreenUtils.scaleHeightCeil(15);
        final float scaleFactor = 0.7F;//scale down from the original size
        AnimatorSet animatorSet = new AnimatorSet();
        for (AnimalView animal : foundAnimals) {
            animal.startFinalAnimation();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animal.getLayoutParams();
            // Scales the current params, which showFoundAnimal set to full size, so each animal
            // flies at 70% of unusedIntA by unusedIntB.
            final int scaleWidth = (int) ((float) layoutParams.width * scaleFactor);
            final int scaleHeight = (int) ((float) layoutParams.height * scaleFactor);
            layoutParams.width = scaleWidth;
            layoutParams.height = scaleHeight;
            animal.setLayoutParams(layoutParams);
            float farthestX;
            ObjectAnimator animator;
            int totalDuration = 0;
            int startDelay = 1000;
            AnimatorListenerAdapter landingListener = null;
            // The animal index picks the cell, the travel distance, the start delay and the
            // landing listener. For example, index 2 starts in the bottom-left cell 1.6 screen
            // heights lower, waits 1500 ms and travels 1.76 screen heights.
            switch (animal.animalIndex) {
                case 0:
                    farthestX = displayHeightOffset * 1.1f;
                    animal.setX(ScreenUtils.screenWidth / 4f - horizontalOffset - layoutParams.width / 2f);
                    animal.setY(ScreenUtils.screenHeight / 4f + verticalOffset - layoutParams.height / 2f + displayHeightOffset);
                    // Duration grows with distance: farthestX divided by scaleHeightCeil(650f),
                    // times 3000 ms. With farthestX 1430 and a scaled 650 of 650 that is 2.2 ×
                    // 3000 = 6600 ms.
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new FifthLandingListener(HideAndSeekFragment.this, animal);
                    break;
                case 1:
                    farthestX = displayHeightOffset * 1.0f;
                    animal.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f - layoutParams.width * 0.10f);
                    animal.setY(ScreenUtils.screenHeight / 4f + verticalOffset - layoutParams.height / 2f + 0.9f* displayHeightOffset);
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new SixthLandingListener(HideAndSeekFragment.this, animal);
                    break;
                case 2:
                    farthestX = animationVerticalOffset * 1.1f;
                    animal.setX(ScreenUtils.screenWidth / 4f - horizontalOffset - layoutParams.width / 2f);
                    animal.setY(ScreenUtils.screenHeight / 4f * 2.8f + verticalOffset - layoutParams.height / 2f + animationVerticalOffset);
                    startDelay = 1500;
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new FirstLandingListener(HideAndSeekFragment.this, animal);
                    break;
                case 3:
                    farthestX = displayHeightOffset * 1.1f;
                    animal.setX(ScreenUtils.screenWidth / 4f * 3f + horizontalOffset - layoutParams.width / 2f);
                    animal.setY(ScreenUtils.screenHeight / 4f + verticalOffset - layoutParams.height / 2f + displayHeightOffset);
                    startDelay = 1400;
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new SecondLandingListener(HideAndSeekFragment.this, animal);

                    break;
                case 4:
                    farthestX = animationVerticalOffset * 1.05f;
                    animal.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f - layoutParams.width * 0.05f);
                    animal.setY(ScreenUtils.screenHeight / 4f * 2.8f - verticalOffset - layoutParams.height / 2f + animationVerticalOffset);
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new ThirdLandingListener(HideAndSeekFragment.this, animal);
                    break;
                case 5:
                    farthestX = animationVerticalOffset * 1.05f;
                    animal.setX(ScreenUtils.screenWidth / 4f * 3f + horizontalOffset - layoutParams.width / 2f);
                    animal.setY(ScreenUtils.screenHeight / 4f * 2.8f - verticalOffset - layoutParams.height / 2f + animationVerticalOffset);
                    startDelay = 1400;
                    totalDuration = (int) (farthestX / ScreenUtils.scaleHeightCeil(650f) * 3000);
                    landingListener = new FourthLandingListener(HideAndSeekFragment.this, animal);
                    break;
                // An index outside 0 to 5 gets zero travel, zero duration and no listener.
                default:
                    farthestX = 0;
                    break;
            }

            Log.d("hide", "doWonGame: y end " + (animal.getY() - farthestX));
            // Animates translationY towards getY() minus farthestX with no easing. getY already
            // includes the below-screen offset set above, and the travel is 5% to 10% longer than
            // that offset.
            animator = ObjectAnimator.ofFloat(animal, "translationY", animal.getY() - farthestX);
            animator.setInterpolator(new LinearInterpolator());
            animator.setStartDelay(startDelay);
            animator.setDuration(totalDuration);
            animator.addListener(landingListener);
            animatorSet.play(animator);
            animal.setAlpha(1f);
        }
        // bringToFront in this order leaves animal5View on top and animal0View lowest of the six.
        animal0View.bringToFront();
        animal1View.bringToFront();
        animal3View.bringToFront();
        animal2View.bringToFront();
        animal4View.bringToFront();
        animal5View.bringToFront();
        dragLayer.invalidate();
        animatorSet.start();
        // Counts completed wins. restartHiding maps 0 to mode 1, 1 and 2 to mode 2, and anything
        // higher to mode 3.
        stateGate.phase++;
    }

    /**
     * Builds one hidden balloon that alternates its two frames every 12 ticks, sized from its
     * first frame scaled by the given factor. It is added to dragLayer and handed to spriteLoader,
     * and showRewardAt later places and shows it.
     */
    private GameImageViewInterpolated createRewardBalloon(int... frameIds) {
        GameImageViewInterpolated view = new GameImageViewInterpolated(F());
        AnimationModel ballon = new AnimationModel();
        ballon.setFrameIds(frameIds);
        ScreenUtils.applyScaledLayout(S(), view, ballon.getFrameIds()[0], 1.4285715f);
        ballon.setFrameOrder(0, 1);
        ballon.setReady(true);
        ballon.setFrameTicks(12);
        ballon.setRadiusAndAngle(ScreenUtils.scaleText(8), 90);
        view.setModels(ballon);
        view.loadResources();
        view.setAlpha(0);
        dragLayer.addView(view);
        spriteLoader.onEnd(view);
        return view;
    }

    /**
     * Creates animal 4 hidden and saves its initial layout size in unusedIntA/B for later
     * resizing. It is inserted before animal0View, its taps are routed to the gate, and it is
     * collected when its animated child reports event 1 of kind ANIMATION. All six createAnimal
     * methods share this wiring, so a change to collection timing must be repeated in each.
     */
    private void createAnimal4() {

        animal4View = AnimalView.createAnimal(4, F());
        // updateCounter starts at 0 here and is set to 3 by placeHidingAnimal once the animal is
        // hidden.
        animal4View.updateCounter.set(0);
        spriteLoader.onEnd(animal4View);
        spriteLoader.onEnd(animal4View.animatedChild);
        animal4View.unusedIntA = animal4View.getLayoutParams().width;
        animal4View.unusedIntB = animal4View.getLayoutParams().height;
        animal4View.setAlpha(0f);
        // Inserted before animal0View, which createAnimal0 already added, so animal0View draws in
        // front of this one at first.
        ScreenUtils.addViewBefore(animal4View, animal0View, dragLayer);
        animal4View.setOnTouchListener(new TapTouchListener() {


            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal4View);
            }
        });
        // Added with false as the flag; setAnimalsClickable(true) switches it on after hiding.
        touchController.addView(animal4View, false);
        animal4View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor element) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                // Only event 1 of kind ANIMATION ends the animal's turn; every other event or kind
                // is ignored.
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    // Posted so collectAnimal runs as its own handler task after the animation
                    // callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal4View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {

            }
        });
    }

    /**
     * Same wiring as createAnimal4, plus a flap sound on frames 1 and 3 of the model whose
     * spriteId is 1.
     */
    private void createAnimal3() {
        animal3View = AnimalView.createAnimal(3, F());
        animal3View.updateCounter.set(0);
        spriteLoader.onEnd(animal3View);
        spriteLoader.onEnd(animal3View.animatedChild);
        animal3View.unusedIntA = animal3View.getLayoutParams().width;
        animal3View.unusedIntB = animal3View.getLayoutParams().height;
        animal3View.setAlpha(0f);
        ScreenUtils.addViewBefore(animal3View, animal0View, dragLayer);
        animal3View.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal3View);
            }
        });
        touchController.addView(animal3View, false);
        animal3View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            // Last frame already checked, so a sound plays once per frame change rather than on
            // every layout pass. onShow clears it so each showing starts fresh.
            int lastFrame = -1;

            @Override
            public void onShow(FrameVisitor element) {
                super.onShow(element);
                lastFrame = -1;
            }

            @Override
            public void onLayout(FrameVisitor element) {
                AnimationModel model = ((GameImageViewInterpolated) element).getCurrentModel();
                // Sounds only while the current model has spriteId 1 and isComplete is true. For
                // example, first frames reported as 0, 1, 1, 3 give a flap at the first 1 and at
                // 3.
                if (model != null && model.spriteId == 1 && model.isComplete()) {
                    int frame = model.getFirstFrame();
                    if (frame != lastFrame) {
                        if (frame == 1 || frame == 3) {
                            soundPlayer.play(F(), R.raw.handsflap);
                        }
                        lastFrame = frame;
                    }
                }
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal3View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
    }

    /**
     * Same wiring as createAnimal4 for index 5, with no per-frame sound.
     */
    private void createAnimal5() {
        animal5View = AnimalView.createAnimal(5, F());
        animal5View.updateCounter.set(0);
        spriteLoader.onEnd(animal5View);
        spriteLoader.onEnd(animal5View.animatedChild);
        animal5View.unusedIntA = animal5View.getLayoutParams().width;
        animal5View.unusedIntB = animal5View.getLayoutParams().height;
        animal5View.setAlpha(0f);
        ScreenUtils.addViewBefore(animal5View, animal0View, dragLayer);
        animal5View.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal5View);
            }
        });
        touchController.addView(animal5View, false);
        animal5View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor element) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal5View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
    }

    /**
     * Same wiring as createAnimal5 for index 2.
     */
    private void createAnimal2() {
        animal2View = AnimalView.createAnimal(2, F());
        animal2View.updateCounter.set(0);
        spriteLoader.onEnd(animal2View);
        spriteLoader.onEnd(animal2View.animatedChild);
        animal2View.unusedIntA = animal2View.getLayoutParams().width;
        animal2View.unusedIntB = animal2View.getLayoutParams().height;
        animal2View.setAlpha(0f);
        ScreenUtils.addViewBefore(animal2View, animal0View, dragLayer);
        animal2View.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal2View);
            }
        });
        touchController.addView(animal2View, false);
        animal2View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor element) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal2View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
    }

    /**
     * Created first and added straight to dragLayer, because the other five are inserted before
     * it. It plays a heavy splat when its spriteId 1 model reaches frame 3.
     */
    private void createAnimal0() {
        animal0View = AnimalView.createAnimal(0, F());
        animal0View.updateCounter.set(0);
        spriteLoader.onEnd(animal0View);
        spriteLoader.onEnd(animal0View.animatedChild);
        animal0View.unusedIntA = animal0View.getLayoutParams().width;
        animal0View.unusedIntB = animal0View.getLayoutParams().height;
        dragLayer.addView(animal0View);
        animal0View.setAlpha(0f);
        animal0View.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal0View);
            }
        });
        touchController.addView(animal0View, false);
        animal0View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            int lastFrame = -1;

            @Override
            public void onShow(FrameVisitor element) {
                super.onShow(element);
                lastFrame = -1;
            }

            @Override
            public void onLayout(FrameVisitor element) {
                AnimationModel model = ((GameImageViewInterpolated) element).getCurrentModel();
                if (model != null && model.spriteId == 1 && model.isComplete()) {
                    int frame = model.getFirstFrame();
                    if (frame != lastFrame) {
                        Log.d("hide", "publish: frame " + frame);
                        if (frame == 3) {
                            soundPlayer.play(F(), R.raw.a006217677_mud_splat_heavy_07);
                        }
                        lastFrame = frame;
                    }
                }
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal0View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
    }

    /**
     * Same wiring as createAnimal3 for index 1, but the flap plays on frames 0 and 2.
     */
    private void createAnimal1() {
        animal1View = AnimalView.createAnimal(1, F());
        animal1View.updateCounter.set(0);
        spriteLoader.onEnd(animal1View);
        spriteLoader.onEnd(animal1View.animatedChild);
        animal1View.unusedIntA = animal1View.getLayoutParams().width;
        animal1View.unusedIntB = animal1View.getLayoutParams().height;
        animal1View.setAlpha(0f);
        ScreenUtils.addViewBefore(animal1View, animal0View, dragLayer);
        animal1View.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touch_x, float touch_y) {
                stateGate.onViewClicked(animal1View);
            }
        });
        touchController.addView(animal1View, false);
        animal1View.animatedChild.addListener(new AnimationListener.GameListenerAdapter() {
            int lastFrame = -1;

            @Override
            public void onShow(FrameVisitor element) {
                super.onShow(element);
                lastFrame = -1;
            }

            @Override
            public void onLayout(FrameVisitor element) {
                AnimationModel model = ((GameImageViewInterpolated) element).getCurrentModel();
                if (model != null && model.spriteId == 1 && model.isComplete()) {
                    int frame = model.getFirstFrame();
                    if (frame != lastFrame) {
                        Log.d("hide", "publish: frame " + frame);
                        if (frame == 0 || frame == 2) {
                            soundPlayer.play(F(), R.raw.handsflap);
                        }
                        lastFrame = frame;
                    }
                }
            }

            @Override
            public void onEvent(FrameVisitor animatable, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, event, kind);
                if (event == 1 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            collectAnimal(animal1View);
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
    }

    /**
     * Fills place for hiding spot index (0 to 47) and the given animal. The inner switch sets a
     * per-animal offset and scale; then the scenery tag, layerIndex, the view to hide behind and
     * the tags that block this spot are set. Indices come in runs of three that share a scenery
     * piece, with layerIndex 1, 2 and 3; 42 and 43 use 2 and 3, and 44 uses 3. An index outside 0
     * to 47 leaves place unchanged.
     */
    private void applyHidingPlace(int index, AnimalView animal, HidingPlace place) {

        switch (index) {
            case 0:
                // Values are in design units: setPosition doubles and screen-scales the offsets,
                // and the third value divides the animal's saved size, so 2.9 turns a 290 px wide
                // animal into 100 px.
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(301.52F, -8.9F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(286.36F, -10.2F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(299.63F, 10.6F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(305.73F, 6.83F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(301.63F, -31.16F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(302.58F, 15.74F, 2.9f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER0_HOUSE0;
                place.layerIndex = 1;
                place.setBehindView(layer0House);
                // zIndex is 20 for every index; it is only stored on the place.
                place.zIndex = 20;
                // If another animal in this pass already took the tree or the layer 2 fence tag,
                // placeHidingAnimal refuses this spot and draws again.
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0, SceneryPiece.TOWN_LAYER2_FENCE0};

                break;
            case 1:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(296.52F, -8.9F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(283.36F, -9.2F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(295.63F, 11.6F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(303.23F, 7.33F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(297.13F, -31.16F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(296.58F, 15.74F, 2.9f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER0_HOUSE0;
                place.layerIndex = 2;
                place.setBehindView(layer0House);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0, SceneryPiece.TOWN_LAYER2_FENCE0};
                break;
            case 2:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(295.52F, -8.4F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(277.86F, -18.7F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(290.13F, 1.6F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(297.23F, 3.83F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(294.13F, -31.16F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(296.08F, 17.74F, 2.9f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER0_HOUSE0;
                place.layerIndex = 3;
                place.setBehindView(layer0House);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0, SceneryPiece.TOWN_LAYER2_FENCE0};
                break;
            case 3:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(250.02F, 3.6F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(237.36F, 2.3F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(253.13F, 25.6F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(258.73F, 18.33F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(253.63F, -17.66F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(251.58F, 28.74F, 2.9f);
                        break;
                }
                // Indices 3 to 5 hide behind the tree view and are refused when the house, the
                // layer 2 fence or the layer 2 house tag is taken.
                place.layer = SceneryPiece.TOWN_LAYER1_TREE0;
                place.layerIndex = 1;
                place.setBehindView(layer1Tree);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER0_HOUSE0, SceneryPiece.TOWN_LAYER2_FENCE0, SceneryPiece.TOWN_LAYER2_HOUSE0};
                break;
            case 4:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(223.02F, 4.1F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(211.86F, 0.8F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(222.13F, 23.1F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(228.73F, 17.33F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(223.63F, -19.16F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(223.58F, 25.74F, 2.9f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER1_TREE0;
                place.layerIndex = 2;
                place.setBehindView(layer1Tree);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER0_HOUSE0, SceneryPiece.TOWN_LAYER2_FENCE0, SceneryPiece.TOWN_LAYER2_HOUSE0};
                break;
            case 5:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(239.02F, 1.1F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(229.86F, -1.2F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(243.13F, 22.6F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(246.73F, 15.33F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(245.13F, -22.16F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(242.58F, 21.24F, 2.9f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER1_TREE0;
                place.layerIndex = 3;
                place.setBehindView(layer1Tree);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER0_HOUSE0, SceneryPiece.TOWN_LAYER2_FENCE0, SceneryPiece.TOWN_LAYER2_HOUSE0};
                break;
            case 6:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(137.41F, -17.21F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(124.22F, -17.53F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(140.82F, 4.74F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(148.6F, 1.37F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(139.02F, -41.38F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(144.21F, 12.49F, 2.4f);
                        break;
                }
                // Indices 6 to 8 hide behind the layer 2 house; only a taken tree tag blocks them.
                place.layer = SceneryPiece.TOWN_LAYER2_HOUSE0;
                place.layerIndex = 1;
                place.setBehindView(layer2House);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0};
                break;
            case 7:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(136.91F, -10.71F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(118.22F, -13.03F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(132.82F, 7.24F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(141.6F, 3.87F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(134.52F, -40.38F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(133.71F, 18.49F, 2.4f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER2_HOUSE0;
                place.layerIndex = 2;
                place.setBehindView(layer2House);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0};
                break;
            case 8:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(131.91F, -4.71F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(119.22F, -8.53F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(128.32F, 12.24F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(136.6F, 13.37F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(132.52F, -40.38F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(130.21F, 25.49F, 2.4f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER2_HOUSE0;
                place.layerIndex = 3;
                place.setBehindView(layer2House);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER1_TREE0};
                break;
            case 9:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(71.32F, 158.64F, 1.8f);
                        break;
                    case 1:
                        place.setPosition(52.51F, 154.72F, 1.8f);
                        break;
                    case 2:
                        place.setPosition(79.4F, 191.59F, 1.8f);
                        break;
                    case 3:
                        place.setPosition(83.17F, 184.17F, 1.8f);
                        break;
                    case 4:
                        place.setPosition(76.23F, 122.69F, 1.8f);
                        break;
                    case 5:
                        place.setPosition(76.46F, 197.85F, 1.8f);
                        break;
                }
                // Indices 9 to 11 carry the TOWN_LAYER7_HOUSE0 tag but hide behind layer7House1;
                // the tag and the behind view are set independently.
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE0;
                place.layerIndex = 1;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE_TRUNK};
                break;
            case 10:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(64.82F, 158.64F, 1.8f);
                        break;
                    case 1:
                        place.setPosition(45.01F, 156.22F, 1.8f);
                        break;
                    case 2:
                        place.setPosition(69.9F, 191.59F, 1.8f);
                        break;
                    case 3:
                        place.setPosition(77.17F, 184.17F, 1.8f);
                        break;
                    case 4:
                        place.setPosition(72.23F, 124.19F, 1.8f);
                        break;
                    case 5:
                        place.setPosition(65.96F, 196.35F, 1.8f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE0;
                place.layerIndex = 2;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE_TRUNK};
                break;
            case 11:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(64.32F, 179.64F, 1.8f);
                        break;
                    case 1:
                        place.setPosition(45.01F, 171.72F, 1.8f);
                        break;
                    case 2:
                        place.setPosition(65.9F, 208.59F, 1.8f);
                        break;
                    case 3:
                        place.setPosition(74.17F, 200.67F, 1.8f);
                        break;
                    case 4:
                        place.setPosition(65.23F, 141.19F, 1.8f);
                        break;
                    case 5:
                        place.setPosition(61.96F, 205.85F, 1.8f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE0;
                place.layerIndex = 3;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE_TRUNK};
                break;
            case 12:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(130.39F, 196.17F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(114.63F, 192.8F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(133.24F, 223.03F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(137.58F, 215.85F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(133.58F, 170.22F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(132.44F, 226.57F, 2.4f);
                        break;
                }
                // Indices 12 to 14 hide behind layer6Tree2 under the trunk tag, and they exclude
                // the layer 7 house spots in both directions.
                place.layer = SceneryPiece.TOWN_LAYER6_TREE_TRUNK;
                place.layerIndex = 1;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_HOUSE0};
                break;
            case 13:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(134.89F, 197.17F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(125.13F, 195.3F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(140.24F, 223.03F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(146.08F, 216.35F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(139.08F, 173.22F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(135.94F, 227.57F, 2.4f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE_TRUNK;
                place.layerIndex = 2;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_HOUSE0};
                break;
            case 14:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(138.89F, 197.17F, 2.4f);
                        break;
                    case 1:
                        place.setPosition(127.63F, 199.3F, 2.4f);
                        break;
                    case 2:
                        place.setPosition(143.24F, 223.03F, 2.4f);
                        break;
                    case 3:
                        place.setPosition(146.08F, 219.85F, 2.4f);
                        break;
                    case 4:
                        place.setPosition(140.08F, 173.22F, 2.4f);
                        break;
                    case 5:
                        place.setPosition(137.94F, 229.07F, 2.4f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE_TRUNK;
                place.layerIndex = 3;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_HOUSE0};
                break;
            case 15:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(100.39F, 269.17F, 2.f);
                        break;
                    case 1:
                        place.setPosition(85.63F, 263.3F, 2.f);
                        break;
                    case 2:
                        place.setPosition(97.74F, 299.03F, 2.f);
                        break;
                    case 3:
                        place.setPosition(90.58F, 288.35F, 2.f);
                        break;
                    case 4:
                        place.setPosition(101.08F, 243.72F, 2.f);
                        break;
                    case 5:
                        place.setPosition(102.44F, 306.07F, 2.f);
                        break;
                }
                // Indices 15 to 17 and 30 to 32 share layer8Fence0 as behind view and exclude each
                // other through the FENCE0 and FENCE1 tags.
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE0;
                place.layerIndex = 1;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE1};
                break;
            case 16:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(100.39F, 281.17F, 2.f);
                        break;
                    case 1:
                        place.setPosition(85.63F, 270.8F, 2.f);
                        break;
                    case 2:
                        place.setPosition(100.24F, 306.53F, 2.f);
                        break;
                    case 3:
                        place.setPosition(108.08F, 297.85F, 2.f);
                        break;
                    case 4:
                        place.setPosition(94.08F, 244.72F, 2.f);
                        break;
                    case 5:
                        place.setPosition(94.44F, 310.07F, 2.f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE0;
                place.layerIndex = 2;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE1};
                break;
            case 17:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(90.89F, 283.67F, 2.f);
                        break;
                    case 1:
                        place.setPosition(87.63F, 276.8F, 2.f);
                        break;
                    case 2:
                        place.setPosition(101.24F, 311.03F, 2.f);
                        break;
                    case 3:
                        place.setPosition(107.08F, 301.85F, 2.f);
                        break;
                    case 4:
                        place.setPosition(107.08F, 248.72F, 2.f);
                        break;
                    case 5:
                        place.setPosition(92.94F, 315.07F, 2.f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE0;
                place.layerIndex = 3;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE1};
                break;
            case 18:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(355.89F, 134.67F, 2.6f);
                        break;
                    case 1:
                        place.setPosition(348.13F, 138.8F, 2.6f);
                        break;
                    case 2:
                        place.setPosition(360.24F, 164.53F, 2.6f);
                        break;
                    case 3:
                        place.setPosition(364.58F, 155.85F, 2.6f);
                        break;
                    case 4:
                        place.setPosition(358.08F, 115.72F, 2.6f);
                        break;
                    case 5:
                        place.setPosition(357.94F, 165.57F, 2.6f);
                        break;
                }
                // Indices 18 to 20 (trunk tag) and 21 to 23 (house tag) exclude each other in both
                // directions.
                place.layer = SceneryPiece.TOWN_LAYER5_TREE_TRUNK;
                place.layerIndex = 1;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER4_HOUSE0};
                break;
            case 19:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(360.39F, 135.67F, 2.6f);
                        break;
                    case 1:
                        place.setPosition(353.63F, 140.3F, 2.6f);
                        break;
                    case 2:
                        place.setPosition(367.24F, 164.03F, 2.6f);
                        break;
                    case 3:
                        place.setPosition(370.08F, 158.85F, 2.6f);
                        break;
                    case 4:
                        place.setPosition(364.08F, 118.72F, 2.6f);
                        break;
                    case 5:
                        place.setPosition(367.44F, 165.57F, 2.6f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE_TRUNK;
                place.layerIndex = 2;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER4_HOUSE0};
                break;
            case 20:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(364.39F, 139.67F, 2.6f);
                        break;
                    case 1:
                        place.setPosition(353.63F, 141.3F, 2.6f);
                        break;
                    case 2:
                        place.setPosition(371.24F, 164.03F, 2.6f);
                        break;
                    case 3:
                        place.setPosition(373.08F, 158.35F, 2.6f);
                        break;
                    case 4:
                        place.setPosition(367.58F, 116.22F, 2.6f);
                        break;
                    case 5:
                        place.setPosition(369.44F, 169.57F, 2.6f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE_TRUNK;
                place.layerIndex = 3;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER4_HOUSE0};
                break;
            case 21:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(580.39F, 125.67F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(566.13F, 125.3F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(579.74F, 150.53F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(585.08F, 145.35F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(585.08F, 96.72F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(582.94F, 155.07F, 2.2f);
                        break;
                }
                // Hides behind layer4House0; no other spot uses that view.
                place.layer = SceneryPiece.TOWN_LAYER4_HOUSE0;
                place.layerIndex = 1;
                place.setBehindView(layer4House0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE_TRUNK};
                break;
            case 22:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(578.39F, 124.67F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(563.13F, 124.3F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(576.74F, 150.53F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(581.58F, 143.85F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(580.58F, 96.72F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(577.94F, 155.07F, 2.2f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER4_HOUSE0;
                place.layerIndex = 2;
                place.setBehindView(layer4House0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE_TRUNK};
                break;
            case 23:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(578.39F, 124.67F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(563.13F, 124.3F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(576.74F, 150.53F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(581.58F, 143.85F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(580.58F, 96.72F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(577.94F, 155.07F, 2.2f);
                        break;
                }
                // Index 23 repeats every offset of index 22 and differs only in layerIndex.
                place.layer = SceneryPiece.TOWN_LAYER4_HOUSE0;
                place.layerIndex = 3;
                place.setBehindView(layer4House0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE_TRUNK};
                break;
            case 24:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(488.32F, 192.64F, 2.f);
                        break;
                    case 1:
                        place.setPosition(552.01F, 187.22F, 2.f);
                        break;
                    case 2:
                        place.setPosition(565.96F, 221.35F, 2.f);
                        break;
                    case 3:
                        place.setPosition(498.17F, 216.17F, 2.f);
                        break;
                    case 4:
                        place.setPosition(477.23F, 166.19F, 2.f);
                        break;
                    case 5:
                        place.setPosition(490.46F, 224.85F, 2.f);
                        break;
                }
                // Indices 24 to 26 and 27 to 29 all hide behind layer6Fence0 and exclude each
                // other through the FENCE0 and POSTBOX tags.
                place.layer = SceneryPiece.TOWN_LAYER6_FENCE0;
                place.layerIndex = 1;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_POSTBOX0};
                break;
            case 25:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(502.32F, 190.64F, 2.f);
                        break;
                    case 1:
                        place.setPosition(474.51F, 193.22F, 2.f);
                        break;
                    case 2:
                        place.setPosition(527.96F, 221.85F, 2.f);
                        break;
                    case 3:
                        place.setPosition(545.17F, 215.67F, 2.f);
                        break;
                    case 4:
                        place.setPosition(532.23F, 160.69F, 2.f);
                        break;
                    case 5:
                        place.setPosition(531.96F, 224.35F, 2.f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_FENCE0;
                place.layerIndex = 2;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_POSTBOX0};
                break;
            case 26:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(548.32F, 192.14F, 2.f);
                        break;
                    case 1:
                        place.setPosition(530.01F, 188.72F, 2.f);
                        break;
                    case 2:
                        place.setPosition(545.96F, 223.85F, 2.f);
                        break;
                    case 3:
                        place.setPosition(551.67F, 216.17F, 2.f);
                        break;
                    case 4:
                        place.setPosition(546.23F, 163.19F, 2.f);
                        break;
                    case 5:
                        place.setPosition(544.96F, 227.85F, 2.f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_FENCE0;
                place.layerIndex = 3;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER7_POSTBOX0};
                break;
            case 27:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(364.27F, 209.71F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(351.41F, 205.26F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(363.92F, 238.54F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(372.55F, 228.92F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(366.15F, 178.96F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(367.37F, 241.48F, 2.2f);
                        break;
                }
                // Carries the postbox tag, but the animal is placed before layer6Fence0 in draw
                // order; layer7Postbox0 is never used as a behind view.
                place.layer = SceneryPiece.TOWN_LAYER7_POSTBOX0;
                place.layerIndex = 1;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_FENCE0};
                break;
            case 28:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(375.77F, 207.71F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(358.91F, 209.76F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(374.92F, 238.04F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(382.05F, 230.42F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(375.15F, 181.96F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(374.87F, 236.98F, 2.2f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_POSTBOX0;
                place.layerIndex = 2;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_FENCE0};
                break;
            case 29:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(375.77F, 212.71F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(365.91F, 211.26F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(379.42F, 241.54F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(382.05F, 233.42F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(378.15F, 183.96F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(377.37F, 244.98F, 2.2f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_POSTBOX0;
                place.layerIndex = 3;
                place.setBehindView(layer6Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_FENCE0};
                break;
            case 30:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(-22.51F, 265.72F, 2.1f);
                        break;
                    case 1:
                        place.setPosition(-32.4F, 265.25F, 2.1f);
                        break;
                    case 2:
                        place.setPosition(-18.53F, 296.04F, 2.1f);
                        break;
                    case 3:
                        place.setPosition(-10.21F, 288.81F, 2.1f);
                        break;
                    case 4:
                        place.setPosition(-18.08F, 240.02F, 2.1f);
                        break;
                    case 5:
                        place.setPosition(-14.14F, 302.08F, 2.1f);
                        break;
                }
                // Negative x offsets are allowed; the final x is offsetX plus layer8Fence0's
                // stored correction, so the animal can start left of that correction.
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE1;
                place.layerIndex = 1;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE0};
                break;
            case 31:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(-21.51F, 278.22F, 2.1f);
                        break;
                    case 1:
                        place.setPosition(-32.4F, 271.25F, 2.1f);
                        break;
                    case 2:
                        place.setPosition(-18.53F, 304.54F, 2.1f);
                        break;
                    case 3:
                        place.setPosition(-10.21F, 296.81F, 2.1f);
                        break;
                    case 4:
                        place.setPosition(-16.58F, 245.52F, 2.1f);
                        break;
                    case 5:
                        place.setPosition(-12.64F, 311.08F, 2.1f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE1;
                place.layerIndex = 2;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE0};
                break;
            case 32:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(-21.51F, 278.22F, 2.1f);
                        break;
                    case 1:
                        place.setPosition(-36.4F, 274.25F, 2.1f);
                        break;
                    case 2:
                        place.setPosition(-18.53F, 307.04F, 2.1f);
                        break;
                    case 3:
                        place.setPosition(-10.21F, 297.81F, 2.1f);
                        break;
                    case 4:
                        place.setPosition(-18.08F, 246.52F, 2.1f);
                        break;
                    case 5:
                        place.setPosition(-10.14F, 314.08F, 2.1f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER8_FENCE1;
                place.layerIndex = 3;
                place.setBehindView(layer8Fence0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER8_FENCE0};
                break;
            case 33:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(128.89F, 111.17F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(136.63F, 99.8F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(153.74F, 131.53F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(157.08F, 121.35F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(155.08F, 72.22F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(154.44F, 132.07F, 2.25f);
                        break;
                }
                // Indices 33 to 35 hide behind layer6Tree2 and are refused once a TREE1 or TREE0
                // tag is taken.
                place.layer = SceneryPiece.TOWN_LAYER6_TREE2;
                place.layerIndex = 1;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 34:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(154.39F, 111.67F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(154.13F, 111.8F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(167.74F, 142.03F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(140.08F, 132.85F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(169.58F, 86.22F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(168.94F, 144.57F, 2.25f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE2;
                place.layerIndex = 2;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 35:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(191.89F, 128.67F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(117.13F, 117.3F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(217.74F, 156.03F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(224.58F, 144.85F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(130.08F, 88.72F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(133.44F, 146.57F, 2.25f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE2;
                place.layerIndex = 3;
                place.setBehindView(layer6Tree2);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 36:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(342.89F, 37.67F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(332.63F, 34.8F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(351.74F, 68.03F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(355.08F, 57.85F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(352.58F, 8.72F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(354.44F, 67.57F, 2.25f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE1;
                place.layerIndex = 1;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE0};
                break;
            case 37:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(373.89F, 46.17F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(345.63F, 40.8F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(347.74F, 76.03F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(348.58F, 67.35F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(338.58F, 20.22F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(360.44F, 77.57F, 2.25f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE1;
                place.layerIndex = 2;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE0};
                break;
            case 38:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(394.89F, 48.17F, 2.25f);
                        break;
                    case 1:
                        place.setPosition(357.63F, 43.8F, 2.25f);
                        break;
                    case 2:
                        place.setPosition(408.24F, 72.03F, 2.25f);
                        break;
                    case 3:
                        place.setPosition(414.08F, 65.35F, 2.25f);
                        break;
                    case 4:
                        place.setPosition(410.58F, 16.72F, 2.25f);
                        break;
                    case 5:
                        place.setPosition(410.44F, 71.57F, 2.25f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE1;
                place.layerIndex = 3;
                place.setBehindView(layer5Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER5_TREE0};
                break;
            case 39:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(161.39F, 61.17F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(151.13F, 59.3F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(161.74F, 88.03F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(168.58F, 78.35F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(164.08F, 33.22F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(162.94F, 94.57F, 2.2f);
                        break;
                }
                // Indices 39 to 41 list their own tag TOWN_LAYER6_TREE1 among the blockers. Once
                // one animal hides here, no second animal can take another of these spots, nor one
                // of 33 to 35, in the same pass.
                place.layer = SceneryPiece.TOWN_LAYER6_TREE1;
                place.layerIndex = 1;
                place.setBehindView(layer6Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 40:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(161.39F, 75.17F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(120.13F, 67.3F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(136.74F, 98.53F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(169.58F, 88.35F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(215.58F, 47.22F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(224.94F, 112.07F, 2.2f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE1;
                place.layerIndex = 2;
                place.setBehindView(layer6Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 41:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(132.89F, 85.67F, 2.2f);
                        break;
                    case 1:
                        place.setPosition(164.63F, 69.8F, 2.2f);
                        break;
                    case 2:
                        place.setPosition(211.24F, 105.03F, 2.2f);
                        break;
                    case 3:
                        place.setPosition(221.58F, 98.35F, 2.2f);
                        break;
                    case 4:
                        place.setPosition(133.08F, 45.72F, 2.2f);
                        break;
                    case 5:
                        place.setPosition(135.44F, 100.57F, 2.2f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER6_TREE1;
                place.layerIndex = 3;
                place.setBehindView(layer6Tree1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[]{SceneryPiece.TOWN_LAYER6_TREE1, SceneryPiece.TOWN_LAYER6_TREE0};
                break;
            case 42:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(43.82F, 139.14F, 2.7f);
                        break;
                    case 1:
                        place.setPosition(34.51F, 140.22F, 2.7f);
                        break;
                    case 2:
                        place.setPosition(49.9F, 166.09F, 2.7f);
                        break;
                    case 3:
                        place.setPosition(53.67F, 158.17F, 2.7f);
                        break;
                    case 4:
                        place.setPosition(48.73F, 120.69F, 2.7f);
                        break;
                    case 5:
                        place.setPosition(50.96F, 169.35F, 2.7f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE1;
                place.layerIndex = 2;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                // Indices 42 to 47 have no blockers, so placeHidingAnimal accepts them on the
                // first draw.
                place.coveringLayers = new SceneryPiece[0];
                break;
            case 43:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(47.82F, 144.64F, 2.7f);
                        break;
                    case 1:
                        place.setPosition(36.01F, 144.22F, 2.7f);
                        break;
                    case 2:
                        place.setPosition(54.9F, 171.59F, 2.7f);
                        break;
                    case 3:
                        place.setPosition(58.17F, 161.17F, 2.7f);
                        break;
                    case 4:
                        place.setPosition(50.23F, 124.19F, 2.7f);
                        break;
                    case 5:
                        place.setPosition(50.96F, 178.35F, 2.7f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE1;
                place.layerIndex = 3;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[0];
                break;
            case 44:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(5.32F, 236.64F, 2.9f);
                        break;
                    case 1:
                        place.setPosition(-4.99F, 234.72F, 2.9f);
                        break;
                    case 2:
                        place.setPosition(5.9F, 261.09F, 2.9f);
                        break;
                    case 3:
                        place.setPosition(10.17F, 255.17F, 2.9f);
                        break;
                    case 4:
                        place.setPosition(6.23F, 217.19F, 2.9f);
                        break;
                    case 5:
                        place.setPosition(7.46F, 262.35F, 2.9f);
                        break;
                }
                // The TOWN_LAYER7_HOUSE2 tag has no view field; this spot still hides behind
                // layer7House1.
                place.layer = SceneryPiece.TOWN_LAYER7_HOUSE2;
                place.layerIndex = 3;
                place.setBehindView(layer7House1);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[0];
                break;
            case 45:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(389.39F, 20.17F, 2.35f);
                        break;
                    case 1:
                        place.setPosition(371.13F, 9.8F, 2.35f);
                        break;
                    case 2:
                        place.setPosition(385.24F, 34.53F, 2.35f);
                        break;
                    case 3:
                        place.setPosition(390.58F, 28.35F, 2.35f);
                        break;
                    case 4:
                        place.setPosition(388.58F, -14.28F, 2.35f);
                        break;
                    case 5:
                        place.setPosition(390.44F, 42.57F, 2.35f);
                        break;
                }
                // Indices 45 to 47 carry a layer 5 tree tag and hide behind layer5Tree0.
                place.layer = SceneryPiece.TOWN_LAYER5_TREE2;
                place.layerIndex = 1;
                place.setBehindView(layer5Tree0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[0];
                break;
            case 46:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(387.89F, 22.67F, 2.35f);
                        break;
                    case 1:
                        place.setPosition(370.13F, 11.8F, 2.35f);
                        break;
                    case 2:
                        place.setPosition(387.74F, 41.53F, 2.35f);
                        break;
                    case 3:
                        place.setPosition(395.58F, 35.85F, 2.35f);
                        break;
                    case 4:
                        place.setPosition(390.08F, -11.78F, 2.35f);
                        break;
                    case 5:
                        place.setPosition(387.94F, 43.57F, 2.35f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE2;
                place.layerIndex = 2;
                place.setBehindView(layer5Tree0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[0];
                break;
            case 47:
                switch (animal.animalIndex) {//setposition base on the target that animal need to do animation
                    case 0:
                        place.setPosition(387.89F, 29.67F, 2.35f);
                        break;
                    case 1:
                        place.setPosition(371.13F, 14.3F, 2.35f);
                        break;
                    case 2:
                        place.setPosition(387.74F, 41.53F, 2.35f);
                        break;
                    case 3:
                        place.setPosition(395.58F, 39.85F, 2.35f);
                        break;
                    case 4:
                        place.setPosition(384.58F, -13.78F, 2.35f);
                        break;
                    case 5:
                        place.setPosition(382.44F, 41.57F, 2.35f);
                        break;
                }
                place.layer = SceneryPiece.TOWN_LAYER5_TREE2;
                place.layerIndex = 3;
                place.setBehindView(layer5Tree0);
                place.zIndex = 20;
                place.coveringLayers = new SceneryPiece[0];
                break;
        }
    }

    /**
     * Starts each hiding pass when the countdown view reports its event. It derives the mode from
     * phase, prepares the order and the tag set, and hides the animals in the order 0, 3, 5, 4, 2,
     * 1. It then re-sorts touch registration and makes the animals tappable 300 ms later.
     * Placement order matters because earlier animals take tags that can refuse later draws.
     */
    private void restartHiding() {
        switch (stateGate.phase) {
            case 0:
                stateGate.mode = 1;
                break;
            case 1:
            case 2:
                stateGate.mode = 2;
                break;
            default:
                stateGate.mode = 3;
        }
        // Must run before the placements, because it clears usedHidingLayers and supplies the
        // order the placements draw from.
        setupHidingOrder(stateGate.mode);
        placeHidingAnimal(animal0View);
        placeHidingAnimal(animal3View);
        placeHidingAnimal(animal5View);
        placeHidingAnimal(animal4View);
        placeHidingAnimal(animal2View);
        placeHidingAnimal(animal1View);
        // Runs after all six have behind views, so the comparator sees their final child indices.
        restoreZOrder(animals);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                setAnimalsClickable(true);
            }
        }, 300);

    }


    /**
     * Creates the 18 scenery layers from design-space centres, which loadLayerObject scales, and
     * widens the two layer 7 houses on wide screens. The whole stack then goes to the bottom of
     * dragLayer.
     */
    private void loadLayerImages() {
        layer0House = loadLayerObject(R.drawable.hidenseek_4_layer0_house0, 349.875f * 2, 230.25f / 2);
        layer1Tree = loadLayerObject(R.drawable.hidenseek_4_layer1_tree0, 614.912f, 145.518f);
        layer2Fence0 = loadLayerObject(R.drawable.hidenseek_4_layer2_fence0, 693f, 431.658f / 2);
        layer2House = loadLayerObject(R.drawable.hidenseek_4_layer2_house0, 663f / 2, 329.4f / 2);
        layer3Fence0 = loadLayerObject(R.drawable.hidenseek_4_layer3_fence0, 555.6f / 2, 556.8f / 2);
        layer4House0 = loadLayerObject(R.drawable.hidenseek_4_layer4_house0, 2410.5f / 2, 625.5f / 2);
        layer4House1 = loadLayerObject(R.drawable.hidenseek_4_layer4_house1, 2410.5f / 2, 625.5f / 2);
        layer5Tree0 = loadLayerObject(R.drawable.hidenseek_4_layer5_tree0, 913.5f, 357f);
        layer5Tree1 = loadLayerObject(R.drawable.hidenseek_4_layer5_tree1, 913.5f, 357f);
        layer6Fence0 = loadLayerObject(R.drawable.hidenseek_4_layer6_fence0, 2230.6f / 2, 1276.8f / 2);
        layer6Tree0 = loadLayerObject(R.drawable.hidenseek_4_layer6_tree0, 964f / 2, 886f / 2);
        layer6Tree1 = loadLayerObject(R.drawable.hidenseek_4_layer6_tree1, 964f / 2, 886f / 2);
        layer6Tree2 = loadLayerObject(R.drawable.hidenseek_4_layer6_tree2, 964f / 2, 886f / 2);
        mirrorLayer(layer7House0 = loadLayerObject(R.drawable.hidenseek_4_layer7_house0, 392.4f / 2, 832f / 2));
        mirrorLayer(layer7House1 = loadLayerObject(R.drawable.hidenseek_4_layer7_house1, 392.4f / 2, 832f / 2));
        layer7Postbox0 = loadLayerObject(R.drawable.hidenseek_4_layer7_postbox0, 1919.4f / 2, 1326f / 2);
        layer8Chimney0 = loadLayerObject(R.drawable.hidenseek_4_layer8_chimney0, 211.5f / 2, 200.7f / 2);
        layer8Fence0 = loadLayerObject(R.drawable.hidenseek_4_layer8_fence0, 455f / 2, 1509f / 2);
        // Must follow every load, because addLayersToBoard anchors each layer on the previous one.
        addLayersToBoard();
    }

    /**
     * Builds the centred countdown view hidden. Its three frames play in the order 0, 1, 2, 2 at
     * 27 ticks each, so the last image lasts two steps. Its listener reacts to any event by
     * posting a step that hides the view, plays the hide cue, hides the animals, refills
     * remainingAnimals and restarts the inactivity timer.
     */
    private void createCountdownView() {
        countdownView = new GameImageViewInterpolated(F());
        ScreenUtils.setBackgroundSized(S(), countdownView, R.drawable.animaltown_countdown_red_0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) countdownView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        countdownView.setLayoutParams(layoutParams);
        AnimationModel countdown = new AnimationModel();
        countdown.setFrameIds(R.drawable.animaltown_countdown_red_2,
                R.drawable.animaltown_countdown_red_1,
                R.drawable.animaltown_countdown_red_0);
        countdown.setFrameOrder(0, 1, 2, 2);
        countdown.setFrameTicks(27);
        countdownView.setModels(countdown);
        countdownView.loadResources();
        spriteLoader.onEnd(countdownView);
        countdownView.setAlpha(0f);
        dragLayer.addView(countdownView);
        countdownView.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor element) {
            }

            @Override
            public void onEvent(FrameVisitor element, int event, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(element, event, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        countdownView.setAlpha(0f);
                        soundPlayer.play(F(), R.raw.peekabee_hide);
                        restartHiding();
                        // Runs after restartHiding, so the list receives all six animals in the
                        // order restoreZOrder just produced.
                        resetRemainingAnimals();
                        // Reset before start, so each round gets a full wait before the first
                        // hint.
                        inactivityTimer.reset();
                        inactivityTimer.start();
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor element) {
            }
        });
    }

    /**
     * Built only on the first win. The array position matches animalIndex, which showRewardAt uses
     * to pick the balloon.
     */
    private void createRewardViews() {
        if (rewardViews == null) {
            rewardViews = new GameImageViewInterpolated[]{
                    createRewardBalloon(R.drawable.animaltown_animal0_rewardballon2, R.drawable.animaltown_animal0_rewardballon3),
                    createRewardBalloon(R.drawable.animaltown_animal1_rewardballon2, R.drawable.animaltown_animal1_rewardballon3),
                    createRewardBalloon(R.drawable.animaltown_animal2_rewardballon2, R.drawable.animaltown_animal2_rewardballon3),
                    createRewardBalloon(R.drawable.animaltown_animal3_rewardballon2, R.drawable.animaltown_animal3_rewardballon3),
                    createRewardBalloon(R.drawable.animaltown_animal4_rewardballon2, R.drawable.animaltown_animal4_rewardballon3),
                    createRewardBalloon(R.drawable.animaltown_animal5_rewardballon2, R.drawable.animaltown_animal5_rewardballon3)};
        }
    }

    /**
     * Places one scenery layer from a design-space centre. The layer is sized to fit the scaled
     * height, and its right edge is lined up with where a width-scaled image centred on that point
     * would end. The sideways difference is stored in the view's value so hiding offsets can
     * follow it.
     */
    private CounterView loadLayerObject(int resId, float centerX, float centerY) {
        BitmapFactory.Options options = ScreenUtils.decodeBounds(S(), resId);
        float scaledCenterX = ScreenUtils.scaleWidthCeil(centerX);
        float scaledCenterY = ScreenUtils.scaleHeightCeil(centerY);
        int scaledWidth = ScreenUtils.scaleWidth(options.outWidth);
        float scaledHeight = ScreenUtils.scaleHeight(options.outHeight);
        int fitWidth = ScreenUtils.scaleRatioCeil(scaledHeight, options.outHeight, options.outWidth);
        float rightEdge = scaledWidth / 2.0F + scaledCenterX;
        float fitWidthF = fitWidth;
        float halfFitWidth = fitWidthF / 2.0F;
        // moveX = rightEdge - (scaledCenterX + halfFitWidth) = (scaledWidth - fitWidth) / 2. For
        // example, scaledWidth 400, fitWidth 360 and a centre of 500 give rightEdge 700, moveX 20
        // and left 340.
        int moveX = (int) (rightEdge - (scaledCenterX + halfFitWidth));
        float left = rightEdge - fitWidthF;
        CounterView layer = new CounterView(F());
        Log.d("hide", "initObject: known correct " + left + ", hopefully correct " + (scaledCenterX + moveX - halfFitWidth) + ", moveXb " + moveX);
        // Stored in value and added to every hiding offsetX for this layer, so animals shift with
        // the image.
        layer.value = moveX;
        ScreenUtils.setBackgroundFitHeight(S(), layer, resId);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layer.getLayoutParams();
        // The left margin puts the right edge at rightEdge, and the top centres the scaled height
        // on scaledCenterY.
        layoutParams.leftMargin = (int) left;
        layoutParams.topMargin = (int) (scaledCenterY - scaledHeight / 2.0F);
        layer.setLayoutParams(layoutParams);
        return layer;
    }

    /**
     * Creates the full-screen translucent shade once, adds it to dragLayer and routes its taps to
     * the gate. Each call fades it in over 1000 ms after a 500 ms delay.
     */
    private void showShade() {
        if (shadeView == null) {
            shadeView = new ImageView(F());
            shadeView.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.screenHeight, Gravity.START | Gravity.TOP));
            shadeView.setBackgroundColor(0x66111111);
            dragLayer.addView(shadeView);
            shadeView.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float touch_x, float touch_y) {
                    if (z() == null)
                        return;
                    stateGate.onViewClicked(shadeView);
                }
            });
        }
        shadeView.setAlpha(0f);
        shadeView.animate().alpha(1f).setDuration(1000).setStartDelay(500).start();
    }

    /**
     * Loads the two pool sounds once each; the HashSet drops duplicate resource ids before
     * loading.
     */
    private void loadSounds() {
        int[] soundResIds = {R.raw.buttonclick, R.raw.pickup_1};
        Set<Integer> uniqueIds = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            uniqueIds.add(soundResIds[i]);
        }
        // Maps each raw resource id to its pool id; onDragStart looks up pickup_1 here.
        soundIds = new SparseIntArray();
        // SoundPool.load works asynchronously, so a sound played before its load completes may
        // stay silent.
        soundPool = ScreenUtils.createSoundPool(6);
        for (Integer id : uniqueIds) {
            int resId = id;
            soundIds.put(resId, soundPool.load(F(), resId, 1));
        }
    }

    /**
     * Switches from the jigsaw to the hide-and-seek scene while the countdown shows: it sets a new
     * dragLayer background, loads the scenery, hides the old image and starts the ambience. Three
     * posted steps follow. At once, the click lock opens and the back button comes to the front,
     * touchable. After 50 ms the placed pieces are hidden; after 200 ms outlines, pieces and
     * draggables are removed and recycled.
     */
    private void rebuildScene() {
        // Recycles the jigsaw background before the scene background is set on the same view.
        ScreenUtils.recycleBackground(dragLayer);
        ScreenUtils.setBackgroundResource(S(), dragLayer, R.drawable.iphone5_hidenseek_4_background_0);
        backgroundView.setAlpha(0f);
        loadLayerImages();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                hideRevealedViews();
            }
        }, 50);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                removeSlotViews();
                removeRevealedViews();
                releaseSlotTouchables();
                setBackdropTouchable(true);
            }
        }, 200);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                // Opening the lock is what lets ClickStateGate handle clicks; until now every
                // onViewClicked returns at once.
                stateGate.setClickLock(true);
                setBackdropTouchable(true);
                backdropView.bringToFront();
                dragLayer.invalidate();
            }
        });
        ambientSound.onEvent(3);
    }

    /**
     * Plays the found voice for each animal index 100 ms after the tap. Index 0 adds a flap first
     * and its voice at 300 ms, and any other index is silent.
     */
    private void playAnimalSound(AnimalView animal) {
        switch (animal.animalIndex) {
            case 0:
                soundPlayer.playDelayed(F(), R.raw.handsflap, 100, null);
                soundPlayer.playDelayed(F(), R.raw.a030391857_cartoon_wee_voice, 300, null);
                break;
            case 1:
                soundPlayer.playDelayed(F(), R.raw.a020644409_cartoon_game_voice_weeeee, 100, null);
                break;
            case 2:
                soundPlayer.playDelayed(F(), R.raw.rooster_hello, 100, null);
                break;
            case 3:
                soundPlayer.playDelayed(F(), R.raw.treeman_happy, 100, null);
                break;
            case 4:
                soundPlayer.playDelayed(F(), R.raw.knockmonster_oh1, 100, null);
                break;
            case 5:
                soundPlayer.playDelayed(F(), R.raw.puzzle3_hey, 100, null);
                break;
        }
    }

    /**
     * On wide screens, stretches the layer so its left edge starts off screen by 4% of its width
     * while its right edge stays put. For example, width 200 and left 50 give a shift of 8, a new
     * width of 258 and left -8, and the right edge stays at 250.
     */
    private void mirrorLayer(CounterView layer7House0) {
        if (ScreenUtils.wideScreen) {
            ViewGroup.LayoutParams layoutParams1 = layer7House0.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutParams1;
            int oldWidth = layoutParams.width;
            int oldLeft = layoutParams.leftMargin;
            int deltaX = (int) (oldWidth * .04f);
            oldLeft = oldLeft + deltaX;
            oldWidth = oldWidth + oldLeft;
            layoutParams.width = oldWidth;
            layoutParams.leftMargin = -deltaX;
            layer7House0.setLayoutParams(layoutParams);
        }
    }

    /**
     * Schedules the arrival of the six animals at 300 ms intervals. Five of them come with a star
     * on a placed piece: the star and the piece are hidden as the animal moves to its grid spot.
     * The targets are picked by revealedViews position, so they depend on the drop order.
     */
    private GameImageViewInterpolated[] createMagicStars() {
        int[] starTargets = {0, 2, 5, 14, 6};
        GameImageViewInterpolated[] stars = new GameImageViewInterpolated[5];
        int delay = 500;
        int animalIndex = 0;
        for (int i = 0; i < 5; i++) {
            // At the third step an extra move is scheduled for list entry 2 with no star, and both
            // delay and animalIndex advance; stars therefore go with list entries 0, 1, 3, 4 and
            // 5.
            if (i == 2) {
                final int skippedIndex = animalIndex;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        // skippedIndex is 2 here, since animalIndex equals i before this step.
                        moveAnimalToSlot(animals.get(2), skippedIndex);
                    }
                }, delay);
                delay += 300;
                animalIndex++;
            }
            final GameImageViewInterpolated target = revealedViews.get(starTargets[i]);
            final GameImageViewInterpolated star = new GameImageViewInterpolated(F());
            ScreenUtils.applyBackgroundWidth(S(), star, R.drawable.magicstars_1);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) star.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            star.setLayoutParams(layoutParams);
            AnimationModel model = new AnimationModel(0, true);
            model.setFrameIds(R.drawable.magicstars_1,
                    R.drawable.magicstars_2,
                    R.drawable.magicstars_3,
                    R.drawable.magicstars_4,
                    R.drawable.magicstars_4);
            model.setComplete(true);
            model.setReady(true);
            model.setFrameOrder(AnimationModel.buildIdentityOrder(model.getFrameIds()));
            model.setFrameTicks(9);
            // Timeline: list entries 0 to 5 move at 500, 800, 1100, 1400, 1700 and 2000 ms, and
            // the last one starts the countdown.
            final int slotIndex = animalIndex;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (z() == null)
                        return;
                    // At its moment the star and the piece under it are hidden and the star goes
                    // to spriteLoader.onBegin, then the animal takes its spot.
                    star.setAlpha(0f);
                    spriteLoader.onBegin(star);
                    target.setAlpha(0f);
                    moveAnimalToSlot(animals.get(slotIndex), slotIndex);
                }
            }, delay);
            delay += 300;
            star.setModels(model);
            star.loadResourcesFrom(F());
            spriteLoader.onEnd(star);
            stars[i] = star;
            // The star is a child of the placed piece; clipChildren false lets it draw beyond the
            // piece's bounds.
            target.setClipChildren(false);
            target.addView(star);
            animalIndex++;
        }
        return stars;
    }

    /**
     * Puts layer0House at index 0, below every view already in dragLayer, and chains each later
     * layer after the one before it. placeHidingAnimal then slips animals into this chain in front
     * of their behind view.
     */
    private void addLayersToBoard() {
        dragLayer.addView(layer0House, 0);
        ScreenUtils.addViewAfter(layer1Tree, layer0House, dragLayer);
        ScreenUtils.addViewAfter(layer2Fence0, layer1Tree, dragLayer);
        ScreenUtils.addViewAfter(layer2House, layer2Fence0, dragLayer);
        ScreenUtils.addViewAfter(layer3Fence0, layer2House, dragLayer);
        ScreenUtils.addViewAfter(layer4House0, layer3Fence0, dragLayer);
        ScreenUtils.addViewAfter(layer4House1, layer4House0, dragLayer);
        ScreenUtils.addViewAfter(layer5Tree0, layer4House1, dragLayer);
        ScreenUtils.addViewAfter(layer5Tree1, layer5Tree0, dragLayer);
        ScreenUtils.addViewAfter(layer6Fence0, layer5Tree1, dragLayer);
        ScreenUtils.addViewAfter(layer6Tree0, layer6Fence0, dragLayer);
        ScreenUtils.addViewAfter(layer6Tree1, layer6Tree0, dragLayer);
        ScreenUtils.addViewAfter(layer6Tree2, layer6Tree1, dragLayer);
        ScreenUtils.addViewAfter(layer7House0, layer6Tree2, dragLayer);
        ScreenUtils.addViewAfter(layer7House1, layer7House0, dragLayer);
        ScreenUtils.addViewAfter(layer7Postbox0, layer7House1, dragLayer);
        ScreenUtils.addViewAfter(layer8Chimney0, layer7Postbox0, dragLayer);
        ScreenUtils.addViewAfter(layer8Fence0, layer8Chimney0, dragLayer);

    }

    /**
     * Clears the tag set for a new pass. The order is rebuilt when the mode changed or none exists
     * yet; otherwise the existing order is reset.
     */
    private void setupHidingOrder(int mode) {
        if (usedHidingLayers == null)
            usedHidingLayers = new HashSet<>();
        else
            usedHidingLayers.clear();
        if (hidingOrder == null || hidingOrder.index2 != mode)//the first time hiding order will be empty,
            // if the mode need to be changed we need to update the order
            hidingOrder = HidingOrder.createOrder(mode);
        else
            hidingOrder.reset();
    }

    private void setBackdropTouchable(boolean touchable) {
        touchController.setViewTouchable(backdropView, touchable);
    }

    /**
     * Reveals the piece at sequenceOrder[nextRevealIndex]: its outline views from revealGroups are
     * attached before the back button and shown, and its draggable is shown, raised and made
     * draggable. It must not be called more than sequenceOrder.length times, which onDrop ensures
     * by skipping it on the final drop.
     */
    private void revealNextSlot() {
        int nextTargetIndex = sequenceOrder[nextRevealIndex];
        for (int viewIndex : revealGroups[nextTargetIndex]) {
            ScreenUtils.addViewBefore(slotViews.get(viewIndex), backdropView, dragLayer);
            slotViews.get(viewIndex).setAlpha(1f);
        }
        // Fetched by slot index, so slotTouchables order (set by pieceResIds) must match slot
        // indices; a collected view leaves the piece hidden and not draggable.
        DragItem touchable = slotTouchables.get(nextTargetIndex);
        View touchView = (View) touchable.getViewReference().get();
        if (touchView != null) {
            touchView.setAlpha(1f);
            touchView.bringToFront();
            dragLayer.invalidate();
            touchable.setDraggable(true);
        }
        nextRevealIndex++;
    }

    /**
     * Places one arriving animal in its grid cell at 70% of its saved size after a half-volume
     * click, and records that spot. The call for the last list entry also starts the countdown.
     */
    private void moveAnimalToSlot(final AnimalView animalView, final int slotIndex) {
        soundPlayer.playDelayedWithVolume(F(), R.raw.buttonclick, 100, null, 0.5f);
        final float horizontalOffset = ScreenUtils.scaleWidthCeil(70f);
        final float verticalOffset = ScreenUtils.scaleHeightCeil(15f);
        final int newWidth = (int) (0.7F * animalView.unusedIntA);
        final int newHeight = (int) (0.7F * animalView.unusedIntB);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animalView.getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        animalView.setLayoutParams(params);
        animalView.animatedChild.getCurrentModel().setComplete(true);
        // Cells by animalIndex: 0 bottom right, 1 bottom middle, 2 bottom left, 3 top left, 4 top
        // right raised by a fifth of its height, 5 top middle. Bottom-row cells are centred at 70%
        // of the screen height and top-row cells at 25%.
        switch (animalView.animalIndex) {
            case 0:
                animalView.setX(ScreenUtils.screenWidth / 4f * 3f + horizontalOffset - params.width / 2f + params.width * 0.10f);
                animalView.setY(ScreenUtils.screenHeight / 4f * 2.8f - verticalOffset - params.height / 2f);
                break;
            case 1:
                animalView.setX(ScreenUtils.screenWidth / 2f - params.width / 2f - params.width * 0.05f);
                animalView.setY(ScreenUtils.screenHeight / 4f * 2.8f - verticalOffset - params.height / 2f);
                break;
            case 2:
                animalView.setX(ScreenUtils.screenWidth / 4f - horizontalOffset - params.width / 2f);
                animalView.setY(ScreenUtils.screenHeight / 4f * 2.8f + verticalOffset - params.height / 2f);
                break;
            case 3:
                animalView.setX(ScreenUtils.screenWidth / 4f - horizontalOffset - params.width / 2f);
                animalView.setY(ScreenUtils.screenHeight / 4f + verticalOffset - params.height / 2f);
                break;
            case 4:
                animalView.setX(ScreenUtils.screenWidth / 4f * 3f + horizontalOffset - params.width / 2f);
                animalView.setY(ScreenUtils.screenHeight / 4f + verticalOffset - params.height / 2f - params.height * 0.2f);
                break;
            case 5:
                animalView.setX(ScreenUtils.screenWidth / 2f - params.width / 2f);
                animalView.setY(ScreenUtils.screenHeight / 4f + verticalOffset - params.height / 2f);
                break;
        }
        // homeX and homeY store this spot on the view.
        animalView.homeX = animalView.getX();
        animalView.homeY = animalView.getY();
        animalView.setAlpha(1f);

        // Only slotIndex 5 (animals.size() - 1) starts the countdown, posted so it runs after this
        // move completes.
        if (slotIndex == animals.size() - 1)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (z() == null)
                        return;
                    startCountdown();
                }
            });
    }

    /**
     * Called from the posted task when a found animal's animation ends. It hides the animal,
     * lights its score icon and records it.
     */
    private synchronized void collectAnimal(AnimalView animalView) {
        animalView.setAlpha(0f);
        scoreBoard.lightIcon(animalView.animalIndex);
        foundAnimals.add(animalView);
        // Six is the animal count: reaching it stops the inactivity timer, and 1000 ms later
        // GAME_STATE_RUNNING is removed and celebrateWin starts.
        if (foundAnimals.size() == 6) {
            inactivityTimer.stop2();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (z() == null)
                        return;
                    stateGate.removeState(GameState.GAME_STATE_RUNNING);
                    celebrateWin();
                }
            }, 1000);
        }
    }

    // Pieces 9 and 14 also complete a neighbouring slot that has no draggable of its own.
    private void revealLinkedPiece(int slotResourceId) {
        // Builds the filled image for the linked target (11 for slot 9, 17 for slot 14) as onDrop
        // would and inserts it right after the piece just dropped. Slot 9 is the eleventh drop, so
        // revealedViews.get(10) is its image. By the drop of slot 14 the extra image for 11 sits
        // at 11, then 10 at 12 and 12 at 13, so slot 14's image is at position 14.
        switch (slotResourceId) {
            case 9:
                DropTarget f1 = (DropTarget) dragController.getDropTargets().get(11);
                // Hides the linked target's outline so only the new filled image shows there.
                slotViews.get(f1.index).setAlpha(0f);
                GameImageViewInterpolated circle1 = new GameImageViewInterpolated(F());
                ScreenUtils.setViewBackground(circle1, ScreenUtils.loadCachedDrawable(S(), slotResIds[f1.index]));
                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(f1.bounds.width(), f1.bounds.height(), Gravity.START | Gravity.TOP);
                circle1.setX(f1.bounds.left);
                circle1.setY(f1.bounds.top);
                circle1.setLayoutParams(layoutParams1);
                ScreenUtils.addViewAfter(circle1, revealedViews.get(10), dragLayer);
                revealedViews.add(circle1);
                return;
            case 14:
                DropTarget f2 = (DropTarget) dragController.getDropTargets().get(17);
                slotViews.get(f2.index).setAlpha(0f);
                GameImageViewInterpolated circle2 = new GameImageViewInterpolated(F());
                ScreenUtils.setViewBackground(circle2, ScreenUtils.loadCachedDrawable(S(), slotResIds[f2.index]));
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(f2.bounds.width(), f2.bounds.height(), Gravity.START | Gravity.TOP);
                circle2.setX(f2.bounds.left);
                circle2.setY(f2.bounds.top);
                circle2.setLayoutParams(layoutParams2);
                ScreenUtils.addViewAfter(circle2, revealedViews.get(14), dragLayer);
                revealedViews.add(circle2);
                return;
        }
    }

    /**
     * Builds the confetti once: two frames every 10 ticks, starting just above the screen, with
     * translation and animation on. A later win only moves it back above the screen and restarts
     * it.
     */
    private void createConfetti() {
        if (confettiView == null) {
            confettiView = new GameImageViewInterpolated(F());
            AnimationModel confetti = new AnimationModel();
            confetti.setFrameIds(R.drawable.animaltown_confetti0_small, R.drawable.animaltown_confetti1_small);
            ScreenUtils.applyBackgroundWidth(S(), confettiView, confetti.getFrameIds()[0]);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) confettiView.getLayoutParams();
            confetti.setFrameOrder(0, 1);
            confetti.setReady(true);
            confetti.setFrameTicks(10);
            confetti.setRadiusAndAngle(ScreenUtils.scaleText(8), 270);
            confettiView.setModels(confetti);
            confettiView.loadResources();
            confettiView.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f);
            confettiView.setY(-layoutParams.height);
            confettiView.setShouldTranslate(true);
            confettiView.setShouldAnimate(true);
            confettiView.addListener(new AnimationListener.GameListenerAdapter() {
                @Override
                public void onLayout(FrameVisitor element) {
                    AnimationModel model = confettiView.getCurrentModel();
                    // Once the bouncing confetti has passed below the screen, bounce and complete
                    // are switched off on its model.
                    if (model != null && model.isBounce()) {
                        if (confettiView.getY() > ScreenUtils.screenHeight) {
                            model.setBounce(false);
                            model.setComplete(false);
                        }
                    }
                }

                @Override
                public void onDetach(FrameVisitor element) {
                }
            });
            dragLayer.addView(confettiView);
            spriteLoader.onEnd(confettiView);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) confettiView.getLayoutParams();
            confettiView.setY(-layoutParams.height);
            confettiView.playCurrentModel();
            confettiView.resetAnimations();
        }

    }

    /**
     * Hides one animal. It draws places from hidingOrder until none of a place's blocking tags is
     * taken, then claims that place's own tag. The animal is then shrunk by the place's scale,
     * moved to its offset plus the behind view's correction, and put before that view in
     * dragLayer. Animation is frozen so it stays still until a hint runs it.
     */
    private void placeHidingAnimal(AnimalView animalView) {
        HidingPlace place = animalView.sharedState;
        boolean result;
        // applyHidingPlace overwrites place on every draw, so a refused draw leaves the next
        // draw's data in place, never a mix. Only coveringLayers are checked; the place's own tag
        // is not.
        do {
            int index = hidingOrder.next();
            applyHidingPlace(index, animalView, place);
            Log.d("hide", "setHidingPlace: doing it  hidingindex " + index + ", hidingid " + place.layer);
            result = true;
            for (SceneryPiece hardcodeId : place.coveringLayers) {
                if (usedHidingLayers.contains(hardcodeId)) {
                    result = false;
                    break;
                }
            }
            if (result) {
                usedHidingLayers.add(place.layer);
            }
        } while (!result);
        {
            // Size is the saved size divided by scale: with unusedIntA 300, unusedIntB 240 and
            // scale 2.4, the view becomes 125 by 100.
            final float oldHeight = animalView.unusedIntB;
            final float scaleFactor = place.scale;
            int newWidth = (int) (animalView.unusedIntA / scaleFactor);
            int moveY = (int) place.offsetY;
            animalView.animatedChild.getCurrentModel().setComplete(false);
            animalView.getLayoutParams().height = (int) (oldHeight / scaleFactor);
            animalView.getLayoutParams().width = newWidth;
            animalView.setLayoutParams(animalView.getLayoutParams());
            // Without a behind view the size still changes, but position and draw order stay as
            // they were.
            CounterView view = place.getBehindView();
            if (view != null) {
                animalView.setX(place.offsetX + view.value);
                animalView.setY(moveY + 0);
                Log.d("hide", "setHidingPlace: behindview " + view);
                JakeDragLayer parent = dragLayer;
                // Re-inserted directly before its behind view, so that scenery layer is drawn over
                // the animal.
                moveViewBetween(parent, parent, animalView, view, 0, 0);
            }

            animalView.animatedChild.setShouldAnimate(false);//disable the animation after hiding
            animalView.animatedChild.resetAnimations();
            // Set to 3 here, after the animal is hidden; the createAnimal methods start it at 0.
            animalView.updateCounter.set(3);
        }


    }

    /**
     * Removes movedView from the first group, shifts it by deltaX and deltaY, and re-adds it
     * before behindView in the second group. placeHidingAnimal passes dragLayer twice and zero
     * shifts, so only the child order changes.
     */
    private void moveViewBetween(ViewGroup boardView, ViewGroup parent, View movedView, View behindView, float deltaX, float deltaY) {
        boardView.removeView(movedView);
        movedView.setX(movedView.getX() + deltaX);
        movedView.setY(movedView.getY() + deltaY);
        ScreenUtils.addViewBefore(movedView, behindView, parent);
    }

    /**
     * Recycles the background of each scenery layer at teardown; the views stay attached to
     * dragLayer.
     */
    private void releaseLayers() {
        ScreenUtils.recycleBackground(layer0House);
        ScreenUtils.recycleBackground(layer0House);
        ScreenUtils.recycleBackground(layer1Tree);
        ScreenUtils.recycleBackground(layer2Fence0);
        ScreenUtils.recycleBackground(layer2House);
        ScreenUtils.recycleBackground(layer3Fence0);
        ScreenUtils.recycleBackground(layer4House0);
        ScreenUtils.recycleBackground(layer4House1);
        ScreenUtils.recycleBackground(layer5Tree0);
        ScreenUtils.recycleBackground(layer5Tree1);
        ScreenUtils.recycleBackground(layer6Fence0);
        ScreenUtils.recycleBackground(layer6Tree0);
        ScreenUtils.recycleBackground(layer6Tree1);
        ScreenUtils.recycleBackground(layer6Tree2);
        ScreenUtils.recycleBackground(layer7House0);
        ScreenUtils.recycleBackground(layer7House1);
        ScreenUtils.recycleBackground(layer7Postbox0);
        ScreenUtils.recycleBackground(layer8Chimney0);
        ScreenUtils.recycleBackground(layer8Fence0);
    }

    /**
     * Detaches and recycles every outline but keeps the list, so onDestroyView repeats these calls
     * on the same views.
     */
    private synchronized void removeSlotViews() {
        for (View slotView : slotViews) {
            dragLayer.removeView(slotView);
            ScreenUtils.recycleBackground(slotView);
        }
    }

    /**
     * Makes every placed image transparent without removing it; rebuildScene removes them 150 ms
     * later.
     */
    private void hideRevealedViews() {
        int imageCount = revealedViews.size();
        for (int i = 0; i < imageCount; i++) {
            revealedViews.get(i).setAlpha(0);
        }
    }

    /**
     * Detaches the piece panel and recycles its background once the jigsaw is complete.
     */
    private void removeBoardView() {
        dragLayer.removeView(boardView);
        ScreenUtils.recycleBackground(boardView);
    }

    /**
     * Recycles the background of each draggable whose view is still reachable, skipping collected
     * references, then empties slotTouchables.
     */
    private synchronized void releaseSlotTouchables() {
        List<DragItem> touchables = slotTouchables;
        if (touchables != null) {
            for (DragItem touchable : touchables) {
                View v = (View) touchable.getViewReference().get();
                if (v != null) {
                    ScreenUtils.recycleBackground(v);
                }
            }
            touchables.clear();
        }
    }

    /**
     * Detaches each placed image from dragLayer and the touch controller and recycles it; the list
     * keeps its entries for onDestroyView.
     */
    private void removeRevealedViews() {
        int imageCount = revealedViews.size();
        for (int i = 0; i < imageCount; i++) {
            GameImageViewInterpolated slot = revealedViews.get(i);
            dragLayer.removeView(slot);
            ScreenUtils.recycleBackground(slot);
            touchController.removeView(slot);
        }    }


    /**
     * Sets the jigsaw background from the level config onto dragLayer itself.
     */
    private void setBoardBackground() {
        ScreenUtils.setBackgroundResource(S(), dragLayer, puzzleConfig.getBackgroundRes());
    }

    /**
     * Shows the balloon for the animal's index at the animal's current position and restarts its
     * animation.
     */
    final GameImageViewInterpolated showRewardAt(AnimalView animalView) {
        final GameImageViewInterpolated reward = rewardViews[animalView.animalIndex];
        reward.resetAnimations();
        reward.playCurrentModel();
        reward.setX(animalView.getX());
        reward.setY(animalView.getY());
        reward.bringToFront();
        reward.setAlpha(1f);
        dragLayer.invalidate();
        // The listener is attached only the first time a given balloon is shown. It stops
        // translation and animation once a bouncing balloon's bottom edge has risen above the
        // screen.
        if (rewardsWithListener.add(reward))
        reward.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor element) {
                AnimationModel model = reward.getCurrentModel();
                if (model != null && model.isBounce()) {
                    if (reward.getY() + reward.getLayoutParams().height < 0) {
                        reward.setShouldTranslate(false);
                        reward.setShouldAnimate(false);
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor element) {

            }
        });
        return reward;
    }

    /**
     * Sorts the list in place, which also changes the shared animals order. Each animal is then
     * re-added to the touch controller in that order, so touch registration follows the depth of
     * the scenery each one hides behind.
     */
    private void restoreZOrder(ArrayList<AnimalView> animals) {
        Collections.sort(animals, zOrderComparator);
        int size = animals.size();
        for (int i = 0; i < size; i++) {
            AnimalView animal = animals.get(i);
            Log.d("hide", "setCorrectZOrderAfterHiding: animal " + animal);
            touchController.removeView(animal);
            touchController.addView(animal, false);
        }

    }

    /**
     * Ends a win: the shade fades out, foundAnimals is cleared, FOUND_ALL_BEES is dropped so the
     * active set can return to NONE alone, and the shade is registered for taps before the back
     * button. Five seconds later a shade click is fed to the gate; if the player tapped first,
     * GAME_STATE_RUNNING is active and that click is refused.
     */
    final void onAllFound() {
        shadeView.animate().alpha(0f).setDuration(1000).setStartDelay(500).start();
        foundAnimals.clear();
        stateGate.removeState(GameState.FOUND_ALL_BEES);
        touchController.addViewBefore(shadeView, backdropView, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                stateGate.onViewClicked(shadeView);
            }
        }, 5000);
    }

    /**
     * Refills the list with all six animals at the start of each round, creating it the first
     * time.
     */
    private void resetRemainingAnimals() {
        if (remainingAnimals == null) {
            remainingAnimals = new ArrayList<>();
        }
        remainingAnimals.clear();
        remainingAnimals.addAll(animals);
    }

    /**
     * Builds one hidden outline and one DropTarget per slot, both sharing the same rectangle. The
     * outlines are not attached here; revealNextSlot attaches each when its piece is revealed.
     */
    private void createSlots() {
        slotViews = new ArrayList<>();
        BitmapFactory.Options info_options = new BitmapFactory.Options();
        info_options.inJustDecodeBounds = true;
        int matchDistance = (int) (ScreenUtils.screenHeight * 0.18F);

        Resources r = S();
        int slotCount = slotResIds.length;
        for (int i = 0; i < slotCount; i++) {
            ImageView slot = new ImageView(F());
            ScreenUtils.setViewBackground(slot, ScreenUtils.loadCachedDrawable(r, slotDrawables[i]));
            Point size = cellPoints[i];
            PointF position = slotCenters[i];
            // Doubles the shared PointF in place, so this loop must run only once for the config's
            // positions.
            position.x = position.x * 2;
            position.y = position.y * 2;
            int h = ScreenUtils.scaleHeight(size.y);
            int w = ScreenUtils.scaleRatioCeil(h, size.y, size.x);
            // Centres the outline on the scaled point: y is the centre minus half the height. x
            // adds half the gap between the width-scaled size and w, then subtracts half of w;
            // scaleWidth 120, w 100 and centre 500 give 10 + 500 - 50 = 460.
            int yPos = (int) (ScreenUtils.scaleHeightCeil(position.y) - (float) h / 2);
            int xMargin = (int) ((ScreenUtils.scaleWidth(size.x) - w) / 2 + ScreenUtils.scaleWidthCeil(position.x));
            xMargin = (int) (xMargin - (float) w / 2);
            // On wide screens slot 7 is stretched like mirrorLayer does: its right edge stays at
            // xMargin + w while its left moves 4% of w off screen.
            if (ScreenUtils.wideScreen && i == 7) {
                int deltaW = (int) (w * 0.04f);
                w = w + xMargin + deltaW;
                xMargin = -deltaW;
            }
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            p.setMargins(xMargin, yPos, 0, 0);
            slot.setLayoutParams(p);
            slotViews.add(slot);
            slot.setAlpha(0f);
            // The drop rectangle equals the outline's bounds; the match distance is 18% of the
            // screen height, e.g. 180 px on a 1000 px tall screen.
            Rect target = new Rect(xMargin, yPos, xMargin + w, yPos + h);
            DropTarget slotframe = new DropTarget(this, i, target, matchDistance);
            dragController.addDropTarget(slotframe);
        }
        // Simulated drops, only when autoReveal is true; these runnables have no z() check.
        if (autoReveal)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List frames = dragController.getDropTargets();
                    // With revealCount 15, the first 15 entries of sequenceOrder are dropped 70 ms
                    // apart, starting 500 ms in.
                    final int viewCount = revealCount == -1 ? slotTouchables.size() : revealCount;
                    int delay = 500;
                    for (int i = 0; i < viewCount; i++) {
                        final int position = sequenceOrder[i];
                        final DragItem t = slotTouchables.get(position);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(t, (DropTarget) frames.get(position));
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
    }

    /**
     * Creates the right-edge panel: height is 287 design units scaled, width keeps a 272 to 287
     * ratio, and the panel sits flush with the right screen edge. boardOffsetX is half the
     * difference between that width and 287 scaled horizontally, e.g. (250 - 300) / 2 = -25.
     */
    private void createBoardFrame() {
        boardView = new ImageView(F());
        ScreenUtils.setBackgroundResource(S(), boardView, R.drawable.button_background_dark);
        int boardHeight = ScreenUtils.scaleHeight(287);
        int boardWidth = ScreenUtils.scaleRatioCeil(boardHeight, 287, 272);
        boardOffsetX = (boardWidth - ScreenUtils.scaleWidth(287)) / 2;
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(boardWidth, boardHeight, Gravity.START | Gravity.TOP);
        p.setMargins(ScreenUtils.screenWidth - boardWidth, 0, 0, 0);
        boardView.setLayoutParams(p);
        dragLayer.addView(boardView);

    }


    /**
     * Creates the draggable puzzle pieces on the board and registers them with the drag controller.
     */
    private void createDraggables() {
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
        // creates no bitmap.
        BitmapFactory.Options slot_options = new BitmapFactory.Options();
        slot_options.inJustDecodeBounds = true;
        slotTouchables = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources r = S();
        PointF[] positions = puzzleConfig.getSmallPositions();
        int touchableIndex = 0;
        for (int resId : pieceResIds) {
            FrameLayout frame = new GameImageViewInterpolated(F());
            ScreenUtils.setViewBackground(frame, ScreenUtils.loadCachedDrawable(r, resId));
            BitmapFactory.decodeResource(S(), resId, slot_options);
            // rawWidth and rawHeight are the bitmap's own size scaled to the screen; w and h are
            // the smaller resting size taken from slotSizes.
            int rawHeight = ScreenUtils.scaleHeight(slot_options.outHeight);
            int rawWidth = ScreenUtils.scaleWidth(slot_options.outWidth);
            Point cellOffsetPoint = slotSizes[touchableIndex];
            int fitWidth = cellOffsetPoint.x;
            int fitHeight = cellOffsetPoint.y;
            int h = ScreenUtils.scaleHeight(fitHeight);
            int w = ScreenUtils.scaleRatioCeil(h, fitHeight, fitWidth);
            int gridWidth = ScreenUtils.scaleWidth(fitWidth);
            PointF pos = positions[touchableIndex];
            // x is centred in the scaled cell width and then has boardOffsetX subtracted.
            int xMargin = (gridWidth - w) / 2 + ScreenUtils.scaleWidthCeil(pos.x) - boardOffsetX;
            int canvasStartY = ScreenUtils.scaleHeightCeil(pos.y);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            layoutParams.setMargins(xMargin, canvasStartY, 0, 0);
            frame.setLayoutParams(layoutParams);
            // On wide screens piece 7's natural width grows by 4%, the same factor used to stretch
            // slot 7.
            if (ScreenUtils.wideScreen) {
                if (touchableIndex == 7) {
                    int deltaPixels = (int) (rawWidth * .04f);
                    rawWidth = rawWidth + deltaPixels;
                }
            }

            dragLayer.addView(frame);
            frame.setAlpha(0f);
            DragItem movable = new DragItem(frame, this, touchableIndex);
            movable.setDraggable(false);
            // Drag scale is natural size over resting size, never below 1. Raw 300 by 200 over
            // resting 150 by 150 gives 2 and 1.33: normal screens use the larger (2), wide screens
            // the smaller (1.33), and wide-screen piece 7 keeps both.
            float scaleX = (float) rawWidth / w;
            float scaleY = (float) rawHeight / h;
            if (!(scaleX > 1f)) {
                scaleX = 1f;
            }
            if (!(scaleY > 1f)) {
                scaleY = 1f;
            }
            float scale;
            if (ScreenUtils.wideScreen) {
                if (touchableIndex == 7) {
                    movable.setDragScale(scaleX, scaleY);
                } else {
                    scale = Math.min(scaleY, scaleX);
                    movable.setDragScale(scale, scale);
                }
            } else {
                scale = Math.max(scaleY, scaleX);
                movable.setDragScale(scale, scale);
            }
            dragController.addDragItem(movable);

            slotTouchables.add(movable);

            ++touchableIndex;
        }
        // Reveals the first entry of sequenceOrder; every later reveal comes from onDrop.
        revealNextSlot();
    }

    /**
     * Returns the drag layer found in onCreateView as this fragment's view.
     */
    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * When g0() is true, dragLayer is clipped to the screen, all pending handler tasks are dropped
     * and sprites are stopped with a soft release. Otherwise sprites are only paused and both
     * sound loops paused. The sound pool is auto-paused in either case.
     */
    @Override
    public void onPause() {
        super.onPause();

        eventLogger.transitionTo(AppStateTracker.FocusState.pause);
        if (g0()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater())
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            // Dropping every pending task also drops countdown, hiding and win steps; nothing in
            // onReady posts them again.
            handler.removeCallbacksAndMessages(null);
            spriteLoader.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, eventLogger);
        } else {
            spriteLoader.handleAction(LifecycleEvent.PAUSE, eventLogger);
            ambientSound.onEvent(1);
            if (gameSound != null)
                gameSound.onEvent(1);
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        // Only records the transition; sprites, the pool and the loops restart in onReady.
        super.onResume();
        eventLogger.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onProgress(double p) {
    }

    @Override
    public void onRemove(FrameVisitor element) {

    }

    @Override
    public void onShow(FrameVisitor element) {

    }

    @Override
    public void onDragEnter(DragItem touchable, DropTarget slot) {
    }

    @Override
    public void onDragExit(DragItem touchable, DropTarget slot) {

    }

    @Override
    public void onLayout(FrameVisitor element) {

    }

    @Override
    public void onAttached(PurchaseCallback s) {

    }

    @Override
    public void onDetached(PurchaseCallback s) {

    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onEvent(FrameVisitor element, int event, GameImageViewInterpolated.TransformKind kind) {

    }

    @Override
    public void onHide(FrameVisitor element) {

    }

    /**
     * Passes focus gained and focus lost to eventLogger as separate states.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            eventLogger.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
        else
            eventLogger.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    /**
     * Plays the pickup sound from the pool and grows the piece to its drag scale over 200 ms; a
     * collected view gets neither.
     */
    @Override
    public void onDragStart(DragItem movable) {
        View v = (View) movable.getViewReference().get();
        if (v != null) {
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            v.animate().scaleX(movable.getDragScaleX()).scaleY(movable.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onAttach(FrameVisitor element) {

    }

    /**
     * Counterpart to onPause: resumes sprites, the sound pool and both loops. Event 2 resumes a
     * loop only if one is playing.
     */
    @Override
    public void onReady() {
        spriteLoader.handleAction(LifecycleEvent.START, eventLogger);
        soundPool.autoResume();
        ambientSound.onEvent(2);
        if (gameSound != null)
            gameSound.onEvent(2);
    }

    @Override
    public void onDetach(FrameVisitor element) {

    }

    /**
     * Handles a piece dropped on its slot: the piece stops being draggable, the outline is hidden,
     * and a filled image is placed at the slot's bounds and made tappable to replay the slot's
     * sound. The final drop starts the animal stage; earlier drops reveal the next piece and any
     * linked slot.
     */
    @Override
    public void onDrop(DragItem touchable, DropTarget slot) {
        touchable.setDraggable(false);
        placedCount++;
        // The sound is chosen by slot index, not by the piece's own index.
        final int soundResId = pieceSounds[slot.index];
        View slotView = slotViews.get(slot.index);
        slotView.setAlpha(0f);
        Log.d("hide", "onDrop: index " + slot.index);
        GameImageViewInterpolated piece = new GameImageViewInterpolated(F());
        ScreenUtils.setViewBackground(piece, ScreenUtils.loadCachedDrawable(S(), slotResIds[slot.index]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(slot.bounds.width(), slot.bounds.height(), Gravity.START | Gravity.TOP);
        piece.setX(slot.bounds.left);
        piece.setY(slot.bounds.top);
        piece.setLayoutParams(params);
        // The filled image goes directly after its outline in dragLayer, taking the outline's
        // place in draw order.
        ScreenUtils.addViewAfter(piece, slotView, dragLayer);
        if (revealedViews == null) {
            revealedViews = new ArrayList<>();
        }
        revealedViews.add(piece);
        // Registered before backdropView in the touch controller's order.
        touchController.addViewBefore(piece, backdropView, true);
        if (soundResId > 0) {
            soundPlayer.play(F(), soundResId);
            piece.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float touch_x, float touch_y) {
                    if (z() == null)
                        return;
                    soundPlayer.play(F(), soundResId);
                }
            });
        }
        // The final drop posts initAnimalList instead of revealing more. Linked slots are handled
        // only on earlier drops, which covers 9 and 14 because neither is last in sequenceOrder.
        if (placedCount == pieceCount) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (z() == null)
                        return;
                    initAnimalList();
                }
            });
        } else {
            revealNextSlot();
            revealLinkedPiece(slot.index);
        }
    }

    /**
     * Builds the whole game from the PUZZLE_4 level data and returns the inflated view. Setup
     * order matters: the controllers must exist before slots and pieces register with them,
     * createBoardFrame must run before createDraggables, and the inactivity timer is created last
     * but only started after the countdown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
        // Started first, so every later sound call has a running player.
        soundPlayer = new SoundLoader();
        soundPlayer.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null)
                    return;
                // Releases the shared media player 520 ms after the view is built.
                MediaPlayerHolder.releasePlayer();
            }
        }, 520);
        eventLogger = new AppStateTracker(this);
        nextRevealIndex = 0;
        puzzleConfig = PuzzleLevelType.PUZZLE_4.createSession();
        pieceResIds = puzzleConfig.getSmallIds();
        slotResIds = puzzleConfig.getMediumIds();
        cellPoints = puzzleConfig.getMediumPositions();
        slotDrawables = puzzleConfig.getLargeIds();
        slotCenters = puzzleConfig.getPositions();
        pieceSounds = puzzleConfig.getSoundIds();
        pieceCount = sequenceOrder.length;
        placedCount = 0;
        slotSizes = puzzleConfig.getCenters();
        revealGroups = puzzleConfig.getGroups();
        // The gate must exist before any click can arrive; its lock stays closed until
        // rebuildScene opens it.
        stateGate = new ClickStateGate();
        loadSounds();
        animals = new ArrayList<>();
        spriteLoader = PurchaseFactory.create(this, F());
        setBoardBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(F());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);
        // createBoardFrame sets boardOffsetX before createDraggables uses it, and
        // createDraggables' first reveal relies on sequenceOrder and revealGroups set above.
        addBackgroundImage();
        createBoardFrame();
        createSlots();
        createDraggables();
        addHelpButton();
        FrameLayout.LayoutParams boardParams = (FrameLayout.LayoutParams) boardView.getLayoutParams();
        int left = boardParams.leftMargin;
        int top = boardParams.topMargin;
        // The board panel's rectangle becomes the drag source bounds.
        dragController.setDragSourceBounds(new Rect(left, top, boardParams.width + left, boardParams.height + top));
        menuLaunched = new AtomicBoolean(false);
        ambientSound = new AmbientSoundController();
        helpButton = new View(F());
        // Each timeout posts a hint click to the gate and restarts the timer. It is handed to
        // spriteLoader like the animated views, with 5000 set as its delay.
        inactivityTimer = new TimedTask() {
            @Override
            public void onTimeout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        stateGate.onViewClicked(helpButton);
                        inactivityTimer.reset();
                        inactivityTimer.start();
                    }
                });
            }
        };
        inactivityTimer.setDelayFrames(5000);
        spriteLoader.onEnd(inactivityTimer);
        return view;
    }

    @Override
    public void onDragEnd(DragItem touchable) {

    }

    /**
     * Fully releases sprites, recycles every background set by this fragment, releases the sound
     * pool and shuts down the sound player. Fields that only exist after later stages, such as
     * scoreBoard, revealedViews or soundPool, are checked for null first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        spriteLoader.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, eventLogger);
        if (scoreBoard != null)
            scoreBoard.releaseIcons();
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if (backgroundView != null)
            ScreenUtils.recycleBackground(backgroundView);
        if (backdropView != null)
            ScreenUtils.recycleBackground(backdropView);
        if (revealedViews != null) {
            for (View view : revealedViews)
                ScreenUtils.recycleBackground(view);
            revealedViews.clear();
        }
        releaseSlotTouchables();
        removeSlotViews();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (boardView != null)
            ScreenUtils.recycleBackground(boardView);

        releaseLayers();
        soundPlayer.shutdown();
    }


    /**
     * The active set always contains NONE, since nothing removes it, so every allowed set must
     * include NONE. Each other value blocks the views whose set lacks it: FOUND_ALL_BEES after the
     * last tap, GAME_STATE_RUNNING from countdown to collection, MOVING_ANIMAL_HELP during a hint,
     * and BEE for 200 ms after an animal tap.
     */
    private enum GameState {NONE, FOUND_ALL_BEES, GAME_STATE_RUNNING, MOVING_ANIMAL_HELP, BEE}


    /**
     * A ShuffledCycle of hiding-place indices that also stores, in index2, the mode it was built
     * for; setupHidingOrder compares it to decide between rebuilding and resetting.
     */
    private static class HidingOrder<T> extends ShuffledCycle<T> {
        final int index2;

        HidingOrder(T[] s, int index) {
            super(s);
            this.index2 = index;
        }


        /**
         * Mode 1 lists the indices with layerIndex 1, mode 2 those with layerIndex 2 (including
         * 42), and any other mode those with layerIndex 3 (including 43 and 44). The lists hold
         * 15, 16 and 17 entries.
         */
        static HidingOrder<Integer> createOrder(int phase) {
            if (phase == 1) {
                return new HidingOrder<>(new Integer[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 45}, phase);
            }
            if (phase == 2) {
                return new HidingOrder<>(new Integer[]{1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34, 37, 40, 42, 46}, phase);
            }
            return new HidingOrder<>(new Integer[]{2, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 43, 44, 47}, phase);
        }


    }


    /**
     * Per-animal hiding data, held in each AnimalView's sharedState and overwritten by
     * applyHidingPlace on every draw, including refused ones.
     */
    static class HidingPlace {
        int layerIndex;
        float offsetX;
        float offsetY;
        /**
         * Held weakly, so the place does not keep the scenery view alive; getBehindView returns
         * null if it was collected or never set.
         */
        WeakReference<CounterView> behindView;
        float scale;
        int zIndex;
        SceneryPiece[] coveringLayers;
        SceneryPiece layer;

        CounterView getBehindView() {
            if (behindView != null) {
                Log.d("hide", "getViewToHideBehind: " + behindView.get());
                return behindView.get();
            } else
                return null;
        }

        /**
         * Offsets are doubled, screen-scaled and passed through scaleText before being stored in
         * pixels. scale is stored as given and later divides the animal's size.
         */
        void setPosition(float offsetX, float offsetY, float scale) {
            this.offsetX = ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(offsetX * 2));
            this.offsetY = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(offsetY * 2));
            this.scale = scale;
        }

        void setBehindView(CounterView behindView) {
            this.behindView = new WeakReference<>(behindView);
        }
    }

    /**
     * Tracks the single win-music stream by id, with -1 meaning none. Event 3 starts it if none is
     * playing, 4 schedules its removal after 1000 ms, 5 removes it, 1 pauses and 2 resumes. Each
     * case checks the id first, so a second start or removal does nothing.
     */
    private class GameSoundController {

        private int soundStreamId = -1;

        private synchronized void onEvent(int event) {
            switch (event) {

                case 4:
                    if (soundStreamId <= 0)
                        return;
                    soundPlayer.scheduleRemoval(soundStreamId, 1000);
                    soundStreamId = -1;
                    break;
                case 5:
                    //we remove player immediately if currently exist
                    if (soundStreamId > 0) {
                        soundPlayer.removePlayerLater(soundStreamId);
                        soundStreamId = -1;
                    }
                    break;

                case 3:
                    if (soundStreamId < 0) {
                        soundStreamId = soundPlayer.playLoopingWithVolume(F(),
                                R.raw.kids_and_videogame, 0.8f);
                    }
                    break;
                case 1:
                    if (soundStreamId > 0)
                        soundPlayer.pausePlayer(soundStreamId);
                    break;
                case 2:
                    if (soundStreamId > 0)
                        soundPlayer.resumePlayer(soundStreamId);
                    break;
            }
        }
    }

    /**
     * Same event scheme as GameSoundController for the forest ambience at volume 0.4, with a 600
     * ms removal delay for event 4.
     */
    private class AmbientSoundController {
        private int ambientStreamId = -1;

        private synchronized void onEvent(int event) {
            switch (event) {

                case 3:
                    if (ambientStreamId < 0)
                        ambientStreamId = soundPlayer.playLoopingWithVolume(F(),
                                R.raw.a050148989_forest_woodland_ambience, 0.4f);
                    break;
                case 4:
                    if (ambientStreamId <= 0)
                        return;
                    soundPlayer.scheduleRemoval(ambientStreamId, 600);
                    ambientStreamId = -1;
                    break;
                case 5:
                    //we remove player immediately if currently exist
                    if (ambientStreamId > 0) {
                        soundPlayer.removePlayerLater(ambientStreamId);
                        ambientStreamId = -1;
                    }
                    break;
                case 1:
                    if (ambientStreamId > 0)
                        soundPlayer.pausePlayer(ambientStreamId);
                    break;
                case 2:
                    if (ambientStreamId > 0)
                        soundPlayer.resumePlayer(ambientStreamId);
                    break;
            }
        }
    }

    /**
     * Top-right board with one icon per animal index that stays a dim outline until found. It
     * attaches itself to dragLayer in its constructor; lightIcon and resetIcons switch icons
     * between lit and outline.
     */
    private class ScoreBoardView extends FrameLayout {
        ToggleImageView[] animalIcons;

        public ScoreBoardView(Context context) {
            super(context);
            setupBoard();
        }

        private void buildIcons() {
            int[] litResIds = new int[]{
                    R.drawable.hidenseek_animal0_scoreboard
                    , R.drawable.hidenseek_animal1_scoreboard
                    , R.drawable.hidenseek_animal2_scoreboard
                    , R.drawable.hidenseek_animal3_scoreboard
                    , R.drawable.hidenseek_animal4_scoreboard
                    , R.drawable.hidenseek_animal5_scoreboard
            };

            int[] outLineResIds = new int[]{
                    R.drawable.hidenseek_animal0_outline
                    , R.drawable.hidenseek_animal1_outline
                    , R.drawable.hidenseek_animal2_outline
                    , R.drawable.hidenseek_animal3_outline
                    , R.drawable.hidenseek_animal4_outline
                    , R.drawable.hidenseek_animal5_outline
            };

            // Icons run left to right from 7.5% of the board width, with 1% of the width between
            // them, each centred at 42% of the board height. On a 400 px board the first starts at
            // 30 px and the gaps are 4 px.
            int width = this.getLayoutParams().width;
            float anchorY = this.getLayoutParams().height * .42f;
            float startX = this.getLayoutParams().width * .075f;
            int margin = (int) (width * .01f);
            animalIcons = new ToggleImageView[6];

            int viewCount = 6;
            for (int i = 0; i < viewCount; i++) {
                animalIcons[i] = new ToggleImageView(getContext());
                animalIcons[i].setDrawables(outLineResIds[i], litResIds[i]);
                animalIcons[i].setAlpha(.3f);
                ScreenUtils.applyScaledLayout(this.getResources(), animalIcons[i], outLineResIds[i], 1.5f);
                addView(animalIcons[i]);
                animalIcons[i].setX(startX);
                animalIcons[i].setY(anchorY - animalIcons[i].getLayoutParams().height / 2f);
                startX = startX + (float) (animalIcons[i].getLayoutParams().width + margin);
            }

        }


        private void setupBoard() {
            // Height is 15% of the screen, and width follows the board drawable's proportions. A
            // negative right margin of 1% of the screen width pushes it slightly past the right
            // edge.
            int boardHeight = (int) (ScreenUtils.screenHeight * 0.15f);
            int boardWidth = ScreenUtils.calcWidthFromHeight(getResources(), boardHeight, R.drawable.hidenseek_board);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(boardWidth
                    , boardHeight, Gravity.END | Gravity.TOP);
            p.rightMargin = (int) (-ScreenUtils.screenWidth * .01f);
            ScreenUtils.setBackgroundResource(getResources(), this, R.drawable.hidenseek_board);
            setLayoutParams(p);
            dragLayer.addView(this);
            // Must come after setLayoutParams, because buildIcons reads this view's layout size.
            buildIcons();
        }

        /**
         * Recycles the board background and each icon's drawables; icons are skipped if they were
         * never built.
         */
        void releaseIcons() {
            ScreenUtils.recycleBackground(this);
            if (animalIcons != null)
                for (ToggleImageView view : animalIcons)
                    view.recycleDrawables();
        }

        /**
         * Returns each icon to its first drawable at 30% opacity for the next round.
         */
        void resetIcons() {
            for (ToggleImageView icon : animalIcons) {
                icon.showFirst();
                icon.setAlpha(.3f);
            }
        }

        /**
         * Flips the icon and makes it opaque. It toggles rather than sets, so it expects one call
         * per animal per round.
         */
        void lightIcon(int iconIndex) {
            animalIcons[iconIndex].toggle();
            animalIcons[iconIndex].setAlpha(1f);
        }
    }

    /**
     * Single entry point for taps on animals, on the shade and on the virtual hint view. It also
     * holds the round counters: phase counts wins and mode picks the hiding set. A click acts only
     * if the lock is open and every active state is allowed for that view.
     */
    private class ClickStateGate {
        int phase;
        int mode;
        @SuppressWarnings("FieldCanBeLocal")
        private final EnumSet<GameState> stateForAnimal = EnumSet.of(GameState.NONE
                , GameState.GAME_STATE_RUNNING);
        @SuppressWarnings("FieldCanBeLocal")
        private final EnumSet<GameState> stateForBackdrop = EnumSet.of(GameState.NONE);
        @SuppressWarnings("FieldCanBeLocal")
        private final EnumSet<GameState> stateForHelp = EnumSet.of(GameState.NONE
                , GameState.GAME_STATE_RUNNING);
        private Set<GameState> activeStates;
        private final AtomicBoolean clickLock;

        ClickStateGate() {
            this.activeStates = new HashSet<>();
            this.activeStates.add(GameState.NONE);
            clickLock = new AtomicBoolean(false);
        }

        synchronized void addState(GameState state) {
            Log.d("hide", "addState: " + state);
            activeStates.add(state);
        }

        synchronized boolean statesAllow(EnumSet<GameState> allowedStates) {
            // True when every active state is in the allowed set. Active {NONE,
            // GAME_STATE_RUNNING} passes for animals but fails for the shade, whose set is {NONE}.
            return allowedStates.containsAll(this.activeStates);
        }

        /**
         * Views other than animals, the shade and helpButton are never accepted.
         */
        synchronized boolean canAccept(View v) {
            if (v instanceof AnimalView) {
                return statesAllow(stateForAnimal);
            } else if (v == shadeView) {
                return statesAllow(stateForBackdrop);
            } else if (v == helpButton) {
                return statesAllow(stateForHelp);
            }
            return false;
        }

        /*
         * Ignores clicks while the lock is not released, so only one click is handled at a time.
         */

        synchronized void onViewClicked(View v) {
            // A call made before rebuildScene's setClickLock(true) finds the lock closed and
            // returns, so taps and hints before the scene switch are dropped here.
            if (!clickLock.compareAndSet(true, false))
                return;
            Log.d("hide", "click: shaded " + (v == shadeView));
            if (v instanceof AnimalView && canAccept(v)) {
                // BEE is removed 200 ms later; within that window further animals, hints and the
                // shade are all refused.
                addState(GameState.BEE);
                showFoundAnimal((AnimalView) v);
                Log.d("hide", "click: beeindex " + ((AnimalView) v).unusedPublicInt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        removeState(GameState.BEE);
                    }
                }, 200);
            } else if (v == shadeView && canAccept(v)) {
                // Shade tap after a win: each animal saves its state with the sound player, then a
                // new round starts through beginGameRunning.
                animal0View.saveState(soundPlayer);
                animal5View.saveState(soundPlayer);
                animal4View.saveState(soundPlayer);
                animal3View.saveState(soundPlayer);
                animal2View.saveState(soundPlayer);
                animal1View.saveState(soundPlayer);
                beginGameRunning();
            } else if (v == helpButton && canAccept(helpButton)) {
                // While MOVING_ANIMAL_HELP is active, animal taps and further hints are refused.
                // It is cleared in a posted task together with the timer reset.
                addState(GameState.MOVING_ANIMAL_HELP);
                final int animalCount = remainingAnimals.size();
                if (animalCount > 0) {
                    // A random remaining animal gets its animation reset and re-enabled, undoing
                    // the setShouldAnimate(false) from placeHidingAnimal.
                    int animalIndex = ScreenUtils.randomInt(animalCount);
                    Log.d("hide", "click: index " + animalIndex);
                    AnimalView remainingAnimal = remainingAnimals.get(animalIndex);
                    if (remainingAnimal != null && remainingAnimal.animatedChild != null) {
                        AnimationModel model = remainingAnimal.animatedChild.getCurrentModel();
                        if (model != null) {
                            model.setReady(false);
                            remainingAnimal.animatedChild.resetAnimations();
                            remainingAnimal.animatedChild.setShouldAnimate(true);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            inactivityTimer.reset();
                            removeState(GameState.MOVING_ANIMAL_HELP);
                        }
                    });
                }


            }
            // Reopened at the end of every click that got past the lock, whether or not it was
            // accepted.
            clickLock.set(true);
        }

        synchronized void removeState(GameState state) {
            Log.d("hide", "removeState: " + state);
            activeStates.remove(state);
        }

        synchronized void setClickLock(boolean b) {
            clickLock.set(b);
        }
    }
}
