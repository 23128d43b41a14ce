/*
 * Runs a drag-and-drop puzzle and the reward show that follows it. onCreateView reads one puzzle
 * session's arrays and builds the panel, hidden drop shadows, hidden drag pieces and the exit
 * button. Pieces are then revealed one stage at a time: each drop places a fixed image, plays its
 * sound and shows the next stage until every piece is placed. The finale turns three placed pieces
 * into animated holders, clears the board and spawns balloons and airplanes whose timers, touch
 * handlers and frame callbacks feed back through the shared handler, touch dispatcher and game
 * loop. activeObjectCount tracks live rewards, and when it reaches zero a return button appears;
 * delayed work goes through one Handler and checks getActivity() before touching views.
 */
package com.calnedor.funfortoddlers;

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

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Puzzle screen: pieces are dragged from the panel onto the board, and once
 * every piece is placed a set of flying rewards is shown.
 */
public class BalloonPuzzleFragment extends BaseFragment implements AppStateTracker.ReadyListener, DropListener, DragListener, ModelListener, AnimationListener {

    // View hierarchy
    JakeDragLayer dragLayer;
    /**
     * Used as the anchor for ordering: drop shadows are added before it in the layer, and placed
     * pieces and rewards are added before it in touch order.
     */
    ImageView exitButton;

    // Touch + drag controllers
    GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * Owns the drop targets and drag items; the drop targets are created in createDropTargets with
     * indexes that match the piece arrays.
     */
    private DragController dragController;
    /**
     * One item per piece, in puzzlePieceIds order; showNextPieceGroup enables the item whose index
     * equals the current stage.
     */
    private List<DragItem> dragItems;

    // Animation + randomization
    private PurchaseCallback gameLoop;
    /**
     * The parity of its next value picks the balloon variant in createFlyingObject: even builds
     * createBalloon, odd builds createAirBalloonVariant.
     */
    private ShuffledCycle2 randomizer;
    /**
     * Supplies the index passed to ParachuteDudeFactory.createDudeByIndex for each deployed
     * parachuter.
     */
    private ShuffledCycle2 imageRandomizer;

    // Puzzle configuration
    private PuzzleLayout puzzleConfig;
    /**
     * Index of the next stage to reveal; showNextPieceGroup reads it and then increments it, so it
     * also counts the stages already shown.
     */
    private int currentStage;
    /**
     * For each stage, the drop-shadow indexes to reveal; it needs at least pieceCount rows,
     * because a stage is shown at creation and after every drop except the last.
     */
    private int[] stageGroups[];
    private int[] puzzlePieceIds;
    private int[] pieceDragImages;
    private int[] pieceTargetImages;
    /**
     * createDropTargets doubles and shifts these values in place, so running it a second time on
     * the same array would transform them again.
     */
    private PointF[] pieceOffsets;
    private Point[] pieceSizes;
    private Point[] anchorPoints;
    /**
     * Indexed by drop target; only values above 0 are played on drop and replayed when the placed
     * piece is tapped.
     */
    private int[] dropSoundIds;
    private int pieceCount;
    /**
     * Compared with pieceCount in onDrop; when the two are equal, the finale is posted instead of
     * the next stage.
     */
    private int droppedCount;
    private AppStateTracker lifecycleTracker;
    private ImageView panelBackground;
    /**
     * When true, createDropTargets posts simulated drops of the first pieces, and
     * clearPlacedPieces also removes the drag views from touch handling.
     */
    private boolean showPieceHints = false;
    /**
     * Number of pieces to auto-drop when hints are on; -1 means every drag item.
     */
    private int hintCount = 6;

    // Sounds + overlays
    private int backgroundMusicId = -1;
    SoundLoader soundManager;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the id SoundPool returned when loading it; filled by loadSounds.
     */
    private SparseIntArray soundIds;

    private GameImageViewInterpolated backButton;
    /**
     * Half the gap between the panel's proportional width and its plain width-scaled value;
     * createDragPieces subtracts it from each piece's left margin.
     */
    private int horizontalOffset;
    /**
     * Created on the first drop and filled in drop order, not target order; the finale reads
     * entries 1, 3 and 5 in that order.
     */
    private List<GameImageViewInterpolated> placedPieces;
    /**
     * Drop shadows indexed by drop-target index; they are built invisible and only enter the layer
     * when their stage is shown.
     */
    private ArrayList<View> pieceViews;
    /**
     * Count of reward objects still on screen; it is created in startFinale, and
     * onFlyingObjectRemoved shows the return button when the count falls to 0.
     */
    private AtomicInteger activeObjectCount;
    /**
     * The two airplanes and one balloon built from placed pieces in setupMagicStarHolders; index 2
     * must stay the balloon, because startFinale casts it to ModelSwitchView.
     */
    private GameImageViewInterpolated[] magicStarHolders;
    /**
     * Delayed UI work goes through this handler; onPause clears every pending callback when the
     * fragment is being removed, and the posted runnables check getActivity() first.
     */
    Handler handler = new Handler();

    /**
     * Builds the puzzle layout, prepares the drag controller, and shows the
     * first pieces.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) root.findViewById(R.id.puzzle_layer);
        soundManager = new SoundLoader();
        soundManager.start();
        // Releases the shared media player about half a second after the view is built, but only
        // if the fragment is still attached by then.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520);
        lifecycleTracker = new AppStateTracker(this);
        currentStage = 0;

        // All piece arrays below come from this one session and are indexed alike: entry i of each
        // array belongs to piece i.
        puzzleConfig = PuzzleLevelType.PUZZLE_11.createSession();
        puzzlePieceIds = puzzleConfig.getSmallIds();
        pieceDragImages = puzzleConfig.getMediumIds();
        anchorPoints = puzzleConfig.getMediumPositions();
        pieceTargetImages = puzzleConfig.getLargeIds();
        pieceOffsets = puzzleConfig.getPositions();
        dropSoundIds = puzzleConfig.getSoundIds();
        pieceCount = puzzlePieceIds.length;
        droppedCount = 0;
        pieceSizes = puzzleConfig.getCenters();
        stageGroups = puzzleConfig.getGroups();
        // Sounds load first so that soundPool and soundIds exist before any drag can start.
        loadSounds();
        applyBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);
        this.gameLoop = PurchaseFactory.create(this, getContext());

        // Order matters: the panel sets horizontalOffset, which the drag pieces use, and the drop
        // shadows must exist before createDragPieces calls showNextPieceGroup.
        createPanelBackground();
        createDropTargets();
        createDragPieces();
        createExitButton();

        // Drags may only start inside the panel's rectangle, rebuilt from its margins and size; on
        // a 1920-pixel-wide screen with a 300 by 287 panel the bounds are (1620, 0, 1920, 287).
        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) panelBackground.getLayoutParams();
        dragController.setDragSourceBounds(new Rect(panelParams.leftMargin, panelParams.topMargin, panelParams.leftMargin + panelParams.width, panelParams.topMargin + panelParams.height));
        randomizer = new ShuffledCycle2(10, 1);
        imageRandomizer = new ShuffledCycle2(11, 0);
        return root;
    }

    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * Reports the resume to the focus tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Feeds the tracker, which onCreateView creates with this fragment as its ready listener.
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    /**
     * Pauses or releases the game loop and pauses the sounds.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.pause);

        // When the fragment is leaving for good, the layer is clipped to the screen, all pending
        // delayed work is dropped and the game loop is soft-released; an ordinary pause only
        // pauses the loop and the finale music.
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            // setClipBounds is not available on older platform levels, hence the check.
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                dragLayer.setClipBounds(new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            // A null token removes every pending callback and message, which cancels scheduled
            // finale steps, hint drops, queued launches and the return button.
            handler.removeCallbacksAndMessages(null);
            gameLoop.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, lifecycleTracker);
        } else {
            gameLoop.handleAction(LifecycleEvent.PAUSE, lifecycleTracker);
            if (backgroundMusicId > 0) {
                soundManager.pausePlayer(backgroundMusicId);
            }
        }
        // Runs on both branches, so effects pause whether the fragment is paused or removed;
        // onReady resumes them.
        soundPool.autoPause();
    }

    // ##############################
    // Layout builders invoked from onCreateView
    // ##############################

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts the game loop and resumes the sounds.
     */
    @Override
    public void onReady() {
        // Starts the game loop; the music resumes only after the finale has started it, that is
        // when its id is above 0.
        gameLoop.handleAction(LifecycleEvent.START, lifecycleTracker);
        soundPool.autoResume();
        if (backgroundMusicId > 0) {
            soundManager.resumePlayer(backgroundMusicId);
        }
    }

