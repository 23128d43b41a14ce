/*
 * Runs one drag-and-drop puzzle screen and then a balloon-popping reward. onCreateView builds
 * everything up front: an outline view and a DropTarget for each piece, a hidden draggable for
 * each small image, a menu button and a hidden set of floating balloons. revealNextPiece shows one
 * reveal group and one draggable at a time, and each onDrop replaces an outline with a tappable
 * placed image before revealing the next piece. When placedCount reaches totalPieces,
 * startIntroAnimation clears the puzzle views, turns five placed pieces into stationary balloons
 * and makes every balloon bounce and accept taps. Each balloon that pops or leaves the screen
 * decrements pendingBalloonCount, and when it hits zero a back button appears two seconds later.
 * Timed steps share one Handler, and most posted runnables check z() before touching views.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import com.draglogic.DragItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.calnedor.funfortoddlers.ScreenUtils.scaleHeightCeil;
import static com.calnedor.funfortoddlers.ScreenUtils.scaleWidthCeil;

/**
 * Passes itself to DragItem and DropTarget as the drag and drop listener, and to AppStateTracker
 * and PurchaseFactory.create as a callback. Most of the animation and model callbacks below are
 * empty; the real work happens in onDrop, onDragStart, onReady and the lifecycle overrides.
 */
