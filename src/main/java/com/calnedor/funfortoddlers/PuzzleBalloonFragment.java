/*
 * Runs a drag-and-drop picture puzzle that ends in a balloon reward round. onCreateView reads one
 * puzzle session's arrays and builds a background panel, hidden drop outlines and hidden draggable
 * pieces, then reveals one piece and its outline group at a time. Each onDrop places the finished
 * image and either reveals the next piece or, after the last one, posts startRound. startRound
 * swaps the puzzle views for a random set of reward balloons plus four floating balloons with star
 * effects and looping music. A shared counter of remaining balloons shows a back button two
 * seconds after the last one pops or leaves, while AppStateTracker callbacks pause, resume and
 * release animation and sound.
 */
package com.calnedor.funfortoddlers;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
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
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DragItem;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.PoppedListener;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;
import com.calnedor.funfortoddlers.AnimationListener.GameListenerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PuzzleBalloonFragment extends BaseFragment implements
        AppStateTracker.ReadyListener, DropListener, DragListener, ModelListener, AnimationListener {
    /**
     * Large outline images, one per drop target, and index i here matches the DropTarget index i
     * built in addDropTargets.
     */
    private int[] dropImageIds;
    /**
     * Images placed over a target once its piece lands, indexed by target index; its length also
     * sets how many drop targets addDropTargets creates.
     */
    private int[] pieceImageIds;
    /**
     * Per-target offsets; half of each is subtracted from the doubled base position when a
     * target's location is computed.
     */
    private Point[] dropOffsets;
    /**
     * Outline views kept in target-index order, so onDrop and revealNextDrop can look up a
     * target's view by its index.
     */
    private ArrayList<View> dropViews;
    /**
     * Maps a raw resource id to the id that soundPool.load returned for it, so short effects are
     * played from the pool by resource id.
     */
    private SparseIntArray soundIdMap;
    private SoundPool soundPool;
    private int[] dropSoundIds;
    private DragController dragController;
    /**
     * Pieces dropped so far; once it equals totalPieces the puzzle is finished and the reward
     * round starts.
     */
    private int droppedCount;
    private JakeDragLayer dragLayer;
    /**
     * Base positions of the drop targets; addDropTargets doubles and shifts these entries in
     * place, so after it runs they no longer hold the session's values.
     */
    private PointF[] pieceOffsets;
    private List<DragItem> dragBalloons;
    private List<GameImageViewInterpolated> droppedViews;
    /**
     * Horizontal correction set by addBackground and subtracted from every piece's x in
     * addBalloons, which is why addBackground must run first.
     */
    private int layoutOffsetX;
    private ImageView backgroundView;
    private GameImageViewInterpolated backButton;
    /**
     * Reward balloons of the chosen layout, created hidden and untouchable by generateBalloons and
     * only made visible and tappable late in startRound.
     */
    private BalloonView[] balloons;
    private PuzzleLayout puzzleConfig;
    private int[] pieceResIds;
    private ImageView menuButton;
    /**
     * Set as the drag layer's non-drag controller; every tappable view is registered here and its
     * touchable flag is switched to allow or block taps.
     */
    private GlobalTouchController.ViewTouchDispatcher touchController;
    private int totalPieces;
    /**
     * Per-piece reference sizes read from the session's centres; x and y give the width and height
     * a piece is fitted to in addBalloons.
     */
    private Point[] pieceSizes;
    private SoundLoader soundPlayer ;
    /**
     * For each reveal step, the indexes of the outline views to show; it needs at least
     * totalPieces rows because revealNextDrop reads one row per piece.
     */
    private int[][] dropGroups;
    /**
     * Next row of dropGroups and next entry of dragBalloons to reveal, advanced by one on each
     * revealNextDrop call.
     */
    private int nextDropIndex;
    private PurchaseCallback animationManager;
    private AppStateTracker lifecycleTracker;
    /**
     * The four extra balloons placed over the finished picture in startRound; their count also
     * sets how many star effects are made.
     */
    private BalloonView[] floatingBalloons;
    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed step is posted
     * here, and onPause clears it when the fragment is being removed.
     */
    private Handler handler = new Handler();
    /**
     * Balloons still on screen in the reward round, decremented by onBalloonRemoved; it is created
     * in startRound, so it is null before the puzzle is finished.
     */
    private AtomicInteger pendingBalloonCount;
    /**
     * When true, addDropTargets auto-drops pieces into their targets shortly after start, and
     * clearDroppedViews also unregisters the matching piece views.
     */
    private boolean useStaggeredIntro = false;
    /**
     * Number of auto-drops the staggered intro performs; -1 means one for every piece.
     */
    private int maxDropsPerRound = 7 ;
    /**
     * Stream id of the looping reward music; -1 until startRound starts it, and only values above
     * zero are paused or resumed.
     */
    private int soundStreamId =-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
        // The sound loader is started here and shut down in onDestroyView, so every later play
        // call relies on it being alive.
        soundPlayer = new SoundLoader();
        soundPlayer.start();
        // After 520 ms, and only if the fragment is still attached, the player held by
        // MediaPlayerHolder is released.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520L);
        // Lifecycle transitions from onPause, onResume and onWindowFocusChanged go to this
        // tracker, which calls onReady back on this fragment.
        lifecycleTracker = new AppStateTracker(this);
        nextDropIndex = 0;
        // All puzzle arrays come from one session object, and they are read before any view is
        // built because every builder below indexes into them.
        puzzleConfig = PuzzleLevelType.PUZZLE_6.createSession();
        pieceResIds = puzzleConfig.getSmallIds();
        pieceImageIds = puzzleConfig.getMediumIds();
        dropOffsets = puzzleConfig.getMediumPositions();
        dropImageIds = puzzleConfig.getLargeIds();
        pieceOffsets = puzzleConfig.getPositions();
        dropSoundIds = puzzleConfig.getSoundIds();
        // The number of small pieces defines the puzzle length; onDrop compares droppedCount
        // against it to detect the last drop.
        totalPieces = pieceResIds.length;
        droppedCount = 0;
        pieceSizes = puzzleConfig.getCenters();
        dropGroups = puzzleConfig.getGroups();
        // Sound ids are loaded before onDragStart can play the pickup effect from the pool.
        loadSounds();
        setBackgroundImage();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);
        // The animation manager must exist before the builders below and generateBalloons, since
        // those hand views to it or rely on it later.
        animationManager = PurchaseFactory.create(this, getContext());
        // Builder order matters: addBackground sets layoutOffsetX and backgroundView,
        // addDropTargets fills dropViews that addBalloons' first reveal uses, and the drag source
        // bounds below read the background's layout params.
        addBackground();
        addDropTargets();
        addBalloons();
        addMenuButton();
        // balloons can only be picked up inside the background area
        FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
        int leftMargin = backgroundParams.leftMargin;
        int topMargin = backgroundParams.topMargin;
        dragController.setDragSourceBounds(new Rect(leftMargin, topMargin,
                backgroundParams.width + leftMargin, backgroundParams.height + topMargin));
        // Reward balloons are created now but stay hidden and untouchable until startRound
        // activates them.
        generateBalloons();
        return view;
    }

    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * When the fragment is being removed, pending posts are dropped and animations are stopped
     * with a soft release; an ordinary pause only pauses animations and the music stream. Pool
     * effects are auto-paused in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.pause);
        if (isRemoving()){
            // Clipping is turned back on and bounded to the screen so balloons drawn outside the
            // layer do not show during the removal.
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                androidx.core.view.ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            // Removing every callback keeps delayed round steps and the back button from running
            // after the fragment has left.
            handler.removeCallbacksAndMessages(null);
            animationManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, lifecycleTracker);
        }
        else {
            animationManager.handleAction(LifecycleEvent.PAUSE, lifecycleTracker);
            // Only a positive stream id means the reward music was started; the initial -1 skips
            // the call.
            if(soundStreamId>0)
            {
                soundPlayer.pausePlayer(soundStreamId);
            }
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    /**
     * Called by the tracker once it reaches a ready state; restarts animations, resumes pool
     * effects and resumes the reward music if it is playing.
     */
    @Override
    public void onReady() {
        animationManager.handleAction(LifecycleEvent.START, lifecycleTracker);
        soundPool.autoResume();
        if (soundStreamId > 0) {
            soundPlayer.resumePlayer(soundStreamId);
        }
    }

    /**
     * Switches whether taps on the menu button are dispatched through the touch controller.
     */
    private void setMenuButtonEnabled(boolean value) {
        touchController.setViewTouchable(menuButton, value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onShow(FrameVisitor frame) {

    }

    @Override
    public void onHide(FrameVisitor frame) {

    }

    @Override
    public void onDragEnter(DragItem balloon, DropTarget target) {

    }

    @Override
    public void onDragExit(DragItem balloon, DropTarget target) {

    }

    /**
     * Plays the pickup effect and grows the piece's view to the drag scale computed in addBalloons
     * over 200 ms; a piece whose view reference is gone gets neither.
     */
    @Override
    public void onDragStart(DragItem balloon) {
        View target = (View) balloon.getViewReference().get();
        if (target != null) {
            ScreenUtils.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));
            target.animate().scaleX(balloon.getDragScaleX()).scaleY(balloon.getDragScaleY()).setDuration(200L).start();
        }
    }

    @Override
    public void onDragEnd(DragItem balloon) {

    }

    /**
     * Tap handler for balloons that burst in place: the balloon is popped, made untouchable and
     * hidden, and its splash animation is shown over the same spot.
     */
    TapTouchListener balloonPopListener = new TapTouchListener() {
        @Override
        public void onTap(View v, float x, float y) {
            // Taps arriving after the fragment detached, or on views that are not balloons, are
            // ignored.
            if (getActivity() == null || !(v instanceof BalloonView)) {
                return;
            }
            BalloonView balloonView = (BalloonView) v;

            balloonView.pop();
            touchController.setViewTouchable(balloonView, false);
            // balloon and balloonModel are the same model object; clearing complete and bounce on
            // it stops the balloon's own animation.
            final AnimationModel balloon = balloonView.getCurrentModel();
            final AnimationModel balloonModel = balloon;
            balloonModel.setComplete(false);
            balloonModel.setBounce(false);
            // The balloon is hidden by alpha rather than removed, so it stays in the layer and in
            // the touch controller, only no longer touchable.
            balloonView.setAlpha(0.0f);
            // A balloon without a splash animation just disappears silently.
            final SplashView splash = balloonView.getSplashAnimation();
            if (splash != null) {
                ScreenUtils.centerViewOn(splash,balloonView);

                soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                // The splash is inserted next to the balloon in the drag layer and centred on it
                // first, so it appears exactly where the balloon was.
                ScreenUtils.addViewBefore(splash, balloonView, dragLayer);
                splash.setAlpha(1f);
                splash.getCurrentModel().setComplete(true);
                // When the splash's animation reports an event, hiding it is posted to the handler
                // so the alpha change happens on the handler's thread and only while attached.
                splash.addListener(new GameListenerAdapter() {
                    @Override
                    public void onLayout(FrameVisitor frame) {

                    }

                    @Override
                    public void onEvent(FrameVisitor frame, int pointer, GameImageViewInterpolated.TransformKind transformKind) {
                        super.onEvent(frame, pointer, transformKind);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    splash.setAlpha(0f);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDetach(FrameVisitor frame) {

                    }
                });
            }
        }
    };
    /**
     * Tap handler for balloons that fall instead of bursting: the balloon is made untouchable,
     * starts falling, plays its reward sound and shows the same splash effect as the pop handler.
     */
    TapTouchListener balloonTapListener = new TapTouchListener() {

        @Override
        public void onTap(View v, float x, float y) {
            if (getActivity() == null || !(v instanceof BalloonView)) {
                return;
            }
            BalloonView balloonView = (BalloonView) v;
            // Disabling touch first prevents a second tap from restarting the fall or playing the
            // sounds again.
            touchController.setViewTouchable(balloonView, false);
            balloonView.startFalling();
            // The pink penguin type resizes its background to the width of its first animation
            // frame before falling.
            if (balloonView.balloonType == BalloonType.BALLOON_PENGUIN_PINK){
                ScreenUtils.applyBackgroundWidth(getResources(), balloonView,  balloonView.getCurrentModel().getFrameIds()[0]);
            }
            // The reward sound depends on the balloon type; see playRewardSound for which types
            // have one.
            playRewardSound(balloonView.balloonType);
            final SplashView splash = balloonView.getSplashAnimation();
            if (splash != null) {
                ScreenUtils.centerViewOn(splash,balloonView);

                soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                ScreenUtils.addViewBefore(splash, balloonView, dragLayer);
                splash.setAlpha(1f);
                splash.getCurrentModel().setComplete(true);
                splash.addListener(new GameListenerAdapter() {
                    @Override
                    public void onLayout(FrameVisitor frame) {

                    }

                    @Override
                    public void onEvent(FrameVisitor frame, int pointer, GameImageViewInterpolated.TransformKind transformKind) {
                        super.onEvent(frame, pointer, transformKind);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    splash.setAlpha(0f);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDetach(FrameVisitor frame) {

                    }
                });
            }
        }
    };

    /**
     * Handles a piece landing on its target: the piece is locked, the outline is hidden and
     * replaced with the finished image at the target's bounds, and the next step is chosen.
     * Example with three pieces: the first is revealed at start, drops one and two reveal pieces
     * two and three, and the third drop posts startRound.
     */
    @Override
    public void onDrop(DragItem balloon, DropTarget target) {
        // Locking the piece prevents it from being dragged out of a target it already filled.
        balloon.setDraggable(false);
        droppedCount += 1;
        final int soundId = dropSoundIds[target.index];
        final View dropTarget = dropViews.get(target.index);
        // The outline is only made transparent; it stays in the layer until removeDropTargets runs
        // in startRound.
        dropTarget.setAlpha(0f);
        Log.d("penguinBallloon", "onDrop: index "+target.index);
        // The finished image is sized and positioned from the target's bounds rectangle, the same
        // one built in addDropTargets.
        final GameImageViewInterpolated dropImage = new GameImageViewInterpolated(getContext());
        ScreenUtils.setViewBackground(dropImage,ScreenUtils.loadCachedDrawable( getResources(),  pieceImageIds[target.index]));
        LayoutParams params = new LayoutParams(target.bounds.width(), target.bounds.height(),  Gravity.START | Gravity.TOP);
        dropImage.setX(target.bounds.left);
        dropImage.setY(target.bounds.top);
        dropImage.setLayoutParams(params);
        // Inserting it right after the outline keeps the finished image above its outline but in
        // the same z-order region.
        ScreenUtils.addViewAfter(dropImage, dropTarget, dragLayer);
        // The list is created lazily on the first drop, so droppedViews stays null if nothing was
        // ever dropped; onDestroyView checks for that.
        if (droppedViews == null) {
            droppedViews = new ArrayList<GameImageViewInterpolated>();
        }
        droppedViews.add(dropImage);
        // Registered before the menu button so the menu keeps priority for taps that overlap both.
        touchController.addViewBefore(dropImage, menuButton , true );
        // A target whose sound id is zero or negative gets no sound and no tap listener; otherwise
        // the sound plays now and again on every tap of the finished image.
        if (soundId > 0) {
            soundPlayer.play(getContext(), soundId);
            dropImage.setOnTouchListener(new TapTouchListener() {

                @Override
                public void onTap(View v, float x, float y) {
                    if (getActivity() != null) {
                        soundPlayer.play(getContext(), soundId);
                    }
                }
            });
        }
        // Posting startRound instead of calling it lets this drop callback return first, and the
        // attached check inside skips it if the fragment left meanwhile.
        if (droppedCount == totalPieces) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null){
                        startRound();
                    }
                }
            });

        } else {
            // Every drop except the last reveals the next piece, so revealNextDrop runs once per
            // piece in total, counting the call from addBalloons.
            revealNextDrop();
        }
    }

    /**
     * Called once for each reward or floating balloon that pops or leaves the screen; when the
     * counter reaches zero the back button is added two seconds later.
     */
    private synchronized void onBalloonRemoved() {
        Log.d("penguinBallloon", "balloonRemoved: ");
        // The counter starts at balloons.length plus floatingBalloons.length, so with layout A's
        // 14 balloons and the 4 floating ones, 18 calls reach zero.
        final int remaining = pendingBalloonCount.decrementAndGet();
        // Only the exact transition to zero schedules the button, so further calls with negative
        // counts add nothing.
        if (remaining == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        addBackButton();
                    }
                }
            }, 2000L);

        }
    }

    /**
     * Starts the reward round in timed steps: floating balloons, stars and music at once,
     * resources for the reward balloons at 150 ms, removal of the puzzle views at 300 ms, and
     * activation of all balloons about 850 ms after the call.
     */
    private void startRound() {
        // setupFloatingBalloons reads dropped views 1, 2, 4 and 5, so it must run before
        // clearDroppedViews removes them and requires at least six dropped pieces.
        setupFloatingBalloons();
        addMagicStars(floatingBalloons.length);
        // The counter must cover every balloon that registered balloonPoppedListener, which is
        // each reward balloon and each floating one.
        pendingBalloonCount = new AtomicInteger(balloons.length + floatingBalloons.length);

        // The stream id is kept so onPause and onReady can pause and resume this looping track.
        soundStreamId = soundPlayer.playLoopingWithVolume(getContext(), R.raw.a038831464_caribbean_kids_party, .48f);
        soundPlayer.play(getContext() ,R.raw.magic_wand);

        // The 300 ms step removes outlines, finished images and the background after the floating
        // balloons have been placed over them, then re-enables the menu button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null){

                    removeDropTargets();
                    clearDroppedViews();
                    removeBalloonViews();
                    removeBackground();
                    setMenuButtonEnabled(true);

                }
            }
        },300L);

        // This step fires at 150 ms, before the removal step, so the reward balloons' frames and
        // splashes are loaded and handed to the animation manager while the puzzle is still
        // visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null) {
                    // now that the frames are ready set bounce to true
                    for (BalloonView balloonView : balloons) {
                        balloonView.loadResources();
                        balloonView.getSplashAnimation().loadResources();
                        animationManager.onEnd(balloonView);
                        animationManager.onEnd(balloonView.getSplashAnimation());
                    }
                    // The balloons are shown only 700 ms after their frames were loaded, giving
                    // the animation manager time before bounce and visibility are turned on.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                for (BalloonView balloonView : balloons) {
                                    final AnimationModel balloonModel = balloonView.getCurrentModel();

                                    balloonModel.setBounce(true);
                                    balloonModel.setComplete(true);
                                    touchController.setViewTouchable(balloonView, true);
                                    balloonView.setAlpha(1f);
                                }
                                // Floating balloons were added to the layer already visible, so
                                // here they only start bouncing and are registered for taps for
                                // the first time.
                                for (BalloonView floatingBalloon : floatingBalloons) {

                                    AnimationModel balloonModel = floatingBalloon.getCurrentModel();

                                    balloonModel.setBounce(true);
                                    balloonModel.setComplete(true);
                                    touchController.addView(floatingBalloon,true);
                                }
                            }
                        }
                    }, 700L);

                }
            }
        }, 150L);
    }
    @Override
    public void onLayout(FrameVisitor frame) {

    }

    @Override
    public void onAttached(PurchaseCallback listener) {

    }

    @Override
    public void onDetached(PurchaseCallback listener) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onEvent(FrameVisitor frame, int pointer, GameImageViewInterpolated.TransformKind transformKind) {

    }

    @Override
    public void onRemove(FrameVisitor frame) {

    }

    @Override
    public void onAttach(FrameVisitor frame) {

    }

    @Override
    public void onDetach(FrameVisitor frame) {

    }

    /**
     * Focus gain and loss are forwarded to the tracker, which combines them with pause and resume
     * to decide when onReady fires.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            lifecycleTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
        }
        else
        {
            lifecycleTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    /**
     * Picks the reward balloon layout: the first reward ever shown always uses layout A and clears
     * the stored flag, later rewards pick one of four layouts at random.
     */
    private void generateBalloons() {
        if (AppPrefs.isFirstReward(getContext())) {
            balloons = createBalloonLayoutA();
            AppPrefs.clearFirstReward(getContext());
        } else {
            // Cases 0 to 3 select layouts A to D; any other value falls back to layout A through
            // the default case.
            int rand = ScreenUtils.randomInt(4);
            Log.d("penguinBallloon", "generateBubbles: rand " + rand);
            switch (rand) {
                case 0: {
                    balloons = createBalloonLayoutA();
                    break;
                }
                case 1: {
                    balloons = createBalloonLayoutB();
                    break;
                }
                case 2: {
                    balloons = createBalloonLayoutC();
                    break;
                }
                case 3: {
                    balloons = createBalloonLayoutD();
                    break;
                }
                default: {
                    balloons = createBalloonLayoutA();
                }
            }
        }

    }

    /**
     * Does nothing when no parent activity is available, so taps after detach are harmless.
     */
    private void openPuzzlesMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }

    /**
     * Adds the panel the puzzle sits on, aligned to the top right, and derives layoutOffsetX from
     * it.
     */
    private void addBackground() {
        backgroundView = new ImageView(getContext());

        ScreenUtils.setBackgroundResource(getResources() ,backgroundView,R.drawable.button_background_dark);

        // The height is scaled from 287 design units and the width follows from it in the 287 to
        // 272 proportion via scaleRatioCeil, so the panel keeps its shape on any screen.
        int backgroundHeight = ScreenUtils.scaleHeight(287);
        int backgroundWidth = ScreenUtils.scaleRatioCeil(backgroundHeight, 287f, 272f);
        // Half the difference between the panel's proportional width and a plain width-scaled 287;
        // for a 300-pixel panel and a 280-pixel scaled width this is 10, which addBalloons
        // subtracts from each piece's x.
        layoutOffsetX = (backgroundWidth - ScreenUtils.scaleWidth(287)) / 2;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(backgroundWidth, backgroundHeight, Gravity.START | Gravity.TOP);
        // A left margin of screen width minus panel width pushes the panel flush against the right
        // edge.
        layoutParams.setMargins(ScreenUtils.screenWidth - backgroundWidth, 0, 0, 0);
        backgroundView.setLayoutParams(layoutParams);
        dragLayer.addView(backgroundView);
    }

    /**
     * Creates one hidden outline view and one DropTarget per entry of pieceImageIds, converting
     * each base position into screen coordinates with an aspect correction.
     */
    private void addDropTargets() {
        dropViews = new ArrayList<View>();

        // Targets accept drops within a tolerance of 18% of the screen height, for example 216
        // pixels on a 1200-pixel-high screen.
        int roughTolerance = (int) (ScreenUtils.screenHeight * .18f);
        Resources dropResources = getResources();
        int nDragTargets = pieceImageIds.length;
        // Only the bounds of the first large image are decoded, and its proportions are used to
        // correct the x position of every target.
        final android.graphics.BitmapFactory.Options options = ScreenUtils.decodeBounds(dropResources, dropImageIds[0]);

        int measuredHeight = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
        int measuredWidth = ScreenUtils.scaleWidth(options.outWidth);

        final int dropTargetOffsetX2 = ScreenUtils.scaleWidthCeil((2f * pieceOffsets[0].x - dropOffsets[0].x / 2f));

        // widthRatio is height over width of the first outline and diff their difference; both
        // feed the x correction in the loop.
        final float widthRatio = measuredHeight / (float) measuredWidth;
        final int diff = measuredHeight - measuredWidth;
        // Computed from the first entries before the loop rewrites them; it equals the first
        // offset times widthRatio minus one, rounded, so an offset of 100 with a ratio of 1.2
        // gives 20.
        final int dVariance = (int) (dropTargetOffsetX2 * widthRatio - dropTargetOffsetX2 + 0.5f);


        // Each target reuses index i for the outline image, the base position, the drop offset and
        // the DropTarget index that onDrop reads.
        for (int i = 0; i < nDragTargets; i++) {
            ImageView view = new ImageView(getContext());
            ScreenUtils.setBackgroundFitHeight(dropResources, view, dropImageIds[i]);
            final LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            int viewHeight = layoutParams.height;
            int viewWidth = layoutParams.width;
            Point p = dropOffsets[i];
            PointF pieceLocation = pieceOffsets[i];
            // The base position is doubled and then shifted by half the drop offset truncated to
            // an int, so x 100 with an offset of 50 becomes 200 minus 25, or 175.
            pieceLocation.x = 2f * pieceLocation.x;
            pieceLocation.y = 2f * pieceLocation.y;
            pieceLocation.x -= (int) (p.x / 2f);
            pieceLocation.y -= (int) (p.y / 2f);

            float targetY = ScreenUtils.scaleHeightCeil(pieceLocation.y);
            int targetX = ScreenUtils.scaleWidthCeil(pieceLocation.x);
            // Only positive x values are corrected; for x 400, widthRatio 1.2, diff 30 and
            // dVariance 20 the result is 480 minus 30 minus 20, rounded by the added 0.5 to 430.
            if (targetX > 0) {
                targetX = (int) (((float) targetX) * widthRatio - diff - dVariance + 0.5f);
            }
            view.setX(targetX);
            view.setY(targetY);
            dropViews.add(view);
            view.setAlpha(0f);
            // The hit rectangle uses the outline view's own laid-out size, so a target covers
            // exactly the outline's area plus the tolerance.
            Rect r = new Rect(targetX, (int) targetY, targetX + viewWidth, (int) targetY + viewHeight);
            DropTarget target = new DropTarget(this, i, r, roughTolerance);
            dragController.addDropTarget(target);
        }
        // With the staggered intro on, the pieces are auto-dropped through onDrop 500 ms after
        // setup; dragBalloons is filled by then because addBalloons runs later in the same
        // onCreateView.
        if(useStaggeredIntro) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> targets = dragController.getDropTargets();

                    // A limit of -1 drops every piece; otherwise the first maxDropsPerRound pieces
                    // go into the targets with the same index.
                    int nShow = maxDropsPerRound == -1 ? dragBalloons.size() : maxDropsPerRound;
                    long time = 500L;
                    // Drops are spaced 70 ms apart starting at 500 ms, so seven drops land at 500,
                    // 570 and so on up to 920 ms after the outer delay.
                    for (int i = 0; i < nShow; i++) {
                        final DragItem dragBalloon = dragBalloons.get(i);
                        final int targetIndex = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(dragBalloon, targets.get(targetIndex));
                            }
                        }, time);
                        time += 70L;
                    }
                }
            }, 500);
        }

    }

    /**
     * Builds one hidden, non-draggable piece per small image, fits it to its reference size and
     * computes how much it grows while dragged; the first piece is revealed at the end.
     */
    private void addBalloons() {
        Options opts = new Options();
        // Decoding with only bounds requested fills outWidth and outHeight with the image's
        // natural size without loading pixels.
        opts.inJustDecodeBounds = true;
        dragBalloons = new ArrayList<DragItem>();
        dragLayer.setDragController(dragController);
        Resources balloonRes = getResources();
        int index = 0;
        PointF[] positions = puzzleConfig.getSmallPositions();
        int x;

        // index tracks the position in pieceResIds and must stay in step with pieceSizes,
        // positions and the DragItem index.
        for (int balloonId : pieceResIds) {
            FrameLayout balloonView = new GameImageViewInterpolated(getContext());
            ScreenUtils.setViewBackground(balloonView, ScreenUtils.loadCachedDrawable(balloonRes, balloonId));
            BitmapFactory.decodeResource(getResources(), balloonId, opts);
            int bHeight = ScreenUtils.scaleHeight(opts.outHeight);
            int bWidth = ScreenUtils.scaleWidth(opts.outWidth);
            Point size = pieceSizes[index];
            int positionWidth = size.x;
            int positionHeight = ScreenUtils.scaleHeight(size.y);
            int measuredHeight = positionHeight;
            // The width is derived from the scaled height and the reference size's own
            // proportions, so the piece keeps the shape of its reference box.
            int measuredWidth = ScreenUtils.scaleRatioCeil((float) positionHeight, size.y, positionWidth);

            int compWidth = ScreenUtils.scaleWidth(positionWidth);
            PointF point = positions[index];
            // The piece is centred inside a column of compWidth and shifted by layoutOffsetX; a
            // 120-pixel column and a 100-pixel piece add 10 pixels.
            x = ScreenUtils.scaleWidthCeil(point.x) + ((compWidth - measuredWidth) / 2) - layoutOffsetX;
            int y = ScreenUtils.scaleHeightCeil(point.y);

            LayoutParams layout = new LayoutParams(measuredWidth, measuredHeight, Gravity.START | Gravity.TOP);
            layout.setMargins(x, y, 0, 0);
            balloonView.setLayoutParams(layout);
            dragLayer.addView(balloonView);
            balloonView.setAlpha(0f);
            // Every piece starts invisible and locked; revealNextDrop unlocks them one at a time.
            DragItem dragBalloon = new DragItem(balloonView, this, index);
            dragBalloon.setDraggable(false);
            // The drag scale is the natural scaled size over the laid-out size, so a piece shown
            // smaller than its image grows back while dragged.
            float widthRatio = (float) bWidth / measuredWidth;
            float heightRatio = (float) bHeight / measuredHeight;
            // Ratios not above 1, including NaN from a zero size, become 1 so a piece never
            // shrinks when picked up.
            if (!(widthRatio > 1)) {
                widthRatio = 1f;
            }
            if (!(heightRatio > 1)) {
                heightRatio = 1f;
            }
            float scale;
            // if horizontal fit in width
            if (ScreenUtils.wideScreen) {
                scale = Math.min(heightRatio, widthRatio);
            } else {
                // if vertical fit in height
                scale = Math.max(heightRatio, widthRatio);
            }
            dragBalloon.setDragScale(scale, scale);
            dragController.addDragItem(dragBalloon);
            dragBalloons.add(dragBalloon);
            index += 1;
        }
        // Reveals step zero; later steps are revealed by onDrop.
        revealNextDrop();
    }

    /**
     * Shows the outline group for the current step and its matching piece, then advances the step;
     * it must not be called more than totalPieces times since it indexes dropGroups and
     * dragBalloons directly.
     */
    private void revealNextDrop() {
        // Each outline in the group is moved just before the menu button in the layer and made
        // visible.
        for (int index : dropGroups[nextDropIndex]) {
            ScreenUtils.addViewBefore(dropViews.get(index), menuButton, dragLayer);
            dropViews.get(index).setAlpha(1f);
        }
        DragItem dragBalloon = dragBalloons.get(nextDropIndex);
        View balloon = (View) dragBalloon.getViewReference().get();
        // A piece whose view reference is gone stays hidden and locked, but the step index still
        // advances.
        if (balloon != null) {
            balloon.setAlpha(1f);
            balloon.bringToFront();
            dragLayer.invalidate();
            dragBalloon.setDraggable(true);
        }
        // Advancing after the reveal keeps nextDropIndex pointing at the step onDrop will reveal
        // next.
        nextDropIndex += 1;
    }

    /**
     * Adds the top-left menu button, scaled up by 1.2, with a darken-on-tap effect and an enlarged
     * touch area, and registers it for taps.
     */
    private void addMenuButton() {
        menuButton = new ImageView(this.getContext());

        ScreenUtils.setBackgroundScaled(getResources(), menuButton, puzzleConfig.getBackButtonRes(), 1.2f);

        int measuredHeight = menuButton.getLayoutParams().height;
        int measuredWidth = menuButton.getLayoutParams().width;

        // Negative offsets of 4% and 4.5% of the width push the button slightly past the top-left
        // corner.
        menuButton.setX(-measuredWidth * .04f);
        menuButton.setY(-measuredWidth * .045f);
        // A colour filter of 0 is transparent, leaving the image untinted until it is tapped.
        menuButton.getBackground().setColorFilter(0, Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                // On tap, a translucent black filter darkens the image, a click plays and the
                // puzzles menu opens.
                menuButton.getBackground().setColorFilter(0x99000000, Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        // The padding tag stores an extra 15% of width and height for the touch area, truncated by
        // the int casts, so a 200-pixel width gains about 30 pixels.
        menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (measuredWidth * 1.15f) - measuredWidth, (int) (measuredHeight * 1.15f) - measuredHeight));
        touchController.addView(menuButton, true);
        dragLayer.addView(menuButton);
    }
    /**
     * Adds the animated back button after every reward balloon is gone, fading it in over a second
     * while the menu button fades out over 200 ms.
     */
    private void addBackButton(){

        backButton = new GameImageViewInterpolated(this.getContext());

        AnimationModel  backButtonAnimation = new AnimationModel();

        // The two frames alternate in order 0, 1, each held for 12 ticks, and the model is marked
        // ready and complete so it can animate at once.
        backButtonAnimation.setFrameIds(R.drawable.back_button_big_nooutline_pink0,
                R.drawable.back_button_big_nooutline_pink1);
        backButtonAnimation.setFrameOrder(0,1);
        backButtonAnimation.setReady(true);
        backButtonAnimation.setComplete(true);
        backButtonAnimation.setFrameTicks(12);
        backButton.setModels(backButtonAnimation);
        backButton.loadResources();
        ScreenUtils.setBackgroundFitHeight(getResources(), backButton, backButtonAnimation.getFrameIds()[0]);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        params.gravity = Gravity.CENTER;
        // Margins are scaled twice, once for screen size and once by the text scale, giving a
        // small left and down shift from the centre.
        params.leftMargin = (int) -ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16f));
        params.topMargin = (int)  ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8f));
        backButton.setLayoutParams(params);
        backButton.setAlpha(0f);
        backButton.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                backButton.getBackground().setColorFilter(0x99000000,Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });

        dragLayer.addView(backButton);

        // Only the menu button's alpha changes; it stays registered with the touch controller.
        menuButton.animate().alpha(0f).setDuration(200L);
        backButton.animate().alpha(1f).setDuration(1000L);
        touchController.addView(backButton,true);
        // Handing the button to the animation manager lets its two-frame animation run.
        animationManager.onEnd(backButton);

    }
    /**
     * Sets the session's background image on the drag layer itself.
     */
    private void setBackgroundImage() {
        ScreenUtils.setBackgroundResource(getResources() ,dragLayer, puzzleConfig.getBackgroundRes());
    }


    /**
     * Fully releases animations, recycles every background still known to the fragment, releases
     * the sound pool and shuts the sound loader down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The full release here follows the soft release that onPause performs when the fragment
        // is removed.
        animationManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, lifecycleTracker);

        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if(menuButton != null){
            ScreenUtils.recycleBackground(menuButton);
        }

        if (droppedViews != null) {
            for(View dropped:droppedViews){
                ScreenUtils.recycleBackground(dropped);
            }
            droppedViews.clear();
        }
        // Both removal helpers tolerate earlier runs: dragBalloons is already empty after
        // startRound, and removing views that were already removed does nothing.
        removeBalloonViews();
        removeDropTargets();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (backgroundView != null) {
            ScreenUtils.recycleBackground(backgroundView);
        }
        // The loader is shut down last, after every view that could trigger a sound has been
        // released.
        soundPlayer.shutdown();

    }

    /**
     * Removes every finished image from the layer and touch controller and recycles it; it assumes
     * at least one drop happened, since droppedViews is created on the first drop.
     */
    private void clearDroppedViews() {
        for (int i = 0,len = droppedViews.size(); i < len; i++) {
            GameImageViewInterpolated view = droppedViews.get(i);
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
            touchController.removeView(view);

            // With the staggered intro, the piece view at the same index is also unregistered from
            // the touch controller.
            if(useStaggeredIntro) {
                touchController.removeView((View) dragBalloons.get(i).getViewReference().get());
            }
        }
    }

    /**
     * Recycles each piece's background and empties dragBalloons; the views themselves are not
     * removed from the layer here.
     */
    private synchronized void removeBalloonViews() {
        if (dragBalloons != null) {
            for (DragItem balloon : dragBalloons) {
                View v = (View) balloon.getViewReference().get();
                if (v != null) {
                    ScreenUtils.recycleBackground(v);
                }
            }
            // Clearing the list makes a later call, such as the one in onDestroyView, a no-op.
            dragBalloons.clear();
        }
    }

    /**
     * The background is detached first and then recycled, so the layer never draws a recycled
     * image.
     */
    private void removeBackground() {
        dragLayer.removeView(backgroundView);
        ScreenUtils.recycleBackground(backgroundView);

    }

    /**
     * Creates the four floating balloons over the finished picture, attaches the same tap and
     * removal handling as the reward balloons, starts their animations and hides the finished
     * images.
     */
    private void setupFloatingBalloons() {
        BalloonView balloon1 = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 1.0f, 25, 7.0f, 1.4f, new PointF());
        BalloonView balloon2 = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 27, 9.0f, 1.3f, new PointF());
        BalloonView balloon3 = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MONSTER_GREEN, 1.0f, 17, 7.0f, 1.3f, new PointF());
        BalloonView balloon4 = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 27, 5.0f, 1.3f, new PointF());
        // The balloons without ropes burst in place, while the monster and penguin balloons fall
        // when tapped.
        balloon2.setOnTouchListener(balloonPopListener);
        balloon3.setOnTouchListener(balloonTapListener);
        balloon1.setOnTouchListener(balloonTapListener);
        balloon4.setOnTouchListener(balloonPopListener);

        // Each floating balloon reports its removal, which the counter built in startRound
        // includes.
        balloon4.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        balloon2.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        balloon3.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        balloon1.setPoppedOrOutOfScreenListener(balloonPoppedListener);

        // Balloons are positioned at dropped images 4, 2, 5 and 1, the last two pulled up and left
        // by fixed factors.
        GameImageViewInterpolated dropTarget = droppedViews.get(4);
        balloon2.setY(dropTarget.getY());
        balloon2.setX(dropTarget.getX());
        dropTarget = droppedViews.get(2);
        balloon4.setY(dropTarget.getY());
        balloon4.setX(dropTarget.getX());
        dropTarget = droppedViews.get(5);
        balloon3.setY(dropTarget.getY() * 0.91f);
        balloon3.setX(dropTarget.getX() * 0.915f);
        dropTarget = droppedViews.get(1);
        balloon1.setY(dropTarget.getY() * 0.78f);
        balloon1.setX(dropTarget.getX() * 0.87f);
        floatingBalloons = new BalloonView[]{balloon1, balloon2, balloon3, balloon4};
        for (BalloonView bubble : floatingBalloons) {
            // The int compound assignment truncates, so a 200-pixel width becomes 197.
            bubble.getLayoutParams().width *= 0.985f;
            bubble.getLayoutParams().height *= 0.985f;
            bubble.setLayoutParams(bubble.getLayoutParams());
            bubble.getCurrentModel().setBounce(false);
            bubble.loadResources();
            bubble.getCurrentModel().setComplete(false);
            GameImageViewInterpolated i = bubble.getSplashAnimation();
            i.loadResources();
            dragLayer.addView(bubble);
            animationManager.onEnd(i);
            animationManager.onEnd(bubble);

        }

        // The finished images are hidden here, before clearDroppedViews removes them in the 300 ms
        // step of startRound.
        for (int i = 0, len = droppedViews.size(); i < len; i++) {
            droppedViews.get(i).setAlpha(0f);
        }
    }

    /**
     * Adds one star animation as a child of each of the first count floating balloons; count must
     * not exceed floatingBalloons.length.
     */
    private void addMagicStars(int count) {
        for (int i = 0; i < count; i++) {
            final GameImageViewInterpolated stars = new GameImageViewInterpolated(getContext());

            ScreenUtils.applyBackgroundWidth(getResources(), stars, R.drawable.magicstars_1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stars.getLayoutParams();
            params.gravity = Gravity.CENTER;
            stars.setLayoutParams(params);
            AnimationModel starsAnimation = new AnimationModel(0, true);
            // The fourth star image is listed twice, so it is shown for two frame slots in the
            // sequence.
            starsAnimation.setFrameIds(R.drawable.magicstars_1,
                    R.drawable.magicstars_2,
                    R.drawable.magicstars_3,
                    R.drawable.magicstars_4,
                    R.drawable.magicstars_4);
            starsAnimation.setComplete(true);
            starsAnimation.setFrameOrder(AnimationModel.buildIdentityOrder(starsAnimation.getFrameIds()));
            // Each of the frames is held for 9 ticks.
            starsAnimation.setFrameTicks(9);
            // When the animation reports an event, hiding the stars is posted to the handler and
            // skipped after detach.
            stars.addListener(new GameListenerAdapter() {
                @Override
                public void onLayout(FrameVisitor frame) {

                }

                @Override
                public void onEvent(FrameVisitor frame, int pointer, GameImageViewInterpolated.TransformKind transformKind) {
                    super.onEvent(frame, pointer, transformKind);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                stars.setAlpha(0f);
                            }
                        }
                    });
                }

                @Override
                public void onDetach(FrameVisitor frame) {

                }
            });
            stars.setModels(starsAnimation);
            stars.loadResourcesFrom(getContext());
            animationManager.onEnd(stars);
            // Turning off clipping on the balloon lets the centred stars draw beyond the balloon's
            // own bounds.
            floatingBalloons[i].setClipChildren(false);
            floatingBalloons[i].addView(stars);
        }

    }

    /**
     * Forwards every pop or off-screen exit of a reward or floating balloon to onBalloonRemoved.
     */
    PoppedListener balloonPoppedListener = new PoppedListener() {
        @Override
        public void onPopped(BalloonView balloonView) {
            PuzzleBalloonFragment.this.onBalloonRemoved();
        }
    };
    /**
     * Loads the click and pickup effects into a new sound pool and records each pool id under its
     * resource id.
     */
    private void loadSounds() {
        final int[] soundRes = {

                R.raw.buttonclick,
                R.raw.pickup_1

        };
        // The set removes duplicate resource ids so each sound is loaded only once.
        Set<Integer> soundResources = new HashSet<Integer>();
        for (int i = 0; i < soundRes.length; i++) {
            soundResources.add(soundRes[i]);
        }
        soundIdMap = new SparseIntArray();
        // The pool is created with an argument of 6 and is released in onDestroyView.
        soundPool = ScreenUtils.createSoundPool(6);

        for (int soundId : soundResources) {
            soundIdMap.put(soundId, soundPool.load(getContext(), soundId, 1));
        }
    }
    /**
     * Plays the reward sound for a falling balloon type, each 200 ms delayed at full volume; types
     * without a branch play nothing.
     */
    private void playRewardSound(BalloonType type){
        if (type == BalloonType.BALLOON_MONSTER_GREEN) {
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_falling_fear_moan_real, 200,null,1.0f);
        }
        if (type == BalloonType.BALLOON_CAKE_LIGHT_BLUE) {
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_fear_male_voices_1,200,null,1.0f);
            // For the cake type the method returns here, so the later check for the same type is
            // not reached.
            return;
        }
        if (type == BalloonType.BALLOON_PENGUIN_PINK) {
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_happy_hero_0, 200,null,1.0f);
        }
        if (type == BalloonType.BALLOON_MUSHROOM_RED) {
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_chipmunk_laughing_at_2, 200,null,1.0f);
        }
        if (type == BalloonType.BALLOON_CROCODILE_PINK) {

            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_joke_funny_laughter_real, 200,null,1.0f);
        }
        if (type == BalloonType.BALLOON_CAKE_LIGHT_BLUE) {
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.rewardfall_fear_male_voices_1, 200,null,1.0f);
        }
        if (type == BalloonType.BALLOON_SMALL_MONSTER_ORANGE) {
            soundPlayer.playDelayedWithVolume(getContext(), R.raw.rewardfall_happy_hero_3_real ,200,null,1.0f);
        }
        // The robot type also plays an immediate clip at half volume before its delayed one.
        if (type == BalloonType.BALLOON_ROBOT_STRIPES) {
                soundPlayer.playWithVolume(getContext(),R.raw.a036327199_computer_short,.5f);
            soundPlayer.playDelayedWithVolume(getContext(),R.raw.juppi_audio, 200,null,1.0f);

        }


    }

    /**
     * Builds layout A with 14 reward balloons; positions are in design units, scaled to the screen
     * here and again in setupBalloon.
     */
    private BalloonView[] createBalloonLayoutA() {
        BalloonView[] balloons = new BalloonView[14];
        BalloonView balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.1f, 25, 7.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(1000.0f)));
        setupBalloon(balloon);
        balloons[0] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 27, 9.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(610.0f), ScreenUtils.scaleHeightCeil(900.0f)));
        setupBalloon(balloon);
        balloons[1] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CAKE_LIGHT_BLUE, 1.1f, 17, 6.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1020.0f)));
        setupBalloon(balloon);
        balloons[2] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CROCODILE_PINK, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(230.0f), ScreenUtils.scaleHeightCeil(1490.0f)));
        setupBalloon(balloon);
        balloons[3] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_SMALL_MONSTER_ORANGE, 1.0f, 10, 4.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(1400.0f)));
        setupBalloon(balloon);
        balloons[4] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(2030.0f)));
        setupBalloon(balloon);
        balloons[5] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_ROBOT_STRIPES, 1.0f, 12, 5.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(600.0f), ScreenUtils.scaleHeightCeil(1960.0f)));
        setupBalloon(balloon);
        balloons[6] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 19, 8.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1844.0f)));
        setupBalloon(balloon);
        balloons[7] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 12, 4.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(166.0f), ScreenUtils.scaleHeightCeil(2340.0f)));
        setupBalloon(balloon);
        balloons[8] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MUSHROOM_RED, 1.0f, 17, 8.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(900.0f), ScreenUtils.scaleHeightCeil(2360.0f)));
        setupBalloon(balloon);
        balloons[9] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(180.0f), ScreenUtils.scaleHeightCeil(3020.0f)));
        setupBalloon(balloon);
        balloons[10] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MONSTER_GREEN, 1.1f, 12, 4.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(540.0f), ScreenUtils.scaleHeightCeil(2740.0f)));
        setupBalloon(balloon);
        balloons[11] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 19, 8.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(3080.0f)));
        setupBalloon(balloon);
        balloons[12] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 1.0f, 17, 8.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(600.0f), ScreenUtils.scaleHeightCeil(3360.0f)));
        setupBalloon(balloon);
        balloons[13] = balloon;

        return balloons;
    }
    /**
     * Builds layout B with 14 reward balloons in the same way as layout A but with other types and
     * positions.
     */
    private BalloonView[] createBalloonLayoutB() {
            BalloonView[] balloons = new BalloonView[14];
            BalloonView balloon  = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.1f, 25, 7.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(1000.0f)));
            setupBalloon(balloon);
            balloons[0] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 27, 9.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(610.0f), ScreenUtils.scaleHeightCeil(980.0f)));
            setupBalloon(balloon);
            balloons[1] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MUSHROOM_RED, 1.1f, 17, 7.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1020.0f)));
            setupBalloon(balloon);
            balloons[2] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MONSTER_GREEN, 1.0f, 12, 4.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(1490.0f)));
            setupBalloon(balloon);
            balloons[3] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 10, 3.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(660.0f), ScreenUtils.scaleHeightCeil(1440.0f)));
            setupBalloon(balloon);
            balloons[4] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 12, 4.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(2030.0f)));
            setupBalloon(balloon);
            balloons[5] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_SMALL_MONSTER_ORANGE, 1.0f, 12, 7.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(640.0f), ScreenUtils.scaleHeightCeil(1960.0f)));
            setupBalloon(balloon);
            balloons[6] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 19, 9.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1844.0f)));
            setupBalloon(balloon);
            balloons[7] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 1.1f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(226.0f), ScreenUtils.scaleHeightCeil(2440.0f)));
            setupBalloon(balloon);
            balloons[8] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CROCODILE_PINK, 1.0f, 17, 8.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(980.0f), ScreenUtils.scaleHeightCeil(2360.0f)));
            setupBalloon(balloon);
            balloons[9] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 12, 4.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(180.0f), ScreenUtils.scaleHeightCeil(3020.0f)));
            setupBalloon(balloon);
            balloons[10] = balloon;
            balloon  = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_ROBOT_STRIPES, 1.1f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(540.0f), ScreenUtils.scaleHeightCeil(2740.0f)));
            setupBalloon(balloon);
            balloons[11] = balloon;
            balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 0.9f, 9, 3.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(3080.0f)));
            setupBalloon(balloon);
            balloons[12] = balloon;
            balloon  = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CAKE_LIGHT_BLUE, 1.0f, 17, 8.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(640.0f), ScreenUtils.scaleHeightCeil(3480.0f)));
            setupBalloon(balloon);
            balloons[13] = balloon;
            return balloons;
    }

    /**
     * Builds layout C with 17 reward balloons.
     */
    private BalloonView[] createBalloonLayoutC() {
        BalloonView[] balloons = new BalloonView[17];
        BalloonView balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.0f, 25, 7.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(1000.0f)));
        setupBalloon(balloon);
        balloons[0] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_SMALL_MONSTER_ORANGE, 1.2f, 27, 9.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(610.0f), ScreenUtils.scaleHeightCeil(1060.0f)));
        setupBalloon(balloon);
        balloons[1] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 0.85f, 17, 7.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1020.0f)));
        setupBalloon(balloon);
        balloons[2] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CAKE_LIGHT_BLUE, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(1490.0f)));
        setupBalloon(balloon);
        balloons[3] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 0.9f, 10, 3.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(660.0f), ScreenUtils.scaleHeightCeil(1530.0f)));
        setupBalloon(balloon);
        balloons[4] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 0.87f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(2030.0f)));
        setupBalloon(balloon);
        balloons[5] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MUSHROOM_RED, 1.15f, 12, 7.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(640.0f), ScreenUtils.scaleHeightCeil(1960.0f)));
        setupBalloon(balloon);
        balloons[6] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_BLUE, 1.2f, 19, 9.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1764.0f)));
        setupBalloon(balloon);
        balloons[7] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 1.1f, 12, 4.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(226.0f), ScreenUtils.scaleHeightCeil(2440.0f)));
        setupBalloon(balloon);
        balloons[8] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 0.95f, 17, 8.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(980.0f), ScreenUtils.scaleHeightCeil(2460.0f)));
        setupBalloon(balloon);
        balloons[9] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.2f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(240.0f), ScreenUtils.scaleHeightCeil(3120.0f)));
        setupBalloon(balloon);
        balloons[10] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_ROBOT_STRIPES, 1.0f, 12, 4.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(620.0f), ScreenUtils.scaleHeightCeil(2680.0f)));
        setupBalloon(balloon);
        balloons[11] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 9, 3.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(3080.0f)));
        setupBalloon(balloon);
        balloons[12] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(3680.0f)));
        setupBalloon(balloon);
        balloons[13] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 1.2f, 22, 9.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(1000.0f), ScreenUtils.scaleHeightCeil(3730.0f)));
        setupBalloon(balloon);
        balloons[14] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.1f, 19, 8.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(1000.0f), ScreenUtils.scaleHeightCeil(3640.0f)));
        setupBalloon(balloon);
        balloons[15] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CROCODILE_PINK, 1.0f, 17, 8.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(640.0f), ScreenUtils.scaleHeightCeil(3760.0f)));
        setupBalloon(balloon);
        balloons[16] = balloon;
        return balloons;
    }

    /**
     * Builds layout D with 10 reward balloons.
     */
    private BalloonView[] createBalloonLayoutD() {
        BalloonView[] balloons = new BalloonView[10];
        BalloonView balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_SMALL_MONSTER_ORANGE, 1.0f, 25, 7.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(340.0f), ScreenUtils.scaleHeightCeil(1080.0f)));
        setupBalloon(balloon);
        balloons[0] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CROCODILE_PINK, 1.2f, 27, 9.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(800.0f), ScreenUtils.scaleHeightCeil(1060.0f)));
        setupBalloon(balloon);
        balloons[1] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_ROBOT_STRIPES, 1.25f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(230.0f), ScreenUtils.scaleHeightCeil(1670.0f)));
        setupBalloon(balloon);
        balloons[2] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_MUSHROOM_RED, 1.15f, 12, 7.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(1600.0f)));
        setupBalloon(balloon);
        balloons[3] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CAKE_LIGHT_BLUE, 1.2f, 19, 9.0f, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960.0f), ScreenUtils.scaleHeightCeil(1764.0f)));
        setupBalloon(balloon);
        balloons[4] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 12, 4.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250.0f), ScreenUtils.scaleHeightCeil(2480.0f)));
        setupBalloon(balloon);
        balloons[5] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_NOROPE_YELLOW, 1.2f, 22, 9.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(1000.0f), ScreenUtils.scaleHeightCeil(2530.0f)));
        setupBalloon(balloon);
        balloons[6] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_CAKE_LIGHT_BLUE, 1.0f, 17, 8.0f, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(640.0f), ScreenUtils.scaleHeightCeil(2360.0f)));
        setupBalloon(balloon);
        balloons[7] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_PENGUIN_PINK, 1.1f, 12, 4.0f, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(340.0f), ScreenUtils.scaleHeightCeil(3020.0f)));
        setupBalloon(balloon);
        balloons[8] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonType.BALLOON_SMALL_MONSTER_ORANGE, 0.9f, 17, 8.0f, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(3120.0f)));
        setupBalloon(balloon);
        balloons[9] = balloon;
        return balloons;
    }

    /**
     * Rescales the balloon's position, picks its tap handler, adds it hidden and untouchable to
     * the layer and links it to the removal counter.
     */
    private BalloonView setupBalloon(BalloonView balloon) {
        // The position set from the PointF is scaled again by the large text scale.
        balloon.setX(ScreenUtils.scaleTextLarge(balloon.getX()));
        balloon.setY(ScreenUtils.scaleTextLarge(balloon.getY()));
        // Balloons that have popped images use the falling tap handler; all others burst in place.
        balloon.setOnTouchListener(balloon.poppedImages !=  null ? balloonTapListener : balloonPopListener);
        dragLayer.addView(balloon);
        balloon.setAlpha(0f);
        // Registered as untouchable, so taps are ignored until startRound enables it.
        touchController.addView(balloon, false);
        balloon.getCurrentModel().setComplete(false);
        balloon.getCurrentModel().setBounce(false);
        balloon.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        return balloon;
    }

    /**
     * Detaches and recycles every outline view; dropViews keeps the recycled views, so a second
     * call repeats the same removals.
     */
    private synchronized void removeDropTargets() {
        for (View imageView : dropViews) {
            dragLayer.removeView(imageView);
            ScreenUtils.recycleBackground(imageView);
        }
    }


}