    /**
     * Applies the background art configured for the current puzzle level.
     */
    private void applyBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer, puzzleConfig.getBackgroundRes());
    }

    /**
     * Builds the top-right panel that hosts the pieces the user can drag onto
     * the board.
     */
    private void createPanelBackground() {
        panelBackground = new ImageView(getContext());
        ScreenUtils.setBackgroundResource(getResources(), panelBackground, R.drawable.button_background_dark);
        // Panel height is scaled from 287, and its width is derived from that height with
        // ScreenUtils.scaleRatio, 287 and 272; for example, a width of 300 against a width-scaled
        // 280 gives horizontalOffset (300 - 280) / 2 = 10.
        int panelHeight = ScreenUtils.scaleHeight(287);
        int panelWidth = ScreenUtils.scaleRatio(panelHeight, 287.0f, 272.0f);
        horizontalOffset = panelWidth - ScreenUtils.scaleWidth(287);
        horizontalOffset /= 2;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.TOP | Gravity.START);
        // A left margin of screen width minus panel width pins the panel to the top-right corner.
        layoutParams.setMargins(ScreenUtils.screenWidth - panelWidth, 0, 0, 0);
        panelBackground.setLayoutParams(layoutParams);
        dragLayer.addView(panelBackground);
    }

    // ##############################
    // Drawing helpers invoked from onCreateView
    // ##############################

    /**
     * Creates the drop target shadows that show users where each dragged
     * piece belongs.
     */
    private void createDropTargets() {
        pieceViews = new ArrayList<>();
        // Extra reach around each drop target, set to 18% of screen height: 194 pixels on a
        // 1080-pixel-tall screen.
        int hotspotPadding = (int) (0.18f * ScreenUtils.screenHeight);
        Resources resources = getResources();
        int pieceTotal = pieceDragImages.length;


        // Only the first target image's bounds are decoded; its scaled size sets the single aspect
        // correction used for every piece.
        BitmapFactory.Options options = ScreenUtils.decodeBounds(resources, pieceTargetImages[0]);

        int scaledHeight = ScreenUtils.scaleRatio(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
        int scaledWidth = ScreenUtils.scaleWidth(options.outWidth);
        // Computed from piece 0's offset before the loop doubles that offset in place, so it uses
        // the config's raw value.
        int baseOffsetX = ScreenUtils.scaleWidthCeil(2.0f * pieceOffsets[0].x - (float) anchorPoints[0].x / 2.0f);
        float aspectRatio = (float) scaledHeight / scaledWidth;
        int widthDelta = (scaledHeight - scaledWidth);
        // Rounded correction for the base offset: with a scaled size of 100 wide by 110 high
        // (aspect 1.1, widthDelta 10) and baseOffsetX 50, this is (int)(55 - 50 + 0.5) = 5.
        int horizontalScaleOffset = (int) (((float) baseOffsetX * aspectRatio) - (float) baseOffsetX + 0.5f);


        // Generate one layout target per puzzle piece so users can see where pieces should land
        for (int i = 0; i < pieceTotal; ++i) {
            ImageView pieceShadow = new ImageView(getContext());
            ScreenUtils.setBackgroundFitHeight(resources, pieceShadow, pieceTargetImages[i]);
            FrameLayout.LayoutParams pieceParams = (FrameLayout.LayoutParams) pieceShadow.getLayoutParams();
            int piecePixelHeight = pieceParams.height;
            int piecePixelWidth = pieceParams.width;
            Point anchorPoint = anchorPoints[i];
            PointF pieceOffset = pieceOffsets[i];
            // The stored offset is doubled and shifted by half the anchor in place
            float doubledX = pieceOffset.x *= 2.0F;
            float doubledY = pieceOffset.y *= 2.0F;
            // For example, offset x 100 and anchor x 41 give 200 - (int)20.5 = 180, and the new
            // values stay in pieceOffsets.
            pieceOffset.x = doubledX - (int) (anchorPoint.x / 2.0F);
            pieceOffset.y = doubledY - (int) (anchorPoint.y / 2.0F);

            int drawY = ScreenUtils.scaleHeightCeil(pieceOffset.y);
            int drawX = ScreenUtils.scaleWidthCeil(pieceOffset.x);
            int adjustedDrawX = drawX;
            // Only positive x positions are stretched by the aspect ratio: with the numbers above,
            // drawX 200 becomes (int)(220 - 10 - 5 + 0.5) = 205, while 0 or less is left as it is.
            if (adjustedDrawX > 0) {
                adjustedDrawX = (int) (aspectRatio * (float) drawX - (float) widthDelta - (float) horizontalScaleOffset + 0.5f);
            }

            pieceShadow.setX(adjustedDrawX);
            pieceShadow.setY(drawY);

            // Shadows start invisible and are not yet in the layer; showNextPieceGroup adds and
            // reveals them stage by stage.
            pieceViews.add(pieceShadow);
            pieceShadow.setAlpha(0.0f);
            Rect boundingBox = new Rect(adjustedDrawX, drawY, adjustedDrawX + piecePixelWidth, drawY + piecePixelHeight);

            // onDrop uses the target's index i to find the shadow, sound and placed image for a
            // drop.
            DropTarget dropTarget = new DropTarget(this, i, boundingBox, hotspotPadding);
            dragController.addDropTarget(dropTarget);
        }
        if (showPieceHints) {


            handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  final List<DropTarget> targets = dragController.getDropTargets();
                                  int delayMillis = 500;
                                  // Auto-drops the first limit items onto the targets with the
                                  // same index, 500 ms after setup and then 70 ms apart; hintCount
                                  // 6 drops at 500, 570, 640, 710, 780 and 850 ms after that first
                                  // delay.
                                  int limit = hintCount == -1 ? dragItems.size() : hintCount;
                                  for (int index = 0; index < limit; index++) {

                                      // dragItems is filled by createDragPieces, which runs right
                                      // after this method, so it is ready when this delayed
                                      // runnable fires.
                                      final DragItem dragItem = dragItems.get(index);
                                      final int targetIndex = index;
                                      final long duration = delayMillis;

                                      // Simulates the drop of the first pieces.
                                      handler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              DropTarget target = targets.get(targetIndex);
                                              onDrop(dragItem, target);
                                          }
                                      }, duration);
                                      delayMillis += 70;
                                  }
                              }
                          }
                    , 500);
        }

    }

    /**
     * Releases expensive resources, stops looping animations, and shuts down the
     * audio threads for the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The game loop is fully released before the views it drives are recycled.
        gameLoop.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, lifecycleTracker);
        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if (exitButton != null) {
            ScreenUtils.recycleBackground(exitButton);
        }
        if (placedPieces != null) {
            for (View placedPiece : placedPieces) {
                ScreenUtils.recycleBackground(placedPiece);
            }
            placedPieces.clear();
        }
        // Drag pieces and drop shadows are recycled here too, because the finale may never have
        // run to remove them.
        removeDragItems();
        removeDropTargets();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (panelBackground != null) {
            ScreenUtils.recycleBackground(panelBackground);
        }
        soundManager.shutdown();
    }

    /**
     * Adds the exit button the player uses to leave the puzzle.
     */
    private void createExitButton() {
        exitButton = new ImageView(getContext());
        Resources resources = getResources();
        float widthScale = 1.2f;
        ScreenUtils.setBackgroundScaled(resources, exitButton, puzzleConfig.getBackButtonRes(), widthScale);
        int originalHeight = exitButton.getLayoutParams().height;
        int originalWidth = exitButton.getLayoutParams().width;
        float scaleDelta = 1.15f;
        // Shifts the button slightly off the top-left corner by fractions of its width, which both
        // axes use: a 100-pixel-wide button sits at (-4, -4.5).
        exitButton.setX(-originalWidth * 0.04f);
        exitButton.setY(-originalWidth * 0.045f);
        // A fully transparent filter leaves the icon unchanged; a tap replaces it with a
        // translucent black tint as press feedback.
        exitButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        exitButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                exitButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundManager.play(getContext(), R.raw.buttonclick);
                openPuzzleMenu();
            }
        });

        // Touch padding grows the hit area by 15% on each axis: a 100 by 80 button gets 15 by 12
        // pixels of padding.
        int widthPadding = (int) (originalWidth * scaleDelta) - originalWidth;
        int heightPadding = (int) (originalHeight * scaleDelta) - originalHeight;
        exitButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, widthPadding, heightPadding));
        // Registered with the touch dispatcher so that taps reach it; it stays touchable until
        // setExitButtonActive changes that.
        touchController.addView(exitButton, true);
        dragLayer.addView(exitButton);
    }

    /**
     * Creates every draggable piece that sits in the panel and registers it
     * with the drag controller.
     */
    private void createDragPieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads each piece image's full size without loading its pixels.
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources resources = getResources();
        int pieceIndex = 0;
        PointF[] positionSnapshot = puzzleConfig.getSmallPositions();
        for (int resId : puzzlePieceIds) {
            GameImageViewInterpolated pieceView = new GameImageViewInterpolated(getContext());
            Drawable drawable = ScreenUtils.loadCachedDrawable(resources, resId);
            ScreenUtils.setViewBackground(pieceView, drawable);

            BitmapFactory.decodeResource(getResources(), resId, options);
            // The full image size scaled to the screen; it is compared below with the smaller
            // panel size to get the drag scale.
            int scaledHeight = ScreenUtils.scaleHeight(options.outHeight);
            int scaledWidth = ScreenUtils.scaleWidth(options.outWidth);

            Point pieceSize = pieceSizes[pieceIndex];
            int baseWidth = pieceSize.x;
            int baseHeight = pieceSize.y;
            int panelHeight = ScreenUtils.scaleHeight(baseHeight);
            float panelHeightF = panelHeight;
            // The panel size comes from the configured center size: the height is scaled and the
            // width is kept in proportion through ScreenUtils.scaleRatio.
            int panelWidth = ScreenUtils.scaleRatio(panelHeightF, baseHeight, baseWidth);
            int baseScaledWidth = ScreenUtils.scaleWidth(baseWidth);

            PointF location = positionSnapshot[pieceIndex];
            int locationX = ScreenUtils.scaleWidthCeil(location.x);
            // Centers the proportional width inside the plainly scaled width, then shifts by
            // horizontalOffset: x 40, scaled width 60, panel width 56 and offset 10 give 40 + 2 -
            // 10 = 32.
            int marginLeft = locationX + (baseScaledWidth - panelWidth) / 2 - horizontalOffset;
            int marginTop = ScreenUtils.scaleHeightCeil(location.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.TOP | Gravity.START);

            params.setMargins(marginLeft, marginTop, 0, 0);
            pieceView.setLayoutParams(params);
            dragLayer.addView(pieceView);
            // Pieces start hidden and not draggable; showNextPieceGroup enables the one for the
            // current stage.
            pieceView.setAlpha(0.0f);
            final DragItem dragItem = new DragItem(pieceView, this, pieceIndex);
            dragItem.setDraggable(false);

            float widthScale = (float) scaledWidth / panelWidth;
            float heightScale = scaledHeight / panelHeightF;


            // Ratios at or below 1, and NaN from a zero size, become 1, because a comparison with
            // NaN is false, so a dragged piece is never scaled below its panel size.
            if (!(heightScale > 1.0f)) {
                heightScale = 1.0f;
            }
            if (!(widthScale > 1.0f)) {
                widthScale = 1.0f;
            }
            // Wide screens use the smaller ratio and others the larger: a width ratio of 1.5 and a
            // height ratio of 1.3 give 1.3 on wide screens and 1.5 otherwise.
            float scaleFactor = ScreenUtils.wideScreen ? Math.min(heightScale, widthScale) : Math.max(heightScale, widthScale);

            dragItem.setDragScale(scaleFactor, scaleFactor);
            dragController.addDragItem(dragItem);
            dragItems.add(dragItem);
            ++pieceIndex;
        }

        // Shows stage 0 as soon as every drag item exists.
        showNextPieceGroup();
    }

    // ##############################
    // Gameplay sequence + flying objects
    // ##############################

    /**
     * Reveals the next batch of drag-and-drop pieces and their drop shadows.
     */
    private void showNextPieceGroup() {
        // Inserts this stage's shadows before the exit button in the layer and makes them visible.
        for (int groupIndex : stageGroups[currentStage]) {
            ScreenUtils.addViewBefore(pieceViews.get(groupIndex), exitButton, dragLayer);
            pieceViews.get(groupIndex).setAlpha(1.0f);
        }
        // Stage n enables drag item n, so the drag items are revealed in puzzlePieceIds order, one
        // per stage.
        DragItem dragItem = dragItems.get(currentStage);
        View pieceView = (View) dragItem.getViewReference().get();
        // If the item's reference no longer yields a view, the item stays undraggable, but the
        // stage counter still advances.
        if (pieceView != null) {
            pieceView.setAlpha(1.0f);
            pieceView.bringToFront();
            dragLayer.invalidate();
            dragItem.setDraggable(true);
        }
        ++currentStage;
    }



    private void removePanelBackground() {
        dragLayer.removeView(panelBackground);
        ScreenUtils.recycleBackground(panelBackground);
    }

    /**
     * Recycles every draggable piece so the board looks empty before celebrations
     * begin.
     */
    private synchronized void removeDragItems() {
        // Recycles every piece view that is still reachable, then empties the list; later calls
        // find an empty list and do nothing.
        if (dragItems != null) {
            for (DragItem dragItem : dragItems) {
                View view = (View) dragItem.getViewReference().get();
                if (view != null) {
                    ScreenUtils.recycleBackground(view);
                }
            }
            dragItems.clear();
        }
    }

    /**
     * Removes the drop target shadows from the layer and recycles them.
     */
    private synchronized void removeDropTargets() {
        // pieceViews itself is not cleared, so a later call, such as the one from onDestroy after
        // the finale, repeats this on the same views.
        for (View view : pieceViews) {
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
        }

    }

    /**
     * Goes back to the puzzle menu.
     */
    private void openPuzzleMenu() {
        // Does nothing when getParentActivity returns null.
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }

    /**
     * Handles a piece release by swapping the drop shadow with the placed
     * version and playing the piece's sound.
     */
    @Override
    public void onDrop(final DragItem dragItem, DropTarget dropTarget) {
        // The piece can no longer be dragged once it is dropped, and the drop is counted before
        // the completion check below.
        dragItem.setDraggable(false);
        droppedCount++;

        final int soundResId = dropSoundIds[dropTarget.index];
        // All lookups use the target's index rather than the drag item's, so a piece shows the art
        // and sound of the place where it landed.
        View dropTargetView = pieceViews.get(dropTarget.index);
        dropTargetView.setAlpha(0.0f);
        Log.d("airBallloon", "onDrop: index " + dropTarget.index);

        GameImageViewInterpolated imageView = new GameImageViewInterpolated(getContext());
        ScreenUtils.setViewBackground(imageView, ScreenUtils.loadCachedDrawable(this.getResources(), pieceDragImages[dropTarget.index]));

        // The placed image fills the target's bounds exactly and is layered just after its
        // now-hidden shadow.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), Gravity.TOP | Gravity.START);
        imageView.setX(dropTarget.bounds.left);
        imageView.setY(dropTarget.bounds.top);
        imageView.setLayoutParams(params);
        ScreenUtils.addViewAfter(imageView, dropTargetView, dragLayer);


        if (placedPieces == null) {
            placedPieces = new ArrayList<>();
        }
        placedPieces.add(imageView);


        // Placed pieces take touches ahead of the exit button in dispatch order.
        touchController.addViewBefore(imageView, exitButton, true);


        // Pieces without a sound (id 0 or less) are placed silently and get no tap listener.
        if (soundResId > 0) {
            soundManager.play(getContext(), soundResId);
            imageView.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float x, float y) {
                    if (getActivity() != null) {
                        soundManager.play(getContext(), soundResId);
                    }
                }
            });
        }

        // Completion is posted rather than run inline, so startFinale runs after this drop
        // callback returns; any other drop reveals the next stage.
        if (droppedCount == pieceCount) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        startFinale();
                    }
                }
            });
        } else {
            showNextPieceGroup();
        }

    }

    @Override
    public void onShow(FrameVisitor f) {
    }

    @Override
    public void onHide(FrameVisitor f) {
    }

    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onLayout(FrameVisitor f) {

    }

    @Override
    public void onDetach(FrameVisitor f) {
    }

    @Override
    public void onRemove(FrameVisitor f) {


    }

    @Override
    public void onEvent(FrameVisitor f, int msg, GameImageViewInterpolated.TransformKind arg) {
    }

    // ##############################
    // Finale sequence + reward cleanup
    // ##############################

    /**
     * Clears the puzzle, sets up the celebration objects, and starts the
     * finale music.
     */
    private void startFinale() {

        // A fresh counter; the two spawnAirplane calls in setupMagicStarHolders increment it, but
        // set(3) below overwrites that, so the count starts at the three holders.
        activeObjectCount = new AtomicInteger(0);


        // Must run first: createMagicStars indexes magicStarHolders, and setupMagicStarHolders
        // reads placed pieces 1, 3 and 5, so at least six pieces must have been placed.
        setupMagicStarHolders();
        createMagicStars(magicStarHolders.length);

        activeObjectCount.set(3);
        // The id is stored so that onPause and onReady can pause and resume this loop; 0.44 is
        // passed as its volume.
        backgroundMusicId = soundManager.playLoopingWithVolume(getContext(), R.raw.a057273398_marimba_video_game_loop_06, 0.44f);

        soundManager.play(getContext(), R.raw.magic_wand);


        // After 300 ms the puzzle is cleared and the exit button enabled; clearPlacedPieces runs
        // before removeDragItems because, with hints on, it still reads dragItems.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    removeDropTargets();
                    clearPlacedPieces();
                    removeDragItems();
                    removePanelBackground();
                    setExitButtonActive(true);
                }
            }
        }, 300);

        // After 700 ms the rewards spawn, and each holder that has a model starts bouncing and
        // takes touches; the balloon holder at index 2 is activated last.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    spawnStartingObjects();

                    for (GameImageViewInterpolated magicStarHolder : magicStarHolders) {
                        AnimationModel currentModel = magicStarHolder.getCurrentModel();
                        if (currentModel != null) {
                            currentModel.setBounce(true);
                            touchController.addViewBefore(magicStarHolder, exitButton, true);
                        }
                    }
                    ModelSwitchView switchView = (ModelSwitchView) magicStarHolders[2];
                    switchView.activateModel();

                }

            }
        }, 700);
    }

    /**
     * Removes the placed pieces from the layer and from touch handling.
     */
    private void clearPlacedPieces() {
        // Relies on placedPieces having been created, which happens on the first drop and so holds
        // whenever the finale runs.
        int count = placedPieces.size();
        for (int i = 0; i < count; ++i) {
            GameImageViewInterpolated pieceView = placedPieces.get(i);
            dragLayer.removeView(pieceView);
            ScreenUtils.recycleBackground(pieceView);
            touchController.removeView(pieceView);
            // With hints on, the view of drag item i is also removed from touch handling, pairing
            // placed piece i with drag item i by position, so dragItems must still be filled here.
            if (showPieceHints) {
                View dragView = (View) dragItems.get(i).getViewReference().get();
                touchController.removeView(dragView);
            }

        }
    }

    /**
     * Builds the three finale objects from placed pieces 1, 3 and 5, adds them to the layer frozen
     * (not bouncing, not complete) and hides every placed piece behind them.
     */
    private void setupMagicStarHolders() {
        // A zero delay means no launch task is made, so these airplanes are placed here directly;
        // motion index 11 keeps them facing right.
        AirplaneRewardView yellowPlane = spawnAirplane(6, 1, 1, 0, 11, 0);
        AirplaneRewardView redPlane = spawnAirplane(7, 1.36f, 1, 0, 11, 0);
        float minRadius = ScreenUtils.scaleText(2);
        // Uses createBalloon directly rather than createFlyingObject, so this holder is always the
        // first variant; pendingIndex 11 keeps it out of the off-left removal test, which applies
        // only to 33.
        ModelSwitchView balloon = createBalloon(1, minRadius, 40);
        balloon.pendingIndex = 11;

        GameImageViewInterpolated yellowPlaceHolder = placedPieces.get(1);
        // Positions are fractions of the placed piece's own position: a piece at (400, 300) puts
        // the yellow plane at (380, 264).
        yellowPlane.setY(yellowPlaceHolder.getY() * .88f);
        yellowPlane.setX(yellowPlaceHolder.getX() * .95f);

        GameImageViewInterpolated balloonPlaceHolder1 = placedPieces.get(5);
        balloon.setY(balloonPlaceHolder1.getY() * .76f);
        balloon.setX(balloonPlaceHolder1.getX() * .7f);
        balloon.gameImageView.loadResources();
        balloon.setLayoutParams(balloon.getLayoutParams());

        GameImageViewInterpolated redPlanePlaceHolder = placedPieces.get(3);
        redPlane.setY(redPlanePlaceHolder.getY() * .98f);
        redPlane.setX(redPlanePlaceHolder.getX() * .98f);
        magicStarHolders = new GameImageViewInterpolated[]{yellowPlane, redPlane, balloon};
        for (GameImageViewInterpolated starHolder : magicStarHolders) {
            starHolder.setLayoutParams(starHolder.getLayoutParams());
            starHolder.loadResources();
            // The models stay frozen until startFinale's 700 ms step turns bounce on.
            starHolder.getCurrentModel().setBounce(false);
            starHolder.getCurrentModel().setComplete(false);
            dragLayer.addView(starHolder);
            gameLoop.onEnd(starHolder);
        }
        int count = placedPieces.size();

        for (int i = 0; i < count; ++i) {
            GameImageViewInterpolated pieceView = placedPieces.get(i);
            pieceView.setAlpha(0.0f);

        }
    }

    // ##############################
    // Supporting helpers
    // ##############################

    /**
     * Toggles whether the exit button reacts to taps.
     */
    private void setExitButtonActive(boolean active) {
        touchController.setViewTouchable(exitButton, active);
    }

    /**
     * Adds a magic star animation to each of the finale objects; each star
     * hides itself when its animation reports an event.
     */
    private void createMagicStars(int howMany) {
        // One star per finale object; howMany must not exceed magicStarHolders.length, because
        // star i is added inside holder i.
        for (int i = 0; i < howMany; ++i) {
            final GameImageViewInterpolated star = new GameImageViewInterpolated(getContext());
            ScreenUtils.applyBackgroundWidth(getResources(), star, R.drawable.magicstars_1);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) star.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            star.setLayoutParams(layoutParams);
            final AnimationModel model = new AnimationModel(0, true);
            // Four frames with the last one repeated, shown in identity order at 9 ticks per
            // frame.
            model.setFrameIds(R.drawable.magicstars_1, R.drawable.magicstars_2, R.drawable.magicstars_3, R.drawable.magicstars_4, R.drawable.magicstars_4);
            model.setComplete(true);
            model.setFrameOrder(AnimationModel.buildIdentityOrder(model.getFrameIds()));
            model.setFrameTicks(9);
            star.addListener(new GameListenerAdapter() {

                @Override
                public void onLayout(FrameVisitor f) {
                }

                @Override
                public void onEvent(FrameVisitor f, int msg, GameImageViewInterpolated.TransformKind arg) {
                    super.onEvent(f, msg, arg);
                    // Hiding the star is posted to the handler and is skipped if the fragment has
                    // detached.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                star.setAlpha(0.0f);
                            }
                        }
                    });

                }

                @Override
                public void onDetach(FrameVisitor f) {
                }

            });
            star.setModels(model);
            star.loadResourcesFrom(getContext());
            gameLoop.onEnd(star);
            // Children are not clipped, so the star can draw beyond its holder's bounds.
            magicStarHolders[i].setClipChildren(false);
            magicStarHolders[i].addView(star);



        }
    }

    /**
     * Called when an object leaves the screen; once none are left the return
     * button is shown after a delay.
     */
    private synchronized void onFlyingObjectRemoved() {


        // Logs the count after this removal; the decrement below is atomic, so each removal lowers
        // the count exactly once.
        Log.d("airBallloon", "apa flyingObjectRemoved nr " + (activeObjectCount.get() - 1));
        // Only the removal that brings the count to exactly 0 schedules the return button, 2
        // seconds later.
        if (activeObjectCount.decrementAndGet() == 0) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        showReturnButton();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Adds the animated back button that returns to the puzzles menu and fades
     * out the exit button.
     */
    private void showReturnButton() {
        backButton = new GameImageViewInterpolated(getContext());

        // A two-frame green animation that alternates at 12 ticks per frame and is sized from its
        // first frame.
        final AnimationModel model = new AnimationModel();
        model.setFrameIds(R.drawable.back_button_big_nooutline_green0, R.drawable.back_button_big_nooutline_green1);
        model.setFrameOrder(0, 1);
        model.setReady(true);
        model.setComplete(true);
        model.setFrameTicks(12);
        backButton.setModels(model);
        backButton.loadResources();
        ScreenUtils.setBackgroundFitHeight(getResources(), backButton, model.getFrameIds()[0]);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        // The margins move the button away from its centered position by amounts scaled twice,
        // first to the screen and then through scaleText.
        layoutParams.leftMargin = (int) -ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16));
        layoutParams.topMargin = (int) ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8));
        backButton.setLayoutParams(layoutParams);
        backButton.setAlpha(0.0f);
        backButton.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                backButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundManager.play(getContext(), R.raw.buttonclick);
                openPuzzleMenu();

            }

        });

        dragLayer.addView(backButton);
        // Cross-fade: the exit button fades out in 200 ms while the new button fades in over one
        // second.
        exitButton.animate().alpha(0.0f).setDuration(200);
        backButton.animate().alpha(1.0f).setDuration(1000);

        // Touchable at once, even while it is still fading in.
        touchController.addView(backButton, true);
        gameLoop.onEnd(backButton);

    }

    /**
     * Spawns the starter set of rewards that drift into the scene when the
     * puzzle is solved. Different layouts are shown for the very first clear.
     */
    private void spawnStartingObjects() {

        // The first-reward flag is cleared right after use, so later completions get the balloon
        // wave.
        if (AppPrefs.isFirstReward(getContext())) {
            spawnFirstLevelObjects();
            AppPrefs.clearFirstReward(getContext());
        } else {
            int rand = 2;
            Log.d("airBallloon", "generateBubbles: rand " + rand);
            spawnFallbackObjects();
        }


    }

    /**
     * Spawns the default wave of balloons.
     */
    private void spawnFallbackObjects() {
        // The arguments are target center y, scale, layer index (33 starts off the right edge,
        // others off the left), motion angle, motion radius and launch delay in seconds; the eight
        // balloons launch between 4 and 20 seconds.
        spawnBalloon(0.4f * ScreenUtils.screenHeight, 1.4f, 22, 0, 1.2f, 4);
        spawnBalloon(0.8f * ScreenUtils.screenHeight, 1.2f, 33, 160, 1.2f, 6);
        spawnBalloon(0.7f * ScreenUtils.screenHeight, 1.8f, 22, 0, 1.3f, 8);
        spawnBalloon(0.5f * ScreenUtils.screenHeight, 1.8f, 33, 180, 1.3f, 12);
        spawnBalloon(0.35f * ScreenUtils.screenHeight, 1.5f, 22, 0, 1.4f, 14);
        spawnBalloon(0.7f * ScreenUtils.screenHeight, 1.7f, 22, 0, 1.5f, 15);
        spawnBalloon(1.0f * ScreenUtils.screenHeight, 1.6f, 33, 130, 1.6f, 16);
        spawnBalloon(0.4f * ScreenUtils.screenHeight, 1.4f, 22, 0, 1.3f, 20);
    }

    /**
     * Spawns one balloon and three airplanes for the first reward.
     */
    private void spawnFirstLevelObjects() {
        // The airplane arguments are layer index, scale, radius, target center y, motion index (12
        // flies right to left, mirrored) and delay in seconds; the four objects launch at 6, 9, 18
        // and 23 seconds.
        spawnBalloon(0.5f * ScreenUtils.screenHeight, 1, 22, 0, 1.4f, 6);
        spawnAirplane(1, 1f, 1.4f, 0.37f * ScreenUtils.screenHeight, 12, 9);
        spawnAirplane(2, 1f, 1.9f, 0.75f * ScreenUtils.screenHeight, 11, 18);
        spawnAirplane(4, 1.14f, 1.4f, 0.42f * ScreenUtils.screenHeight, 12, 23);
    }

    /**
     * Chooses between the two balloon variants.
     */
    private synchronized ModelSwitchView createFlyingObject(float scale, float radius, int angle) {
        // Synchronized so that concurrent callers each take a separate randomizer value.
        int rand = randomizer.next();
        ModelSwitchView result;
        if (rand % 2 == 0) {
            result = createBalloon(scale, radius, angle);
        } else {
            result = createAirBalloonVariant(scale, radius, angle);
        }
        return result;
    }

    /**
     * Places a balloon just off screen and launches it after the given delay.
     */
    private void spawnBalloon(float targetY, float scale, int layerIndex, int motionAngle, float motionRadius, float delaySeconds) {
        // The motion radius is doubled before it goes through scaleText.
        final ModelSwitchView balloon = createFlyingObject(scale, ScreenUtils.scaleText(motionRadius * 2), motionAngle);
        balloon.pendingIndex = layerIndex;
        // targetY is the balloon's center: it is 432 for 0.4 of a 1080-pixel screen, and a
        // 200-pixel-tall balloon then gets y 332.
        float centeredY = targetY - balloon.getLayoutParams().height / 2f;
        balloon.setY(centeredY);
        // Balloons with layer index 33 start just past the right edge and are removed when they
        // leave on the left; all others start one width past the left edge.
        float offscreenX = layerIndex == 33 ? ScreenUtils.screenWidth : -balloon.getLayoutParams().width;
        balloon.setX(offscreenX);
        // Seconds become milliseconds, so 4 gives 4000; the launch task later adds the balloon to
        // the layer.
        int delayMillis = (int) (delaySeconds * 1000.0f);
        if (delayMillis > 0) {
            TimedTask delayTimer = new BalloonLaunchTask(this, balloon);
            delayTimer.setDelayFrames(delayMillis);
            gameLoop.onEnd(delayTimer);
            delayTimer.start();
        }
        Log.d("airBallloon", "createAirBalloon: apa ");


        // Counted as soon as it is created, before its launch delay has run.
        activeObjectCount.incrementAndGet();

    }

    /**
     * Builds the second balloon variant, which spins when tapped.
     */
    private ModelSwitchView createAirBalloonVariant(float scale, float radius, int angle) {

        final ModelSwitchView balloon = new ModelSwitchView(getContext());
        Resources res = getResources();
        // Sized from the first variant's default frame, the same drawable that createBalloon uses,
        // scaled by scale.
        ScreenUtils.applyScaledLayout(res, balloon, R.drawable.airplane_airballoon0_default_0, scale);


        final AnimationModel mainModel = new AnimationModel();
        mainModel.setRadiusAndAngle(radius, angle);
        mainModel.setBounce(false);
        mainModel.setComplete(false);

        final AnimationModel defaultModel = new AnimationModel();
        defaultModel.setFrameIds(R.drawable.airplane_airballoon_1_default_0, R.drawable.airplane_airballoon_1_default_1, R.drawable.airplane_airballoon_1_default_2, R.drawable.airplane_airballoon_1_default_3, R.drawable.airplane_airballoon_1_default_4);
        defaultModel.setFrameTicks(12);
        defaultModel.setCycleIndex(0);
        // A seventeen-step frame order over five frames at 12 ticks per frame.
        defaultModel.setFrameOrder(0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 4, 3, 1, 0, 1);

        defaultModel.setRadiusAndAngle(radius, angle);
        defaultModel.setComplete(false);
        defaultModel.setReady(true);
        // selectedIndex 1 selects the larger spin step of 12 degrees in updateFlyingObject.
        balloon.updateCounter.set(1);
        balloon.selectedIndex = 1;
        mainModel.getAngle();
        mainModel.getRadius();

        balloon.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                // Taps are blocked until the spin finishes; updateFlyingObject makes the balloon
                // touchable again after two turns.
                touchController.setViewTouchable(v, false);
                soundManager.play(getContext(), R.raw.object_in_air);
                int delayMillis = 200;
                soundManager.playDelayed(getContext(), R.raw.rewardfall_fear_male_voices_1, delayMillis, null);
                balloon.swapToSecondModel();
            }
        });

        final AnimationModel rotateModel = new AnimationModel();
        rotateModel.setFrameIds(R.drawable.airplane_airballoon_1_rotate_0);

        rotateModel.setFrameTicks(5);
        rotateModel.setCycleIndex(0);
        rotateModel.setFrameOrder(0);
        rotateModel.layer.set(2);

        balloon.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor f) {
            }

            @Override
            public void onDetach(FrameVisitor detached) {
                updateFlyingObject((ModelSwitchView) detached);
            }
        });
        // The default and rotate models are handed to the balloon, while mainModel carries the
        // radius and angle of its motion and starts out not bouncing.
        balloon.setupModels(gameLoop, defaultModel, rotateModel);
        balloon.setModels(mainModel);
        gameLoop.onEnd(balloon);
        return balloon;
    }

    /**
     * Creates an airplane that drops a parachuting critter when tapped and is
     * removed once it flies off screen.
     */
    private AirplaneRewardView spawnAirplane(int layerIndex, float scale, float radius, float targetY, final int motionAngle, float delaySeconds) {
        final AirplaneRewardView airplane = new AirplaneRewardView(getContext());

        // The layer index selects the airplane art, which is also its only frame.
        int layoutId = AirplaneRewardView.getAirplaneDrawable(layerIndex);
        Resources resources = getResources();
        ScreenUtils.applyScaledLayout(resources, airplane, layoutId, scale);

        final AnimationModel main = new AnimationModel();
        float mainRadius = ScreenUtils.scaleText(radius * 2);
        float xpos = 0f;

        // Motion index 12 starts at the right edge at angle 180 with the image mirrored; any other
        // index starts one width left of the screen at angle 0.
        if (motionAngle == 12) {
            main.setRadiusAndAngle(mainRadius, 180.0);
            airplane.setScaleX(-1);

            xpos = ScreenUtils.screenWidth;

        } else {
            main.setRadiusAndAngle(mainRadius, 0.0);
            xpos = -airplane.getLayoutParams().width;

        }
        airplane.setX(xpos);
        airplane.index = motionAngle;

        main.setFrameIds(layoutId);
        main.setFrameOrder(0);

        airplane.setModels(main);


        // targetY is the airplane's vertical center.
        float centeredY = targetY - airplane.getLayoutParams().height / 2f;
        airplane.setY(centeredY);

        airplane.addListener(new AnimationListener.GameListenerAdapter() {

            @Override
            public void onLayout(FrameVisitor f) {
                AirplaneRewardView rewardView = (AirplaneRewardView) f;
                AnimationModel currentModel = rewardView.getCurrentModel();
                // Only a bouncing airplane is checked, and removeAirplane turns bounce off first,
                // so each airplane is removed and counted once.
                if (currentModel != null && currentModel.isBounce()) {

                    // Leaving on the left counts only for index 12 airplanes; leaving on the right
                    // counts for all of them.
                    if (rewardView.index == 12 && rewardView.getX() + rewardView.getLayoutParams().width < 0) {
                        Log.d("airBallloon", "publish: flyingObjectRemoved airplane left");
                        removeAirplane(rewardView, currentModel);
                    } else if (rewardView.getX() > ScreenUtils.screenWidth + rewardView.getLayoutParams().width) {
                        Log.d("airBallloon", "publish: flyingObjectRemoved airplane right");
                        removeAirplane(rewardView, currentModel);
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor detached) {
            }

            private void removeAirplane(final AirplaneRewardView rewardView, final AnimationModel currentModel) {
                currentModel.setBounce(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {

                            // Handed back to the game loop with onBegin, matching the onEnd at
                            // creation, before the airplane leaves the layer and touch dispatch
                            // and the count drops.
                            gameLoop.onBegin(rewardView);
                            dragLayer.removeView(rewardView);
                            touchController.removeView(rewardView);
                            onFlyingObjectRemoved();
                        }
                    }
                });
            }

        });
        airplane.loadResources();
        gameLoop.onEnd(airplane);
        // A tap blocks further taps and drops a parachuter; startParachuteIdle makes the airplane
        // tappable again after 530 ms.
        airplane.setOnTouchListener(new TapTouchListener() {

            @Override
            public void onTap(View target, float x, float y) {
                if (getActivity() != null) {
                    touchController.setViewTouchable(airplane, false);
                    deployParachuter(airplane);
                }
            }
        });
        // With no delay, no launch task runs, so the caller must add the airplane to the layer
        // itself, as setupMagicStarHolders does.
        int delayMillis = (int) (delaySeconds * 1000.0f);
        if (delayMillis > 0) {
            TimedTask delayTimer = new AirplaneLaunchTask(this, airplane, main);
            delayTimer.setDelayFrames(delayMillis);
            gameLoop.onEnd(delayTimer);
            delayTimer.start();
        }
        Log.d("airBallloon", "createAirplane: apa ");


        // Counted at creation, including the finale holders, whose count startFinale then
        // overwrites with 3.
        activeObjectCount.incrementAndGet();

        return airplane;
    }


    /**
     * Spins a tapped balloon and removes the balloon once it has left the
     * screen.
     */
    private void updateFlyingObject(final ModelSwitchView flyingObject) {
        AnimationModel spriteModel = flyingObject.getCurrentModel();
        // Only bouncing balloons are updated; removeBalloon turns bounce off, so no later callback
        // removes the same balloon again.
        if (spriteModel == null || !spriteModel.isBounce()) {
            return;
        }
        // The balloon is spinning while updateCounter is 2: each callback adds a step of 10
        // degrees, or 12 for the second variant, negated when the rotation field is 0.
        if (flyingObject.updateCounter.get() == 2) {
            int rotationStep = 10;
            if (flyingObject.selectedIndex == 1) {
                rotationStep = 12;
            }
            if (flyingObject.rotation == 0) {
                rotationStep = -1 * rotationStep;
            }
            float rotation = flyingObject.getRotation() + rotationStep;
            // Two full turns end the spin: 12-degree steps reach 720 after 60 callbacks and
            // 10-degree steps after 72; the counter then returns to 1, and the model reset and
            // re-enabled touch are posted.
            if ((int) rotation == 720 || (int) rotation == -720) {
                flyingObject.updateCounter.set(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (getActivity() != null) {
                            flyingObject.resetModel();
                            touchController.setViewTouchable(flyingObject, true);
                        }
                    }
                });
                rotation = 0;
            }

            final float finalRotation = rotation;
            // The new rotation is applied on the handler and is skipped once the fragment has
            // detached.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null) {

                        flyingObject.setRotation(finalRotation);
                    }
                }
            });
        }

        // A balloon is removed when a pendingIndex 33 balloon is fully off the left edge, or when
        // any balloon is more than a width past the right edge or fully above the top.
        if (((flyingObject.pendingIndex == 33) &&
                ((flyingObject.getX() + flyingObject.getLayoutParams().width) < 0))
                || (flyingObject.getX() > ScreenUtils.screenWidth +
                flyingObject.getLayoutParams().width)
                || ((flyingObject.getY() +
                flyingObject.getLayoutParams().height) < 0)) {
            removeBalloon(flyingObject, spriteModel);
        }

    }


    /**
     * Removes a balloon from the screen and notifies the remaining reward count.
     */
    private void removeBalloon(final ModelSwitchView flyingObject, final AnimationModel spriteModel) {
        // Bounce is turned off before posting, so repeated callbacks stop before the removal runs.
        spriteModel.setBounce(false);
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    flyingObject.removeFromScene(gameLoop);

                    gameLoop.onBegin(flyingObject);
                    dragLayer.removeView(flyingObject);

                    touchController.removeView(flyingObject);

                    onFlyingObjectRemoved();
                }
            }
        });
    }


    /**
     * Drops a parachuting critter from the airplane; it spins when tapped and
     * is removed once it reaches the bottom of the screen.
     */
    private void deployParachuter(final AirplaneRewardView airplane) {

        soundManager.play(getContext(), R.raw.bees_foundbee_pling);


        // The next value from imageRandomizer picks which critter drops.
        final Critter parachuter = ParachuteDudeFactory.createDudeByIndex(imageRandomizer.next(), getContext());

        // The critter is centered on the spawn point that ParachuteDudeFactory gives for this
        // airplane.
        PointF spawnPoint = ParachuteDudeFactory.nextSpawnPoint(airplane);
        parachuter.setX(spawnPoint.x - parachuter.getLayoutParams().width / 2f);
        parachuter.setY(spawnPoint.y - parachuter.getLayoutParams().height / 2f);
        airplane.increment();
        Log.d("airBallloon", "doParachuter: apa ");

        // Each parachuter counts as a separate reward, so the return button also waits for it to
        // land.
        activeObjectCount.incrementAndGet();

        parachuter.setOnTouchListener(new ParachuteTouchListener(this, parachuter));

        // Touch registration and idle frames start after 530 ms; until then the critter shows its
        // clicked frames from index 0.
        startParachuteIdle(parachuter, airplane);
        soundManager.play(getContext(), parachuter.idleIndex);
        parachuter.setClickedImages(0);




        parachuter.addListener(new GameListenerAdapter() {


            @Override
            public void onLayout(FrameVisitor f) {

            }

            @Override
            public void onDetach(FrameVisitor detached) {
                final Critter parachuter = (Critter) detached;

                AnimationModel currentModel = parachuter.getCurrentModel();
                if (currentModel != null && currentModel.isBounce()) {
                    // A clicked critter spins 20 degrees per callback, backwards when clickFrame
                    // is 2.
                    if (parachuter.clicked) {
                        int rotationStep = 20;
                        if (parachuter.clickFrame == 2) {
                            rotationStep = -1 * rotationStep;
                        }
                        float rotation = parachuter.getRotation() + rotationStep;
                        int maxDegree = 360;

                        // idleFrame 2 spins two turns (720) and anything else one turn (360); at
                        // 20 degrees, one turn takes 18 callbacks, after which the rotation and
                        // the clicked flag are reset.
                        if (parachuter.idleFrame == 1) {
                            maxDegree = 360;
                        } else if (parachuter.idleFrame == 2) {
                            maxDegree = 720;
                        }
                        if ((int) rotation == maxDegree || (int) rotation == -1 * maxDegree) {
                            parachuter.clicked = false;
                            rotation = 0;
                        }
                        final float finalRotation = rotation;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() != null) {

                                    parachuter.setRotation(finalRotation);
                                }
                            }
                        });
                    }

                    // The critter has landed when it is within 20 scaled pixels of the bottom; its
                    // model stops at once so this branch runs only once, and the removal is
                    // posted.
                    if (parachuter.getY() + ScreenUtils.scaleHeight(20) >= ScreenUtils.screenHeight) {

                        AnimationModel currentModel2 = parachuter.getCurrentModel();
                        if (currentModel2 != null) {
                            currentModel2.setComplete(false);
                            currentModel2.setBounce(false);
                            // Handed back to the game loop with onBegin, matching the onEnd at
                            // deployment.
                            gameLoop.onBegin(parachuter);

                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() != null) {
                                    parachuter.isIdle = false;
                                    dragLayer.removeView(parachuter);
                                    touchController.removeView(parachuter);
                                    Log.d("airBallloon", "run: flyingObjectRemoved parachute");
                                    onFlyingObjectRemoved();


                                }
                            }
                        });

                    }
                }

            }


        });

        // Layered directly after its airplane, then handed to the game loop.
        ScreenUtils.addViewAfter(parachuter, airplane, dragLayer);
        gameLoop.onEnd(parachuter);
    }

    /**
     * Creates the first balloon variant, which spins when tapped.
     */
    private ModelSwitchView createBalloon(float scale, float radius, int angle) {

        final ModelSwitchView balloon = new ModelSwitchView(getContext());
        Resources res = getResources();
        // Sized from this variant's own first default frame, scaled by scale.
        ScreenUtils.applyScaledLayout(res, balloon, R.drawable.airplane_airballoon0_default_0, scale);


        final AnimationModel mainModel = new AnimationModel();
        mainModel.setRadiusAndAngle(radius, angle);
        mainModel.setBounce(false);
        mainModel.setComplete(false);

        final AnimationModel defaultModel = new AnimationModel();
        defaultModel.setFrameIds(R.drawable.airplane_airballoon0_default_0, R.drawable.airplane_airballoon0_default_1, R.drawable.airplane_airballoon0_default_2, R.drawable.airplane_airballoon0_default_3, R.drawable.airplane_airballoon0_default_4);
        defaultModel.setFrameTicks(12);
        defaultModel.setCycleIndex(0);
        // An eighteen-step frame order over five frames, with the default model on layer 1.
        defaultModel.setFrameOrder(0, 1, 0, 2, 0, 1, 0, 1, 0, 2, 0, 1, 3, 4, 3, 4, 3, 1);
        defaultModel.setComplete(false);
        defaultModel.setReady(true);
        defaultModel.layer.set(1);
        // selectedIndex 0 gives the 10-degree spin step in updateFlyingObject.
        balloon.selectedIndex = 0;
        mainModel.getAngle();
        mainModel.getRadius();

        balloon.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {

                // The bubble sound plays at once and the laughter 300 ms later, while the balloon
                // switches to its spin model.
                touchController.setViewTouchable(v, false);
                soundManager.play(getContext(), R.raw.bubble_spin_1);
                int delayMillis = 300;
                soundManager.playDelayed(getContext(), R.raw.rewardfall_laughter_pitch_loud_2_real, delayMillis, null);
                balloon.swapToSecondModel();
            }
        });

        final AnimationModel rotateModel = new AnimationModel();
        rotateModel.setFrameIds(R.drawable.airplane_airballoon0_rotate_1);

        rotateModel.setFrameTicks(5);
        rotateModel.setCycleIndex(0);
        rotateModel.setFrameOrder(0);
        rotateModel.layer.set(2);

        balloon.addListener(new GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor f) {
            }

            @Override
            public void onDetach(FrameVisitor detached) {
                updateFlyingObject((ModelSwitchView) detached);
            }
        });
        balloon.setupModels(gameLoop, defaultModel, rotateModel);
        balloon.setModels(mainModel);
        gameLoop.onEnd(balloon);
        return balloon;
    }

    /**
     * Pre-loads the short sound effects used for button taps and piece pickups.
     */
    private void loadSounds() {
        int[] resIds = new int[]{
                R.raw.buttonclick,
                R.raw.pickup_1
        };
        // Duplicates collapse in the set, so each sound resource loads only once.
        Set<Integer> unique_res = new HashSet<>();
        for (int i = 0; i < resIds.length; i++) {
            unique_res.add(resIds[i]);
        }
        soundIds = new SparseIntArray();
        // The pool is created through ScreenUtils with 6 as its argument; effects play through
        // lookups in soundIds.
        soundPool = ScreenUtils.createSoundPool(6);
        for (int resId : unique_res) {
            // Stores the pool's sample id under the resource id, with load priority 1.
            soundIds.put(resId, soundPool.load(getContext(), resId, 1));
        }
    }

    /**
     * Registers the parachuter for touches and starts its idle animation after
     * a short delay, then makes the airplane tappable again.
     */
    private void startParachuteIdle(final Critter parachuter, final AirplaneRewardView airplane) {

        // After 530 ms the critter takes touches (ordered after its airplane) and switches to idle
        // frames with no fall, and the airplane becomes tappable for its next drop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    touchController.addViewAfter(parachuter, airplane, true);
                    parachuter.setIdleImages(0);

                    touchController.setViewTouchable(airplane, true);
                }
            }
        }, 530);
    }

    /**
     * Passes window focus changes on to the focus tracker.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            lifecycleTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            lifecycleTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onDragEnter(DragItem dragSource, DropTarget dropTarget) {

    }

    @Override
    public void onDragExit(DragItem dragSource, DropTarget dropTarget) {

    }

    @Override
    public void onDragStart(DragItem dragSource) {
        // The view is read through the item's reference and may be null, in which case no sound or
        // scaling happens.
        View dragView = (View) dragSource.getViewReference().get();
        if (dragView != null) {

            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            // Grows the lifted piece to the drag scale set in createDragPieces over 200 ms.
            dragView.animate().scaleX(dragSource.getDragScaleX()).scaleY(dragSource.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onDragEnd(DragItem dragSource) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onAttached(PurchaseCallback origin) {

    }

    @Override
    public void onDetached(PurchaseCallback origin) {

    }

    @Override
    public void onAttach(FrameVisitor detached) {

    }
}
