/*
 * Runs a two-phase toddler screen on one drag layer. In the first phase, picture tiles near the
 * top-right tray are revealed one at a time. Dropping a tile on its outline replaces the outline
 * with a finished image that replays its sound when tapped, then reveals the next tile. Once every
 * tile is placed, startRevealSequence puts three tappable utensils and a rooster over the finished
 * tiles, and the rooster's exit starts a catch game. In that game hideTimer shows a monster at a
 * screen edge or inside a utensil, monsterTimer hides it again, and each catch increments
 * poppedCount. MonsterStateTracker lets a tap or a timer act only while no other step is running,
 * and the eighth catch leads to a dance, a falling curtain and a return to the puzzles menu.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the drag and drop listener for the tiles and outlines, as the ready listener handed to
 * AppStateTracker, and as the listener for the level and animation callbacks, most of which have
 * empty bodies further down.
 */
public class MonsterPuzzleFragment extends BaseFragment implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {
    /**
     * isAllPopped compares poppedCount with this value using equality, so the reward starts on
     * exactly the eighth catch.
     */
    private static final int POPPED_BALLOONS_FOR_REWARD = 8;
    /**
     * Number of monster poses, which are models 1 to 7 of monsterView; AnimatedMonsterView passes
     * it to its ShuffledCycle2 so that next() plus one selects a pose.
     */
    private static final int FINAL_STATE = 7;
    private ImageView curtainView;
    /**
     * Outline size pairs from getMediumPositions, with x read as width and y as height, before
     * screen scaling; they are indexed by outline.
     */
    private Point[] balloonPoints;
    private PurchaseCallback animationScheduler;
    /**
     * Picks where the monster appears; showMonster uses its next() result as an index into
     * monsterSlots, which has seven entries, so the result must stay in 0 to 6.
     */
    private ShuffledCycle2 randomizer;
    private int[] balloonImageIds;
    private JakeDragLayer puzzleLayer;
    private ImageView menuButton;
    /**
     * Tile size pairs from getCenters, with x read as width and y as height; createDraggableCards
     * uses them for the layout size, not for the position.
     */
    private Point[] cardPoints;
    private DragController dragController;
    private int[] balloonSoundIds;
    private boolean hasDragMode = false;
    private int[] decorImageIds;
    private List<DragItem> dragBalloons;
    private GameImageViewInterpolated roosterView;
    /**
     * Number of outlines that the automatic placement in createBalloonViews fills; the value -1
     * there stands for every tile.
     */
    private int balloonCountLimit = 6;
    private ModelSwitchView utensilZero;
    private ImageView shelfView;
    /**
     * For each tile index, the outline view indices that revealNextBalloon shows together with
     * that tile.
     */
    private int[][] balloonGroups;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    private int[] cardImageIds;
    /**
     * Latches the first exit request so that the menu button, the curtain tap and the flying stars
     * together navigate at most once.
     */
    private AtomicBoolean exitRequested;
    /**
     * Rounds since the last catch; advanceRound uses it to lengthen monsterDelay.
     */
    private int missedCount = 0;
    /**
     * Plain view that is never added to the layout; hideTimer passes it to the state tracker only
     * as an identity that means "show the monster".
     */
    private View monsterShowTarget;
    private AppStateTracker lifecycleTracker;
    private ModelSwitchView utensilTwo;
    private Handler handler = new Handler();
    /**
     * Set by addButtonBackground and subtracted from every tile's left margin, so
     * addButtonBackground must run before createDraggableCards.
     */
    private int horizontalOffset;
    /**
     * Timeout that showMonster gives monsterTimer. A catch lowers it by 200 while it is at least
     * 1500, and the miss rule raises it by 400 while it is at most 2810. Starting from 1700 it
     * therefore stays between 1300 (1500 minus 200) and 3100 (2700 plus 400).
     */
    private int monsterDelay = 1700;
    /**
     * Drops so far; onDrop compares it with balloonTotal to decide between revealing the next tile
     * and starting the monster phase.
     */
    private int balloonsPlaced;
    private ImageView buttonBackground;
    /**
     * Number of tiles, taken from the length of cardImageIds.
     */
    private int balloonTotal;
    private PuzzleLayout puzzleLevel;
    private MonsterStateTracker stateTracker;
    private GameImageViewInterpolated starsView;
    private ModelSwitchView utensilOne;
    private GameImageViewInterpolated danceLightView;
    private AnimatedMonsterView monsterView;
    /**
     * Schedules the next appearance: it runs with 2000 set in onCreateView, is first started after
     * the rooster leaves, and advanceRound restarts it after every round that does not end in the
     * reward.
     */
    private TimedTask hideTimer;
    private SoundPool soundPool;
    /**
     * Stream of the looping background track, or -1 while none is playing; only
     * SoundEffectController reads or writes it.
     */
    private int soundStreamId = -1;
    /**
     * Plain view, never laid out, that monsterTimer passes to the state tracker as the identity
     * for "hide the monster".
     */
    private View monsterHideTarget;
    /**
     * Outline centres from getPositions; createBalloonViews doubles each PointF in place before
     * scaling it.
     */
    private PointF[] balloonAnchors;
    /**
     * Shared by the monster and all three utensils; it ends a round once a view reports an event
     * with which equal to 1.
     */
    private GameListenerAdapter monsterClickListener;
    private SoundEffectController soundEffects;
    /**
     * Catch counter, incremented in registerMonsterClick and checked in isAllPopped.
     */
    private AtomicInteger poppedCount;
    private SparseIntArray soundIds;
    /**
     * Index of the next tile to reveal; it starts at 0 and grows by one per reveal, so after k
     * drops it equals k plus 1.
     */
    private int balloonRevealIndex;
    /**
     * Four edge slots that move monsterView and three utensil slots that open in place, filled by
     * createMonsterSlots.
     */
    private MonsterSlot[] monsterSlots;
    private GameImageViewInterpolated danceStarsView;
    private ArrayList<View> balloonViews;
    /**
     * Shared end listener for the slide-in of the four edge slots. It clears SHOWING_MONSTER and
     * only then makes the monster touchable, so a tap cannot land while the monster is still
     * sliding.
     */
    AnimatorListenerAdapter monsterAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            stateTracker.removeState(MonsterState.SHOWING_MONSTER);
            touchController.setViewTouchable(monsterView, true);
        }
    };
    /**
     * Slot chosen by the latest showMonster call; advanceRound slides this slot out.
     */
    private MonsterSlot currentMonsterSlot;
    /**
     * Finished tiles in drop order, created lazily by onDrop. The utensils and the rooster are
     * positioned from entries 0 to 3, so at least four tiles must be placed before
     * startRevealSequence runs.
     */
    private List<GameImageViewInterpolated> cardViews;
    private SoundLoader soundPlayer;
    /**
     * Hides the monster after monsterDelay unless a catch calls stop2 first; it is created
     * together with the monster in createMonsters.
     */
    private TimedTask monsterTimer;

    /**
     * Builds one hidden, non-draggable DragItem per tile image, then reveals the first. Each
     * item's index is its position in cardImageIds, and the same index selects its size in
     * cardPoints and its start position in getSmallPositions.
     */
    private void createDraggableCards() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and loads
        // no pixels; this gives the natural image size that the drag scale compares against.
        opt.inJustDecodeBounds = true;
        dragBalloons = new ArrayList<>();
        puzzleLayer.setDragController(dragController);
        Resources res = getResources();
        PointF[] small = puzzleLevel.getSmallPositions();
        int index = 0;
        for (int resId : cardImageIds) {
            GameImageViewInterpolated view = new GameImageViewInterpolated(F());

            Drawable scaled = ScreenUtils.loadCachedDrawable(res, resId);
            ScreenUtils.setViewBackground(view, scaled);
            BitmapFactory.decodeResource(getResources(), resId, opt);
            // Natural image size after screen scaling, used only for the drag scale below.
            int h = ScreenUtils.scaleHeight(opt.outHeight);
            int w = ScreenUtils.scaleWidth(opt.outWidth);
            Point p = cardPoints[index];
            int widthPx = p.x;
            int heightPx = p.y;

            int height = ScreenUtils.scaleHeight(heightPx);
            // The layout height is scaled from the tile's height, and the width follows from the
            // height through scaleRatioCeil with the same width-to-height ratio.
            int width = ScreenUtils.scaleRatioCeil(height, heightPx, widthPx);

            int startLayoutWidth = ScreenUtils.scaleWidth(widthPx);
            // Half the gap between the width scaled on its own and the ratio-kept width; adding it
            // centres the tile in its slot, e.g. 160 minus 140 gives a shift of 10.
            int spreadX = (startLayoutWidth - width) / 2;
            PointF pp = small[index];
            int startMarginX = ScreenUtils.scaleWidthCeil(pp.x);
            int startMarginY = ScreenUtils.scaleHeightCeil(pp.y);
            // horizontalOffset comes from addButtonBackground and moves every tile by the same
            // amount as the tray's width correction.
            startMarginX += spreadX - horizontalOffset;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(startMarginX, startMarginY, 0, 0);
            view.setLayoutParams(params);
            puzzleLayer.addView(view);
            // Tiles start invisible; revealNextBalloon makes a tile visible and draggable when its
            // turn comes.
            view.setAlpha(0.f);
            DragItem info = new DragItem(view, this, index);
            info.setDraggable(false);

            // Ratio of the natural size to the layout size, e.g. a 300 by 200 image in a 150 by
            // 120 slot gives 2.0 and about 1.67.
            float targetScaleX = (float) w / width;
            float targetScaleY = (float) h / height;

            // Neither axis is scaled below 1, so a picked-up tile never shrinks.
            targetScaleX = targetScaleX > 1.f ? targetScaleX : 1.0f;
            targetScaleY = targetScaleY > 1.f ? targetScaleY : 1.0f;

            // Wide screens take the smaller ratio and other screens the larger; in the example
            // that gives 1.67 or 2.0, applied to both axes so the tile keeps its shape.
            // onDragStart animates to this scale.
            if (ScreenUtils.wideScreen) {
                float scale = Math.min(targetScaleY, targetScaleX);
                info.setDragScale(scale, scale);
            } else {
                float scale = Math.max(targetScaleY, targetScaleX);
                info.setDragScale(scale, scale);
            }

            dragController.addDragItem(info);
            dragBalloons.add(info);
            index++;
        }

        // Shows tile 0 and its outline group; this requires balloonViews and balloonGroups, so
        // createBalloonViews must run first.
        revealNextBalloon();
    }

    /**
     * Creates the back button from the level's resource at 1.2 times scale and registers it with
     * both the touch controller and the layer; onDrop later registers each finished tile before
     * this button.
     */
    private void addMenuButton() {
        menuButton = new ImageView(F());
        int id = puzzleLevel.getBackButtonRes();

        ScreenUtils.setBackgroundScaled(getResources(), menuButton, id, 1.2f);

        int height = menuButton.getLayoutParams().height;
        int width = menuButton.getLayoutParams().width;

        // Both offsets are fractions of the width, moving the button 4 percent of its width left
        // and 4.5 percent up.
        menuButton.setX(-width * 0.04f);
        menuButton.setY(-width * 0.045f);
        // A fully transparent color with SRC_ATOP leaves the image unchanged; the tap handler
        // swaps in a translucent black to darken it.
        menuButton.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(F(), R.raw.buttonclick);
                exitPuzzle();
            }
        });
        // Extra touch area stored as a tag under TOUCH_PADDING: 15 percent of the width and the
        // height, e.g. a 200 by 100 button gets 30 and 15.
        menuButton.setTag(
                R.integer.TOUCH_PADDING,
                new Rect(0, 0, (int) (width * 1.15F) - width, ((int) (height * 1.15F) - height)));
        touchController.addView(menuButton, true);
        puzzleLayer.addView(menuButton);
    }

    /**
     * Replaces the finished picture with the game scene. The rooster comes first because
     * createMagicStars adds its stars inside roosterView. The utensils are built at 50 ms, while
     * the tiles still exist, because their positions are read from the tiles. The tiles and tray
     * are removed at 200 ms, after which the state tracker accepts input.
     */
    private void startRevealSequence() {
        createRooster();
        createMagicStars();
        soundPlayer.play(F(), R.raw.magic_wand);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) {
                    return;
                }
                utensilOne = createUtensilOne();
                utensilZero = createUtensilZero();
                utensilTwo = createUtensilTwo();
                // The tiles are only hidden here, because removeCards at 200 ms needs them and the
                // utensils already cover their places.
                hideCards();
            }
        }, 50);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) {
                    return;
                }

                removeBalloonViews();
                // removeCards must run before removeDragBalloons: in drag mode it reads
                // dragBalloons by index, and removeDragBalloons clears that list.
                removeCards();
                removeDragBalloons();
                removeButtonBackground();
                setMenuButtonVisible(true);
                playIntroSound();
                // Until this call the tracker drops every event, so the timers and taps of the
                // monster game cannot act during the changeover.
                stateTracker.setEnabled(true);
            }
        }, 200);
    }

    /**
     * Starts the finale: lights, stars and a dancer are added at alpha 0, followed by the curtain
     * and flying stars. The dance star and dancer models start paused, and the dancer's listener
     * later drops the curtain.
     */
    private void showFinalReward() {
        soundPlayer.play(F(), R.raw.success_heavy_long);
        danceLightView = createDanceLights();
        danceStarsView = createDanceStars();

        GameImageViewInterpolated dancer = createDancer();
        addCurtain();
        danceStarsView.getCurrentModel().setPaused(true);
        dancer.getCurrentModel().setPaused(true);
    }

    /**
     * Maps a pose index to its voice clip by switching on which minus 1; e.g. which 3 takes case
     * 2. Any value outside 1 to 8 falls back to the first clip.
     */
    private int getRewardSound(int which) {
        final int soundId;

        switch (which - 1) {
            case 0:
                soundId = R.raw.a018152648_surprised_short;
                break;
            case 1:
                soundId = R.raw.ono;
                break;
            case 2:
                soundId = R.raw.a027830213_shocked;
                break;
            case 3:
                soundId = R.raw.a025246037_simple_male_success_shout;
                break;
            case 4:
                soundId = R.raw.a034131636_happy_short;
                break;
            case 5:
                soundId = R.raw.puzzle13_jihaa;
                break;
            case 6:
                soundId = R.raw.a038416775_cartoon_voices_woo_hoo_hooray;
                break;
            case 7:
                soundId = R.raw.a020644409_cartoon_game_voice_weeeee;
                break;
            default:
                soundId = R.raw.a018152648_surprised_short;
        }

        return soundId;
    }

    /**
     * compareAndSet lets only the first caller through, so the menu button, the curtain tap and
     * the flying stars cannot open the menu twice.
     */
    private void exitPuzzle() {
        if (!exitRequested.compareAndSet(false, true)) {
            return;
        }
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }

    /**
     * Ends a round, whether by catch or by timeout. It either enters the reward or adjusts the
     * timing and restarts hideTimer, and in both cases it slides the current slot out, whose
     * slideOut then clears HIDING_MONSTER.
     */
    private void advanceRound() {
        if (isAllPopped()) {
            // REWARD is never removed, so from here on the tracker refuses every later tap or
            // timer event.
            stateTracker.addState(MonsterState.REWARD);
        } else {
            // Also incremented after a catch, because registerMonsterClick resets the counter to 0
            // just before; a catch followed by four timeouts therefore reaches 5.
            missedCount++;
            // after five misses in a row the monster stays visible longer
            if (missedCount >= 5 && monsterDelay <= 2810) {
                monsterDelay += 400;
                missedCount = 0;
            }

            // Reset before start so that the next appearance waits the full hide delay from this
            // moment.
            hideTimer.reset();
            hideTimer.start();
        }

        // Runs in the reward case too, so the last caught monster or utensil leaves before the
        // finale.
        currentMonsterSlot.slideOut();
    }

    /**
     * Called by the tracker when monsterTimer expires before a catch; the tracker has already
     * added HIDING_MONSTER, so the round ends like a catch apart from the counters.
     */
    private void onMonsterHideDelay() {
        Log.d("monster", "run: showDelay running doing hidemonster");
        advanceRound();
    }

    private void addCurtain() {
        curtainView = new ImageView(F());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.screenHeight, Gravity.START | Gravity.TOP);
        curtainView.setLayoutParams(params);
        curtainView.setX(0.f);
        // The curtain starts one screen height above the view with alpha 0; animateCurtainDrop
        // shows it and moves it down by its own height.
        curtainView.setY(-ScreenUtils.screenHeight);
        ScreenUtils.setBackgroundResource(
                getResources(),
                curtainView,
                R.drawable.iphone5_drop_curtain_red);

        curtainView.setAlpha(0.f);
        puzzleLayer.addView(curtainView);
        // Once the curtain becomes touchable, a tap anywhere on it leaves the puzzle.
        curtainView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                if (z() != null) {
                    exitPuzzle();
                }
            }
        });

        addFlyingStars();
    }

    /**
     * Adds a centred star burst with seven frames over the finale. Its ANIMATION event also leaves
     * the puzzle, so the screen exits even without a curtain tap.
     */
    private void addFlyingStars() {
        AnimationModel starAnimation = new AnimationModel();
        starAnimation.setFrameIds(
                R.drawable.iphone5_flyingobjects_stars0_0,
                R.drawable.iphone5_flyingobjects_stars0_1,
                R.drawable.iphone5_flyingobjects_stars0_2,
                R.drawable.iphone5_flyingobjects_stars0_3,
                R.drawable.iphone5_flyingobjects_stars0_4,
                R.drawable.iphone5_flyingobjects_stars0_5,
                R.drawable.iphone5_flyingobjects_stars0_6);

        // Plays frames 1 to 6 and ends on frame 0.
        starAnimation.setFrameOrder(1, 2, 3, 4, 5, 6, 0);
        starAnimation.setFrameTicks(12);
        starAnimation.setRange(0.f, 1.f);
        starAnimation.setFrameSpan(250);

        starsView = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(
                getResources(),
                starsView,
                starAnimation.getFrameIds()[0]);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) starsView.getLayoutParams();
        // Centres the view by subtracting half of its laid-out size from the screen centre.
        starsView.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f);
        starsView.setY(ScreenUtils.screenHeight / 2f - layoutParams.height / 2f);
        starsView.setModels(starAnimation);
        starsView.loadResources();

        starsView.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);
                // Only the ANIMATION kind of event ends the screen; other kinds are ignored.
                if (kind != GameImageViewInterpolated.TransformKind.ANIMATION) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) {
                            return;
                        }
                        exitPuzzle();
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor visitor) {
            }
        });

        starsView.setAlpha(0.f);
        puzzleLayer.addView(starsView);
        // Like every other animated view here, the stars are handed to animationScheduler, which
        // the lifecycle code starts, pauses and releases.
        animationScheduler.onEnd(starsView);
    }

    /**
     * Full-screen lights at 60 percent alpha that cycle four frames. They start ready and
     * complete, and animateCurtainDrop sets complete to false once the curtain is down.
     */
    private GameImageViewInterpolated createDanceLights() {
        GameImageViewInterpolated danceLightView = new GameImageViewInterpolated(F());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.screenHeight, Gravity.START | Gravity.TOP);
        danceLightView.setLayoutParams(layoutParams);
        AnimationModel dancelights = new AnimationModel();
        dancelights.setFrameIds(
                R.drawable.dance_light_0,
                R.drawable.dance_light_1,
                R.drawable.dance_light_2,
                R.drawable.dance_light_3);

        // Frames 1, 2 and 3, then frame 0 twice.
        dancelights.setFrameOrder(1, 2, 3, 0, 0);
        dancelights.setFrameTicks(12);
        dancelights.setReady(true);
        dancelights.setComplete(true);
        danceLightView.setModels(dancelights);
        danceLightView.loadResources();
        danceLightView.setAlpha(0.6f);
        puzzleLayer.addView(danceLightView);
        animationScheduler.onEnd(danceLightView);

        return danceLightView;
    }

    /**
     * Builds monsterView with eight models and monsterTimer. Model 0, whose first constructor
     * argument is 0, is the idle pose. Models 1 to 7 pass 1 and a 700 ms frame period, and
     * AnimatedMonsterView.open picks one of them on a catch. This runs after the rooster leaves,
     * so monsterView exists before createMonsterSlots.
     */
    private void createMonsters() {
        AnimationModel standingDefault = new AnimationModel(0, false);
        standingDefault.setFrameIds(R.drawable.hidenseek_1_monster0_0);
        standingDefault.setFrameOrder(0, 0);

        AnimationModel standing1 = new AnimationModel(1, false);
        standing1.setFrameIds(R.drawable.hidenseek_1_monster1_0);
        standing1.setFrameOrder(0, 0);
        standing1.setFramePeriodMs(700);

        AnimationModel standing2 = new AnimationModel(1, false);
        standing2.setFrameIds(R.drawable.hidenseek_1_monster2_0);
        standing2.setFrameOrder(0, 0);
        standing2.setFramePeriodMs(700);

        AnimationModel standing3 = new AnimationModel(1, false);
        standing3.setFrameIds(R.drawable.hidenseek_1_monster3_0);
        standing3.setFrameOrder(0, 0);
        standing3.setFramePeriodMs(700);

        AnimationModel standing4 = new AnimationModel(1, false);
        standing4.setFrameIds(R.drawable.hidenseek_1_monster4_0);
        standing4.setFrameOrder(0, 0);
        standing4.setFramePeriodMs(700);

        AnimationModel standing5 = new AnimationModel(1, false);
        standing5.setFrameIds(R.drawable.hidenseek_1_monster5_0);
        standing5.setFrameOrder(0, 0);
        standing5.setFramePeriodMs(700);

        AnimationModel standing6 = new AnimationModel(1, false);
        standing6.setFrameIds(R.drawable.hidenseek_1_monster6_0);
        standing6.setFrameOrder(0, 0);
        standing6.setFramePeriodMs(700);

        AnimationModel standing7 = new AnimationModel(1, false);
        standing7.setFrameIds(R.drawable.hidenseek_1_monster7_0);
        standing7.setFrameOrder(0, 0);
        standing7.setFramePeriodMs(700);

        monsterView = new AnimatedMonsterView(F());

        // Sized from the idle pose at 1.1 times scale; the slots use this width and height to
        // decide how far the monster peeks in.
        ScreenUtils.applyScaledLayout(
                getResources(),
                monsterView,
                R.drawable.hidenseek_1_monster0_0,
                1.1f);

        // The shared listener ends the round when a pose model, which passed 1 as its first
        // argument, reports its event.
        monsterView.addListener(monsterClickListener);

        monsterView.setModels(
                standingDefault,
                standing1,
                standing2,
                standing3,
                standing4,
                standing5,
                standing6,
                standing7);

        monsterView.loadResources();
        monsterHideTarget = new View(F());

        // On timeout the task posts to the handler instead of calling the tracker directly, so
        // hiding runs on the handler's thread like every other state change.
        monsterTimer = new TimedTask() {
            Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (z() == null) {
                        return;
                    }
                    stateTracker.onViewClicked(monsterHideTarget);
                }
            };

            @Override
            public void onTimeout() {
                handler.post(timeoutTask);
            }
        };

        // Uses the starting monsterDelay; showMonster sets the current value again before every
        // start.
        monsterTimer.setDelayFrames(monsterDelay);
        // Taps go through the tracker. Because monsterView is a ModelSwitchView, a tap counts as a
        // catch only while the state set holds nothing but NONE.
        monsterView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                if (z() == null) {
                    return;
                }
                stateTracker.onViewClicked(v);
            }
        });

        // Registered as untouchable; monsterAnimListener enables it when a slide-in ends, and
        // onPotTapped disables it again.
        touchController.addView(monsterView, false);
        animationScheduler.onEnd(monsterView);
        animationScheduler.onEnd(monsterTimer);
        // Invisible until the first slideIn sets alpha to 1.
        monsterView.setAlpha(0.f);
        puzzleLayer.addView(monsterView);
    }

    /**
     * Builds the utensil laid over the first placed tile. Model 0 is the closed loop and model 1
     * the opening, which HappyView starts with its own sound; the view is inserted before the
     * shelf and stays untouchable until its slot is chosen.
     */
    private ModelSwitchView createUtensilOne() {
        HappyView utensilOne = new HappyView(F());

        ScreenUtils.applyBackgroundWidth(
                getResources(),
                utensilOne,
                R.drawable.hidenseek_1_utensils1_0);

        AnimationModel closed = new AnimationModel(0, true);
        closed.setFrameIds(
                R.drawable.hidenseek_1_utensils1_0,
                R.drawable.hidenseek_1_utensils1_1,
                R.drawable.hidenseek_1_utensils1_2,
                R.drawable.hidenseek_1_utensils1_3);

        // Frame 1, then frames 2 and 3 four times, ending on 3.
        closed.setFrameOrder(1, 2, 3, 2, 3, 2, 3, 2, 3, 3);
        closed.setFrameTicks(12);

        AnimationModel open = new AnimationModel(1, true);
        open.setFrameIds(
                R.drawable.hidenseek_1_utensils1_4,
                R.drawable.hidenseek_1_utensils1_5,
                R.drawable.hidenseek_1_utensils1_1);

        // Frames 4, 5, 5, then frame 1 twice; the shared listener ends the round when this model,
        // which passed 1 as its first argument, reports its event.
        open.setFrameOrder(0, 1, 1, 2, 2);
        open.setFrameTicks(12);

        View cardView = cardViews.get(0);

        // The vertical offset uses the utensil's own height, while the horizontal offset uses the
        // tile's width.
        utensilOne.setY(cardView.getY() - utensilOne.getLayoutParams().height * 0.17f);
        utensilOne.setX(cardView.getX() - cardView.getLayoutParams().width * 0.22f);
        utensilOne.addListener(monsterClickListener);
        utensilOne.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                if (z() == null) {
                    return;
                }
                stateTracker.onViewClicked(view);
            }
        });
        utensilOne.setModels(closed, open);
        utensilOne.loadResources();
        animationScheduler.onEnd(utensilOne);
        // Inserted before the shelf in the layer so that the shelf edge draws over the utensil's
        // base.
        ScreenUtils.addViewBefore(utensilOne, shelfView, puzzleLayer);
        touchController.addView(utensilOne, false);
        return utensilOne;
    }

    /**
     * Builds the rooster over the third placed tile. Its first animation event plays a bounce,
     * starts the looping track and sends the rooster off the right edge; when that slide ends the
     * monsters and slots are built and hideTimer is started, so the first monster appears one hide
     * delay later.
     */
    private void createRooster() {
        roosterView = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(
                getResources(),
                roosterView,
                R.drawable.kitchenmonster7_0);

        AnimationModel rooster = new AnimationModel();
        rooster.setFrameIds(
                R.drawable.kitchenmonster7_0,
                R.drawable.kitchenmonster7_1,
                R.drawable.kitchenmonster7_2,
                R.drawable.kitchenmonster7_4);

        // Frames 0, 1, 2, 1, then frame 3 twice.
        rooster.setFrameOrder(0, 1, 2, 1, 3, 3);
        rooster.setFrameTicks(12);
        View cardView = cardViews.get(2);
        roosterView.setY(cardView.getY() - roosterView.getLayoutParams().height * 0.09f);
        roosterView.setX(cardView.getX() - roosterView.getLayoutParams().width * 0.135f);
        roosterView.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);
                // Reacts to any event kind; the bounce plays on every event, and each event also
                // queues another departure.
                soundPlayer.playWithVolume(F(), R.raw.rooster_bounce, 0.6f);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) {
                            return;
                        }
                        soundPlayer.playDelayed(F(), R.raw.rooster_swoosh_fast, 200, null);
                        // Event 3 starts the looping background track only when no stream is
                        // recorded yet.
                        soundEffects.onSoundEvent(3);
                        roosterView
                                .animate()
                                .setStartDelay(100)
                                .setDuration(620)
                                .x(ScreenUtils.screenWidth)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (z() == null) {
                                                    return;
                                                }

                                                // Order matters: createMonsterSlots needs
                                                // monsterView from createMonsters and the utensils
                                                // built at 50 ms.
                                                createMonsters();
                                                createMonsterSlots();
                                                animationScheduler.onEnd(hideTimer);
                                                hideTimer.start();
                                            }
                                        });
                                    }
                                })
                                .start();
                    }
                });

            }

            @Override
            public void onDetach(FrameVisitor visitor) {
            }
        });

        roosterView.setModels(rooster);
        roosterView.loadResources();
        animationScheduler.onEnd(roosterView);
        puzzleLayer.addView(roosterView);
    }

    /**
     * Builds the finale dancer from one of three dances picked at random. When its animation event
     * arrives the menu button is faded and disabled and the curtain drops; 900 ms later the dancer
     * is reset and the curtain made touchable.
     */
    private GameImageViewInterpolated createDancer() {
        AnimationModel selectedMonster = new AnimationModel();

        // Values 0 and 1 select the first two dances; any other value selects the third.
        int which = ScreenUtils.randomInt(3);

        if (which == 0) {
            selectedMonster.setFrameIds(
                    R.drawable.kitchenmonster_dance0_0,
                    R.drawable.kitchenmonster_dance0_1,
                    R.drawable.kitchenmonster_dance0_2,
                    R.drawable.kitchenmonster_dance0_3,
                    R.drawable.kitchenmonster_dance0_4,
                    R.drawable.kitchenmonster_dance0_5,
                    R.drawable.kitchenmonster_dance0_6,
                    R.drawable.kitchenmonster_dance0_7,
                    R.drawable.kitchenmonster_dance1_12);

            selectedMonster.setFrameOrder(0, 1, 2, 3, 4, 5, 4, 5, 2, 6, 7, 7, 8);
            selectedMonster.setFrameTicks(16);
        } else if (which == 1) {
            selectedMonster.setFrameIds(
                    R.drawable.kitchenmonster_dance2_0,
                    R.drawable.kitchenmonster_dance2_1,
                    R.drawable.kitchenmonster_dance2_2,
                    R.drawable.kitchenmonster_dance2_3,
                    R.drawable.kitchenmonster_dance2_4,
                    R.drawable.kitchenmonster_dance2_5,
                    R.drawable.kitchenmonster_dance2_6,
                    R.drawable.kitchenmonster_dance2_7
            );

            selectedMonster.setFrameOrder(0, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 6, 7);
            selectedMonster.setFrameTicks(12);
        } else {
            selectedMonster.setFrameIds(
                    R.drawable.kitchenmonster_dance1_0,
                    R.drawable.kitchenmonster_dance1_1,
                    R.drawable.kitchenmonster_dance1_2,
                    R.drawable.kitchenmonster_dance1_3,
                    R.drawable.kitchenmonster_dance1_4,
                    R.drawable.kitchenmonster_dance1_5,
                    R.drawable.kitchenmonster_dance1_6,
                    R.drawable.kitchenmonster_dance1_7,
                    R.drawable.kitchenmonster_dance1_8,
                    R.drawable.kitchenmonster_dance1_9,
                    R.drawable.kitchenmonster_dance1_11,
                    R.drawable.kitchenmonster_dance1_12);

            selectedMonster.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 11);
            selectedMonster.setFrameTicks(13);
        }

        final GameImageViewInterpolated dancer = new GameImageViewInterpolated(F());

        ScreenUtils.applyBackgroundWidth(
                getResources(),
                dancer,
                selectedMonster.getFrameIds()[0]);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dancer.getLayoutParams();
        dancer.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f);
        dancer.setY(ScreenUtils.screenHeight / 2f - layoutParams.height / 2f);

        selectedMonster.setRange(0, 1.f);

        // Frame count 900 and frame span 100 are settings of AnimationModel, with a range of 0 to
        // 1.
        selectedMonster.setFrameCount(90 * 10);
        selectedMonster.setFrameSpan(100);
        dancer.setModels(selectedMonster);
        dancer.loadResources();
        dancer.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);
                // An ALPHA event marks the current model complete and ends handling; only the
                // ANIMATION kind goes on to the curtain.
                if (kind == GameImageViewInterpolated.TransformKind.ALPHA) {
                    AnimationModel animation = dancer.getCurrentModel();
                    if (animation != null) {
                        animation.setComplete(true);
                    }

                    return;
                }

                if (kind != GameImageViewInterpolated.TransformKind.ANIMATION) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) {
                            return;
                        }
                        // The menu button is disabled before it fades, so it cannot be tapped
                        // during the 200 ms fade.
                        touchController.setViewTouchable(menuButton, false);
                        menuButton.animate().alpha(0.f).setDuration(200).start();

                        // The curtain is registered for taps 900 ms after the drop starts, well
                        // before the 2400 ms drop ends.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (z() == null) {
                                    return;
                                }
                                dancer.resetAnimations();
                                touchController.addView(curtainView, true);
                            }
                        }, 900);

                        animateCurtainDrop();
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor visitor) {
            }
        });

        dancer.setAlpha(0.f);
        puzzleLayer.addView(dancer);
        animationScheduler.onEnd(dancer);
        return dancer;
    }

    /**
     * Builds centred dance stars that cycle three frames. An ALPHA event marks the model complete,
     * and animateCurtainDrop hides the view and sets complete to false.
     */
    private GameImageViewInterpolated createDanceStars() {
        final GameImageViewInterpolated danceStarsView = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(getResources(), danceStarsView, R.drawable.dance_stars_0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) danceStarsView.getLayoutParams();
        danceStarsView.setX(ScreenUtils.screenWidth / 2f - layoutParams.width / 2f);
        danceStarsView.setY(ScreenUtils.screenHeight / 2f - layoutParams.height / 2f);

        AnimationModel starAnimation = new AnimationModel();
        starAnimation.setFrameIds(
                R.drawable.dance_stars_0,
                R.drawable.dance_stars_1,
                R.drawable.dance_stars_2);

        starAnimation.setFrameOrder(1, 2, 0);
        starAnimation.setFrameTicks(8);
        starAnimation.setReady(true);
        starAnimation.setRange(0.f, 1.f);

        starAnimation.setFrameCount(90 * 10);
        starAnimation.setFrameSpan(100);
        danceStarsView.setModels(starAnimation);
        danceStarsView.loadResources();

        danceStarsView.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);
                // Only ALPHA events matter here; the stars never trigger navigation.
                if (kind != GameImageViewInterpolated.TransformKind.ALPHA) {
                    return;
                }

                AnimationModel animation = danceStarsView.getCurrentModel();

                if (animation != null) {
                    animation.setComplete(true);
                }
            }

            @Override
            public void onDetach(FrameVisitor visitor) {
            }
        });

        danceStarsView.setAlpha(0.f);
        puzzleLayer.addView(danceStarsView);
        animationScheduler.onEnd(danceStarsView);
        return danceStarsView;
    }

    /**
     * Full-width shelf whose height keeps the image's aspect ratio. It is placed relative to
     * outline 0, so createBalloonViews must run first, and the utensils and outlines are later
     * inserted before it.
     */
    private void addShelf() {
        shelfView = new ImageView(F());
        int shelfHeight = ScreenUtils.calcHeightFromWidth(
                getResources(),
                ScreenUtils.screenWidth,
                R.drawable.hidenseek_1_shelf);

        ScreenUtils.setBackgroundResource(
                getResources(),
                shelfView,
                R.drawable.hidenseek_1_shelf);

        shelfView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ScreenUtils.screenWidth,
                        shelfHeight,
                        Gravity.START | Gravity.TOP));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) balloonViews.get(0).getLayoutParams();
        // Places the shelf at 80.5 percent of the first outline's height below its top, e.g. top
        // margin 100 and height 200 give a y of 261.
        shelfView.setY(params.topMargin + params.height * 0.805f);
        puzzleLayer.addView(shelfView);
    }

    /**
     * Builds the utensil over the fourth placed tile; CreatureView plays a creature sound when it
     * opens.
     */
    private ModelSwitchView createUtensilZero() {
        CreatureView utensilZero = new CreatureView(F());

        ScreenUtils.applyBackgroundWidth(
                getResources(),
                utensilZero,
                R.drawable.hidenseek_1_utensils0_0);

        AnimationModel closed = new AnimationModel(0, true);
        closed.setFrameIds(
                R.drawable.hidenseek_1_utensils0_0,
                R.drawable.hidenseek_1_utensils0_1);

        // The closed model holds frame 1 only.
        closed.setFrameOrder(1);
        closed.setFrameTicks(12);

        AnimationModel open = new AnimationModel(1, true);
        open.setFrameIds(
                R.drawable.hidenseek_1_utensils0_2,
                R.drawable.hidenseek_1_utensils0_3,
                R.drawable.hidenseek_1_utensils0_1);

        // Frames 2, 3, 2, then frame 1 twice.
        open.setFrameOrder(0, 1, 0, 2, 2);
        open.setFrameTicks(12);

        // Uses the fourth tile, so at least four tiles must have been placed.
        View cardView = cardViews.get(3);

        utensilZero.setY(cardView.getY() - utensilZero.getLayoutParams().height * 0.56f);
        utensilZero.setX(cardView.getX() - utensilZero.getLayoutParams().width * 0.14f);
        utensilZero.addListener(monsterClickListener);
        utensilZero.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                if (z() == null) {
                    return;
                }
                stateTracker.onViewClicked(view);
            }
        });

        utensilZero.setModels(closed, open);
        utensilZero.loadResources();
        animationScheduler.onEnd(utensilZero);
        ScreenUtils.addViewBefore(utensilZero, shelfView, puzzleLayer);
        touchController.addView(utensilZero, false);
        return utensilZero;
    }

    /**
     * Loads the pickup and click sounds into a SoundPool and maps each resource id to its pool
     * sound id in soundIds; onDragStart looks up the pickup sound there.
     */
    private void loadSounds() {
        final int[] soundResIds = {
                R.raw.buttonclick,
                R.raw.pickup_1
        };

        // The set drops duplicate resource ids, so each resource is loaded once.
        Set<Integer> soundSet = new HashSet<>();

        for (int x = 0; x < 2; ++x) {
            soundSet.add(soundResIds[x]);
        }

        soundIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);

        for (int resId : soundSet) {
            int soundId = soundPool.load(F(), resId, 1);
            soundIds.put(resId, soundId);
        }
    }

    /**
     * Builds the utensil over the second placed tile; FiremanView plays a greeting when it opens.
     */
    private ModelSwitchView createUtensilTwo() {
        FiremanView utensilTwo = new FiremanView(F());

        ScreenUtils.applyBackgroundWidth(
                getResources(),
                utensilTwo,
                R.drawable.hidenseek_1_utensils2_0);

        AnimationModel closed = new AnimationModel(0, true);
        closed.setFrameIds(
                R.drawable.hidenseek_1_utensils2_0,
                R.drawable.hidenseek_1_utensils2_1);

        closed.setFrameOrder(1);
        closed.setFrameTicks(12);

        AnimationModel open = new AnimationModel(1, true);
        open.setFrameIds(
                R.drawable.hidenseek_1_utensils2_2,
                R.drawable.hidenseek_1_utensils2_3,
                R.drawable.hidenseek_1_utensils2_1);

        open.setFrameOrder(0, 1, 0, 2, 2);
        open.setFrameTicks(12);

        // Uses the second tile as its anchor.
        View cardView = cardViews.get(1);

        utensilTwo.setY(cardView.getY() - utensilTwo.getLayoutParams().height * 0.29f);
        utensilTwo.setX(cardView.getX() - utensilTwo.getLayoutParams().width * 0.21f);
        utensilTwo.addListener(monsterClickListener);
        utensilTwo.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                if (z() == null) {
                    return;
                }
                stateTracker.onViewClicked(view);
            }
        });

        utensilTwo.setModels(closed, open);
        utensilTwo.loadResources();
        animationScheduler.onEnd(utensilTwo);
        ScreenUtils.addViewBefore(utensilTwo, shelfView, puzzleLayer);
        touchController.addView(utensilTwo, false);
        return utensilTwo;
    }

    /**
     * Handles a catch on the monster or a utensil while POT_CLICKED is held. The tapped view is
     * disabled first so a second tap cannot count twice, it opens and animates, the catch is
     * counted, and the hide timer is stopped so a timeout cannot end the round as well.
     */
    private void onPotTapped(final ModelSwitchView view) {
        touchController.setViewTouchable(view, false);
        soundPlayer.playWithVolume(F(), R.raw.bees_foundbee_pling, 0.7f);
        // For AnimatedMonsterView, open also picks a random pose and its voice; for utensils it
        // switches to model 1 and the subclass plays its sound.
        view.open();
        view.setShouldAnimate(true);
        registerMonsterClick();
        monsterTimer.stop2();
    }

    /**
     * Counts a catch and shortens the next appearance. It resets missedCount, which advanceRound
     * then raises to 1 for this same round.
     */
    private void registerMonsterClick() {
        Log.d("monster", "monsterHasBeenClickedActions: apa");
        poppedCount.incrementAndGet();

        missedCount = 0;

        // each catch shortens the time the monster stays visible
        if (monsterDelay >= 1500) {
            // From 1700 the steps are 1500, then 1300, after which the guard stops further cuts.
            monsterDelay -= 200;
        }
    }

    /**
     * Adds a five-frame sparkle as a child of the rooster view, so createRooster must have run.
     * When the sparkle reports its event it is hidden, removed from the rooster and passed to
     * animationScheduler.onBegin.
     */
    private void createMagicStars() {
        GameImageViewInterpolated magicStars = new GameImageViewInterpolated(F());

        ScreenUtils.applyBackgroundWidth(
                getResources(),
                magicStars,
                R.drawable.magicstars_1);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) magicStars.getLayoutParams();
        // Centre gravity inside the rooster view puts the sparkle over the rooster's middle.
        lp.gravity = Gravity.CENTER;
        magicStars.setLayoutParams(lp);

        AnimationModel closed = new AnimationModel(0, true);
        closed.setFrameIds(
                R.drawable.magicstars_1,
                R.drawable.magicstars_2,
                R.drawable.magicstars_3,
                R.drawable.magicstars_4,
                R.drawable.magicstars_4);

        closed.setComplete(true);
        // buildIdentityOrder plays the five frames in their listed order.
        closed.setFrameOrder(AnimationModel.buildIdentityOrder(closed.getFrameIds()));
        closed.setFrameTicks(9);

        magicStars.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);
                // Reacts to any event kind, so the first event removes the sparkle.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) {
                            return;
                        }
                        magicStars.setAlpha(0);
                        roosterView.removeView(magicStars);
                        animationScheduler.onBegin(magicStars);
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor visitor) {
            }
        });

        magicStars.setModels(closed);
        magicStars.loadResourcesFrom(F());
        animationScheduler.onEnd(magicStars);
        // Without this, the rooster view would clip the sparkle to its own bounds.
        roosterView.setClipChildren(false);
        roosterView.addView(magicStars);
    }

    /**
     * Removes every outline view from the layer and recycles its background; it runs when the
     * monster phase starts and again in onDestroyView.
     */
    private synchronized void removeBalloonViews() {
        for (View balloon : balloonViews) {
            puzzleLayer.removeView(balloon);
            ScreenUtils.recycleBackground(balloon);
        }
    }

    /**
     * Only sets alpha, so the tiles stay in the layout and keep the positions that the utensils
     * were placed from.
     */
    private void hideCards() {
        int length = cardViews.size();
        for (int x = 0; x < length; ++x) {
            View card = cardViews.get(x);
            card.setAlpha(0.f);
        }
    }

    private void removeButtonBackground() {
        puzzleLayer.removeView(buttonBackground);
        ScreenUtils.recycleBackground(buttonBackground);
    }

    /**
     * Recycles the background of every draggable tile whose view is still available, then empties
     * the list; a null list is skipped.
     */
    private synchronized void removeDragBalloons() {
        if (dragBalloons == null) {
            return;
        }

        for (DragItem balloon : dragBalloons) {
            View view = balloon.getViewReference().get();
            if (view != null) {
                ScreenUtils.recycleBackground(view);
            }
        }

        dragBalloons.clear();
    }

    /**
     * Removes each finished tile from the layer and the touch controller. In drag mode it also
     * unregisters the draggable tile at the same index, which assumes dragBalloons is still
     * filled.
     */
    private void removeCards() {
        int size = cardViews.size();
        for (int x = 0; x < size; ++x) {
            GameImageViewInterpolated card = cardViews.get(x);
            puzzleLayer.removeView(card);
            ScreenUtils.recycleBackground(card);
            touchController.removeView(card);

            if (hasDragMode) {
                DragItem dragBalloon = dragBalloons.get(x);
                View balloon = dragBalloon.getViewReference().get();
                touchController.removeView(balloon);
            }
        }
    }

    private void setBackground() {
        int id = puzzleLevel.getBackgroundRes();
        ScreenUtils.setBackgroundResource(getResources(), puzzleLayer, id);
    }

    /**
     * Only changes whether the button accepts touches; its visibility is not touched.
     */
    private void setMenuButtonVisible(boolean shouldShow) {
        touchController.setViewTouchable(menuButton, shouldShow);
    }

    /**
     * Shows the outlines listed for the current tile in balloonGroups and makes that tile visible
     * and draggable. onDrop calls it only while tiles remain, so the index stays below
     * balloonTotal and balloonGroups needs one entry per tile.
     */
    private void revealNextBalloon() {
        int[] toShow = balloonGroups[balloonRevealIndex];

        for (int x : toShow) {
            View view = balloonViews.get(x);
            // Outline views are added to the layer only here, each before the shelf so that the
            // shelf draws over them.
            ScreenUtils.addViewBefore(view, shelfView, puzzleLayer);
            view.setAlpha(1.f);
        }

        DragItem info = dragBalloons.get(balloonRevealIndex);
        View view = info.getViewReference().get();

        if (view != null) {
            view.setAlpha(1.f);
            // bringToFront puts the tile above the outlines and earlier tiles, and the invalidate
            // asks the layer to redraw with the new order.
            view.bringToFront();

            puzzleLayer.invalidate();
            info.setDraggable(true);
        }

        balloonRevealIndex++;
    }

    /**
     * Drops the curtain over 2400 ms and starts the applause and the fade-out of the looping
     * track. Once the drop ends, the flying stars are stopped, the dance lights and stars are set
     * to not complete, and the curtain takes taps that exit the puzzle.
     */
    private void animateCurtainDrop() {
        // The curtain starts at minus the screen height, so moving it by its own height of, say,
        // 1080 brings it from -1080 down to 0.
        curtainView.animate().yBy(curtainView.getHeight()).setDuration(2400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (z() == null) {
                    return;
                }

                AnimationModel starAnim = starsView.getCurrentModel();
                if (starAnim != null) {
                    starAnim.setComplete(true);
                    starAnim.setPaused(true);
                }

                AnimationModel danceAnimation = danceLightView.getCurrentModel();
                if (danceAnimation != null) {
                    danceAnimation.setComplete(false);
                }

                AnimationModel danceStarAnim = danceStarsView.getCurrentModel();
                if (danceStarAnim != null) {
                    danceStarAnim.setComplete(false);
                }

                touchController.addView(curtainView, true);
            }
        }).start();

        // Alpha is raised after the animation has started; the curtain is still above the screen
        // at that point.
        curtainView.setAlpha(1.f);

        AnimationModel special = danceStarsView.getCurrentModel();
        if (special != null) {
            // The dance stars are hidden as soon as the curtain begins to fall.
            danceStarsView.setAlpha(0);
            special.setComplete(false);
        }

        soundPlayer.playWithVolume(F(), R.raw.a045319250_applause_02, 0.8f);
        // Event 4 schedules the looping track for removal after 600 ms and clears the recorded
        // stream id.
        soundEffects.onSoundEvent(4);
    }

    /**
     * Called by the tracker with SHOWING_MONSTER held. It picks a slot, keeps the monster
     * untouchable while it slides in, and restarts monsterTimer with the current monsterDelay, so
     * every appearance waits the latest delay.
     */
    private void showMonster() {
        Log.d("monster", "run: showDelay running");
        MonsterSlot slot = monsterSlots[randomizer.next()];
        currentMonsterSlot = slot;
        // Edge slots enable touch again in monsterAnimListener; utensil slots enable their own
        // view in slideIn.
        touchController.setViewTouchable(monsterView, false);
        slot.slideIn();
        // Reset before the delay is set and the timer started, so no leftover time from the
        // previous round carries over.
        monsterTimer.reset();
        monsterTimer.setDelayFrames(monsterDelay);
        monsterTimer.start();
    }

    /**
     * Reports whether the eighth catch has just been counted. If so, it passes hideTimer to
     * animationScheduler.onBegin and schedules the finale one second later, leaving time for the
     * last slot to slide out.
     */
    private synchronized boolean isAllPopped() {
        Log.d("monster", "balloonRemoved: ");
        boolean shouldShowReward = poppedCount.get() == POPPED_BALLOONS_FOR_REWARD;
        if (shouldShowReward) {
            animationScheduler.onBegin(hideTimer);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (z() == null) {
                        return;
                    }
                    showFinalReward();
                }
            }, 1000);
        }

        return shouldShowReward;
    }

    /**
     * Marks the rooster's current model complete and plays the greeting 200 ms later; a rooster
     * without a current model gets neither.
     */
    private void playIntroSound() {
        AnimationModel animation = roosterView.getCurrentModel();

        if (animation != null) {
            animation.setComplete(true);
            soundPlayer.playDelayed(F(), R.raw.fireman_hello, 200, null);
        }
    }

    /**
     * Builds one hidden outline view and one drop target per outline index, with the target's rect
     * equal to the view's layout rect. The views are added to the layer later by
     * revealNextBalloon.
     */
    private void createBalloonViews() {
        balloonViews = new ArrayList<>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Offset handed to every DropTarget, 18 percent of the screen height, e.g. 180 on a 1000
        // pixel high screen.
        final int startOffset = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources resources = getResources();
        // The loop length comes from decorImageIds, so balloonImageIds, balloonPoints and
        // balloonAnchors must be at least that long.
        int length = decorImageIds.length;
        for (int x = 0; x < length; ++x) {
            ImageView balloonView = new ImageView(F());

            Drawable scaled = ScreenUtils.loadCachedDrawable(resources, balloonImageIds[x]);

            ScreenUtils.setViewBackground(balloonView, scaled);

            Point sizePx = balloonPoints[x];
            PointF centerPx = balloonAnchors[x];
            // Changes the PointF objects returned by getPositions in place, so this loop must run
            // only once for a given set of returned points.
            centerPx.x *= 2f;
            centerPx.y *= 2f;

            int heightPx = ScreenUtils.scaleHeight(sizePx.y);
            // Same height-first scaling as the tiles, keeping the outline's aspect ratio.
            int widthPx = ScreenUtils.scaleRatioCeil(heightPx, sizePx.y, sizePx.x);

            // Top margin is the scaled centre minus half the height.
            int startMarginY = (int) (ScreenUtils.scaleHeightCeil(centerPx.y) - heightPx / 2f);
            int startMarginX = ScreenUtils.scaleWidth(sizePx.x);
            // Left margin is the scaled centre, plus half the gap between the width scaled alone
            // and the ratio-kept width, minus half that width; e.g. centre 400, slot 120 and width
            // 100 give 400 + 10 - 50 = 360.
            startMarginX = (int) (ScreenUtils.scaleWidthCeil(centerPx.x) + (startMarginX - widthPx) / 2 - widthPx / 2f);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP);
            params.setMargins(startMarginX, startMarginY, 0, 0);
            balloonView.setLayoutParams(params);

            balloonViews.add(balloonView);
            balloonView.setAlpha(0.f);

            Rect rect = new Rect(
                    startMarginX,
                    startMarginY,
                    startMarginX + widthPx,
                    startMarginY + heightPx);

            // The target's index is the outline index, which onDrop uses to pick the sound, the
            // finished image and the outline to hide.
            DropTarget info = new DropTarget(this, x, rect, startOffset);

            dragController.addDropTarget(info);
        }

        // Automatic placement: 500 ms after creation, the first limit tiles are dropped on the
        // targets at the same index, with 70 ms between drops. Tile x lands at 1000 + 70x ms, so
        // the sixth lands at 1350 ms.
        if (hasDragMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> spawnPoints = dragController.getDropTargets();
                    final int limit = balloonCountLimit == -1 ? dragBalloons.size() : balloonCountLimit;

                    int delayMs = 500;
                    for (int x = 0; x < limit; ++x) {
                        final DragItem dragItem = dragBalloons.get(x);

                        final int which = x;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DropTarget spawnPoint = spawnPoints.get(which);
                                onDrop(dragItem, spawnPoint);
                            }
                        }, delayMs);

                        delayMs += 70;

                    }
                }
            }, 500);
        }
    }

    /**
     * Places the dark tray in the top-right corner. Its height is scaled from 287 and its width
     * kept to the 287 by 272 source size, and it records horizontalOffset for the tile positions.
     */
    private void addButtonBackground() {
        buttonBackground = new ImageView(F());

        ScreenUtils.setBackgroundResource(
                getResources(),
                buttonBackground,
                R.drawable.button_background_dark);

        int height = ScreenUtils.scaleHeight(287);
        int width = ScreenUtils.scaleRatioCeil(height, 287, 272);
        // Half the difference between the ratio-kept width and the width scaled on its own; e.g.
        // 260 and 280 give -10, and subtracting that moves the tiles 10 to the right.
        horizontalOffset = (width - ScreenUtils.scaleWidth(287)) / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // Right-aligned by placing the left margin at the screen width minus the tray width.
        int startX = ScreenUtils.screenWidth - width;
        int startY = 0;

        params.setMargins(startX, startY, 0, 0);
        buttonBackground.setLayoutParams(params);
        puzzleLayer.addView(buttonBackground);
    }

    /**
     * Returns the layer created in onCreateView; before onCreateView runs this is null.
     */
    @Override
    public View createView() {
        return puzzleLayer;
    }

    /**
     * Moves the lifecycle tracker to pause and always pauses the SoundPool streams; the branch on
     * g0() decides what happens to the animations.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.pause);

        // When g0() holds, the layer is clipped to the screen, all pending handler work is dropped
        // and the scheduler gets a soft release. Otherwise animations only pause and event 1
        // pauses the background loop.
        if (g0()) {
            puzzleLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                ViewCompat.setClipBounds(puzzleLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }

            // Passing null removes every pending callback and message on this handler, including
            // queued timer tasks and finale steps.
            handler.removeCallbacksAndMessages(null);
            animationScheduler.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, lifecycleTracker);
        } else {
            animationScheduler.handleAction(LifecycleEvent.PAUSE, lifecycleTracker);
            soundEffects.onSoundEvent(1);
        }

        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the seven places where the monster can appear. Four slide monsterView in from the
     * left, right, top and bottom edges; three open a utensil in place. Each slideIn ends by
     * clearing SHOWING_MONSTER and each slideOut by clearing HIDING_MONSTER, which lets the
     * tracker accept the next event.
     */
    void createMonsterSlots() {
        MonsterSlot lb = new MonsterSlot(monsterView) {
            @Override
            void slideOut() {
                // Moves the monster fully past the left edge in 400 ms; the end handler resets the
                // pose animations before the round's busy state is cleared.
                view.animate()
                        .x(-view.getWidth())
                        .setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.resetAnimations();
                        stateTracker.removeState(MonsterState.HIDING_MONSTER);
                    }
                }).start();
            }

            @Override
            void slideIn() {
                // A 90 degree clockwise turn points the monster's top to the right, into the
                // screen.
                view.setRotation(90);
                view.setX(-view.getWidth());
                view.setY(ScreenUtils.screenHeight / 2f - view.getHeight() / 2f);
                view.setAlpha(1.f);
                // No duration is set, so the duration last set on this view's animator carries
                // over, which is 400 ms after any slideOut.
                view
                        .animate()
                        .x(-view.getWidth() * 0.29f)
                        .setListener(monsterAnimListener)
                        .start();
            }
        };
        MonsterSlot rb = new MonsterSlot(monsterView) {
            @Override
            void slideOut() {
                view.animate()
                        .x(ScreenUtils.screenWidth)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.resetAnimations();
                                stateTracker.removeState(MonsterState.HIDING_MONSTER);
                            }
                        })
                        .start();
            }

            @Override
            void slideIn() {
                // A 90 degree counterclockwise turn points the monster's top to the left, into the
                // screen.
                view.setRotation(-90);
                view.setX(ScreenUtils.screenWidth);
                view.setY(ScreenUtils.screenHeight / 2f - view.getHeight() / 2f);
                view.setAlpha(1.f);
                view
                        .animate()
                        .x(ScreenUtils.screenWidth - view.getWidth() * 0.71f)
                        .setListener(monsterAnimListener)
                        .start();
            }
        };
        MonsterSlot top = new MonsterSlot(monsterView) {
            @Override
            void slideOut() {
                view.animate()
                        .y(-view.getHeight())
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.resetAnimations();
                                stateTracker.removeState(MonsterState.HIDING_MONSTER);
                            }
                        })
                        .start();
            }

            @Override
            void slideIn() {
                // Turned upside down so that it hangs from the top edge.
                view.setRotation(180);
                view.setX(ScreenUtils.screenWidth / 2f - view.getWidth() / 2f);
                view.setY(-view.getHeight());
                view.setAlpha(1.f);
                // Stops with 23 percent of the height above the screen.
                view
                        .animate()
                        .y(0 - view.getHeight() * 0.23f)
                        .setListener(monsterAnimListener)
                        .start();
            }
        };
        MonsterSlot bottom = new MonsterSlot(monsterView) {
            @Override
            void slideOut() {
                view.animate()
                        .y(ScreenUtils.screenHeight)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.resetAnimations();
                                stateTracker.removeState(MonsterState.HIDING_MONSTER);
                            }
                        })
                        .start();
            }

            @Override
            void slideIn() {
                // Upright, rising from the bottom edge.
                view.setRotation(0);
                view.setX(ScreenUtils.screenWidth / 2f - view.getWidth() / 2f);
                view.setY(ScreenUtils.screenHeight);
                view.setAlpha(1.f);
                // Stops with 78 percent of the height above the bottom edge.
                view
                        .animate()
                        .y(ScreenUtils.screenHeight - view.getHeight() * 0.78f)
                        .setListener(monsterAnimListener)
                        .start();
            }
        };
        // A utensil slot leaves and arrives without any motion: slideOut disables and closes the
        // utensil, and slideIn closes it, marks its model complete and makes it tappable.
        MonsterSlot pos0 = new MonsterSlot(utensilZero) {
            @Override
            void slideOut() {
                touchController.setViewTouchable(view, false);
                soundPlayer.playWithVolume(F(), R.raw.chicken_landing, 0.6f);
                view.close();
                // Cleared at once, since closing a utensil has no end callback to wait for.
                stateTracker.removeState(MonsterState.HIDING_MONSTER);
            }

            @Override
            void slideIn() {
                ModelSwitchView switchView = view;
                switchView.close();

                AnimationModel animation = switchView.getCurrentModel();
                // Assumes the closed model is present; setCurrentModelIndex(0) in close selects
                // it.
                animation.setComplete(true);
                touchController.setViewTouchable(switchView, true);
                // Cleared at once, so a utensil can be tapped or time out immediately after it is
                // chosen.
                stateTracker.removeState(MonsterState.SHOWING_MONSTER);
            }
        };
        MonsterSlot pos1 = new MonsterSlot(utensilOne) {
            @Override
            void slideOut() {
                touchController.setViewTouchable(view, false);
                soundPlayer.playWithVolume(F(), R.raw.a041128854_lid_shut_closed, 0.8f);
                view.close();
                AnimationModel animation = view.getCurrentModel();
                // Unlike the other utensils, this one also sets its closed model back to not
                // complete after closing.
                animation.setComplete(false);
                stateTracker.removeState(MonsterState.HIDING_MONSTER);
            }

            @Override
            void slideIn() {
                ModelSwitchView switchView = view;
                switchView.close();
                AnimationModel animation = switchView.getCurrentModel();
                animation.setComplete(true);
                touchController.setViewTouchable(switchView, true);
                stateTracker.removeState(MonsterState.SHOWING_MONSTER);
            }
        };
        MonsterSlot pos2 = new MonsterSlot(utensilTwo) {
            @Override
            void slideOut() {
                touchController.setViewTouchable(view, false);
                view.close();
                stateTracker.removeState(MonsterState.HIDING_MONSTER);
            }

            @Override
            void slideIn() {
                ModelSwitchView switchView = view;
                switchView.close();
                AnimationModel animation = switchView.getCurrentModel();
                animation.setComplete(true);
                touchController.setViewTouchable(switchView, true);
                stateTracker.removeState(MonsterState.SHOWING_MONSTER);
            }
        };
        // Index order matters to randomizer: 0 to 3 are the edges, 4 is the first-tile utensil, 5
        // the fourth-tile utensil and 6 the second-tile utensil.
        monsterSlots = new MonsterSlot[]{lb, rb, top, bottom, pos1, pos0, pos2};
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onShow(FrameVisitor visitor) {
    }

    @Override
    public void onRemove(FrameVisitor visitor) {
    }

    @Override
    public void onDragEnter(DragItem dragItem, DropTarget target) {
    }

    @Override
    public void onDragExit(DragItem dragItem, DropTarget target) {
    }

    @Override
    public void onAttached(PurchaseCallback callback) {
    }

    @Override
    public void onDetached(PurchaseCallback callback) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onAttach(FrameVisitor visitor) {
    }

    /**
     * Passes focus gain and loss to the lifecycle tracker.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        lifecycleTracker.transitionTo(hasFocus ? AppStateTracker.FocusState.onWindowFocusChangedFocused : AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    /**
     * Plays the pickup sound from the SoundPool and grows the tile to the drag scale set in
     * createDraggableCards over 200 ms.
     */
    @Override
    public void onDragStart(DragItem dragInfo) {
        View balloon = dragInfo.getViewReference().get();

        if (balloon != null) {
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));

            balloon.animate().
                    scaleX(dragInfo.getDragScaleX())
                    .scaleY(dragInfo.getDragScaleY())
                    .setDuration(200).start();
        }
    }

    @Override
    public void onHide(FrameVisitor visitor) {
    }

    /**
     * Callback of AppStateTracker.ReadyListener for the tracker built with this fragment. It
     * starts the animations, resumes SoundPool streams and resumes the background loop with event
     * 2.
     */
    @Override
    public void onReady() {
        animationScheduler.handleAction(LifecycleEvent.START, lifecycleTracker);
        soundPool.autoResume();
        soundEffects.onSoundEvent(2);
    }

    /**
     * Places a tile: it locks the tile, hides the outline at the target index and adds a finished
     * image over the target's bounds. It then reveals the next tile, or, after the last drop,
     * posts startRevealSequence.
     */
    @Override
    public void onDrop(DragItem dragItem, final DropTarget info) {
        // Locked first so that the same tile cannot be dragged again once it is placed.
        dragItem.setDraggable(false);

        balloonsPlaced++;
        // The sound and image are chosen by the target index, not the tile index.
        final int soundResId = balloonSoundIds[info.index];
        View balloonView = balloonViews.get(info.index);
        balloonView.setAlpha(0.f);

        GameImageViewInterpolated tappyView = new GameImageViewInterpolated(F());

        Drawable scaled = ScreenUtils.loadCachedDrawable(getResources(), decorImageIds[info.index]);

        ScreenUtils.setViewBackground(tappyView, scaled);

        // The finished image takes exactly the drop target's rect, which equals the outline's
        // layout rect.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                info.bounds.width(), info.bounds.height(), Gravity.START | Gravity.TOP);

        tappyView.setX(info.bounds.left);
        tappyView.setY(info.bounds.top);
        tappyView.setLayoutParams(params);

        // Inserted right after the outline in the layer, so it takes the outline's place in the
        // drawing order.
        ScreenUtils.addViewAfter(tappyView, balloonView, puzzleLayer);

        if (cardViews == null) {
            cardViews = new ArrayList<>();
        }

        cardViews.add(tappyView);
        // Requires menuButton, which onCreateView creates before any drop can happen.
        touchController.addViewBefore(tappyView, menuButton, true);

        // A sound id of 0 or less leaves the tile silent and without a tap listener.
        if (soundResId > 0) {
            soundPlayer.play(F(), soundResId);
            tappyView.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View view, float x, float y) {
                    if (z() == null) {
                        return;
                    }
                    soundPlayer.play(F(), soundResId);
                }
            });
        }

        if (balloonsPlaced == balloonTotal) {
            // Posted instead of called directly, so the drop handling finishes before the tiles it
            // used are hidden and removed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (z() == null) {
                        return;
                    }
                    startRevealSequence();
                }
            });
        } else {
            revealNextBalloon();
        }
    }

    @Override
    public void onLayout(FrameVisitor visitor) {
    }

    @Override
    public void onEvent(FrameVisitor visitor, int which, GameImageViewInterpolated.TransformKind kind) {
    }

    @Override
    public void onDetach(FrameVisitor visitor) {

    }

    /**
     * Sets up everything for the puzzle phase in a fixed order. Level arrays and sounds come
     * first, then the controllers and scheduler, then the tray (for horizontalOffset), the
     * outlines, the tiles, the shelf and the menu button. The timers and the round listener are
     * built last and first used after the puzzle is done.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.puzzle_view, container, false);

        puzzleLayer = (JakeDragLayer) rootView.findViewById(R.id.puzzle_layer);

        soundPlayer = new SoundLoader();
        soundPlayer.start();

        // Releases the shared media player 520 ms after the view is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) {
                    return;
                }
                MediaPlayerHolder.releasePlayer();
            }
        }, 520);

        lifecycleTracker = new AppStateTracker(this);
        balloonRevealIndex = 0;
        // All arrays below come from one level session; tile arrays are indexed by tile and
        // outline arrays by outline.
        puzzleLevel = PuzzleLevelType.PUZZLE_3.createSession();
        cardImageIds = puzzleLevel.getSmallIds();
        decorImageIds = puzzleLevel.getMediumIds();
        balloonPoints = puzzleLevel.getMediumPositions();
        balloonImageIds = puzzleLevel.getLargeIds();
        balloonAnchors = puzzleLevel.getPositions();
        balloonSoundIds = puzzleLevel.getSoundIds();
        balloonTotal = cardImageIds.length;
        balloonsPlaced = 0;
        cardPoints = puzzleLevel.getCenters();
        balloonGroups = puzzleLevel.getGroups();
        loadSounds();
        setBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(F());
        puzzleLayer.setDragController(dragController);
        puzzleLayer.setNonDragController(touchController);
        stateTracker = new MonsterStateTracker();
        puzzleLayer.setClipChildren(false);
        animationScheduler = PurchaseFactory.create(this, F());

        addButtonBackground();
        createBalloonViews();
        createDraggableCards();
        addShelf();
        addMenuButton();
        poppedCount = new AtomicInteger(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) buttonBackground.getLayoutParams();

        // Dragging starts inside the tray, whose rect is read from its layout params.
        dragController.setDragSourceBounds(new Rect(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.leftMargin + layoutParams.width,
                layoutParams.topMargin + layoutParams.height));

        int which = ScreenUtils.randomInt(4);
        // randomizer is built with 7, one per entry of monsterSlots.
        randomizer = new ShuffledCycle2(7, which);
        exitRequested = new AtomicBoolean(false);
        monsterShowTarget = new View(F());

        // Posts the "show" event to the handler when it fires; the tracker acts on it only while
        // no other state is held.
        hideTimer = new TimedTask() {
            Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (z() == null) {
                        return;
                    }
                    stateTracker.onViewClicked(monsterShowTarget);
                }
            };

            @Override
            public void onTimeout() {
                handler.post(timeoutTask);
            }
        };

        soundEffects = new SoundEffectController();
        hideTimer.setDelayFrames(2000);

        // Ends a round after a catch once the opened model reports an event with which equal to 1.
        // HIDING_MONSTER is added before POT_CLICKED is removed, so the state set is never left
        // empty enough to accept a stray tap or timer in between.
        monsterClickListener = new GameListenerAdapter() {
            @Override
            public void onDetach(FrameVisitor visitor) {
            }

            @Override
            public void onLayout(FrameVisitor visitor) {
            }

            @Override
            public void onEvent(FrameVisitor visitor, final int which, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(visitor, which, kind);

                // Only models that passed 1 as their first constructor argument report which 1:
                // the seven poses and the open models of the utensils.
                if (which != 1) {
                    return;
                }

                Log.d("monster", "onEnd: för monster");


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) {
                            return;
                        }
                        stateTracker.addState(MonsterState.HIDING_MONSTER);
                        stateTracker.removeState(MonsterState.POT_CLICKED);
                        advanceRound();
                    }
                });
            }
        };

        return rootView;
    }

    @Override
    public void onDragEnd(DragItem dragItem) {
    }

    /**
     * Fully releases the scheduler, recycles every created background, empties the tile lists and
     * releases the SoundPool; each member that may still be null is checked before use.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animationScheduler.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, lifecycleTracker);

        if (shelfView != null) {
            ScreenUtils.recycleBackground(shelfView);
        }

        if (puzzleLayer != null) {
            ScreenUtils.recycleBackground(puzzleLayer);
        }

        if (curtainView != null) {
            ScreenUtils.recycleBackground(curtainView);
        }

        if (menuButton != null) {
            ScreenUtils.recycleBackground(menuButton);
        }

        if (cardViews != null) {
            for (View view : cardViews) {
                ScreenUtils.recycleBackground(view);
            }

            cardViews.clear();
        }

        removeDragBalloons();
        removeBalloonViews();

        // Set to null after release so the pool is not used again.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (buttonBackground != null) {
            ScreenUtils.recycleBackground(buttonBackground);
        }

        soundPlayer.shutdown();
    }

    /**
     * The game adds and removes only NONE, POT_CLICKED, HIDING_MONSTER, SHOWING_MONSTER and
     * REWARD.
     */
    private enum MonsterState {
        NONE, BARK, OBSTACLE, BARN_TOWARDS, BARN_OPEN, POT_CLICKED, HIDING_MONSTER, SHOWING_MONSTER, REWARD, BARN_LEAVING
    }

    /**
     * Utensil over the fourth tile; it plays a creature sound and then switches to the open model.
     */
    private class CreatureView extends ModelSwitchView {
        public CreatureView(Context context) {
            super(context);
        }

        @Override
        void open() {
            soundPlayer.play(getContext(), R.raw.a056581564_cartoon_small_creature);
            super.open();
        }
    }

    private class FiremanView extends ModelSwitchView {
        public FiremanView(Context context) {
            super(context);
        }

        @Override
        void open() {
            soundPlayer.play(getContext(), R.raw.fireman_hello);
            super.open();
        }
    }

    private class HappyView extends ModelSwitchView {
        public HappyView(Context context) {
            super(context);
        }

        @Override
        void open() {
            soundPlayer.play(getContext(), R.raw.a024467348_happy_short);
            super.open();
        }
    }

    /**
     * Two-state animated view: model 0 is closed and model 1 is open; subclasses add sounds or
     * pick other models.
     */
    private static class ModelSwitchView extends GameImageViewInterpolated {

        public ModelSwitchView(Context context) {
            super(context);
        }

        void open() {
            setCurrentModelIndex(1);
        }

        void close() {
            setCurrentModelIndex(0);
        }
    }

    /**
     * The monster: instead of model 1, open selects a random pose among models 1 to 7 and plays
     * its voice. For example, if random.next() returns 2, which is 3, so model 3 is shown and
     * getRewardSound takes case 2.
     */
    private class AnimatedMonsterView extends ModelSwitchView {
        private final ShuffledCycle2 random = new ShuffledCycle2(FINAL_STATE, 2);

        public AnimatedMonsterView(Context context) {
            super(context);
        }

        @Override
        void open() {
            int which = random.next() + 1;
            int soundId = getRewardSound(which);
            soundPlayer.play(getContext(), soundId);
            setCurrentModelIndex(which);
            setShouldAnimate(true);
        }
    }

    /**
     * Gate for every game event. The state set always holds NONE, and an event is accepted only
     * while the set holds nothing else. Each handler adds a busy state, and the matching slide
     * callback removes it, which enforces the order show, then catch or timeout, then hide.
     */
    private class MonsterStateTracker {
        private final EnumSet<MonsterState> hideStates, showStates, cardStates;
        private Set<MonsterState> states;
        private final AtomicBoolean enabled;

        /**
         * Starts disabled with only NONE; startRevealSequence enables it at 200 ms.
         */
        MonsterStateTracker() {
            this.states = new HashSet<>();
            this.hideStates = EnumSet.of(MonsterState.NONE);
            this.showStates = EnumSet.of(MonsterState.NONE);
            this.cardStates = EnumSet.of(MonsterState.NONE);
            this.states.add(MonsterState.NONE);
            this.enabled = new AtomicBoolean(false);
        }

        synchronized void addState(MonsterState state) {
            Log.d("monster", "addState: " + state);
            states.add(state);
        }

        /**
         * True when every current state lies in targetStates. With all targets equal to {NONE},
         * any extra state such as POT_CLICKED makes it false.
         */
        synchronized boolean containsAllStates(EnumSet<MonsterState> targetStates) {
            return targetStates.containsAll(states);
        }

        /**
         * Picks the target set by view kind: a ModelSwitchView means a catch, and the two
         * invisible marker views mean hide and show.
         */
        synchronized boolean isActiveFor(View view) {
            if (view instanceof ModelSwitchView) {
                return containsAllStates(cardStates);
            } else if (view == monsterHideTarget) {
                return containsAllStates(hideStates);
            } else if (view == monsterShowTarget) {
                return containsAllStates(showStates);
            }

            return false;
        }

        /**
         * Drops every event while disabled. Otherwise it dispatches a catch, a hide or a show,
         * each only when no other state is held, and adds the busy state before calling the
         * handler.
         */
        public synchronized void onViewClicked(View view) {
            if (!enabled.get()) {
                return;
            }
            // monsterView is a ModelSwitchView as well, so monster taps and utensil taps take the
            // same catch path.
            if (view instanceof ModelSwitchView && isActiveFor(view)) {
                addState(MonsterState.POT_CLICKED);
                onPotTapped((ModelSwitchView) view);
            } else if (view == monsterHideTarget && isActiveFor(view)) {
                addState(MonsterState.HIDING_MONSTER);
                onMonsterHideDelay();
            } else if (view == monsterShowTarget && isActiveFor(view)) {
                addState(MonsterState.SHOWING_MONSTER);
                showMonster();
            }
        }

        synchronized void removeState(MonsterState state) {
            Log.d("monster", "removeState: " + state);
            states.remove(state);
        }

        synchronized void setEnabled(boolean enabled1) {
            enabled.set(enabled1);
        }
    }

    /**
     * Controls the looping background track through soundStreamId: 1 pauses it, 2 resumes it, 3
     * starts it if none is recorded, 4 removes it after 600 ms, and 5 removes it later; unknown
     * codes are ignored.
     */
    private class SoundEffectController {

        private synchronized void onSoundEvent(int soundEvent) {
            switch (soundEvent) {
                // Pause and resume need a positive id, so a stream id of 0 is never paused or
                // resumed.
                case 1:
                    if (soundStreamId > 0) {
                        soundPlayer.pausePlayer(soundStreamId);
                    }

                    break;
                case 2:
                    if (soundStreamId > 0) {
                        soundPlayer.resumePlayer(soundStreamId);
                    }

                    break;
                case 3:

                    // Starts the loop only when the id is negative; an id of 0 also blocks a new
                    // start.
                    if (soundStreamId >= 0) {
                        return;
                    }

                    soundStreamId = soundPlayer.playLoopingWithVolume(F(), R.raw.a047767435_retro_video_game_mushroom_craz, 0.45f);
                    break;
                case 4:

                    if (soundStreamId <= 0) {
                        return;
                    }

                    // Resets the id to -1 once removal is scheduled, so a later event 3 can start
                    // the loop again.
                    soundPlayer.scheduleRemoval(soundStreamId, 600);
                    soundStreamId = -1;
                    break;
                case 5:

                    if (soundStreamId <= 0) {
                        return;
                    }

                    soundPlayer.removePlayerLater(soundStreamId);
                    soundStreamId = -1;
                    break;
            }
        }
    }

    /**
     * One appearance place for the game: slideIn shows its view and must end by removing
     * SHOWING_MONSTER, and slideOut hides it and must end by removing HIDING_MONSTER, or the
     * tracker stays blocked.
     */
    private abstract static class MonsterSlot {
        final ModelSwitchView view;

        MonsterSlot(ModelSwitchView targetView) {
            this.view = targetView;
        }

        abstract void slideOut();

        abstract void slideIn();
    }
}
