/*
 * Runs a drag-and-drop puzzle that turns into a dino game. Pieces appear one group at a time from
 * the frame on the right; each drop in onDrop reveals the next, and the last drop starts the egg
 * phase, where four taps crack and open an egg that frees the first dino. From then on one shared
 * timer feeds generateNextDino, which releases the pre-built dinos list in order on a randomly
 * picked schedule while dinoListener steers each dino on every layout callback. When the list runs
 * dry or the count is reached, makeDinosLeave sends the visible dinos off in 500 ms steps, and
 * once hidden dinos bring dinoCount back to zero, finishPuzzle drops a curtain whose tap opens the
 * menu. Deferred work goes through handler and is skipped once getActivity() is null.
 */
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DragItem;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DinoPuzzleFragment extends BaseFragment implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {
    /**
     * Handler bound to the looper of the thread that constructs the fragment. Timers, animation
     * callbacks and taps post their follow-up work here, and onPause drops every pending post when
     * the fragment is being removed.
     */
    Handler handler = new Handler();
    /**
     * Number of successful drops. onDrop starts the egg phase when it equals pieceCount; otherwise
     * it reveals the next piece.
     */
    private int droppedCount;
    private JakeDragLayer dragLayer;
    private DragController dragController;
    private GameImageViewInterpolated eggContainer;
    private GameImageViewInterpolated bannerView;
    SoundLoader soundPlayer;
    private ImageView startButton;
    /**
     * Per-piece positions from getMediumPositions. addPieces subtracts half of each from the
     * doubled piece offset before scaling it to the screen.
     */
    private Point[] dinoSpots;
    private int[] pieceResources;
    /**
     * Dropped piece images in drop order, created lazily by the first onDrop. addEgg anchors the
     * egg on entry 3, so at least four drops must have happened before the egg phase.
     */
    private List<GameImageViewInterpolated> droppedViews;
    private int[] rawIds;
    /**
     * Hidden target outlines, one per piece and indexed like DropTarget.index. showNextPiece fades
     * in the ones in the current group, and onDrop hides the one that was filled.
     */
    private ArrayList<View> dropViews;
    /**
     * Piece size pairs from getCenters, used by addPieceViews. The y value is scaled into a
     * height, and the width is derived from x and y through scaleRatioCeil.
     */
    private Point[] pieceSizes;
    private int[] pieceDrawables;
    private int pieceCount;
    /**
     * Draggable pieces in rawIds order. nextPieceIndex picks which one showNextPiece makes visible
     * and draggable; removePieceViews clears the list.
     */
    private List<DragItem> pieceViews;
    private ImageView eggNest;
    private GameImageViewInterpolated eggView;
    private ImageView eggShell1;
    private ImageView eggShell2;
    private ImageView eggShell3;
    private ImageView curtainView;
    private int[] pieceSounds;
    /**
     * Piece offsets from getPositions. addPieces doubles and shifts these objects in place, so it
     * must run only once per session.
     */
    private PointF[] pieceOffsets;
    private PuzzleLayout puzzleLevel;
    private SoundPool soundPool;
    private AppStateTracker stateTracker;
    /**
     * Horizontal correction set by addFrame and subtracted from every piece's left edge in
     * addPieceViews, so addFrame has to run first.
     */
    private int iconOffset;
    GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * For each step of the puzzle, the dropViews indexes that showNextPiece reveals together.
     */
    private int[][] pieceGroups;
    /**
     * Position in dinos of the next dino to release. addDino raises it to 1 so the egg dino at
     * index 0 is never queued. The schedule tables key their delays on this value minus one.
     */
    private int nextDinoIndexToGet;
    /**
     * Receives every animated view and timer through onEnd, and gets lifecycle actions from
     * onPause, onReady and onDestroyView.
     */
    private PurchaseCallback viewManager;
    private ImageView frameView;
    /**
     * Set once by makeDinosLeave and never cleared. It stops scheduleNextDino and makes
     * increaseDinoCount flip any dino released afterwards.
     */
    private boolean leaving;
    /**
     * Schedule picked in onCreateView. Values 0 to 3 select both the dino list built by
     * createNextDino and the delay table used by scheduleNextDino; any other value falls back to
     * schedule 0 in both.
     */
    private int dinoSchedule;
    /**
     * Incremented for each released dino in increaseDinoCount and decremented for each hidden one
     * in onDinoArrived. A decrement to zero finishes the puzzle.
     */
    private AtomicInteger dinoCount;
    private GameImageViewInterpolated starsView;
    /**
     * Size of dinos plus one, set after the list is built. increaseDinoCount starts the leaving
     * phase when the released count reaches it.
     */
    private int totalDinos;
    /**
     * Set when the egg phase clears the board; it is only read for the log in generateNextDino.
     */
    private long startTime;
    /**
     * Single timer reused for every release. Each scheduler calls reset, setDelayFrames and start
     * on it, and its timeout posts generateNextDino.
     */
    private TimedTask timer;
    /**
     * The dino that hatches from the egg; startEggPhase centres it on the egg view.
     */
    private Dinosaur newDino;
    private int nextPieceIndex;
    /**
     * When true, addPieces drops pieces automatically: dropLimit of them, or all of them when
     * dropLimit is -1.
     */
    private boolean autoDrop = false;
    private int dropLimit = 5;
    /**
     * All dinos for the session. The egg dino sits at index 0 and the schedule dinos follow in
     * creation order. The createNextDinoForSchedule methods key on its size, so nothing else may
     * add to it while createRestOfDinos runs.
     */
    private ArrayList<Dinosaur> dinos;
    /**
     * Guards openMenu so the menu screen is requested at most once, even though the start button,
     * the curtain and the stars animation can all call it.
     */
    private AtomicBoolean menuOpened;
    /**
     * Counts placeDino calls. Slots 0 to 2 have their own spots, and every later dino shares the
     * last one.
     */
    private int nextSlot;
    /**
     * Maps a raw resource id to the SoundPool sample id loaded for it. A missing key reads as 0.
     */
    private SparseIntArray soundIds;
    private AmbientSoundController ambientSound;

    /**
     * Holds the one looping ambient stream; streamId is -1 while no stream is held. applyAction is
     * synchronized so lifecycle and animation callers change the stream one at a time.
     */
    private class AmbientSoundController {
        private int streamId = -1;

        // Actions: 1 pause, 2 resume, 3 start, 4 and 5 release the stream.
        private synchronized void applyAction(int value) {
                // Start runs only while no stream is held, so repeated starts never stack loops.
                // The two release actions put streamId back to -1 so a later start can play again,
                // and pause or resume do nothing without a stream.
                switch (value) {
                    case 5:
                        if (streamId > 0) {
                            soundPlayer.removePlayerLater(streamId);
                            streamId = -1;
                        }
                        break;
                    case 4:
                        if (streamId > 0) {
                            soundPlayer.scheduleRemoval(streamId, 600);
                            streamId = -1;
                        }
                        break;

                    case 3:
                        if (streamId < 0) {
                            // Loops the ambient track at 35% volume. The returned id is what the
                            // pause, resume and release actions act on.
                            streamId = soundPlayer.playLoopingWithVolume(getContext(), R.raw.a039945675_fun_sun, 0.35f);
                        }
                        break;

                    case 1:
                        if (streamId > 0) {
                            soundPlayer.pausePlayer(streamId);
                        }
                        break;

                    case 2:
                        if (streamId > 0) {
                            soundPlayer.resumePlayer(streamId);
                        }
                        break;

                    default:
                }
            }
    }

    /**
     * Voice clip played when a dino is tapped, chosen by its variant. Any variant other than 1 to
     * 4, including 0, gets the default clip.
     */
    final int dinoSoundFor(Dinosaur dino) {
        switch (dino.variant) {
            case 1:
                return R.raw.a059963403_cartoon_gremlin_pain_shout;
            case 2:
                return R.raw.a057118533_cute_cartoon_yuppie;
            case 3:
                return R.raw.a057380263_cartoon_cute_show_voice;
            case 4:
                return R.raw.a046442944_cartoon_cute_hallo_voice;
            default:
                return R.raw.a026389572_cartoon_guy_pain_shout;
        }
    }

    /**
     * Builds the centred stars animation shown over the curtain. It starts invisible;
     * playWinAnimation marks it complete and paused when the curtain lands, and its ANIMATION
     * event opens the menu.
     */
    private void addStarsView() {
        AnimationModel animation = new AnimationModel();
        animation.setFrameIds(new int[] { R.drawable.iphone5_flyingobjects_stars0_0, R.drawable.iphone5_flyingobjects_stars0_1, R.drawable.iphone5_flyingobjects_stars0_2,
                R.drawable.iphone5_flyingobjects_stars0_3, R.drawable.iphone5_flyingobjects_stars0_4, R.drawable.iphone5_flyingobjects_stars0_5, R.drawable.iphone5_flyingobjects_stars0_6 });
        // Plays frames 1 to 6 and ends on frame 0.
        animation.setFrameOrder(new int[] { 1,2,3,4,5,6, 0 });
        animation.setFrameTicks(12);
        animation.setRange(0, 1);
        animation.setFrameSpan(250);
        starsView = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyBackgroundWidth(getResources(), starsView, animation.getFrameIds()[0]);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) starsView.getLayoutParams();
        // Centres the view on the screen. On a 1280 by 720 screen, a 400 by 300 view lands at x
        // 440, y 210.
        starsView.setX((ScreenUtils.screenWidth / 2.0f) - (layoutParams.width / 2.0f));
        starsView.setY((ScreenUtils.screenHeight / 2.0f) - (layoutParams.height / 2.0f));
        starsView.setModels(animation);
        starsView.loadResources();
        starsView.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor animatable) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int type, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, type, kind);
                if (kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    // Posting moves openMenu out of the animation callback and lets it check that
                    // the fragment is still attached.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                openMenu();
                            }
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
        starsView.setAlpha(0.f);
        dragLayer.addView(starsView);
        viewManager.onEnd(starsView);
    }

    /**
     * Creates a screen-sized curtain parked above the top of the screen, so playWinAnimation can
     * slide it down by its own height to cover the screen. A tap on it opens the menu.
     */
    private void addCurtain() {
        curtainView = new ImageView(getContext());
        {
            int w = ScreenUtils.screenWidth;
            int h = ScreenUtils.screenHeight;
            curtainView.setLayoutParams(new FrameLayout.LayoutParams(w,h,Gravity.TOP | Gravity.START));
            // Starting at y = -h puts the curtain fully above the screen; for h = 720, a slide of
            // 720 ends at y = 0.
            curtainView.setX(0); curtainView.setY(-h);
        }
        ScreenUtils.setBackgroundResource(getResources(), curtainView, R.drawable.iphone5_drop_curtain_red);
        curtainView.setAlpha(0.f);
        dragLayer.addView(curtainView);
        curtainView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                if (getActivity() != null) {
                    openMenu();
                }
            }
        });

        // Added after the curtain, so the stars view is the later child of the drag layer and
        // draws above it.
        addStarsView();
    }

    /**
     * Places the egg container relative to the fourth dropped piece: up by 9.5% of the container's
     * height and left by 18.5% of its width. For a 400 by 600 container, the shift is 57 up and 74
     * left.
     */
    private void addEgg() {
        eggContainer = new GameImageViewInterpolated(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), eggContainer, R.drawable.egg);
        View anchorView = droppedViews.get(3);
        eggContainer.setY(anchorView.getY() - eggContainer.getLayoutParams().height * .095f);
        eggContainer.setX(anchorView.getX() - eggContainer.getLayoutParams().width * .185f);
        dragLayer.addView(eggContainer);
    }

    /**
     * Creates the dino that hatches from the egg and puts it at the front of dinos, which is why
     * the schedule builders start at size 1. It stays invisible and untouchable until openEgg, and
     * nextDinoIndexToGet moves past it so it is never queued.
     */
    private void addDino(double angle) {
        // The schedule number is passed to create, and the index and frame tweaks below depend on
        // the same schedule.
        newDino = Dinosaur.create(dinoSchedule, getContext());
        if (dinoSchedule == 3) {
            newDino.index = 13;
        } else if (dinoSchedule == 2) {
            newDino.index = 14;
        } else if (dinoSchedule == 1) {
            newDino.index = 11;
        } else if (dinoSchedule == 0) {
            newDino.index = 14;
            newDino.frame = 17;
        }
        newDino.setAlpha(0.f);
        newDino.addListener(dinoListener);
        // Sets the current model's radius to 1.5 times its value, with the given angle;
        // onCreateView passes 130.
        newDino.getCurrentModel().setRadiusAndAngle(newDino.getCurrentModel().getRadius() * 1.5f, angle);
        viewManager.onEnd(newDino);
        newDino.addTo(viewManager);
        setDinoTouchListener(newDino);
        // setDinoTouchListener has just registered it, but it stays untouchable until openEgg
        // enables it.
        touchController.setViewTouchable(newDino, false);
        dinos.add(0, newDino);
        nextDinoIndexToGet++;
    }

    /**
     * Builds 21 effect views for a tapped dino: 12 with first argument 20, 5 with 1 and 4 with 0,
     * their fifth argument spread from 0 to 355 with alternating wobble directions. Each call
     * makes a new array; setDinoTouchListener calls it once per dino and reuses the views on later
     * taps.
     */
    private PixelEffectView[] createDinoPaths() {
        Context c = getContext();
        PixelEffectView[] effects = new PixelEffectView[] {
                new PixelEffectView(c, 20, 2.1f, 4, 0, true, true, AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 20, 1.5f, 4.5f, 20, true, true , AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 20, 1.4f, 5f, 50, true, true, AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 20, 1.2f, 4, 90, true, true, AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 20, 1.9f, 3.8f, 120, true, true, AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 20, 2f, 3.9f, 150, true, true, AnimationModel.Wobble.Direction.LEFT ),

                new PixelEffectView(c, 20, 1.8f, 4.6f, 190, true, true, AnimationModel.Wobble.Direction.LEFT ),

                new PixelEffectView(c, 20, 2.3f, 4, 210, true, true, AnimationModel.Wobble.Direction.RIGHT ),

                new PixelEffectView(c, 20, 1.3f, 3.6f, 240, true, true , AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 20, 1.7f, 5.6f, 300, true, true , AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 20, 1.5f, 3.8f, 320, true, true, AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 20, 2.3f, 3.8f, 345, true, true, AnimationModel.Wobble.Direction.LEFT ),

                new PixelEffectView(c, 1, 2.1f, 3.4f, 30, true, true , AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 1, 2.5f, 3.3f, 130, true, true , AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 1, 2.2f, 3.3f, 180, true, true, AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 1, 2.3f, 3.4f, 260, true, true, AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 1, 2.1f, 3.6f, 335, true, true, AnimationModel.Wobble.Direction.RIGHT ),

                new PixelEffectView(c, 0, 1.1f, 2.7f, 80, true, true , AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 0, 1.1f, 2.6f, 140, true, true, AnimationModel.Wobble.Direction.RIGHT ),
                new PixelEffectView(c, 0, 1.1f, 2.9f, 250, true, true, AnimationModel.Wobble.Direction.LEFT ),
                new PixelEffectView(c, 0, 1.1f, 2.8f, 355, true, true, AnimationModel.Wobble.Direction.RIGHT )
        };
        return effects;
    }

    /**
     * Builds the centred dance-stars banner, invisible at first and registered with viewManager.
     * On an ALPHA transform event its current model is marked complete; finishPuzzle pauses it as
     * soon as it is built.
     */
    private GameImageViewInterpolated addBannerView() {
        final GameImageViewInterpolated g = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyBackgroundWidth(getResources(), g, R.drawable.dance_stars_0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) g.getLayoutParams();
        g.setX((ScreenUtils.screenWidth / 2.0f) - (layoutParams.width / 2.0f));
        g.setY((ScreenUtils.screenHeight / 2.0f) - (layoutParams.height / 2.0f));

        {
            AnimationModel onDisplay = new AnimationModel();
            onDisplay.setFrameIds(new int[]{R.drawable.dance_stars_0, R.drawable.dance_stars_1, R.drawable.dance_stars_2});
            onDisplay.setFrameOrder(new int[]{1, 2, 0});
            onDisplay.setFrameTicks(8);
            onDisplay.setReady(true);
            onDisplay.setRange(0, 1);
            onDisplay.setFrameCount(900);
            onDisplay.setFrameSpan(100);
            g.setModels(onDisplay);
        }
        g.loadResources();
        g.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor animatable) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int type, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, type, kind);
                if (kind == GameImageViewInterpolated.TransformKind.ALPHA) {
                    AnimationModel current = g.getCurrentModel();
                    if (current != null) {
                        current.setComplete(true);
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
        g.setAlpha(0.f);
        dragLayer.addView(g);
        viewManager.onEnd(g);
        return g;
    }

    /**
     * Creates the tappable egg over the container. Taps one to three each crack it further and
     * play a crack sound, and the fourth opens it. While the egg model is complete, the layout
     * listener plays a shake sound on frames 0 and 1.
     */
    private void addEggView() {
        eggView = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyBackgroundWidth(getResources(), eggView, R.drawable.egg_default_0);
        AnimationModel onDisplay = new AnimationModel();
        onDisplay.setFrameIds(new int[] { R.drawable.egg_default_0, R.drawable.egg_default_1, R.drawable.egg_default_2 });
        onDisplay.setFrameOrder(new int[] { 1, 2 });
        onDisplay.setFrameTicks(12);
        onDisplay.setReady(true);
        // Centres the egg 60% of the way down the container. A container at y 200 that is 500 tall
        // puts the egg's centre at 500.
        eggView.setY((eggContainer.getY() + (eggContainer.getLayoutParams().height * .6f)) - eggView.getLayoutParams().height / 2.0f);
        // Worked example: with the container at x = 100 and 300 wide, the centre lands at 100 +
        // 300 * 0.66 = 298, minus half the egg's width.
        eggView.setX((eggContainer.getX() + (eggContainer.getLayoutParams().width * .66f)) - eggView.getLayoutParams().width / 2.0f);
        eggView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                if (getActivity() != null) {
                    // Touch is turned off on every tap and turned back on 250 ms later only for
                    // the first three taps. This keeps taps from stacking and leaves the egg
                    // untouchable once it opens.
                    touchController.setViewTouchable(eggView, false);
                    if (eggView.startIndex < 3) {
                        soundPlayer.playWithVolume(getContext(), R.raw.windowcrack, 0.8f);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    eggView.getCurrentModel().setComplete(true);
                                    touchController.setViewTouchable(eggView, true);
                                }
                            }
                        }, 250);
                    }
                    // startIndex counts taps: values 0 to 2 swap in the next set of crack frames,
                    // 3 opens the egg, and it is incremented after every tap.
                    if (eggView.startIndex == 0) {
                        eggView.setCurrentModelCoords(new int[] { R.drawable.egg_crack_9, R.drawable.egg_crack_3 , R.drawable.egg_crack_4 }, new int[] { 1, 2});
                        eggView.loadResources();
                    } else if (eggView.startIndex == 1) {
                        eggView.setCurrentModelCoords(new int[]{R.drawable.egg_crack_10, R.drawable.egg_crack_5, R.drawable.egg_crack_6}, new int[]{1, 2});
                        eggView.loadResources();
                    } else if (eggView.startIndex == 2) {
                        eggView.setCurrentModelCoords(new int[]{R.drawable.egg_crack_11, R.drawable.egg_crack_7, R.drawable.egg_crack_8}, new int[]{1, 2});
                        eggView.loadResources();
                    } else if (eggView.startIndex == 3) {
                        openEgg();
                    }
                    eggView.startIndex++;
                }
            }
        });
        eggView.addListener(new AnimationListener.GameListenerAdapter() {
            // Last frame a shake sound was played for, so each frame change plays at most once;
            // onShow resets it.
            int lastFrame = -1;
            @Override
            public void onShow(FrameVisitor animatable) {
                super.onShow(animatable);
                lastFrame = -1;
            }
            @Override
            public void onLayout(FrameVisitor animatable) {
                AnimationModel current = eggView.getCurrentModel();
                // Sounds play only while the egg's model is marked complete, which addMagicStars
                // and the tap handler set.
                if (current == null || !current.isComplete()) {
                    return;
                }
                int frame = current.getFirstFrame();
                if (frame == lastFrame) {
                    return;
                }
                if (frame == 0) {
                    ScreenUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.egg_shake_1), 0.4f);
                } else if (frame == 1) {
                    ScreenUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.egg_shake_2), 0.4f);
                }
                lastFrame = frame;
            }
            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
        // Starts invisible; the magic stars callback makes it visible once the container fades
        // out.
        eggView.setAlpha(0.f);
        eggView.setModels(onDisplay);
        eggView.loadResources();
        viewManager.onEnd(eggView);
        dragLayer.addView(eggView);
    }

    /**
     * Loads the short effect sounds into the pool from ScreenUtils.createSoundPool(6). The set
     * removes duplicate ids before loading, and each sample id is stored under its resource id for
     * later lookups.
     */
    private void loadSounds() {
        int[] resources = new int[] {
                R.raw.buttonclick,
                R.raw.pickup_1,
                R.raw.egg_shake_1,
                R.raw.egg_shake_2
        };
        Set<Integer> allSounds = new HashSet<>();
        for (int i = 0; i < resources.length; ++i) {
            allSounds.add(resources[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);
        for (int sound : allSounds) {
            soundIds.put(sound, soundPool.load(getContext(), sound, 1));
        }
    }

    /**
     * Starts the leaving phase once. The flag stops repeat calls, the release timer is stopped,
     * and each visible dino gets a DinoLeaveTimer whose delay grows by 500 per dino. With four
     * dinos of which the second is hidden, the other three leave at 500, 1000 and 1500.
     */
    private synchronized void makeDinosLeave() {
        if (leaving) {
            return;
        }
        leaving = true;
        // Calls stop2 on the shared release timer; from here on scheduleNextDino also returns
        // early.
        timer.stop2();
        int myDelay = 0;
        Log.d("dino","makeDinoLeave: my delay");
        for (Dinosaur dino : dinos) {
            if (dino.hidden) {
                continue;
            }
            myDelay = myDelay + 500;
            // Dinos with updateCounter 2 get the leaving tap listener now; the rest get it from
            // DinoLeaveTask when their timer fires.
            if (dino.updateCounter.get() == 2) {
                makeDinoTouchable(dino);
            }
            TimedTask frameTimer = new DinoLeaveTimer(this, dino, myDelay);
            frameTimer.setDelayFrames(myDelay);
            // Each timer is handed to viewManager before it starts, like the other timed and
            // animated objects.
            viewManager.onEnd(frameTimer);
            frameTimer.start();
        }
    }

    /**
     * Per-dino movement logic, run on each onLayout callback while the dino's model is bouncing. A
     * flipped dino with counter 0 and a non-zero variant drops to the ground once; an unflipped
     * dino with counter 0 bounces off the screen edges; any other dino is hidden once it leaves
     * the screen.
     */
    AnimationListener dinoListener = new AnimationListener.GameListenerAdapter() {
        @Override
        public void onLayout(FrameVisitor which) {
            final Dinosaur dino = (Dinosaur)which;
            AnimationModel currentAnimation = dino.getCurrentModel();
            if ((currentAnimation == null) || !currentAnimation.isBounce()) {
                return;
            }
            if (dino.flipped && dino.updateCounter.get() == 0 && dino.variant != 0) {
                // Setting the counter to 5 first stops this branch from running again on later
                // callbacks while the fall animates.
                dino.updateCounter.set(5);
                // Ground line: the same y that generateNextDino gives walking dinos, lowered by
                // twice the dino's index in scaled units.
                float stateY = ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(dino.index * 2));
                // Fall time grows with distance, at 2000 ms per scaleHeightCeil(350) pixels. A 700
                // pixel drop with that value at 350 takes 4000 ms.
                int delay = (int) (Math.abs(stateY - dino.getY()) / ScreenUtils.scaleHeightCeil(350) * 2000);
                dino.setMoving(false);
                dino.getCurrentModel().setBounce(false);
                dino.setShouldRotateFront(false);

                // After a 1200 ms start delay, the dino turns back to rotation 0 while falling to
                // the ground, rises 5% of the screen height over 600 ms, then drops back over 600
                // ms. Only after that does it walk again and respond to touch.
                final AnimatorSet setIt = new AnimatorSet();
                final Animator std = ObjectAnimator.ofFloat(dino, "translationY", stateY);
                std.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // First landing sound, played when the fall reaches the ground.
                        soundPlayer.play(getContext(), R.raw.skate_landing_2);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }
                });
                std.setInterpolator(new AccelerateInterpolator());
                std.setDuration(delay);
                final Animator onDownEnd = ObjectAnimator.ofFloat(dino, "translationY", stateY - ScreenUtils.screenHeight * .05f);
                onDownEnd.setInterpolator(new DecelerateInterpolator());
                onDownEnd.setDuration(600);

                final Animator back = ObjectAnimator.ofFloat(dino, "translationY", stateY);
                final Animator rotate = ObjectAnimator.ofFloat(dino.animatedView, "rotation", 0);
                rotate.setDuration(delay);
                back.setInterpolator(new AccelerateInterpolator());
                back.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Times the second landing sound to play 100 ms before the 600 ms drop
                        // ends.
                        soundPlayer.playDelayed(getContext(), R.raw.skate_landing_2, (int) back.getDuration() - 100, null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (getActivity() == null) {
                            return;
                        }
                        // Returns the dino to its fallen state with its radius divided by 1.2, and
                        // lets it move and be tapped again.
                        dino.resetCurrentModel();
                        dino.setFallenState();
                        dino.getCurrentModel().setRadius(dino.getCurrentModel().getRadius() / 1.2f);
                        dino.setMoving(true);
                        touchController.setViewTouchable(dino, true);
                    }
                });

                back.setDuration(600);
                setIt.setStartDelay(1200);
                setIt.play(rotate);
                setIt.play(std).before(onDownEnd);
                setIt.play(back).after(onDownEnd);
                setIt.start();

            } else if (!dino.flipped && dino.updateCounter.get() == 0) {
                bounceOffEdges(dino, currentAnimation);
            } else {
                removeIfOffscreen(dino, currentAnimation);
            }
        }

        // Mirrors the travel angle at the edge the dino has reached: 180 - a at the left and right
        // edges, 360 - a at the bottom and top. The paired flags arm only the opposite edge, so a
        // dino sitting past an edge reflects once instead of on every callback; for example, 150
        // becomes 30 at the left edge.
        private void bounceOffEdges(Dinosaur dino, AnimationModel currentModel) {
            if (dino.canRotateFront && dino.getX() <= 0) {
                currentModel.setAngle(180 - currentModel.getAngle());
                dino.canRotateFront = false;
                dino.canRotate = true;
            } else if (dino.canRotate &&
                    (dino.getX() >= ScreenUtils.screenWidth - dino.getLayoutParams().width)) {
                currentModel.setAngle(180 - currentModel.getAngle());
                dino.canRotate = false;
                dino.canRotateFront = true;
            } else if (dino.isFlying &&
                    ((dino.getY() + dino.getLayoutParams().height) >= ScreenUtils.screenHeight )) {
                currentModel.setAngle(360 - currentModel.getAngle());
                dino.isFlying = false;
                dino.canMoveUp = true;
            } else if (dino.canMoveUp && dino.getY() <= 0 ) {
                currentModel.setAngle(360 - currentModel.getAngle());
                dino.isFlying = true;
                dino.canMoveUp = false;
            }
        }

        // Hides a dino that has left the screen. Leaving past the left edge always counts, while
        // the right, top and bottom exits count only while updateCounter is 0. A dino 200 wide is
        // hidden once its x drops below -200.
        private void removeIfOffscreen(Dinosaur dino, AnimationModel currentModel) {
            boolean doing = dino.updateCounter.get() == 0;
            boolean remove = (dino.getX() + dino.getLayoutParams().width) < 0;
            remove = remove || doing && dino.getX() > ScreenUtils.screenWidth + dino.getLayoutParams().width || doing && (dino.getY() + dino.getLayoutParams().height < 0);
            remove = remove || doing && (dino.getY() > ScreenUtils.screenHeight);
            if (remove) {
                hideDino(dino, currentModel);
            }
        }

        // Stops the dino, makes it invisible and marks it hidden so makeDinosLeave skips it, then
        // counts it as gone through onDinoArrived.
        private void hideDino(Dinosaur dino, AnimationModel anim) {
            anim.setBounce(false);
            dino.setAlpha(0);
            dino.hidden = true;
            onDinoArrived();
        }

        @Override
        public void onDetach(FrameVisitor which) {
        }
    };

    /**
     * Counts a released dino. Reaching totalDinos starts the leaving phase. Once leaving is set,
     * this dino is flipped and given the leaving tap listener at once, so a dino released during
     * or after the switch departs with the rest.
     */
    private synchronized void increaseDinoCount(Dinosaur dino) {
        if (dinoCount.incrementAndGet() >= totalDinos) {
            Log.d("dino", "dere increaseNrOfDinos: leave " + dinoCount.get()+ ", nr to spot " +
                            totalDinos);
            makeDinosLeave();
        }
        if (leaving) {
            Log.d("dino", "dere increaseNrOfDinos: dino.isLeaving = true");
            dino.flipped = true;
            makeDinoTouchable(dino);
        }
    }

    /**
     * Finishes the puzzle when the count of released dinos that are not yet hidden falls to zero.
     */
    private void onDinoArrived() {
        if (dinoCount.decrementAndGet() == 0) {
            finishPuzzle();
        }
    }

    /**
     * Returns the schedule 0 dino for the current size of dinos, or null once the size passes 9,
     * which ends createRestOfDinos. Sizes 1 to 9 give nine dinos. A positive margin shrinks a dino
     * through scaleDino, and -1 leaves its outer size alone.
     */
    private synchronized Dinosaur createNextDinoForSchedule0() {
        int dinoIndex = dinos.size();
        Log.d("dino", "newBabyFromSchedule0: nrOfDinos " + dinoIndex);
        float margin = -1;
        Dinosaur dino = null;
        if (dinoIndex == 1) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 14;
        } else if (dinoIndex == 2) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 11;
        } else if (dinoIndex == 3) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 12;
            dino.frame = 17;
        } else if (dinoIndex == 4) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 12;
            margin = 1.15f;
        } else if (dinoIndex == 5) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 9;
            dino.frame = 12;
            margin = 1.4f;
        } else if (dinoIndex == 6) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 10;
            margin = 1.4f;
        } else if (dinoIndex == 7) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 8;
            margin = 1.4f;
        } else if (dinoIndex == 8) {
            dino = Dinosaur.create(4, getContext());
            margin = 1.7f;
            dino.index= 8;
        } else if (dinoIndex == 9) {
            dino = Dinosaur.create(3, getContext());
            margin = 0.8f;
            dino.index= 16;
        }
        if (dino != null) {
            // Every schedule 0 dino gets the same unscaled radius of 2.4.
            dino.getCurrentModel().setRadius(2.4f);
            scaleDino(dino, margin);
        }
        return dino;
    }

    /**
     * Schedule 1 list for sizes 1 to 12, with create(0, ...) at sizes 3 and 11. The radius is
     * distMargin * 2, unscaled. When ms is set, it replaces the frame ticks of the third model.
     */
    private synchronized Dinosaur createNextDinoForSchedule1() {
        int dinoIndex = dinos.size();
        Dinosaur dino = null;
        float margin = -1;
        int ms = -1;
        float distMargin = 1.2f;
        if (dinoIndex == 1) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 11;
        } else if (dinoIndex == 2) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 12;
            margin = 1.15f;
            ms = 10;
            distMargin = 1.6f;
        } else if (dinoIndex == 3) {
            dino = Dinosaur.create(0, getContext());
        } else if (dinoIndex == 4) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 7;
            dino.frame = 10;
            margin = 1.7f;
            distMargin = 1.2f;
        } else if (dinoIndex == 5) {
            dino = Dinosaur.create(3, getContext());
            margin = 1.4f;
            dino.index= 10;
            ms = 10;
            distMargin = 1.6f;
        } else if (dinoIndex == 6) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 11;
            margin = .89f;
            distMargin = 1.2f;
        } else if (dinoIndex == 7) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 12;
            margin = 1.15f;
            distMargin = 1.2f;
        } else if (dinoIndex == 8) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 8;
            margin = 1.7f;
            distMargin = 1.2f;
        } else if (dinoIndex == 9) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 8;
            margin = 1.7f;
            ms = 8;
            distMargin = 2.3f;
        } else if (dinoIndex == 10) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 14;
            distMargin = 1.5f;
            dino.frame = 20;
            margin = .89f;
            ms = 10;
        } else if (dinoIndex == 11) {
            dino = Dinosaur.create(0, getContext());
        } else if (dinoIndex == 12) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 14;
            margin = -1;
            ms = 8;
            distMargin = 2.3f;
        }
        // ms is positive only in branches that also create a dino.
        if (ms > 0) {
            AnimationModel[] anims = dino.animatedView.getModels();
            anims[2].setFrameTicks(ms);
        }
        if (dino != null) {
            Log.d("dino", "newBabyFromSchedule1: nr of dinos " + dinoIndex + ", dino id " +dino.variant);
            // Example: size 9 has distMargin 2.3, giving a radius of 4.6.
            dino.getCurrentModel().setRadius(distMargin * 2f);
            scaleDino(dino, margin);
        }
        return dino;
    }

    /**
     * Schedule 2 list for sizes 1 to 13, with create(0, ...) at sizes 4 and 9. Unlike schedule 1,
     * the radius goes through scaleText, and scaleDino is skipped when margin is not positive, so
     * the animated view keeps the size it was created with.
     */
    private synchronized Dinosaur createNextDinoForSchedule2() {
        int dinoIndex = dinos.size();
        Dinosaur dino = null;
        float margin = -1;
        float distMargin = 1.2f;
        int ms = -1;
        if (dinoIndex == 1) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 13;
        } else if (dinoIndex == 2) {
            dino = Dinosaur.create(3, getContext());
            margin = 1.4f;
            dino.index= 10;
        } else if (dinoIndex == 3) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 12;
            dino.frame = 17;
        } else if (dinoIndex == 4) {
            dino = Dinosaur.create(0, getContext());
        } else if (dinoIndex == 5) {
            dino = Dinosaur.create(2, getContext());
            margin = 1.7f;
            distMargin = 1.8f;
            dino.index= 6;
            ms = 10;
        } else if (dinoIndex == 6) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 10;
            margin = 1.4f;
            distMargin = 1.6f;
            ms = 10;
        } else if (dinoIndex == 7) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 8;
            margin = 1.7f;
            distMargin = 2f;
            ms = 8;
        } else if (dinoIndex == 8) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 9;
            margin = 1.4f;
            distMargin = 1.6f;
            dino.frame = 12;
            ms = 7;
        } else if (dinoIndex == 9) {
            dino = Dinosaur.create(0, getContext());
        } else if (dinoIndex == 10) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 16;
            margin = 0.8f;
            distMargin = 1.6f;
        } else if (dinoIndex == 11) {
            dino = Dinosaur.create(4, getContext());
            margin = 1.15f;
            distMargin = 1.9f;
            dino.index= 12;
            ms = 9;
        } else if (dinoIndex == 12) {
            dino = Dinosaur.create(2, getContext());
            dino.index = 11;
            margin = -1;
            distMargin = 1.4f;
            ms = 10;
        } else if (dinoIndex == 13) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 12;
            margin = -1;
            distMargin = 1.5f;
            dino.frame = 17;
            ms = 10;
        }
        if (dino != null) {
            Log.d("dino", "newBabyFromSchedule1: nr of dinos " + dinoIndex + ", dino id " +dino.variant);
            if (ms > 0) {
                AnimationModel[] animations = dino.animatedView.getModels();
                animations[2].setFrameTicks(ms);
            }
            dino.getCurrentModel().setRadius(ScreenUtils.scaleText(distMargin * 2f));
            if (margin > 0) {
                scaleDino(dino, margin);
            }
        }
        return dino;
    }

    /**
     * Schedule 3 list for sizes 1 to 14, with create(0, ...) at sizes 8 and 12. msr plays the role
     * distMargin has in the other schedules and is scaled through scaleText, while ticks replaces
     * the third model's frame ticks.
     */
    private synchronized Dinosaur createNextDinoForSchedule3() {
        int index = dinos.size();
        Dinosaur dino = null;
        float margin = -1;
        float msr = 1.2f;
        int ticks = -1;
        if (index == 1) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 10;
            margin = 1.15f;
        } else if (index == 2) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 12;
            margin = 1.15f;
        } else if (index == 3) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 9;
            margin = 1.4f;
            dino.frame = 12;
        } else if (index == 4) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 8;
            margin = 1.7f;
            msr = 1.4f;
        } else if (index == 5) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 6;
            margin = 1.7f;
            msr = 1.8f;
            ticks = 10;
        } else if (index == 6) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 15;
            margin = 0.89f;
            msr = 1.5f;
            ticks = 10;
        } else if (index == 7) {
            dino = Dinosaur.create(1, getContext());
            dino.index= 12;
            dino.frame = 17;
        } else if (index == 8) {
            dino = Dinosaur.create(0, getContext());
        } else if (index == 9) {
            dino = Dinosaur.create(3, getContext());
            dino.index= 10;
            margin = 1.4f;
            msr = 1.7f;
            ticks = 10;
        } else if (index == 10) {
            dino = Dinosaur.create(1, getContext());
            dino.frame = 17;
            msr = 1.4f;
            ticks = 11;
            dino.index= 12;
        } else if (index == 11) {
            dino = Dinosaur.create(2, getContext());
            dino.index = 12;
            msr = 1.4f;
            ticks = 10;
        } else if (index == 12) {
            dino = Dinosaur.create(0, getContext());
        } else if (index == 13) {
            dino = Dinosaur.create(2, getContext());
            dino.index= 10;
            margin = 1.15f;
            msr = 1.4f;
            ticks = 10;
        } else if (index == 14) {
            dino = Dinosaur.create(4, getContext());
            dino.index= 12;
            margin = 1.15f;
            ticks = 9;
            msr = 1.9f;
        }
        if (dino != null) {
            Log.d("dino", "newBabyFromSchedule1: nr of dinos " + index + ", dino id " + dino.variant);
            if (ticks > 0) {
                AnimationModel[] animations = dino.animatedView.getModels();
                animations[2].setFrameTicks(ticks);
            }
            dino.getCurrentModel().setRadius(ScreenUtils.scaleText(msr * 2f));
            scaleDino(dino, margin);
        }
        return dino;
    }

    /**
     * Opens the egg on the fourth tap. It swaps the egg to the nest frame, lays two shell pieces
     * and the nest over it, and flings the top shell off the screen. It then frees the egg dino,
     * starts the ambient loop and schedules the first release.
     */
    private void openEgg() {
        soundPlayer.playWithVolume(getContext(), R.raw.a008857206_ice_crack_new, 0.8f);
        eggView.setCurrentModelCoords(new int[] { R.drawable.egg_nest_0 }, new int[] { 0 });
        eggView.loadResources();
        eggShell1 = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), eggShell1, R.drawable.egg_cracked_0);
        ScreenUtils.centerViewOn(eggShell1, eggView);
        eggShell2 = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), eggShell2, R.drawable.egg_cracked_1);
        ScreenUtils.centerViewOn(eggShell2, eggView);

        eggShell3 = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), eggShell3, R.drawable.egg_cracked_2);

        ScreenUtils.centerViewOn(eggShell2, eggView);
        ScreenUtils.centerViewOn(eggShell3, eggView);
        // The top shell starts 100 scaled units above centre and animates over 500 ms to minus its
        // own height, fully off the top, before it is removed.
        eggShell3.setY(eggShell3.getY() - ScreenUtils.scaleText(100));

        eggNest = new ImageView(getContext());
        ScreenUtils.setBackgroundFitHeight(getResources(), eggNest, R.drawable.egg_nest_1);
        ScreenUtils.centerViewOn(eggNest, eggView);

        dragLayer.addView(eggShell1);
        dragLayer.addView(eggShell2);

        dragLayer.addView(eggShell3);
        dragLayer.addView(eggNest);

        eggShell3.animate().y(-eggShell3.getLayoutParams().height).setDuration(500).setStartDelay(50).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    removeEggShell();
                }
            }
        });

        // Index 0 holds the dino created by addDino.
        final Dinosaur first = dinos.get(0);
        // Inserts the dino before eggShell2 in the drag layer; 2500 ms later it is brought to the
        // front of the layer.
        ScreenUtils.addViewBefore(first, eggShell2, dragLayer);

        first.setIdle(true, true);
        Log.d("dino", "openEggAndLetLooseDinos: setidle");
        first.setMoving(true);
        first.setAlpha(1.f);
        touchController.setViewTouchable(first, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    first.bringToFront();
                    dragLayer.invalidate();
                }
            }
        }, 2500);

        ambientSound.applyAction(3);
        touchController.setViewTouchable(first, true);
        Log.d("dino","openEggAndLetLooseDinos: doing this");
        // With nextDinoIndexToGet at 1, this uses the first entry of the schedule's delay table.
        scheduleNextDino();
        viewManager.onEnd(timer);
    }

    /**
     * Plays a magic-stars burst centred inside the egg container, which stops clipping so the
     * burst can spill out. A transform event hides and detaches the stars and fades the container,
     * then shows the egg and registers it for taps.
     */
    private void addMagicStars() {
        final GameImageViewInterpolated magicStars = new GameImageViewInterpolated(getContext());
        ScreenUtils.applyScaledLayout(getResources(), magicStars, R.drawable.bigger_magic_stars_0, 0.75f);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) magicStars.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        magicStars.setLayoutParams(layoutParams);
        AnimationModel onDisplay = new AnimationModel();
        onDisplay.setFrameIds(new int[] {R.drawable.bigger_magic_stars_0, R.drawable.bigger_magic_stars_1, R.drawable.bigger_magic_stars_2,
                R.drawable.bigger_magic_stars_3, R.drawable.bigger_magic_stars_3, R.drawable.bigger_magic_stars_0, R.drawable.bigger_magic_stars_0 });
        onDisplay.setComplete(true);
        onDisplay.setFrameOrder(AnimationModel.buildIdentityOrder(onDisplay.getFrameIds()));
        onDisplay.setFrameTicks(9);
        magicStars.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor animatable) {
            }

            @Override
            public void onEvent(FrameVisitor animatable, int type, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(animatable, type, kind);
                // Posting leaves the animation callback before the stars are removed from their
                // parent.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            magicStars.setAlpha(0.f);
                            eggContainer.removeView(magicStars);
                            viewManager.onBegin(magicStars);
                            eggContainer.setAlpha(0.f);
                            // A second post recycles the container's background and only then
                            // registers the egg for touches.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        removeEggContainer();
                                        touchController.addView(eggView, true);
                                    }
                                }
                            });
                            // Marking the egg's model complete lets its layout listener start
                            // playing shake sounds.
                            AnimationModel current = eggView.getCurrentModel();
                            if (current != null) {
                                current.setComplete(true);
                                eggView.setAlpha(1.f);
                            }
                        }
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor animatable) {
            }
        });
        magicStars.setModels(onDisplay);
        magicStars.loadResourcesFrom(getContext());
        viewManager.onEnd(magicStars);
        eggContainer.setClipChildren(false);
        eggContainer.addView(magicStars);
    }

    /**
     * Removes the top shell. The null check covers onDestroyView running before the egg was
     * opened.
     */
    private synchronized void removeEggShell() {
        if (eggShell3!= null) {
            ScreenUtils.recycleBackground(eggShell3);
            dragLayer.removeView(eggShell3);
        }
    }

    /**
     * Removes and recycles every drop outline once the board is cleared; onDestroyView also calls
     * it.
     */
    private synchronized void removeDropViews() {
        for (View v : dropViews) {
            dragLayer.removeView(v);
            ScreenUtils.recycleBackground(v);
        }
    }

    /**
     * Recycles the egg container's background. The null check covers onDestroyView running before
     * the egg phase.
     */
    private synchronized void removeEggContainer() {
        if (eggContainer != null) {
            ScreenUtils.recycleBackground(eggContainer);
        }
    }

    /**
     * Hides the dropped pieces 50 ms into the egg phase, before removeDroppedPieces takes them out
     * at 200 ms.
     */
    private void hideDroppedViews() {
        int size = droppedViews.size();
        for (int i = 0; i < size; ++i) {
            droppedViews.get(i).setAlpha(0.f);
        }
    }

    private void removeFrame() {
        dragLayer.removeView(frameView);
        ScreenUtils.recycleBackground(frameView);
    }

    /**
     * Recycles the background of every piece whose view is still reachable, then empties the list,
     * so a second call has nothing to do.
     */
    private synchronized void removePieceViews() {
        if (pieceViews != null) {
            for (DragItem piece : pieceViews) {
                // Views are held through a reference that can return null; only live ones are
                // recycled.
                View r = (View) piece.getViewReference().get();
                if (r != null) {
                    ScreenUtils.recycleBackground(r);
                }
            }
            pieceViews.clear();
        }
    }

    /**
     * Takes each dropped piece out of the layer and the touch dispatcher. With autoDrop on, the
     * piece at the same index is also removed from touch handling, matching the autodrop that
     * pairs piece i with target i.
     */
    private void removeDroppedPieces() {
        int size = droppedViews.size();
        for (int i = 0; i < size; ++i) {
            GameImageViewInterpolated v = droppedViews.get(i);
            dragLayer.removeView(v);
            ScreenUtils.recycleBackground(v);
            touchController.removeView(v);
            if (autoDrop) {
                touchController.removeView((View) pieceViews.get(i).getViewReference().get());
            }
        }
    }

    /**
     * Schedule 0 timing, also used as the fallback for any other schedule: 3000 before the first
     * release after the egg opens, and 5000 for each later one.
     */
    private void scheduleFirstDino() {
        int ms;
        if (nextDinoIndexToGet - 1 == 0) {
            ms = 3000;
        } else {
            ms = 5000;
        }
        timer.reset();
        timer.setDelayFrames(ms);
        timer.start();
    }

    /**
     * Schedule 1 delay for the release at position nextDinoIndexToGet - 1, which is 0 when openEgg
     * schedules the first one. For example, the third call sees 2 and waits 2000; positions 12 and
     * above wait 2000.
     */
    private void scheduleDinoSchedule1() {
        int ms = 5000;
        if (nextDinoIndexToGet - 1 == 0) {
            ms = 1000;
        } else if (nextDinoIndexToGet - 1== 1) {
            ms = 4000;
        } else if (nextDinoIndexToGet - 1== 2) {
            ms = 2000;
        } else if (nextDinoIndexToGet - 1== 3) {
            ms = 5000;
        } else if (nextDinoIndexToGet - 1== 4) {
            ms = 4000;
        } else if (nextDinoIndexToGet - 1== 5) {
            ms = 4000;
        } else if (nextDinoIndexToGet - 1== 6) {
            ms = 5000;
        } else if (nextDinoIndexToGet - 1== 7) {
            ms = 3000;
        } else if (nextDinoIndexToGet - 1== 8) {
            ms = 4000;
        } else if (nextDinoIndexToGet - 1== 9) {
            ms = 3000;
        } else if (nextDinoIndexToGet - 1== 10) {
            ms = 2000;
        } else if (nextDinoIndexToGet - 1== 11) {
            ms = 3000;
        } else {
            ms = 2000;
        }
        timer.reset();
        timer.setDelayFrames(ms);
        timer.start();
    }

    /**
     * Schedule 2 delays by release position. Position 4 waits only 400, and positions past 12 wait
     * 2000.
     */
    private void scheduleDinoSchedule2() {
        int ms = 3000;
        int i = nextDinoIndexToGet -1;
        Log.d("dino", "scheduleDinosForSchedule2: nr di " + dinoCount.get());
        if (i == 0) {
            ms = 1000;
        } else if (i == 1 || i == 2) {
            ms = 4000;
        } else if (i == 3) {
            ms = 5000;
        } else if (i == 4) {
            ms = 400;
        } else if (i == 5) {
            ms = 5000;
        } else if (i == 6) {
            ms = 4000;
        } else if (i == 7) {
            ms = 5000;
        } else if (i == 8) {
            ms = 3000;
        } else if (i == 9) {
            ms = 1000;
        } else if (i == 10 || i == 11) {
            ms = 4000;
        } else if (i == 12) {
            ms = 3000;
        } else {
            ms = 2000;
        }
        Log.d("dino", "scheduleDinosForSchedule2: delay " + ms);
        timer.reset();
        timer.setDelayFrames(ms);
        timer.start();
    }

    /**
     * Schedule 3 delays by release position. Position 8 waits only 100, while 12 and anything
     * above 13 keep the 2000 default.
     */
    private void scheduleDinoSchedule3() {
        int ms = 2000;
        int i = nextDinoIndexToGet -1;
        if (i == 0) {
            ms = 1000;
        } else if (i == 1) {
            ms = 3000;
        } else if (i == 2 || i == 3) {
            ms = 4000;
        } else if (i == 4 || i == 5) {
            ms = 3000;
        } else if (i == 6) {
            ms = 4000;
        } else if (i == 7) {
            ms = 3000;
        } else if (i == 8) {
            ms = 100;
        } else if (i == 9) {
            ms = 3000;
        } else if (i == 10 ) {
            ms = 4000;
        } else if (i == 11) {
            ms = 4000;
        } else if (i == 13) {
            ms = 3000;
        }
        timer.reset();
        timer.setDelayFrames(ms);
        timer.start();
    }

    private void addBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer, puzzleLevel.getBackgroundRes());
    }

    /**
     * Gives a dino the leaving tap listener. Dinos with variant 0 return early and keep the spin
     * listener from setDinoTouchListener; all others have it replaced by a DinoTapListener.
     */
    final void makeDinoTouchable(final Dinosaur dino) {
        if (dino.variant == 0) {
            return;
        }
        dino.setOnTouchListener(new DinoTapListener(this, dino));
    }

    /**
     * Shrinks a dino by dividing both dimensions by margin when margin is positive, then always
     * copies the outer size to its animated view. A 280 by 140 dino with margin 1.4 becomes 200 by
     * 100.
     */
    private void scaleDino(Dinosaur dino, float margin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dino.getLayoutParams();
        if (margin > 0) {
            layoutParams.height = (int) (layoutParams.height / margin);
            layoutParams.width = (int) (layoutParams.width / margin);
            dino.setLayoutParams(layoutParams);
        }
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) dino.animatedView.getLayoutParams();
        layoutParams2.height = layoutParams.height;
        layoutParams2.width = layoutParams.width;
        dino.animatedView.setLayoutParams(layoutParams2);
    }

    /**
     * Arms the timer for the next release from the active schedule's table, unless the leaving
     * phase has begun.
     */
    private synchronized void scheduleNextDino() {
        if (leaving) {
            return;
        }
        Log.d("dino","setNewEnterDinoDelay: nextDinoIndexToGet -1 " + (nextDinoIndexToGet -1));
        if (dinoSchedule == 0) {
            scheduleFirstDino();
        } else if (dinoSchedule == 1) {
            scheduleDinoSchedule1();
        } else if (dinoSchedule == 2) {
            scheduleDinoSchedule2();
        } else if (dinoSchedule == 3) {
            scheduleDinoSchedule3();
        } else {
            scheduleFirstDino();
        }
    }

    private void setStartButtonEnabled(boolean enabled) {
        touchController.setViewTouchable(startButton, enabled);
    }

    /**
     * Reveals the next step. Every drop outline in the current group is inserted before the start
     * button in the layer and shown, and the matching piece becomes visible and draggable. Callers
     * must keep nextPieceIndex below the sizes of both pieceGroups and pieceViews; onDrop stops
     * calling it after the last drop.
     */
    private void showNextPiece() {
        int[] indexes = pieceGroups[nextPieceIndex];
        for (int i :indexes) {
            ScreenUtils.addViewBefore(dropViews.get(i), startButton, dragLayer);
            dropViews.get(i).setAlpha(1.f);
        }
        DragItem piece = pieceViews.get(nextPieceIndex);
        View pieceView = (View) piece.getViewReference().get();
        if (pieceView != null) {
            pieceView.setAlpha(1.f);
            pieceView.bringToFront();
            dragLayer.invalidate();
            piece.setDraggable(true);
        }
        nextPieceIndex++;
    }

    /**
     * Installs the spin reaction for a dino. Each tap turns off touch, bursts the effect views
     * around the dino, plays its voice, and spins it a full turn over 1000 ms while it shrinks
     * from 1.15 back to 1. When the spin ends, the effects are hidden and the dino idles; touch
     * comes back only for unflipped dinos.
     */
    private void setDinoTouchListener(final Dinosaur dino) {
        dino.setOnTouchListener(new TapTouchListener() {
            // Alternates the spin direction between taps.
            boolean spinNegative = true;
            final AnimatorListenerAdapter returnAnim = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null && dino.animatedView != null) {
                        dino.animatedView.setRotation(0);
                        for (PixelEffectView pix : effects) {
                            pix.setAlpha(0.f);
                            AnimationModel anim = pix.getCurrentModel();
                            if (anim != null) {
                                anim.setBounce(false);
                                anim.setComplete(false);
                            }
                        }
                        Log.d("dino", "onAnimationEnd: setidle");
                        // A flipped dino is idled with the second flag false and is not made
                        // touchable again.
                        if (!dino.flipped) {
                            dino.setIdle(true, true);
                            touchController.setViewTouchable(dino, true);
                        } else {
                            dino.setIdle(true, false);
                        }
                    }
                }
            };
            PixelEffectView[] effects;
            // Pushes an effect outward from the dino's centre, 80 scaled units along its model's
            // angle. The y term is negated because screen y grows downward, so at angle 90 the
            // effect moves straight up by the full distance.
            private void moveEffect(PixelEffectView effect) {
                float p = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(80));
                double x = 0 + (p * Math.cos(Math.toRadians(effect.getCurrentModel().getAngle())));
                double y = 0 + (-p * Math.sin(Math.toRadians(effect.getCurrentModel().getAngle())));
                effect.setX(effect.getX() + (float) x);
                effect.setY(effect.getY() + (float) y);
            }
            @Override
            public void onTap(View v, float x, float y) {
                touchController.setViewTouchable(dino, false);
                // The effects are built and attached once per dino; later taps restart the same
                // views and turn bounce and completion back on.
                if (effects == null) {
                    effects = createDinoPaths();

                    for (PixelEffectView pix : effects) {
                        ScreenUtils.centerViewOn(pix, dino);
                        moveEffect(pix);
                        ScreenUtils.addViewAfter(pix, dino, dragLayer);
                        viewManager.onEnd(pix);
                    }

                } else {

                    for (PixelEffectView pix : effects) {
                        pix.restart();
                        ScreenUtils.centerViewOn(pix, dino);
                        moveEffect(pix);
                        AnimationModel anim = pix.getCurrentModel();
                        if (anim != null) {
                            anim.setBounce(true);
                            anim.setComplete(true);
                        }
                    }
                }

                // A dino with counter 2 is launched again with twice its radius. Its angle is 35
                // plus randomInt(20) when its centre is on the left half of the screen, or 110
                // plus randomInt(20) on the right half, and the edge flags are armed to match.
                if (dino.updateCounter.get() == 2) {
                    if (dino.getX() + dino.getLayoutParams().width / 2.0f < ScreenUtils.screenWidth / 2.0f) {
                        dino.getCurrentModel().setRadiusAndAngle(2 * dino.getCurrentModel().getRadius(), ScreenUtils.randomInt(20) + 35);
                        dino.canRotateFront = false;
                        dino.canRotate = true;
                    } else {
                        dino.getCurrentModel().setRadiusAndAngle(2 * dino.getCurrentModel().getRadius(), ScreenUtils.randomInt(20) + 110);
                        dino.canRotateFront = true;
                        dino.canRotate = false;
                    }
                    dino.canMoveUp = true;
                }
                dino.react();
                // Counter 0 puts the dino back under the counter-0 branches of dinoListener.
                dino.updateCounter.set(0);
                if (dino.animatedView != null) {
                    dino.animatedView.setScaleX(1.15f);dino.animatedView.setScaleY(1.15f);
                    float r;
                    // The target is a full turn from the current rotation. From 0, the first tap
                    // spins to -360; the next, after returnAnim resets rotation to 0, spins to
                    // 360.
                    if (spinNegative) {
                        r =  -360 - dino.animatedView.getRotation();
                    } else {
                        r = 360 - dino.animatedView.getRotation();
                    }
                    spinNegative = !spinNegative;
                    soundPlayer.play(getContext(), dinoSoundFor(dino));
                    dino.animatedView.animate().scaleX(1).
                            scaleY(1).rotation(r).setInterpolator(new LinearInterpolator()).setDuration(1000).setListener(returnAnim);
                }
            }
        });
        touchController.addView(dino, true);
    }

    /**
     * Plays the win sequence. The curtain slides down its own height over 2400 ms while applause
     * plays, with a fanfare 200 ms later, and the ambient loop is released. When the curtain
     * lands, the stars are marked complete and paused, the banner's completion is cleared, and the
     * curtain is registered for taps.
     */
    private void playWinAnimation() {
        curtainView.animate().yBy(curtainView.getHeight()).setDuration(2400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    AnimationModel stars = starsView.getCurrentModel();
                    if (stars != null) {
                        stars.setComplete(true);
                        stars.setPaused(true);
                    }
                    AnimationModel banner = bannerView.getCurrentModel();
                    if (banner != null) {
                        banner.setComplete(false);
                    }
                    touchController.addView(curtainView, true);
                }
            }
        }).start();
        // The curtain is made visible as its slide begins; it stayed invisible while parked above
        // the screen.
        curtainView.setAlpha(1.f);
        AnimationModel banner = bannerView.getCurrentModel();
        if (banner != null) {
            bannerView.setAlpha(0.f);
            banner.setComplete(false);
        }
        soundPlayer.playWithVolume(getContext(), R.raw.a024918751_theatre_applause, 0.7f);
        soundPlayer.playDelayedWithVolume(getContext(), R.raw.a046606363_win_fanfare_sound, 200, null, 0.7f);
        ambientSound.applyAction(4);
    }

    /**
     * Places a variant 0 dino in the next bottom-right slot with radius scaleText(4.8). Slots 0, 1
     * and 2 have angles 150, 135 and 130 and their own x and y; every later slot uses angle 120
     * and the same spot.
     */
    private void placeDino(Dinosaur dino) {
        AnimationModel animation0 = dino.getCurrentModel();
        float msr = ScreenUtils.scaleText(4.8f);
        if (nextSlot == 0) {
            animation0.setRadiusAndAngle(msr, 150);
            dino.setX(ScreenUtils.screenWidth + ScreenUtils.scaleText(ScreenUtils.scaleWidth(200) - (dino.getLayoutParams().width / 2.0f)));
            dino.setY(ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(20)));
        } else if (nextSlot == 1) {
            animation0.setRadiusAndAngle(msr, 135);
            // Slot 1 straddles the right edge by half the dino's width.
            dino.setX(ScreenUtils.screenWidth - dino.getLayoutParams().width / 2.0f);
            dino.setY(ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(160)));
        } else if (nextSlot == 2) {
            animation0.setRadiusAndAngle(msr, 130);
            dino.setX(ScreenUtils.screenWidth - ScreenUtils.scaleText(ScreenUtils.scaleWidth(200) - (dino.getLayoutParams().width / 2.0f)));
            dino.setY(ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(20)));
        } else {
            animation0.setRadiusAndAngle(msr, 120);
            dino.setX(ScreenUtils.screenWidth - ScreenUtils.scaleText(ScreenUtils.scaleWidth(100) - (dino.getLayoutParams().width / 2.0f)));
            dino.setY(ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(20)));
        }
        nextSlot++;
    }

    /**
     * Builds one hidden drop outline and one DropTarget per piece. The first large drawable sets a
     * shared horizontal scale, the ratio of its height-fitted size to its width-fitted size. Each
     * piece then doubles its stored offset, subtracts half its dinoSpots entry, and scales the
     * result to the screen; a positive left edge is also stretched by that scale, less skew and
     * sc. Each target gets a margin of 18% of the screen height.
     */
    private void addPieces() {
        dropViews = new ArrayList<>();
        float landM = 0.18f;
        int margin = (int)(ScreenUtils.screenHeight * landM);
        final Resources r = getResources();
        final int n = pieceResources.length;
        int diff = 0;
        int wtop = 0;
        int skew = 0;
        float scale = 1;
        {
            BitmapFactory.Options half = ScreenUtils.decodeBounds(r, pieceDrawables[0]);
            int adjHeight = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(half.outHeight), half.outHeight, half.outWidth);
            int wHeight = ScreenUtils.scaleWidth(half.outWidth);
            float yMiddle = pieceOffsets[0].x * 2;
            yMiddle -= dinoSpots[0].x / 2f;
            wtop = adjHeight;
            diff = ScreenUtils.scaleWidthCeil(yMiddle);
            scale = wtop / (float)(wHeight);
            skew = wtop - wHeight;
        }

        // Rounded extra width that scaling adds to the first offset: diff 100 at scale 1.2 gives
        // (int)(120 - 100 + 0.5) = 20.
        int sc =  (int)(diff * scale - diff + 0.5f);
        for (int i = 0; i < n; ++i) {
            ImageView v = new ImageView(getContext());
            ScreenUtils.setBackgroundFitHeight(r, v, pieceDrawables[i]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            int h = params.height;
            int w = params.width;
            Point dinoPos =  dinoSpots[i];
            PointF off = pieceOffsets[i];
            // These writes change the level's offset objects in place.
            off.x = off.x * 2f;
            off.y = off.y * 2f;
            off.x -= (int)(dinoPos.x /2f);
            off.y -= (int)(dinoPos.y /2f);
            int left = ScreenUtils.scaleWidthCeil(off.x);
            // Only positive lefts are rescaled: left 300, scale 1.2, skew 30 and sc 20 give
            // (int)(360 - 30 - 20 + 0.5) = 310.
            if (left > 0) {
                left = (int) (left * scale - skew - sc + 0.5f);
            }
            float top =  ScreenUtils.scaleHeightCeil(off.y);
            v.setX(left);
            v.setY(top);
            dropViews.add(v);
            v.setAlpha(0.f);
            // The target rectangle matches the outline's placed bounds, which onDrop reuses to
            // size and place the dropped image.
            Rect location = new Rect(left, (int) top, left + w, (int) top + h);
            DropTarget target = new DropTarget(this, i, location, margin);
            dragController.addDropTarget(target);
        }
        // Autodrop starts 500 ms after setup, then drops piece i on target i at 500, 570, 640 ms
        // and so on, through onDrop like a real drop.
        if (autoDrop) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget>  targets = dragController.getDropTargets();
                    int drops = dropLimit;
                    if (drops == -1 ) {
                        drops = pieceViews.size();
                    }

                    int delay = 500;
                    for (int i = 0;  i < drops; ++i) {
                        final DragItem piece = pieceViews.get(i);
                        final int index = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(piece, targets.get(index));
                            }
                        }, delay);
                        delay = delay + 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Adds the dark frame the loose pieces start in, at scaled height 287 with its width from
     * scaleRatioCeil. iconOffset is half the difference between the frame width and
     * scaleWidth(287), and can be negative: a frame 544 wide against 600 gives -28.
     */
    private void addFrame() {
        frameView = new ImageView(getContext());
        ScreenUtils.setBackgroundResource(getResources(),frameView, R.drawable.button_background_dark);
        float h = 287;
        float w = 272f;
        int height = ScreenUtils.scaleHeight(287);
        int width = ScreenUtils.scaleRatioCeil(height, h, w);
        iconOffset = (width - ScreenUtils.scaleWidth(287)) / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,Gravity.TOP | Gravity.START);
        // The left margin puts the frame's right side on the screen edge. onCreateView reuses
        // these margins as the drag source bounds.
        params.setMargins(ScreenUtils.screenWidth - width, 0, 0, 0);
        frameView.setLayoutParams(params);
        dragLayer.addView(frameView);
    }

    /**
     * Creates one hidden, non-draggable piece per small drawable inside the frame, then shows the
     * first. Each piece is sized from pieceSizes and placed at its small position, shifted by
     * iconOffset and half the width difference. Its drag scale is the ratio of the bitmap's scaled
     * size to its placed size, never below 1.
     */
    private void addPieceViews() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        pieceViews = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources r = getResources();
        final PointF[] pos = puzzleLevel.getSmallPositions();
        int index = 0;
        for (final int id : rawIds) {
            FrameLayout g = new GameImageViewInterpolated(getContext());
            ScreenUtils.setViewBackground(g, ScreenUtils.loadCachedDrawable(r, id));
            // Decodes bounds only, so this reads the bitmap's size without loading its pixels.
            BitmapFactory.decodeResource(getResources(), id, bounds);
            int height = bounds.outHeight;
            int width = bounds.outWidth;
            height = ScreenUtils.scaleHeight(height);
            width = ScreenUtils.scaleWidth(width);
            Point point = pieceSizes[index];
            int w = point.x;
            int h = point.y;
            h = ScreenUtils.scaleHeight(h);
            int adj = ScreenUtils.scaleRatioCeil(h, point.y, point.x);
            int adjWidth = ScreenUtils.scaleWidth(w);
            PointF pointF = pos[index];
            // Centres the placed width inside the scaled width: adjWidth 120 and adj 100 add 10,
            // then iconOffset is subtracted.
            int left = ScreenUtils.scaleWidthCeil(pointF.x) + (adjWidth - adj) / 2;
            int top = ScreenUtils.scaleHeightCeil(pointF.y);
            left =  left - iconOffset;
            FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(adj, h, Gravity.TOP | Gravity.START);
            rl.setMargins(left, top, 0, 0);
            g.setLayoutParams(rl);
            dragLayer.addView(g);
            g.setAlpha(0.f);
            DragItem piece = new DragItem(g, this, index);
            piece.setDraggable(false);
            float wc = (float) width / adj;
            float hc = (float) height / h;
            // The negated test also turns NaN from a zero size into 1.
            if (!(wc > 1)) {
                wc = 1;
            }
            if (!(hc > 1)) {
                hc = 1;
            }
            float fact;
            // Wide screens take the smaller ratio and others the larger. With wc 2 and hc 1.5, a
            // wide screen scales drags by 1.5 and any other by 2.
            if (ScreenUtils.wideScreen) {
                fact = Math.min(hc, wc);
            } else {
                fact = Math.max(hc, wc);
            }
            piece.setDragScale(fact, fact);
            dragController.addDragItem(piece);
            pieceViews.add(piece);
            index = index + 1;
        }
        showNextPiece();
    }

    /**
     * Adds the menu button at 1.2 scale, nudged past the top-left corner by 4% and 4.5% of its
     * width. Its colour filter starts transparent and darkens when tapped. The touch padding grows
     * its hit area by 15%, so a 200 by 100 button gets 30 and 15 extra.
     */
    private void addStartButton() {
        startButton = new ImageView(getContext());
        ScreenUtils.setBackgroundScaled(getResources(),startButton, puzzleLevel.getBackButtonRes(), 1.2f);
        int h = startButton.getLayoutParams().height;
        int w = startButton.getLayoutParams().width;
        startButton.setX(-w * 0.04f);
        startButton.setY(-w * 0.045f);
        startButton.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
        startButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                startButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openMenu();
            }
        });
        startButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int)(w * 1.15f) - w, (int)(h * 1.15f) - h));
        touchController.addView(startButton, true);
        dragLayer.addView(startButton);
    }

    /**
     * Builds the rest of the session's dinos up front, until the schedule builder returns null.
     * They are registered with viewManager but not added to the layer until generateNextDino
     * releases them.
     */
    private void createRestOfDinos() {
        while (true) {
            Dinosaur dino = createNextDino();
            if (dino == null) {
                break;
            }
            dinos.add(dino);
            viewManager.onEnd(dino);
            dino.addTo(viewManager);
        }
        // With schedule 0 the list holds 10 dinos, so totalDinos becomes 11.
        totalDinos = dinos.size() + 1;
        Log.d("dino", "createTheRestOfTheDinos: " + totalDinos );
    }

    /**
     * Swaps the finished board for the egg. The egg, its container and the stars appear at once,
     * and the dropped pieces hide after 50 ms. At 200 ms the board views are removed and recycled,
     * the egg dino is centred on the egg, the start button is enabled and the start time recorded.
     */
    private void startEggPhase() {
        addEgg();
        addEggView();
        addMagicStars();
        soundPlayer.play(getContext(), R.raw.magic_wand);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    hideDroppedViews();
                }
            }
        }, 50);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    removeDropViews();
                    removeDroppedPieces();
                    removePieceViews();
                    removeFrame();
                    // Centred on the egg while still invisible, so openEgg reveals it in place.
                    ScreenUtils.centerViewOn(newDino, eggView);
                    setStartButtonEnabled(true);
                    startTime = System.currentTimeMillis();
                }
            }
        }, 200);
    }

    /**
     * Ends the game. It builds the paused banner and the curtain with its stars; on the next
     * handler turn it disables and fades the start button, registers the curtain for taps after
     * 900 ms and runs playWinAnimation.
     */
    private void finishPuzzle() {
        soundPlayer.play(getContext(), R.raw.success_heavy_long);
        bannerView = addBannerView();
        addCurtain();
        AnimationModel current = bannerView.getCurrentModel();
        current.setPaused(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    touchController.setViewTouchable(startButton, false);
                    startButton.animate().alpha(0.f).setDuration(200).start();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                // The curtain becomes tappable 900 ms in, before its 2400 ms slide
                                // ends; the slide's end handler registers it again.
                                touchController.addView(curtainView, true);
                            }
                        }
                    }, 900);
                    playWinAnimation();
                }
            }
        });
    }

    /**
     * Releases the next queued dino or, when none is left, starts the leaving phase. Variant 0
     * dinos are placed in a slot and idle; the rest start at the right edge on the ground line, at
     * angle 180 and already moving. Every released dino gets the spin listener, is added to the
     * layer and counted, and the next release is scheduled.
     */
    private synchronized void generateNextDino() {
        final Dinosaur dino = getQueuedDino();
        if (dino != null) {
            dino.addListener(dinoListener);
            if (dino.variant == 0) {
                // placeDino advances nextSlot, so each variant 0 dino takes the next slot.
                placeDino(dino);
                dino.canRotate = false;
                dino.isFlying = false;
                dino.canMoveUp = true;
                dino.canRotateFront = true;
                dino.setIdle(true, true);
            } else {
                dino.setX(ScreenUtils.screenWidth);
                // The same ground line dinoListener uses as its fall target, lowered by twice the
                // index.
                dino.setY(ScreenUtils.screenHeight - dino.getLayoutParams().height + ScreenUtils.scaleText(ScreenUtils.scaleHeight(dino.index * 2)));
                dino.getCurrentModel().setAngle(180);
                dino.startMoving();
            }
            setDinoTouchListener(dino);
            dino.setMoving(true);
            dragLayer.addView(dino);
            // Counting happens before scheduling, so a count that starts the leaving phase also
            // stops the next release.
            increaseDinoCount(dino);
            nextDinoIndexToGet++;
            scheduleNextDino();
        } else {

            Log.d("dino", "generateAndAddNewDino: ending for scedule  = " + dinoSchedule + ", time " + (System.currentTimeMillis() - startTime) / 1000);
            makeDinosLeave();
        }
    }

    /**
     * Dispatches to the builder for the active schedule; unknown schedules use schedule 0's list.
     */
    private synchronized Dinosaur createNextDino() {
        Log.d("dino", "getNextDino: dinoSchedule " + dinoSchedule);
        if (dinoSchedule == 0) {
            return createNextDinoForSchedule0();
        } else if (dinoSchedule == 1) {
            return createNextDinoForSchedule1();
        } else if (dinoSchedule == 2) {
            return createNextDinoForSchedule2();
        } else if (dinoSchedule == 3) {
            return createNextDinoForSchedule3();
        }
        return createNextDinoForSchedule0();
    }

    /**
     * Returns null once every entry has been released, which generateNextDino treats as the end.
     */
    private Dinosaur getQueuedDino() {
        Dinosaur dino = null;
        if (nextDinoIndexToGet < dinos.size()) {
            dino = dinos.get(nextDinoIndexToGet);
        }
        return dino;
    }

    @Override
    public View createView() {
        return dragLayer;
    }

    @Override
    public void onProgress(double v) {
    }

    @Override
    public void onShow(FrameVisitor animatable) {

    }

    @Override
    public void onHide(FrameVisitor animatable) {

    }

    @Override
    public void onDragEnter(DragItem which, DropTarget target) {

    }

    @Override
    public void onDragExit(DragItem view, DropTarget target) {

    }

    @Override
    public void onLayout(FrameVisitor animatable) {

    }

    /**
     * compareAndSet lets only the first caller reach showScreen; the flag is never cleared in this
     * fragment.
     */
    private void openMenu() {
        if (menuOpened.compareAndSet(false, true)) {
            ParentActivity activity = getParentActivity();
            if (activity != null) {
                activity.showScreen(Screen.PUZZLES_MENU, 0);
            }
        }
    }

    @Override
    public void onAttached(PurchaseCallback manager) {

    }

    @Override
    public void onDetached(PurchaseCallback manager) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onEvent(FrameVisitor animatable, int value, GameImageViewInterpolated.TransformKind kind) {

    }

    @Override
    public void onRemove(FrameVisitor animatable) {

    }

    /**
     * When the fragment is being removed, clipping is restored, every pending handler post is
     * dropped, and viewManager stops with a soft release. A plain pause only pauses viewManager
     * and the ambient loop. SoundPool streams are paused in either case.
     */
    @Override
    public void onPause() {
        super.onPause();
        stateTracker.transitionTo(AppStateTracker.FocusState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                androidx.core.view.ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            handler.removeCallbacksAndMessages(null);
            viewManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, stateTracker);
        } else {
            viewManager.handleAction(LifecycleEvent.PAUSE, stateTracker);
            ambientSound.applyAction(1);
        }
        soundPool.autoPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            stateTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            stateTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onDragStart(DragItem v) {
        // The piece view can already be gone, in which case nothing happens. Otherwise it plays
        // the pickup sound and grows to the piece's drag scale over 200 ms.
        View i = (View) v.getViewReference().get();
        if (i != null) {
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            i.animate().scaleX(v.getDragScaleX()).scaleY(v.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onAttach(FrameVisitor animatable) {

    }

    @Override
    public void onResume() {
        super.onResume();
        stateTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    /**
     * Restarts viewManager, the SoundPool streams and the ambient loop when the state tracker
     * reports readiness.
     */
    @Override
    public void onReady() {
        viewManager.handleAction(LifecycleEvent.START, stateTracker);
        soundPool.autoResume();
        ambientSound.applyAction(2);
    }

    @Override
    public void onDetach(FrameVisitor animatable) {

    }

    /**
     * Handles a piece landing on a target. The target's outline is hidden and replaced by a new
     * image of the placed piece at the target bounds, layered just after the outline and made
     * touchable. The last drop starts the egg phase on the next handler turn; any other drop
     * reveals the next piece.
     */
    @Override
    public void onDrop(final DragItem piece, final DropTarget target) {
        piece.setDraggable(false);
        droppedCount++;
        // Everything here is keyed on the target's index, not the piece's.
        final int sound = pieceSounds[target.index];
        View view = dropViews.get(target.index);
        view.setAlpha(0.f);
        Log.d("dino","onDrop: index " + target.index);
        GameImageViewInterpolated n = new GameImageViewInterpolated(getContext());
        ScreenUtils.setViewBackground(n, ScreenUtils.loadCachedDrawable(getResources(), pieceResources[target.index]));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.TOP | Gravity.START);
        n.setX(target.bounds.left);
        n.setY(target.bounds.top);
        n.setLayoutParams(layoutParams);
        ScreenUtils.addViewAfter(n, view, dragLayer);
        if (droppedViews == null) {
            droppedViews = new ArrayList<>();
        }
        droppedViews.add(n);
        touchController.addViewBefore(n, startButton, true);
        // A sound id of 0 or less leaves the target silent, and its dropped image gets no tap
        // listener; otherwise the sound plays now and again on each tap.
        if (sound > 0) {
            soundPlayer.play(getContext(), sound);
            n.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float x, float y) {
                    if (getActivity() != null) {
                        soundPlayer.play(getContext(), sound);
                    }
                }
            });

        }
        // Posting lets onDrop return before the board is torn down.
        if (droppedCount == pieceCount) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        startEggPhase();
                    }
                }
            });
        } else {
            showNextPiece();
        }
    }

    @Override
    public void onDragEnd(DragItem item) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole puzzle, so the order of calls matters. Sounds load before anything plays.
     * touchController and dragController exist before the views that register with them, and
     * viewManager before anything calls onEnd. addFrame runs before addPieceViews for iconOffset,
     * and addPieces before addPieceViews because showNextPiece reads dropViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
        soundPlayer = new SoundLoader();
        soundPlayer.start();
        // Releases the shared media player 520 ms after the view is built, if the fragment is
        // still attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520);
        stateTracker = new AppStateTracker(this);
        nextSlot = 0;
        nextPieceIndex = 0;
        puzzleLevel = PuzzleLevelType.PUZZLE_10.createSession();
        rawIds = puzzleLevel.getSmallIds();
        pieceResources = puzzleLevel.getMediumIds();
        dinoSpots = puzzleLevel.getMediumPositions();
        pieceDrawables = puzzleLevel.getLargeIds();
        pieceOffsets = puzzleLevel.getPositions();
        pieceSounds = puzzleLevel.getSoundIds();
        // The piece count comes from the small ids, and every other level array is read by the
        // same indexes.
        pieceCount = rawIds.length;
        droppedCount = 0;
        pieceSizes = puzzleLevel.getCenters();
        pieceGroups = puzzleLevel.getGroups();
        nextDinoIndexToGet = 0;
        dinos = new ArrayList<>();
        loadSounds();
        addBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        leaving = false;
        dragLayer.setClipChildren(false);
        viewManager = PurchaseFactory.create(this, getContext());
        addFrame();
        addPieces();
        addPieceViews();
        addStartButton();
        dinoCount = new AtomicInteger(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)frameView.getLayoutParams();
        // The drag source bounds are the frame's rectangle, rebuilt from its margins and size.
        dragController.setDragSourceBounds(new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height));
        menuOpened = new AtomicBoolean(false);
        // The shared release timer. Its timeout posts generateNextDino to handler, so releases run
        // there and are skipped once the fragment is detached.
        timer = new TimedTask() {
            @Override
            public void onTimeout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            generateNextDino();
                            Log.d("dino", "run: new dino");
                        }
                    }
                });
            }
        };
        ambientSound = new AmbientSoundController();
        // One of four dino schedules is picked at random for each session.
        dinoSchedule = ScreenUtils.randomInt(4);
        // Must come before createRestOfDinos: the egg dino fills index 0, so the schedule builders
        // start at size 1.
        addDino(130);
        createRestOfDinos();
        return view;
    }

    /**
     * Fully releases viewManager, recycles the backgrounds of the views this fragment built,
     * releases the SoundPool and shuts the sound loader down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, stateTracker);
        removeEggShell();
        if (eggShell1 != null) {
            ScreenUtils.recycleBackground(eggShell1);
        }
        if (eggShell2 != null) {
            ScreenUtils.recycleBackground(eggShell2);
        }
        if (eggNest != null) {
            ScreenUtils.recycleBackground(eggNest);
        }
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        removeEggContainer();
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if (curtainView != null) {
            ScreenUtils.recycleBackground(curtainView);
        }
        if (startButton != null) {
            ScreenUtils.recycleBackground(startButton);
        }
        if (droppedViews != null) {
            for (View v : droppedViews) {
                ScreenUtils.recycleBackground(v);
            }
            droppedViews.clear();
        }
        removePieceViews();
        removeDropViews();
        if (soundPool != null) {
            soundPool.release();
            // Nulled after release so a second teardown skips it.
            soundPool = null;
        }
        if (frameView != null) {
            ScreenUtils.recycleBackground(frameView);
        }
        soundPlayer.shutdown();
    }


}