public class PuzzleFragment2 extends BaseFragment
        implements
        AppStateTracker.ReadyListener,
        DragListener,
        DropListener,
        ModelListener,
        AnimationListener {

    /**
     * When true, both layout methods schedule automatic onDrop calls for the first pieces, so the
     * puzzle completes itself without touch input; false leaves normal play.
     */
    private boolean autoRevealEnabled = false;
    /**
     * With 7, pieces 0 through 6 are dropped at 500, 570, ... 920 ms after the scheduling runnable
     * fires. The value is passed to draggables.get(i), so it must not exceed the number of pieces.
     */
    private int autoRevealCount = 7; // -1 means all
    /**
     * Root container for every view on this screen; assigned in onCreateView and returned by
     * createView, so createView yields null before that.
     */
    private JakeDragLayer dragLayer;
    /**
     * Created with this fragment as its ReadyListener; focus and pause transitions are fed into
     * it, and it is handed to every lifecycleManager.handleAction call.
     */
    private AppStateTracker lifecycleLogger;
    private DragController dragController;
    private PuzzleLayout puzzleConfig;
    private ImageView menuButton;
    private ImageView backgroundView;
    /**
     * Half the difference between the frame width and scaleWidth(287), set by addBackgroundFrame
     * and subtracted from each draggable's x. For example, a 260 px frame against 300 px gives
     * -20, which moves the pieces 20 px to the right.
     */
    private int leftOffset;
    /**
     * Maps a raw resource id to the id returned by SoundPool.load for that resource; onDragStart
     * looks up R.raw.pickup_1 here.
     */
    private SparseIntArray soundStreamIds;
    /**
     * Started in onCreateView and shut down in onDestroyView; plays one-shot effects, piece sounds
     * and the looping music.
     */
    private SoundLoader soundPlayer;
    /**
     * Floating balloons from one of four layouts picked by chooseBalloonLayout; they are created
     * invisible and untouchable and are shown only in startIntroAnimation.
     */
    private BalloonFactory.BalloonView[] balloons;
    /**
     * The five balloons created by createStationaryBalloons when the puzzle is complete;
     * setupMagicStars indexes into this array, so it has to be filled first.
     */
    private BalloonFactory.BalloonView[] stationaryBalloons;
    /**
     * Stays -1 until startIntroAnimation starts the music; onPause and onReady test for a positive
     * id, so music is paused or resumed only once it has started.
     */
    private int musicStreamId = -1;

    /**
     * Created in startIntroAnimation as balloons.length plus stationaryBalloons.length, e.g. 15 +
     * 5 = 20 for layout A. Balloons become touchable only after it is set, so pop callbacks never
     * find it null.
     */
    private AtomicInteger pendingBalloonCount;

    /**
     * Outline views in piece order; index i matches the DropTarget index, pieceImageIds[i] and
     * soundIds[i].
     */
    private ArrayList<View> pieceViews;
    /**
     * One DragItem per small image, in piece order; revealNextPiece enables them by
     * currentPieceIndex.
     */
    private List<DragItem> draggables;
    /**
     * Created lazily by the first onDrop and filled in drop order rather than piece order;
     * createStationaryBalloons reads entries 0, 1, 2, 5 and 7 by position.
     */
    private List<GameImageViewInterpolated> placedPieceViews;

    private GameImageViewInterpolated backButton;

    /**
     * Receives taps for views outside the drag system: menu button, back button, placed pieces and
     * balloons. Each view is registered with a touchable flag that can be switched later.
     */
    private GlobalTouchController.ViewTouchDispatcher touchController;

    /**
     * Built by PurchaseFactory in onCreateView; animated views are handed to it through onEnd, and
     * it receives START, PAUSE and STOP events from the lifecycle methods.
     */
    private PurchaseCallback lifecycleManager;


    /**
     * One shared listener set on every floating and stationary balloon, so each pop or exit from
     * the screen counts down pendingBalloonCount.
     */
    BalloonFactory.PoppedListener balloonPopListener = new BalloonFactory.PoppedListener() {
        @Override
        public void onPopped(BalloonFactory.BalloonView aThis) {
            onBalloonRemoved();
        }
    };
    /**
     * Small images used for the draggable pieces; its length sets totalPieces, so the other
     * per-piece arrays must be at least this long.
     */
    private int[] balloonImageIds;
    /**
     * Drawn inside the drop bounds once a piece has been placed.
     */
    private int[] pieceImageIds;
    /**
     * Outline images shown where each piece belongs.
     */
    private int[] outlineImageIds;
    /**
     * Doubled in place by whichever layout method runs, so the raw values are half the coordinates
     * that are finally scaled.
     */
    private PointF[] pieceTouchOffsets;
    /**
     * Played on drop and again whenever the placed piece is tapped.
     */
    private int[] soundIds;
    private SoundPool soundPool;
    /**
     * Compared with placedCount in onDrop to detect the last piece.
     */
    private int totalPieces;
    /**
     * Incremented once per onDrop; when it equals totalPieces the reward starts instead of the
     * next reveal.
     */
    private int placedCount;
    /**
     * Read as a width/height pair for each draggable in createDraggablePieces.
     */
    private Point[] pieceSizes;
    /**
     * Read as a width/height pair for each outline in the landscape layout and as a correction
     * term in the portrait layout.
     */
    private Point[] pieceOffsets;
    /**
     * Next reveal step; it indexes both revealGroups and draggables, so both must be at least
     * totalPieces long.
     */
    private int currentPieceIndex;
    /**
     * For each reveal step, the outline indices shown together with that step's draggable.
     */
    private int[][] revealGroups;

    /**
     * Runs from each balloon's popped-or-out-of-screen callback. Synchronized together with the
     * atomic decrement, so exactly the call that brings the count to zero schedules
     * showBackButton, two seconds later; a removed fragment skips it because of the z() check.
     */
    private synchronized void onBalloonRemoved() {
        Log.d("paintStampBallloon",  "balloonRemoved: "  );

        if (pendingBalloonCount.decrementAndGet() == 0) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (z() != null) {
                        showBackButton();
                    }
                }
            }, 2000L );
        }
    }

    /**
     * Shows the outlines of the current reveal group, then that step's draggable, then advances
     * the index. Called once by createDraggablePieces and after each non-final drop; it is never
     * called past the last step, because onDrop starts the reward instead.
     */
    private void revealNextPiece() {
        int[] group = revealGroups[currentPieceIndex];
        for (int i : group) {
            // Inserting the outlines before the menu button keeps the button drawn above them.
            ScreenUtils.addViewBefore(pieceViews.get(i), menuButton, dragLayer);
            pieceViews.get(i).setAlpha(1f);
        }
        // set draggable visible last
        DragItem first = draggables.get(currentPieceIndex);
        // When the view is gone the item stays non-draggable, but currentPieceIndex still advances
        // so later steps remain aligned with draggables.
        View view2 = first.getViewReference().get();
        if (view2 != null) {
            view2.setAlpha(1f);
            view2.bringToFront();
            dragLayer.invalidate();
            first.setDraggable(true);
        }
        // After the last step this equals totalPieces.
        currentPieceIndex++;
    }

    /**
     * Builds a two-frame animated back button, fades it in over one second while the menu button
     * fades out over 200 ms, and registers it with the touch dispatcher and lifecycleManager.
     */
    private void showBackButton() {
        backButton = new GameImageViewInterpolated(F());
        AnimationModel spriteAnimation = new AnimationModel();
        spriteAnimation.setFrameIds(R.drawable.back_button_big_nooutline_pink0, R.drawable.back_button_big_nooutline_pink1);
        spriteAnimation.setFrameOrder(0, 1);
        spriteAnimation.setReady(true);
        spriteAnimation.setComplete(true);
        // Each of the two frames (order 0, 1) is held for 12 ticks of the animation model.
        spriteAnimation.setFrameTicks(12);
        backButton.setModels(spriteAnimation);
        backButton.loadResources();
        Resources resources1 = S();
        ScreenUtils.setBackgroundFitHeight(resources1, backButton, spriteAnimation.getFrameIds()[0]);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        // Centered by gravity, then pushed left by a negative margin and down by a positive one,
        // each scaled first by screen size and then by scaleText.
        layoutParams.leftMargin = (int)-ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16));
        layoutParams.topMargin = (int) ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8));
        backButton.setLayoutParams(layoutParams);
        backButton.setAlpha(0f);
        backButton.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                // Darkens the button with a translucent black SRC_ATOP filter as press feedback,
                // then plays the click and leaves for the puzzles menu.
                backButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(F(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        dragLayer.addView(backButton);
        // The menu button only fades out; it stays in the layer and keeps its touch registration.
        menuButton.animate().alpha(0f).setDuration(200L);
        backButton.animate().alpha(1f).setDuration(1000L);

        touchController.addView(backButton, true);
        // Handing the view to lifecycleManager lets its sprite animation take part in the start
        // and stop events.
        lifecycleManager.onEnd(backButton);
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; every delayed step on this screen goes through it.
     */
    private Handler handler = new Handler();

    /**
     * Returns the layer built in onCreateView.
     */
    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * Two paths depending on g0(): the first clips the layer to the screen, cancels every pending
     * handler task (including unfinished reward steps and the back-button timer) and soft-releases
     * animations; the second only pauses animations and the music. Both pause the sound pool.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleLogger.transitionTo(AppStateTracker.FocusState.pause);
        if (g0()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                // ViewCompat.setClipBounds is called only from Jelly Bean MR2 on; earlier versions
                // rely on setClipChildren alone.
                androidx.core.view.ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            // A null token removes every callback and message posted to this handler.
            handler.removeCallbacksAndMessages(null);
            lifecycleManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, lifecycleLogger);
        } else {
            lifecycleManager.handleAction(LifecycleEvent.PAUSE, lifecycleLogger);
            if (musicStreamId > 0) {
                soundPlayer.pausePlayer(musicStreamId);
            }
        }
        // Pauses all active SoundPool streams; onReady resumes them with autoResume.
        soundPool.autoPause();
    }


    /**
     * Only records the transition; restarting animations and sound waits for onReady from the
     * tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        lifecycleLogger.transitionTo(AppStateTracker.FocusState.onresume_running);
    }


    /**
     * Hover feedback is not used; only start, drop and end matter.
     */
    @Override
    public void onDragEnter(DragItem dragItem, DropTarget dropPosition) {

    }

    @Override
    public void onDragExit(DragItem puzzle2DragItem, DropTarget position) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the whole screen in a fixed order. The frame comes first because
     * createDraggablePieces reads leftOffset. Pieces are laid out before the draggables because
     * revealNextPiece reads pieceViews. Balloons come last so they stack above everything else.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = rootView.findViewById(R.id.puzzle_layer);
        (soundPlayer = new SoundLoader()).start();
        // Releases the shared MediaPlayerHolder player after 520 ms, unless the fragment is gone
        // by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520L);
        lifecycleLogger = new AppStateTracker(this);

        // Reset here because onCreateView can run again on the same fragment instance after its
        // view is destroyed.
        PuzzleFragment2.this.currentPieceIndex = 0;
        this.puzzleConfig = PuzzleLevelType.PUZZLE_7.createSession();
        this.balloonImageIds = puzzleConfig.getSmallIds();
        this.pieceImageIds = puzzleConfig.getMediumIds();
        this.pieceOffsets = puzzleConfig.getMediumPositions();
        this.outlineImageIds = puzzleConfig.getLargeIds();
        this.pieceTouchOffsets = puzzleConfig.getPositions();
        this.soundIds = puzzleConfig.getSoundIds();
        // The count comes from the small images, i.e. one per draggable.
        totalPieces = balloonImageIds.length;
        placedCount = 0;
        this.pieceSizes = puzzleConfig.getCenters();
        this.revealGroups = puzzleConfig.getGroups();
        loadSounds();
        setBackground();
        // Must exist before the layout and button methods, which register views with it.
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(F());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);

        // Lets scaled or moving children draw outside their bounds; onPause turns clipping back on
        // in its first path.
        dragLayer.setClipChildren(false);
        lifecycleManager = PurchaseFactory.create(this, F());
        addBackgroundFrame();
        // Wide screens get the portrait layout and others the landscape one; both fill pieceViews
        // and register a DropTarget for each piece.
        if (ScreenUtils.wideScreen) {
            layoutPiecesPortrait();
        } else {
            layoutPiecesLandscape();
        }
        createDraggablePieces();
        addMenuButton();
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        FrameLayout.LayoutParams bg = (FrameLayout.LayoutParams) layoutParams;
        // Drag sources are bounded by the dark frame on the right. For example, margins
        // (screenWidth - w, 0) with size w x h give Rect(screenWidth - w, 0, screenWidth, h).
        dragController.setDragSourceBounds(new Rect(bg.leftMargin, bg.topMargin, bg.leftMargin + bg.width, bg.topMargin + bg.height));
        // Balloons are added to the layer here, after the menu button, which balloonTouchListener
        // relies on when it reorders a popped balloon.
        chooseBalloonLayout();
        return rootView;
    }

    private void setBackground() {
        ScreenUtils.setBackgroundResource(S(), dragLayer, puzzleConfig.getBackgroundRes());
    }

    /**
     * The first reward always uses layout A and clears the preference flag, so later rewards are
     * random.
     */
    private void chooseBalloonLayout() {
        if (AppPrefs.isFirstReward(F())) {
            this.balloons = createBalloonLayoutA();
            AppPrefs.clearFirstReward(F());
        } else {
            // Values 0 to 3 pick layouts A to D; any other value falls back to A.
            int r = ScreenUtils.randomInt(4);
            switch (r) {
                case 0:
                    this.balloons = createBalloonLayoutA();
                    break;
                case 1:
                    this.balloons = createBalloonLayoutB();
                    break;
                case 2:
                    this.balloons = createBalloonLayoutC();
                    break;
                case 3:
                    this.balloons = createBalloonLayoutD();
                    break;
                default:
                    this.balloons = createBalloonLayoutA();
            }
        }
    }

    @Override
    public void onDragEnd(DragItem puzzleBalloonDragItem) {
    }

    /**
     * Plays the pickup sound from the preloaded pool and grows the view to its drag scale over 200
     * ms; the scale was set per item in createDraggablePieces.
     */
    @Override
    public void onDragStart(DragItem dragItem) {
        View view = dragItem.getViewReference().get();
        if (view != null) {
            ScreenUtils.playSound(soundPool, soundStreamIds.get(R.raw.pickup_1));
            ViewPropertyAnimator animate = view.animate();
            animate.scaleX(dragItem.getDragScaleX()).scaleY(dragItem.getDragScaleY()).setDuration(200L).start();
        }
    }

    /**
     * dropPosition.index selects the outline, image and sound, so each DropTarget index must match
     * its piece index. The outline is hidden and an image view of the same piece is placed at the
     * target bounds.
     */
    @Override
    public void onDrop(DragItem dragItem, DropTarget dropPosition) {

        // Disabling the item first prevents a second drag of a piece that has already been placed.
        dragItem.setDraggable(false);
        placedCount++;
        final int soundId = soundIds[dropPosition.index];
        View view = pieceViews.get(dropPosition.index);
        view.setAlpha(0f);
        Log.d("paintStampBallloon",  "onDrop: index " + dropPosition.index);
        GameImageViewInterpolated imageView =  new GameImageViewInterpolated( F()) ;
        ScreenUtils.setViewBackground( imageView, ScreenUtils.loadCachedDrawable(S(), pieceImageIds[dropPosition.index]));
        int width = dropPosition.bounds.width();
        int height = dropPosition.bounds.height();
        // The size comes from the drop rectangle, and the position is set through setX/setY
        // because the gravity is top-start with no margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        imageView.setX(dropPosition.bounds.left);
        imageView.setY(dropPosition.bounds.top);
        imageView.setLayoutParams(layoutParams);
        // Inserted after the outline, so the placed image keeps the outline's place in the drawing
        // order.
        ScreenUtils.addViewAfter(imageView, view, dragLayer);
        if (placedPieceViews == null) {
            placedPieceViews = new ArrayList<>();
        }
        placedPieceViews.add(imageView);
        // Each placed piece replays its own sound when tapped, unless z() is null.
        imageView.setOnTouchListener(new TapTouchListener() {

            @Override
            public void onTap(View view, float x, float y) {
                if (z() != null) {
                    soundPlayer.play(F(), soundId);
                }
            }
        });
        // Registered before the menu button in the dispatcher, so the button keeps its place in
        // the dispatch order.
        touchController.addViewBefore(imageView, menuButton, true);

        soundPlayer.play(F(), soundId);

        // The final drop posts the reward instead of running it inline, so it starts after the
        // current drop callback returns.
        if (placedCount == totalPieces) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (z() != null) {
                        startIntroAnimation();
                    }
                }
            });
        } else {
            revealNextPiece();
        }
    }


    /**
     * Creates five fixed balloons, moves each onto a placed piece, shrinks them slightly and adds
     * them animation-stopped, then hides all placed pieces. It needs at least eight placed pieces,
     * because it reads index 7.
     */
    private void createStationaryBalloons() {
        // The PointF given to createBalloon is followed by setX and setY calls below that use the
        // placed piece positions.
        BalloonFactory.BalloonView orangeBalloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_ORANGE, 1.2f, 25, 7, 1.1f
                , new PointF(scaleWidthCeil(1084.27f), scaleHeightCeil(346.232f)));
        BalloonFactory.BalloonView greenBalloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN, 1, 27, 9, 1
                , new PointF(scaleWidthCeil(1866.8f), scaleHeightCeil(481.2f)));
        BalloonFactory.BalloonView heartBalloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_HEART, 1, 0, 5, 1.1f
                , new PointF(scaleWidthCeil(668.4f), scaleHeightCeil(946.5f)));
        BalloonFactory.BalloonView purpleBalloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PURPLE, 1.2f, 12, 4, 1.1f
                , new PointF(scaleWidthCeil(1421.8f), scaleHeightCeil(1299.898f)));
        BalloonFactory.BalloonView dinoBalloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_DINO, 1, 0, 6, 0.9f
                , new PointF(scaleWidthCeil(2430.8f), scaleHeightCeil(1203)));
        greenBalloon.setOnTouchListener(balloonTouchListener);
        heartBalloon.setOnTouchListener(balloonTouchListener);
        dinoBalloon.setOnTouchListener(balloonTouchListener);
        orangeBalloon.setOnTouchListener(balloonTouchListener);
        purpleBalloon.setOnTouchListener(balloonTouchListener);
        purpleBalloon.setPoppedOrOutOfScreenListener(balloonPopListener);
        greenBalloon.setPoppedOrOutOfScreenListener(balloonPopListener);
        heartBalloon.setPoppedOrOutOfScreenListener(balloonPopListener);
        dinoBalloon.setPoppedOrOutOfScreenListener(balloonPopListener);
        orangeBalloon.setPoppedOrOutOfScreenListener(balloonPopListener);

        // each balloon takes the place of a placed piece
        GameImageViewInterpolated piece = placedPieceViews.get(0);
        // Some balloons sit at their piece's exact position; others apply small factors, e.g.
        // purple at 0.98 of both coordinates, so a piece at (500, 400) gives (490, 392).
        greenBalloon.setY(piece.getY());
        greenBalloon.setX(piece.getX());
        piece = placedPieceViews.get(1);
        purpleBalloon.setY(piece.getY() * 0.98f);
        purpleBalloon.setX(piece.getX() * 0.98f);
        piece = placedPieceViews.get(2);
        heartBalloon.setY(piece.getY() * 1.04f);
        heartBalloon.setX(piece.getX() * 1.1f);
        piece = placedPieceViews.get(7);
        dinoBalloon.setY(piece.getY());
        dinoBalloon.setX(piece.getX());
        piece = placedPieceViews.get(5);
        orangeBalloon.setY(piece.getY() * 0.92f);
        orangeBalloon.setX(piece.getX() * 0.96f);

        // Same order as createBalloon above; setupMagicStars pairs star i with entry i.
        stationaryBalloons = new BalloonFactory.BalloonView[]{orangeBalloon, greenBalloon, heartBalloon, purpleBalloon, dinoBalloon};
        for (BalloonFactory.BalloonView balloon : stationaryBalloons) {
            ViewGroup.LayoutParams layoutParams = balloon.getLayoutParams();
            // A 400 px width becomes (int)(400 * 0.985) = 394.
            layoutParams.width = (int) (layoutParams.width * 0.985f);
            layoutParams.height = (int) (layoutParams.height * 0.985f);
            balloon.setLayoutParams(layoutParams);
            balloon.getCurrentModel().setBounce(false);
            balloon.loadResources();
            GameImageViewInterpolated splashAnimation = balloon.getSplashAnimation();
            splashAnimation.loadResources();
            dragLayer.addView(balloon);
            lifecycleManager.onEnd(splashAnimation);
            // Added with animation stopped; the later reward step turns bounce and completion back
            // on.
            balloon.getCurrentModel().setComplete(false);
            lifecycleManager.onEnd(balloon);
        }
        // Hidden rather than removed here; removePlacedPieces detaches them 300 ms later.
        for (int i = 0; i < placedPieceViews.size(); ++i) {
            placedPieceViews.get(i).setAlpha(0f);
        }
    }

    /**
     * Sequences the reward. At 0 ms: stationary balloons, counter, stars, music and the wand
     * sound. At 300 ms: the puzzle views are torn down and the menu button becomes touchable. At
     * 200 ms: balloon resources load. At 700 ms: all balloons start bouncing and take taps.
     */
    private void startIntroAnimation() {
        createStationaryBalloons();
        // Counts floating and stationary balloons together, so the back button waits until every
        // one has popped or left the screen.
        pendingBalloonCount = new AtomicInteger(balloons.length + stationaryBalloons.length);
        setupMagicStars(stationaryBalloons.length);
        musicStreamId = this.soundPlayer.playLoopingWithVolume(F(), R.raw.fun_and_simple_music_kit, 0.43f);
        soundPlayer.play(F(), R.raw.magic_wand);
        // Removes outlines, placed pieces, draggables and the frame in that order, then enables
        // the menu button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() != null) {
                    removePieceViews();
                    removePlacedPieces();
                    clearDraggables();
                    removeBackgroundFrame();
                    setMenuButtonEnabled(true);
                }
            }
        }, 300);
        // Loads floating balloon and splash resources before the balloons are shown, so the first
        // frames are ready when they appear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() != null) {
                    for (BalloonFactory.BalloonView balloon : balloons) {
                        balloon.loadResources();
                        BalloonFactory.SplashView splashAnimation = balloon.getSplashAnimation();
                        splashAnimation.loadResources();
                        lifecycleManager.onEnd(balloon);
                        lifecycleManager.onEnd(splashAnimation);
                    }
                    // Floating balloons are already in the dispatcher and only switched to
                    // touchable; stationary ones are registered here for the first time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (z() != null) {
                                for (BalloonFactory.BalloonView balloon : balloons) {
                                    AnimationModel currentModel = balloon.getCurrentModel();
                                    currentModel.setBounce(true);
                                    currentModel.setComplete(true);
                                    touchController.setViewTouchable(balloon, true);
                                    balloon.setAlpha(1f);
                                }
                                for (GameImageViewInterpolated balloon : stationaryBalloons) {
                                    AnimationModel currentModel = balloon.getCurrentModel();
                                    currentModel.setBounce(true);
                                    currentModel.setComplete(true);
                                    touchController.addView(balloon, true);
                                }
                            }
                        }
                    }, 500);
                }
            }
        }, 200);
    }


    /**
     * Does nothing when no parent activity is attached.
     */
    private void openPuzzlesMenu() {
        ParentActivity a = getParentActivity();
        if (a != null) {
            a.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }


    /**
     * Fifteen floating balloons; positions are in design units scaled to the screen, and
     * setUpBalloon rescales and hides each one.
     */
    private BalloonFactory.BalloonView[] createBalloonLayoutA() {
        BalloonFactory.BalloonView[] list = new BalloonFactory.BalloonView[15];
        BalloonFactory.BalloonView balloon;
        int index = 0;

        // Arguments after the type are numeric tuning values passed to BalloonFactory, followed by
        // the start point in scaled design units.
        balloon =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN, 1,15, 11, 1.3f
                , new PointF(scaleWidthCeil(300), scaleHeightCeil(790) ));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_TRAIN, 1, 17, 7, 1.5f
                ,  new PointF(scaleWidthCeil( 760), scaleHeightCeil(820)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_RED_CAR, 1.2f,17, 6, 1.4f
                ,  new PointF(scaleWidthCeil( 274), scaleHeightCeil(1160)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 1,12, 8, 1.5f
                ,  new PointF(scaleWidthCeil(616), scaleHeightCeil(1120)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PURPLE, 1.2f, 15, 6, 1.5f
                ,  new PointF(scaleWidthCeil(960), scaleHeightCeil(1200)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_CLOUD_GREEN,1,17, 7, 1.55f
                ,  new PointF(scaleWidthCeil( 560), scaleHeightCeil(1400)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon  =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_HELICOPTER, 1,12, 10, 1.68f
                ,  new PointF(scaleWidthCeil( 300), scaleHeightCeil(1840)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_ORANGE, 1.12f,17, 8, 1.7f
                ,  new PointF(scaleWidthCeil( 660), scaleHeightCeil(1840)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_HEART, 1,15, 10, 1.8f
                ,  new PointF(scaleWidthCeil( 960), scaleHeightCeil(1810)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN, 1.2f,15, 11, 1.5f
                ,  new PointF(scaleWidthCeil( 300), scaleHeightCeil(2020)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PINK, 1.06f,18, 6, 1.6f
                ,  new PointF(scaleWidthCeil( 760), scaleHeightCeil(2060)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_CAR,1 ,12, 4, 1.6f
                ,  new PointF(scaleWidthCeil( 300), scaleHeightCeil(2480)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_TRAIN,1.12f ,17, 8, 1.65f
                ,  new PointF(scaleWidthCeil( 620), scaleHeightCeil(2380)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 1,15, 6, 1.65f
                ,   new PointF(scaleWidthCeil( 920), scaleHeightCeil(2480)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_YELLOW_HEART, 0.75f,17, 8,1.55f ,
                   new PointF(scaleWidthCeil(620), scaleHeightCeil(2700)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        return list;
    }

    /**
     * Sixteen balloons; several entries pass 0, 0 for the two integer tuning values.
     */
    private BalloonFactory.BalloonView[] createBalloonLayoutB() {
        BalloonFactory.BalloonView[] list = new BalloonFactory.BalloonView[16];
        BalloonFactory.BalloonView balloon;
        int index = 0;
        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE, 1,15, 8, 1.35f
                , new PointF(scaleWidthCeil(300), scaleHeightCeil(790) ));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =    BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_ROBOT,  1.19f, 7, 2, 1.55f
                ,  new PointF(scaleWidthCeil(760), scaleHeightCeil(820)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_TRAIN, 1.2f,0,0, 1.45f
                ,  new PointF(scaleWidthCeil( 274), scaleHeightCeil(1160)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE, 1,14, 8, 1.55f
                ,  new PointF(scaleWidthCeil( 616), scaleHeightCeil(1120)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_YELLOW, 0.95f,15, 6, 1.55f
                ,   new PointF(scaleWidthCeil( 960), scaleHeightCeil(1200)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 1,17, 6, 1.6f
                ,  new PointF(scaleWidthCeil( 560), scaleHeightCeil(1400)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_ROBOT,  1,12, 5, 1.93f
                ,  new PointF(scaleWidthCeil(300), scaleHeightCeil(1920) ));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_BLUE_2, 1.12f,0, 0, 1.95f
                ,  new PointF(scaleWidthCeil( 660), scaleHeightCeil(1920)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTPINK_2, 1.2f,15, 7, 2.05f
                ,  new PointF(scaleWidthCeil( 960), scaleHeightCeil(1900)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_ORANGE_2, 1.05f,12, 4, 1.75f
                ,   new PointF(scaleWidthCeil( 300), scaleHeightCeil(2240)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_CAR,1.13f,17, 8, 1.8f
                ,   new PointF(scaleWidthCeil( 620), scaleHeightCeil(2080)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 0.96f,15, 6, 1.8f
                ,   new PointF(scaleWidthCeil( 920), scaleHeightCeil(2300)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_HELICOPTER, 1.04f,0, 0, 1.85f,
                 new PointF(scaleWidthCeil( 300), scaleHeightCeil(2680)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN_2, 1.05f,17, 8, 1.8f
                ,  new PointF(scaleWidthCeil( 620), scaleHeightCeil(2520)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_YELLOW_HEART,1.1f,15, 6, 1.8f
                ,  new PointF(scaleWidthCeil( 920), scaleHeightCeil(2700)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_TRAIN, 0.8f,17, 8, 1.8f
                ,  new PointF(scaleWidthCeil( 620), scaleHeightCeil(2960)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        return list;
    }

    /**
     * Fifteen balloons in a third arrangement built the same way.
     */
    private BalloonFactory.BalloonView[] createBalloonLayoutC() {
        BalloonFactory.BalloonView[] list = new BalloonFactory.BalloonView[15];
        BalloonFactory.BalloonView balloon;
        int index = 0;
        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST,1 ,15,11, 1.3f
                ,  new PointF(scaleWidthCeil(300), scaleHeightCeil(790) ));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 1.19f,12, 15, 1.7f
                , new PointF(scaleWidthCeil(760), scaleHeightCeil(820)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PINK_2, 1.2f,17, 10, 1.5f
                ,  new PointF(scaleWidthCeil( 274), scaleHeightCeil(1160)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE, 1,12, 8, 1.6f,
                 new PointF(scaleWidthCeil( 616), scaleHeightCeil(1120)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_YELLOW, 1.09f,15, 6, 1.6f
                ,   new PointF(scaleWidthCeil( 960), scaleHeightCeil(1200)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PURPLE_2, 0.94f,17, 18, 1.75f
                ,   new PointF(scaleWidthCeil( 560), scaleHeightCeil(1460)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE_2, 1,12, 10, 1.78f,
                 new PointF(scaleWidthCeil( 300), scaleHeightCeil(1840)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_BLUE_2, 1.12f,17, 8, 1.8f
                , new PointF(scaleWidthCeil( 660), scaleHeightCeil(1840)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_ORANGE_2, 0.95f,15, 10, 1.9f
                ,   new PointF(scaleWidthCeil(980), scaleHeightCeil(1660)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN_2, 1.05f,12, 10, 1.65f
                ,   new PointF(scaleWidthCeil( 300), scaleHeightCeil(2160)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_RED, 1.13f,17, 8, 1.7f,
                   new PointF(scaleWidthCeil( 620), scaleHeightCeil(2040)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_YELLOW, 0.96f,15, 6, 1.7f,
                 new PointF(scaleWidthCeil( 920), scaleHeightCeil(2220)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_CLOUD_GREEN, 1.04f,12, 10, 1.75f,
                    new PointF(scaleWidthCeil(340), scaleHeightCeil(2540)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_TRAIN , 1,17, 8, 1.75f,
                new PointF(scaleWidthCeil(740), scaleHeightCeil(2600)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_DINO,  0.87f,12, 10,1.73f ,   new PointF(scaleWidthCeil(640), scaleHeightCeil(2880)));
        setUpBalloon( balloon);
        list[index++] = balloon;


        return list;
    }

    /**
     * Sixteen balloons in a fourth arrangement built the same way.
     */
    private BalloonFactory.BalloonView[] createBalloonLayoutD() {
        BalloonFactory.BalloonView[] list = new BalloonFactory.BalloonView[16];
        BalloonFactory.BalloonView balloon;
        int index = 0;

         balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_RED_CAR, 1.2f,15, 8, 1.45f
                 ,  new PointF(scaleWidthCeil( 300), scaleHeightCeil(790)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_YELLOW_HEART, 1,7, 2, 1.65f
                ,  new PointF(scaleWidthCeil(760), scaleHeightCeil(820)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 1.2f,0,0, 1.65f
                ,  new PointF(scaleWidthCeil( 274), scaleHeightCeil(1160)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE, 1,14, 8, 1.75f,
                 new PointF(scaleWidthCeil( 616), scaleHeightCeil(1120)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_GHOST, 0.95f,15, 6, 1.75f
                , new PointF(scaleWidthCeil( 960), scaleHeightCeil(1200)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_DINO, 1,17, 6, 2.1f
                ,   new PointF(scaleWidthCeil( 560), scaleHeightCeil(1460)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_PURPLE, 0.89f,12, 5, 1.93f,
                 new PointF(scaleWidthCeil( 260), scaleHeightCeil(1740)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =   BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN_2, 0.93f,0, 0, 1.95f,
                 new PointF(scaleWidthCeil( 660), scaleHeightCeil(1740)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTPINK_2, 1.2f,15, 7, 2.15f
                ,   new PointF(scaleWidthCeil( 960), scaleHeightCeil(1780)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE, 1.2f,17, 10, 1.8f,
                 new PointF(scaleWidthCeil( 274), scaleHeightCeil(2000)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_YELLOW, 1f,12, 8, 1.9f
                ,   new PointF(scaleWidthCeil( 616), scaleHeightCeil(2040)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_RED, 1.09f,15, 6, 2.05f
                ,  new PointF(scaleWidthCeil( 960), scaleHeightCeil(2040)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon = BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_GREEN_2, 0.84f,17, 18, 1.85f
                ,   new PointF(scaleWidthCeil( 560), scaleHeightCeil(2280)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_LIGHTTURQUOISE_2,1 ,12, 10, 1.98f
                ,   new PointF(scaleWidthCeil( 300), scaleHeightCeil(2740)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_COLOR_ORANGE_2, 0.95f,15, 10, 2f
                ,   new PointF(scaleWidthCeil( 980), scaleHeightCeil(2760)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        balloon =  BalloonFactory.createBalloon(F(), BalloonFactory.BalloonType.BALLOON_PAINT_ROBOT, 0.92f,15, 6, 1.8f
                ,  new PointF(scaleWidthCeil( 620), scaleHeightCeil(2880)));
        setUpBalloon( balloon);
        list[index++] = balloon;

        return list;
    }


    /**
     * A HashSet removes duplicate resource ids before loading, so each sound is loaded into the
     * pool once.
     */
    private void loadSounds() {
        int[] tempIds = {
                R.raw.buttonclick,
                R.raw.pickup_1,
        };
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < tempIds.length; ++i) {
            set.add(tempIds[i]);
        }
        soundStreamIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);
        for ( int i :  set) {
            // The id returned by load is what SoundPool.play expects; it is stored under the raw
            // resource id.
            int soundStreamId = soundPool.load(F(), i, 1);
            soundStreamIds.put(i , soundStreamId);
        }
    }


    /**
     * Rescales the balloon's current position with scaleTextLarge, picks the tap listener and adds
     * the balloon invisible, untouchable and with animation stopped until the reward step.
     * Balloons with a positive soundRes get specialBalloonTouchListener.
     */
    private BalloonFactory.BalloonView setUpBalloon(BalloonFactory.BalloonView balloon) {

        balloon.setX(ScreenUtils.scaleTextLarge(balloon.getX()));
        balloon.setY(ScreenUtils.scaleTextLarge(balloon.getY()));

        balloon.setOnTouchListener(  balloon.soundRes > 0  ? specialBalloonTouchListener  : balloonTouchListener);
        dragLayer.addView(balloon);
        balloon.setAlpha(0.0f);
        touchController.addView(balloon, false);
        balloon.getCurrentModel().setComplete(false);
        balloon.getCurrentModel().setBounce(false);
        balloon.setPoppedOrOutOfScreenListener(balloonPopListener);
        return balloon;
    }

    /**
     * Adds one animated star view inside each of the first len stationary balloons; len must not
     * exceed stationaryBalloons.length.
     */
    private void setupMagicStars(int len) {
        // add stars close to balloons
        for (int i = 0;i < len; ++i) {
            final GameImageViewInterpolated ito = new GameImageViewInterpolated(F());
            ScreenUtils.applyBackgroundWidth(S(), ito, R.drawable.magicstars_1);
            FrameLayout.LayoutParams marginBalloon = (FrameLayout.LayoutParams) ito.getLayoutParams();
            marginBalloon.gravity = Gravity.CENTER;
            ito.setLayoutParams(marginBalloon);
            AnimationModel mainModel =  new AnimationModel(0, true);
            // Frame 4 is listed twice, so the last image is held for two frame slots.
            mainModel.setFrameIds(R.drawable.magicstars_1, R.drawable.magicstars_2, R.drawable.magicstars_3, R.drawable.magicstars_4, R.drawable.magicstars_4);
            mainModel.setComplete(true);
            // The frame order is built from the frame list, so each listed frame plays once in
            // sequence.
            mainModel.setFrameOrder(AnimationModel.buildIdentityOrder( mainModel.getFrameIds()));
            mainModel.setFrameTicks(9);
            ito.addListener(new AnimationListener.GameListenerAdapter() {
                @Override
                public void onLayout(FrameVisitor floater) {
                }

                @Override
                public void onEvent(FrameVisitor animation, final int state, GameImageViewInterpolated.TransformKind transformKind) {
                    super.onEvent(animation, state, transformKind);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() != null) {
                                ito.setAlpha(0f);
                            }
                        }
                    });
                }

                @Override
                public void onDetach(FrameVisitor anim) {
                }
            });
            ito.setModels(mainModel);
            ito.loadResourcesFrom(F());
            lifecycleManager.onEnd(ito);
            // Disables clipping on the balloon so a star larger than the balloon is drawn whole.
            stationaryBalloons[i].setClipChildren(false);
            stationaryBalloons[i].addView(ito);
        }
    }


    /**
     * A negative index appends the view at the end of the destination.
     */
    private void moveViewBetweenGroups(ViewGroup sourceLayout, ViewGroup destinationLayout, View view, int index) {
        sourceLayout.removeView(view);
        if (index >= 0) {
            destinationLayout.addView(view, index);
        } else {
            destinationLayout.addView(view);
        }
    }


    /**
     * Tap handler for plain balloons: stops the balloon, hides it and moves it below the menu
     * button, then plays the splash. When the splash leaves its first frame, the balloon reappears
     * as its popped image at the same center.
     */
    TapTouchListener balloonTouchListener = new TapTouchListener() {
        @Override
        public void onTap(View view, float finalx, final float finaly) {
            if (z() != null && view instanceof BalloonFactory.BalloonView)  {
                final BalloonFactory.BalloonView balloon = (BalloonFactory.BalloonView)view;
                balloon.pop();
                touchController.setViewTouchable(balloon, false);
                AnimationModel currentModel = balloon.getCurrentModel();
                currentModel.setComplete(false);
                currentModel.setBounce(false);
                balloon.setAlpha(0f);
                // Both arguments are evaluated before the removal. Balloons were added after the
                // menu button, so removing one leaves the button's index unchanged and the balloon
                // is reinserted directly beneath it.
                moveViewBetweenGroups(dragLayer, dragLayer, balloon, dragLayer.indexOfChild(menuButton));
                final BalloonFactory.SplashView splash = balloon.getSplashAnimation();

                if (splash != null) {
                    ScreenUtils.centerViewOn(splash, balloon);
                    soundPlayer.play(F(), R.raw.bubble_pop_3);
                    soundPlayer.play(F(), R.raw.a035959406_foot_mud_splash6);
                    ScreenUtils.addViewBefore(splash, balloon, dragLayer );

                    splash.setAlpha(1.0f);
                    AnimationModel currentModel2 = splash.getCurrentModel();
                    currentModel2.setComplete(true);

                    // This listener swaps in the popped image during the splash and hides the
                    // splash when an animation event arrives.
                    splash.addListener(new GameListenerAdapter() {

                        // Starts at -1, so the first layout pass records the frame without
                        // swapping.
                        int lastFrame = -1;

                        @Override
                        public void onLayout(FrameVisitor animation) {
                            GameImageViewInterpolated ito = (GameImageViewInterpolated) animation;
                            AnimationModel currentModel = ito.getCurrentModel();
                            if (currentModel != null) {
                                int frameId = currentModel.getFirstFrame();
                                if (lastFrame != frameId) {
                                    // after the first splash frame, swap the balloon for its popped image
                                    if (lastFrame == 0) {
                                        // Center is taken before the background change, because
                                        // the new image changes the size.
                                        ScreenUtils.recycleBackground(balloon);
                                        int cx = (int) (balloon.getX() + balloon.getWidth() / 2f);
                                        int cy = (int) (balloon.getY() + balloon.getHeight() / 2f);
                                        ScreenUtils.setBackgroundFitHeight(S(), balloon, balloon.popImage );
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) balloon.getLayoutParams();
                                        // Undoes the balloon's scale. For example, width 240 with
                                        // scale 1.2 becomes 200, and with center x 200 the balloon
                                        // moves to x = 200 - 100 = 100.
                                        layoutParams.width /= balloon.scale;
                                        layoutParams.height /= balloon.scale;
                                        balloon.setLayoutParams(layoutParams);
                                        balloon.setX(cx - layoutParams.width / 2f);
                                        balloon.setY(cy - layoutParams.height / 2f);
                                        balloon.setAlpha(1.0f);
                                    }
                                    lastFrame = frameId;
                                }
                            }
                        }

                        // Hiding is posted to the handler, so it runs after this animation
                        // callback returns.
                        @Override
                        public void onEvent(FrameVisitor animation, final int frameIndex, GameImageViewInterpolated.TransformKind kind) {
                            super.onEvent(animation, frameIndex, kind);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (z() != null) {
                                        splash.setAlpha(0f);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDetach(FrameVisitor animation) {
                        }
                    });
                }
            }
        }

    };

    /**
     * Tap handler for balloons that carry their own sound: shows the pop frame, plays the
     * balloon's sound, bounces the balloon up to 1.28 and then down to 0.80, and hides it.
     */
    TapTouchListener specialBalloonTouchListener = new TapTouchListener() {
        @Override
        public void onTap(View view, float finalx, final float finaly) {
            if (z() != null && view instanceof BalloonFactory.BalloonView) {
                final BalloonFactory.BalloonView balloon = (BalloonFactory.BalloonView)view;
                balloon.pop();
                touchController.setViewTouchable(balloon, false);
                AnimationModel currentModel = balloon.getCurrentModel();
                currentModel.setComplete(false);
                currentModel.setBounce(false);
                // Unlike the plain handler, the balloon stays in place and visible, showing its
                // pop frame.
                balloon.showPopFrame();
                final BalloonFactory.SplashView splash = balloon.getSplashAnimation();

                if (splash != null) {
                    ScreenUtils.centerViewOn(splash, balloon);
                    soundPlayer.play(F(), R.raw.bubble_pop_3);
                    soundPlayer.play(F(), balloon.soundRes);
                    ScreenUtils.addViewBefore(splash, balloon, dragLayer );

                    splash.setAlpha(1.0f);
                    AnimationModel currentModel2 = splash.getCurrentModel();
                    currentModel2.setComplete(true);

                    splash.addListener(new GameListenerAdapter() {

                        @Override
                        public void onLayout(FrameVisitor animation) {
                        }

                        @Override
                        public void onEvent(FrameVisitor animation, final int frameIndex, GameImageViewInterpolated.TransformKind kind) {
                            super.onEvent(animation, frameIndex, kind);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (z() != null) {
                                        splash.setAlpha(0f);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onDetach(FrameVisitor animation) {
                        }
                    });

                    // Each stage takes 230 ms. The second stage starts after popDelay - 230 ms, so
                    // with popDelay 600 it waits 370 ms before shrinking.
                    balloon.animate().scaleX(1.28f).scaleY(1.28f).setDuration(230).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (z() != null) {
                                // The nested animation is started by the ViewPropertyAnimator
                                // itself; the start delay is set before that happens.
                                balloon.animate().scaleX(0.80f).scaleY(0.80f).setDuration(230).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (z() != null) {
                                            balloon.setAlpha(0f);
                                        }
                                    }
                                }).setStartDelay(balloon.popDelay - 230);
                            }
                        }
                    }).start();
                }
            }

        }

    };

    /**
     * Builds one hidden, non-draggable DragItem per small image, sized from pieceSizes, placed at
     * the scaled small positions and given a drag scale. It then reveals the first step;
     * registration order in dragController matches piece order.
     */
    private void createDraggablePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int draggableAlpha = 0;
        draggables = new ArrayList<DragItem>();
        dragLayer.setDragController(dragController);
        Resources res = S();
        PointF[] positions = puzzleConfig.getSmallPositions();
        for (int id : balloonImageIds) {
            FrameLayout draggableView = new GameImageViewInterpolated(F());
            ScreenUtils.setViewBackground( draggableView, ScreenUtils.loadCachedDrawable(res, id));
            // inJustDecodeBounds fills outWidth and outHeight without decoding pixels; those sizes
            // drive the drag scale.
            BitmapFactory.decodeResource(S(), id, options);
            int draggableHeight = ScreenUtils.scaleHeight(options.outHeight );
            int draggableWidth = ScreenUtils.scaleWidth(options.outWidth);
            Point pieceSize = pieceSizes[draggableAlpha];
            int pieceWidth = pieceSize.x;
            int pieceHeight = pieceSize.y;
            int scaledPieceHeight = ScreenUtils.scaleHeight(pieceHeight);
            // Height is scaled to the screen and width follows from it through scaleRatioCeil,
            // keeping the piece's proportions.
            int scaledPieceWidth = ScreenUtils.scaleRatioCeil(scaledPieceHeight, pieceHeight,pieceWidth );
            int marginLeft = (   (  ScreenUtils.scaleWidth(pieceWidth) - scaledPieceWidth  ) /2 ) ;
            PointF pos = positions[draggableAlpha];
            // marginLeft centers the proportional width inside the plainly scaled width;
            // leftOffset then shifts pieces to line up with the frame.
            int x = ScreenUtils.scaleWidthCeil(pos.x) + marginLeft  - leftOffset;
            int y = ScreenUtils.scaleHeightCeil(pos.y);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledPieceWidth, scaledPieceHeight, Gravity.TOP | Gravity.START);
            layoutParams.setMargins(x,  y,0,0) ;
            draggableView.setLayoutParams(layoutParams);
            dragLayer.addView(draggableView);
            draggableView.setAlpha(0.0f);
            DragItem d = new DragItem(draggableView, this, draggableAlpha );
            // Pieces only become draggable when revealNextPiece reaches them.
            d.setDraggable(false);
            // Should only be bigger than view
            float sx = draggableWidth / (float)scaledPieceWidth;
            float sy = draggableHeight / (float)scaledPieceHeight;
            if (!(sx > 1.0f)) {
                sx = 1;
            }
            if (!(sy > 1.0f)) {
                sy = 1;
            }

            // Example: image 300 x 240 over a 200 x 200 piece gives sx 1.5 and sy 1.2; wide
            // screens take the smaller value (1.2), others the larger (1.5).
            float scale;
            if (ScreenUtils.wideScreen) {
                scale = Math.min(sx, sy);
            } else {
                scale = Math.max(sx, sy);
            }
            d.setDragScale(scale, scale);
            dragController.addDragItem(d);
            draggables.add(d);
            ++draggableAlpha;
        }
        // Shows the first reveal group and enables draggable 0.
        revealNextPiece();
    }


    /**
     * Adds the menu button slightly off the top-left corner with an enlarged touch area; tapping
     * it darkens it, clicks and opens the puzzles menu.
     */
    private void addMenuButton() {
        menuButton = new ImageView(F());
        ScreenUtils.setBackgroundScaled(S(), menuButton, puzzleConfig.getBackButtonRes(), 1.20f);
        int scaledHeight = menuButton.getLayoutParams().height;
        int scaledWidth = menuButton.getLayoutParams().width;
        // Offsets proportional to the width pull the button a little past the top-left edge; the y
        // offset also uses the width.
        menuButton.setX(-scaledWidth * 0.04f );
        menuButton.setY(-scaledWidth * 0.045f );
        // A zero color with SRC_ATOP starts the button with no visible tint.
        menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View view) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(F(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });

        // Extra touch area is 15% of each dimension; a 200 x 120 button gives a padding rect of
        // (0, 0, 30, 18).
        menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0,0 , (int)(scaledWidth * 1.15f) - scaledWidth, (int)(scaledHeight * 1.15f) - scaledHeight));
        // Registered with the dispatcher before being added to the layer; showBackButton and
        // setMenuButtonEnabled change its state later.
        touchController.addView(menuButton, true);
        dragLayer.addView(menuButton);
    }


    /**
     * Adds the dark frame at the right edge: its height is scaleHeight(287), its width comes from
     * scaleRatioCeil with 287 and 272, and its left margin is screenWidth minus that width.
     */
    private void addBackgroundFrame() {
        backgroundView = new ImageView(F());
        ScreenUtils.setBackgroundResource(S(),backgroundView,R.drawable.button_background_dark);
        int scaledHeight = ScreenUtils.scaleHeight(287);
        int scaledWidth = ScreenUtils.scaleRatioCeil(scaledHeight, 287, 272) ;
        // Can be negative when the frame is narrower than scaleWidth(287).
        leftOffset = ( scaledWidth  - ScreenUtils.scaleWidth(287)  ) / 2;
        FrameLayout.LayoutParams bg = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.TOP | Gravity.START   );
        bg.setMargins(ScreenUtils.screenWidth - scaledWidth, 0,0,0);
        backgroundView.setLayoutParams(bg);
        dragLayer.addView(backgroundView);
    }

    /**
     * Called from the reward step once the puzzle is done; the frame view is not re-added later.
     */
    private void removeBackgroundFrame() {
        dragLayer.removeView(backgroundView);
        ScreenUtils.recycleBackground(backgroundView);
    }

    /**
     * Places outlines with heights fitted to the screen and x positions corrected by a ratio taken
     * from the first outline. Each outline gets a DropTarget with the same index and a threshold
     * of 18% of screen height, e.g. 194 px on a 1080 px screen.
     */
    private void layoutPiecesPortrait() {
        pieceViews = new ArrayList<View>();
        int alpha = 0;
        int threshold = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources r = S();
        int totalPieces = pieceImageIds.length;
        BitmapFactory.Options options = ScreenUtils.decodeBounds(r, outlineImageIds[0]);
        int height = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
        int width = ScreenUtils.scaleWidth(options.outWidth);
        Point offset = pieceOffsets[0];
        PointF pointF = pieceTouchOffsets[0];
        // Taken from piece 0 before the loop doubles its offsets; despite the name it is a
        // horizontal value, used to build the hmw correction.
        int y = ScreenUtils.scaleWidthCeil(pointF.x * 2 - offset.x / 2.0f );
        float ratio = height / (float)width;
        int heightMinusWidth = height - width;
        // Example: ratio 1.2 and y 100 give hmw = (int)(120 - 100 + 0.5) = 20.
        int hmw =(int)(y * ratio - y + 0.5f);
        for (alpha = 0; alpha < totalPieces; ++alpha) {
            ImageView pieceView = new ImageView(F());
            ScreenUtils.setBackgroundFitHeight(r, pieceView, outlineImageIds[alpha]);
            FrameLayout.LayoutParams drawableLayoutParams = (FrameLayout.LayoutParams) pieceView.getLayoutParams();
            int pieceHeight = drawableLayoutParams.height;
            int pieceWidth = drawableLayoutParams.width;
             offset = pieceOffsets[alpha];
            // Doubling happens in place on the array, so running a layout twice on the same array
            // would double the values again.
            pieceTouchOffsets[alpha].x *= 2;
            pieceTouchOffsets[alpha].y *= 2;
            pieceTouchOffsets[alpha].x -= ((int)( offset.x / 2.0f ));
            pieceTouchOffsets[alpha].y -= ((int)( offset.y / 2.0f ));
            float top = ScreenUtils.scaleHeightCeil(pieceTouchOffsets[alpha].y);
            int left = ScreenUtils.scaleWidthCeil(pieceTouchOffsets[alpha].x);
            if (left > 0) {
                // Only positive x values are corrected. With ratio 1.2, height 600, width 500 and
                // hmw 20, left 300 becomes (int)(360 - 100 - 20 + 0.5) = 240.
                left = (int)(left * ratio - heightMinusWidth - hmw + 0.5f);
            }
            pieceView.setX(left);
            pieceView.setY(top);
            pieceViews.add(pieceView);
            pieceView.setAlpha(0.0f);
            Rect targetRect = new Rect(left, (int)top, left + pieceWidth, (int)top + pieceHeight);
            // The drop rectangle uses the fitted view size at the corrected position, so the
            // placed image in onDrop covers the outline exactly.
            DropTarget drop = new DropTarget(this, alpha , targetRect, threshold );
            dragController.addDropTarget(drop);
        }
        // The scheduling runs 500 ms later, after createDraggablePieces has filled draggables;
        // each piece is dropped on the target with its own index.
        if (autoRevealEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> list = dragController.getDropTargets();
                    int target = autoRevealCount == -1? draggables.size() : autoRevealCount;
                    int delay = 500;
                    for (int i = 0; i < target; ++i) {
                        final DragItem item = draggables.get(i);
                        final int finalI = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(item, list.get(finalI));
                            }
                        },  delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Places each outline by centering a proportionally scaled box on the doubled touch offset,
     * with pieceOffsets giving the box size. Each outline gets a matching DropTarget with the same
     * 18% height threshold.
     */
    private void layoutPiecesLandscape() {
        pieceViews = new ArrayList<View>();
        int alpha = 0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        int threshold = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources r = S();
        int totalPieces = pieceImageIds.length;
        for (alpha = 0; alpha < totalPieces; ++alpha) {
            ImageView pieceView = new ImageView(F());
            ScreenUtils.setViewBackground(pieceView, ScreenUtils.loadCachedDrawable(r, outlineImageIds[alpha])) ;
            Point offset = pieceOffsets[alpha];
            pieceTouchOffsets[alpha].x *= 2;
            pieceTouchOffsets[alpha].y *= 2;
            int pieceHeight = ScreenUtils.scaleHeight(offset.y);
            int pieceWidth = ScreenUtils.scaleRatioCeil(pieceHeight , offset.y,offset.x);
            // Centers vertically: a scaled y of 400 with height 100 gives a top of 350.
            int y = (int) (ScreenUtils.scaleHeightCeil(pieceTouchOffsets[alpha].y) - pieceHeight / 2.0f);
            int offsetRight = ( ScreenUtils.scaleWidth(offset.x) - pieceWidth) / 2  ;
            // offsetRight centers the proportional width inside the plainly scaled width, then
            // half the width is subtracted to center on the point.
            int x = (int) (ScreenUtils.scaleWidthCeil(pieceTouchOffsets[alpha].x) + offsetRight - pieceWidth / 2.0f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pieceWidth, pieceHeight, Gravity.TOP | Gravity.START);
            lp.setMargins(x, y, 0, 0);
            pieceView.setLayoutParams(lp);
            pieceViews.add(pieceView);
            pieceView.setAlpha(0.0f);
            Rect targetRect = new Rect(x, y, x + pieceWidth,y + pieceHeight);
            DropTarget drop = new DropTarget(this, alpha , targetRect, threshold );
            dragController.addDropTarget(drop);
        }
        // Same automatic drop schedule as the portrait layout, with drops 70 ms apart starting 500
        // ms after the outer delay.
        if (autoRevealEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> list = dragController.getDropTargets();
                    int target = autoRevealCount == -1? draggables.size() : autoRevealCount;
                    int delay = 500;
                    for (int i = 0; i < target; ++i) {
                        final DragItem item = draggables.get(i);
                        final int finalI = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(item, list.get(finalI));
                            }
                        },  delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }



    /**
     * Null-safe, because onDestroyView may run before draggables exist; afterwards the list is
     * empty but not null.
     */
    private synchronized void clearDraggables() {
        if (draggables != null) {
            for (DragItem dragItem : draggables) {
                View v = dragItem.getViewReference().get();
                if (v != null) {
                    ScreenUtils.recycleBackground(v);
                }
            }
            draggables.clear();
        }
    }

    /**
     * pieceViews must be set, so a destroy before layout would fail here. Runs both from the
     * reward step and from onDestroyView.
     */
    private synchronized void removePieceViews() {
        for (View view : pieceViews) {
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
        }
    }


    /**
     * Detaches each placed image from the layer and the touch dispatcher. In auto-reveal mode it
     * also unregisters the draggable with the same list position.
     */
    private void removePlacedPieces() {
        int index = 0;
        for (GameImageViewInterpolated view : placedPieceViews) {
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
            touchController.removeView(view);
            if (autoRevealEnabled ) {
                View v = draggables.get(index).getViewReference().get();
                touchController.removeView(v);
            }
            ++index;
        }
    }


    /**
     * Toggles touchability only; the view stays registered.
     */
    private void setMenuButtonEnabled(boolean b) {
        touchController.setViewTouchable(menuButton, b);
    }

    /**
     * Animation callbacks for this fragment are not used; per-view listeners handle stars and
     * splashes.
     */
    @Override
    public void onAttach(FrameVisitor anim) {
    }


    @Override
    public void onRemove(FrameVisitor anim) {
    }

    @Override
    public void onDetach(FrameVisitor anim) {
    }

    @Override
    public void onEvent(FrameVisitor anim, int state, GameImageViewInterpolated.TransformKind transformKind) {
    }


    @Override
    public void onHide(FrameVisitor anim) {

    }

    @Override
    public void onShow(FrameVisitor anim) {

    }

    @Override
    public void onLayout(FrameVisitor floater) {

    }

    @Override
    public void onAttached(PurchaseCallback context) {
    }

    @Override
    public void onDetached(PurchaseCallback context) {

    }

    /**
     * Called by lifecycleLogger when the tracker reports ready; it restarts animations, resumes
     * pooled sounds and resumes the music only if it has been started.
     */
    @Override
    public void onReady() {
        lifecycleManager.handleAction(LifecycleEvent.START, lifecycleLogger);
        soundPool.autoResume();
        if (musicStreamId > 0) {
            soundPlayer.resumePlayer(musicStreamId);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onProgress(double i) {
    }

    /**
     * Sends a full release to the animations, recycles the backgrounds still held and frees the
     * sound pool and loader. soundPool is nulled so a second release is skipped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lifecycleManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, lifecycleLogger);
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if (menuButton != null) {
            ScreenUtils.recycleBackground(menuButton);
        }
        if (placedPieceViews != null) {
            for (View view : placedPieceViews) {
                ScreenUtils.recycleBackground(view);
            }
            placedPieceViews.clear();
        }
        clearDraggables();
        removePieceViews();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (backgroundView != null) {
            ScreenUtils.recycleBackground(backgroundView);
        }
        soundPlayer.shutdown();
    }

    /**
     * Only forwards the focus change to the tracker, which decides when onReady fires.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        lifecycleLogger.transitionTo(hasFocus? AppStateTracker.FocusState.onWindowFocusChangedFocused:  AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }
}
