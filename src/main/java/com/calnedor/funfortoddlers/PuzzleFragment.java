/*
 * Runs a drag-and-drop puzzle followed by a balloon-popping reward, all on one drag layer.
 * onCreateView reads every id, size and position array from a PUZZLE_1 session and builds hidden
 * target views, each with a matching drop target. It also builds a row of draggable pieces on a
 * side panel, a menu button and a randomly chosen balloon layout, then reveals the first piece.
 * Each onDrop turns a target into a tappable finished piece and reveals the next piece through the
 * shared nextIndex. The drop that makes placedCount equal totalPieces starts the reward: placed
 * pieces become poppable balloons, music loops, and once the shared remainingBalloons counter
 * reaches zero a back button fades in. A HintAnimator stepped from onComplete nudges the first
 * piece until the first drag, and the lifecycle callbacks pause, resume and release the sounds and
 * the purchaseCallback.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropTarget;
import com.draglogic.DropListener;
import com.draglogic.JakeDragLayer;
import androidx.core.view.ViewCompat;
import com.calnedor.funfortoddlers.AppStateTracker.FocusState;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;
import com.calnedor.funfortoddlers.GameImageViewInterpolated.TransformKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives its own drag and drop callbacks from the DragController built in onCreateView, because
 * each DropTarget and DragItem is constructed with this fragment as listener. It also receives
 * focus-ready callbacks from the AppStateTracker it creates.
 */
public class PuzzleFragment extends BaseFragment implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {
    /**
     * Session created in onCreateView that supplies every id, size, position, group and sound
     * array below, so those arrays are index-aligned per piece.
     */
    private PuzzleLayout puzzle;
    private JakeDragLayer dragLayer;
    private DragController dragController;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    private SoundPool soundPool;
    private PurchaseCallback purchaseCallback;
    private int[] pieceSoundIds;
    /**
     * Maps a raw sound resource id to the sample id returned by SoundPool.load; filled by
     * loadSounds and read in onDragStart.
     */
    private SparseIntArray soundIds;
    private int[] balloonResIds;
    /**
     * Index of the next draggable piece and slot group to reveal; reset to 0 in onCreateView and
     * advanced only by showNextBalloon.
     */
    private int nextIndex;
    /**
     * Drag items in the order of balloonResIds, so item i carries index i and is revealed on the
     * i-th showNextBalloon call.
     */
    private List<DragItem> dragBalloons;
    /**
     * Drawable used for the finished piece created in onDrop, indexed by the drop target's index.
     */
    private int[] pieceDrawables;
    private int[] pieceImageIds;
    /**
     * One hidden target view per piece, at the same index as the DropTarget registered for it;
     * views join the layer only when their group is revealed.
     */
    private ArrayList<ImageView> spawnedViews;
    /**
     * Per-piece target size in design units, read with x as width and y as height in
     * createPieceViews.
     */
    private Point[] spawnPoints;
    /**
     * Per-piece size in design units for the draggable copies, used the same way as spawnPoints (x
     * width, y height).
     */
    private Point[] pieceSlots;
    /**
     * For each reveal step, the indices into spawnedViews that showNextBalloon adds and shows at
     * that step.
     */
    private int[][] pieceSlotGroups;
    private PointF[] pieceCenters;
    /**
     * Equal to balloonResIds.length; the drop that brings placedCount up to this value starts the
     * reward instead of revealing another piece.
     */
    private int totalPieces;
    private int placedCount;
    private Handler handler;
    private HintAnimator hintAnimator;
    /**
     * Stays -1 until startPuzzleSequence starts the looping music, so onPause and onReady only
     * touch the player once a positive stream id exists.
     */
    private int musicStreamId = -1;
    private GameImageViewInterpolated backButton;
    private ImageView backgroundView;
    private ImageView menuButton;
    /**
     * Balloons of the layout picked by chooseBalloonLayout, created hidden and untouchable until
     * startPuzzleSequence wakes them.
     */
    private BalloonFactory.BalloonView[] balloons;
    /**
     * The five balloons setupPopBalloons puts over the first five placed pieces; each also
     * receives a magic-star child.
     */
    private BalloonFactory.BalloonView[] popBalloons;
    private SoundLoader soundPlayer;
    /**
     * Set in addBackgroundView and subtracted from each draggable piece's x in addBalloons, so
     * addBackgroundView has to run first.
     */
    private int bottomOffset;
    private boolean animateEntrance = false; // when set, the first pieces are dropped into their slots automatically
    private int visibleCount = 4; // how many pieces are dropped automatically, -1 = all
    private AppStateTracker stateLogger;
    /**
     * Created on the first drop and filled in drop order; setupPopBalloons reads indices 0 to 4
     * from it, so at least five pieces must have been placed.
     */
    private List<GameImageViewInterpolated> placedViews;
    /**
     * Counts balloons still to pop or leave the screen; created in startPuzzleSequence and
     * decremented by onBalloonRemoved.
     */
    private AtomicInteger remainingBalloons;

    public PuzzleFragment() {
        // The no-argument Handler binds to the looper of the thread constructing the fragment, and
        // every delayed step in this class is posted to it.
        this.handler = new Handler();
    }

    /**
     * Tap handler for balloons with no sound of their own. It pops the balloon, hides it at once
     * and plays a splash in its place. Taps on other view types, or after the fragment has left
     * its activity, are ignored.
     */
    TapTouchListener popByTouchListener = new TapTouchListener() {
        @Override
        public void onTap(View v, float TouchX, float touchY) {
            final Activity activity = getActivity();
            if (activity != null) {
                if ((v instanceof BalloonFactory.BalloonView)) {
                    final BalloonFactory.BalloonView balloon = (BalloonFactory.BalloonView) v;

                    balloon.pop();

                    // Turning touch off first means a second tap on the same balloon cannot pop it
                    // again or replay the splash.
                    touchController.setViewTouchable(balloon, false);

                    final AnimationModel model = balloon.getCurrentModel();
                    // Clears the two flags that startPuzzleSequence set to true when it started
                    // the balloon's animation.
                    model.setComplete(false);
                    model.setBounce(false);

                    balloon.setAlpha(0);

                    SplashView splashAnimation = balloon.getSplashAnimation();

                    // With no splash view, the balloon only vanishes: no pop sound plays and no
                    // splash is added.
                    if (splashAnimation != null) {
                        ScreenUtils.centerViewOn(splashAnimation, balloon);
                        soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                        // The splash is inserted relative to the balloon in dragLayer, after being
                        // centered on it, so it appears where the balloon was.
                        ScreenUtils.addViewBefore(splashAnimation, balloon, dragLayer);

                        final SplashView splash = splashAnimation;
                        splashAnimation.setAlpha(1);
                        splashAnimation.getCurrentModel().setComplete(true);
                        splashAnimation.addListener(new AnimationListener.GameListenerAdapter() {
                            @Override
                            public void onLayout(FrameVisitor spinner) {
                            }

                            // The first event reported by the splash animation hides the splash
                            // again; the alpha change is posted to the handler and skipped if the
                            // fragment has lost its activity by then.
                            @Override
                            public void onEvent(FrameVisitor spinner, int eventType, TransformKind transform) {
                                super.onEvent(spinner, eventType, transform);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            splash.setAlpha(0);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDetach(FrameVisitor spinner) {
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Tap handler for balloons that have a soundRes. Like popByTouchListener it pops the balloon
     * and shows a splash, but it keeps the balloon visible on its pop frame and plays its sound.
     * It then scales the balloon up and down before hiding it.
     */
    TapTouchListener popAndScaleListener = new TapTouchListener() {
        @Override
        public void onTap(View v, float TouchX, float touchY) {
            final Activity activity = getActivity();
            if (activity != null) {
                if ((v instanceof BalloonFactory.BalloonView)) {
                    final BalloonFactory.BalloonView balloon = (BalloonFactory.BalloonView) v;

                    balloon.pop();
                    touchController.setViewTouchable(balloon, false);

                    final AnimationModel model = balloon.getCurrentModel();
                    model.setComplete(false);
                    model.setBounce(false);

                    // Unlike the plain handler, the balloon stays visible showing its pop frame
                    // while the scale animation below plays.
                    balloon.showPopFrame();

                    SplashView splashAnimation = balloon.getSplashAnimation();

                    if (splashAnimation != null) {
                        ScreenUtils.centerViewOn(splashAnimation, balloon);
                        soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                        // Plays the balloon's own sound together with the shared pop sound.
                        soundPlayer.play(getContext(), balloon.soundRes);
                        ScreenUtils.addViewBefore(splashAnimation, balloon, dragLayer);

                        final SplashView splash = splashAnimation;
                        splashAnimation.setAlpha(1);
                        splashAnimation.getCurrentModel().setComplete(true);
                        splashAnimation.addListener(new AnimationListener.GameListenerAdapter() {
                            @Override
                            public void onLayout(FrameVisitor spinner) {
                            }

                            @Override
                            public void onEvent(FrameVisitor spinner, int eventType, TransformKind transform) {
                                super.onEvent(spinner, eventType, transform);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            splash.setAlpha(0);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDetach(FrameVisitor spinner) {
                            }
                        });

                        // The grow and shrink only run when a splash exists. Growth to 1.28 takes
                        // 230 ms; the shrink to 0.8 starts popDelay - 230 ms after growth ends and
                        // also lasts 230 ms. With a popDelay of 500, the shrink starts 270 ms
                        // after growth ends and the balloon is hidden 730 ms after the tap.
                        balloon.animate()
                                .scaleX(1.28f)
                                .scaleY(1.28f)
                                .setDuration(230)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (getActivity() != null) {
                                            // This ViewPropertyAnimator chain has no start() call;
                                            // such animations begin on their own at the next
                                            // frame, after the start delay set at the end of the
                                            // chain.
                                            balloon.animate()
                                                    .scaleX(0.8f)
                                                    .scaleY(0.8f)
                                                    .setDuration(230)
                                                    .setListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            if (getActivity() != null) {
                                                                balloon.setAlpha(0);
                                                            }
                                                        }
                                                    })
                                                    .setStartDelay(balloon.popDelay - 230);
                                        }
                                    }
                                })
                                .start();
                    }
                }
            }
        }
    };

    /**
     * Shared by every reward balloon, whether popped or gone off screen, so each such report
     * counts down remainingBalloons once.
     */
    BalloonFactory.PoppedListener poppedListener = new BalloonFactory.PoppedListener() {
        @Override
        public void onPopped(BalloonView balloon) {
            onBalloonRemoved();
        }
    };

    /**
     * Builds one hidden target view and one DropTarget per piece. The rectangle given to the
     * target is exactly the view's bounds, which onDrop later reuses to place the finished piece.
     * The views are not added to dragLayer here; showNextBalloon adds them group by group.
     */
    private void createPieceViews() {
        spawnedViews = new ArrayList<ImageView>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // Passed to every DropTarget as its radius argument; on a screen 1920 px tall it is
        // (int)(345.6) = 345.
        int touchRadius = (int) (0.18f * ScreenUtils.screenHeight);

        Resources res = getResources();

        int count = pieceDrawables.length;
        for (int i = 0; i < count; i++) {
            ImageView pieceView = new ImageView(getContext());

            ScreenUtils.setViewBackground(pieceView, ScreenUtils.loadCachedDrawable(res, pieceImageIds[i]));

            Point spawnPt = spawnPoints[i];
            PointF place = pieceCenters[i];

            // Height is scaled from the design height, and width is derived from it so the piece
            // keeps the design aspect ratio.
            final int pieceHeight = ScreenUtils.scaleHeight(spawnPt.y);
            final int pieceWidth = ScreenUtils.scaleRatioCeil(pieceHeight, spawnPt.y, spawnPt.x);

            // Centers the view vertically on the scaled design center.
            final int pieceY = (int) (ScreenUtils.scaleHeightCeil(place.y) - pieceHeight / 2.0f);

            // Centers horizontally on the scaled center, then shifts right by half the gap between
            // the scaled design width and the aspect-kept width. For a scaled width of 200 and
            // pieceWidth 180, the shift is 10, so left = centerX + 10 - 90.
            final int pieceX = (int) (ScreenUtils.scaleWidthCeil(place.x) + ((ScreenUtils.scaleWidth(spawnPt.x) - pieceWidth) / 2) - pieceWidth / 2.0f);

            final LayoutParams pieceParams = new LayoutParams(pieceWidth, pieceHeight, Gravity.START | Gravity.TOP);

            pieceView.setX(pieceX);
            pieceView.setY(pieceY);
            pieceView.setLayoutParams(pieceParams);

            spawnedViews.add(pieceView);

            pieceView.setAlpha(0);

            Rect slot = new Rect(pieceX, pieceY,
                    pieceX + pieceWidth, pieceY + pieceHeight);
            // Index i ties this target to spawnedViews, pieceDrawables and pieceSoundIds at the
            // same index, as onDrop reads them all by region.index.
            DropTarget r = new DropTarget(this, i, slot, touchRadius);

            dragController.addDropTarget(r);
        }
        // Auto-places the first visibleCount pieces (all of them when it is -1) by calling onDrop
        // directly, bypassing the drag controller. Item i goes into target i. With visibleCount 4,
        // drops land 1000, 1070, 1140 and 1210 ms after this method runs.
        if (animateEntrance) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The target list is read once, when the outer runnable fires, and each inner
                    // drop indexes it with its own item index.
                    final List<DropTarget> regions = dragController.getDropTargets();
                    int v = visibleCount == -1 ? dragBalloons.size() : visibleCount;
                    int delay = 500;
                    for (int i = 0; i < v; i++) {
                        final DragItem dragBalloon = dragBalloons.get(i);
                        final int index = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(dragBalloon, regions.get(index));
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Adds the side panel in the top-right corner of the screen: 287 design units tall, with width
     * derived from the 287-to-272 ratio. Its final margins and size become the drag source bounds
     * in onCreateView.
     */
    private void addBackgroundView() {
        backgroundView = new ImageView(getContext());
        ScreenUtils.setBackgroundResource(getResources(), backgroundView, R.drawable.button_background_dark);

        final int height = ScreenUtils.scaleHeight(287);
        final int width = ScreenUtils.scaleRatioCeil(height, 287f, 272f);

        // Half the difference between the panel width and a scaled 287 design width; addBalloons
        // shifts every draggable piece left by this amount.
        bottomOffset = ((width - ScreenUtils.scaleWidth(287)) / 2);

        final LayoutParams backParams = new LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // Right-aligns the panel: on a 1080 px wide screen with a 260 px panel, the left margin is
        // 820.
        final int backX = ScreenUtils.screenWidth - width - 0;
        final int backY = 0;
        backParams.setMargins(backX, backY, 0, 0);
        backgroundView.setLayoutParams(backParams);
        dragLayer.addView(backgroundView);
    }

    /**
     * Creates one hidden, non-draggable DragItem per small resource, sized like its target slot
     * and placed at the session's small positions. It then reveals the first one. The drag scale
     * is chosen so a picked-up piece grows to at least its bitmap's natural size.
     */
    private void addBalloons() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        dragBalloons = new ArrayList<DragItem>();

        dragLayer.setDragController(dragController);

        Resources res = getResources();
        PointF[] balloonPlaces = puzzle.getSmallPositions();

        int index = 0;
        for (int balloonResId : balloonResIds) {
            GameImageViewInterpolated balloon = new GameImageViewInterpolated(getContext());

            ScreenUtils.setViewBackground(balloon, ScreenUtils.loadCachedDrawable(res, balloonResId));

            // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight without
            // allocating pixels; these natural sizes drive the drag scale below.
            BitmapFactory.decodeResource(getResources(), balloonResId, opts);

            final int balloonHeight = ScreenUtils.scaleHeight(opts.outHeight);
            final int balloonWidth = ScreenUtils.scaleWidth(opts.outWidth);

            final Point spawnPt = pieceSlots[index];
            int pieceHeight = ScreenUtils.scaleHeight(spawnPt.y);
            int pieceWidth = ScreenUtils.scaleRatioCeil(pieceHeight, spawnPt.y, spawnPt.x);
            int widthBound = ScreenUtils.scaleWidth(spawnPt.x);
            PointF spAvial = balloonPlaces[index];

            // Uses the same centering shift as the target views, minus bottomOffset from the panel
            // computation.
            final int balloonX = ScreenUtils.scaleWidthCeil(spAvial.x) + (widthBound - pieceWidth) / 2 - bottomOffset;
            final int balloonY = ScreenUtils.scaleHeightCeil(spAvial.y);

            LayoutParams balloonParams = new LayoutParams(pieceWidth, pieceHeight, Gravity.START | Gravity.TOP);
            balloonParams.setMargins(balloonX, balloonY, 0, 0);
            balloon.setLayoutParams(balloonParams);
            dragLayer.addView(balloon);

            balloon.setAlpha(0);

            DragItem droppable = new DragItem(balloon, this, index);
            droppable.setDraggable(false);

            // The ratio of natural size to slot size, clamped below at 1 so a piece never shrinks
            // while dragged. For a 300x240 bitmap in a 200x200 slot, the ratios are 1.5 and 1.2:
            // wide screens use the smaller (1.2), others the larger (1.5), on both axes.
            final float fitScaleX = (float) balloonWidth / pieceWidth;
            final float fitScaleY = (float) balloonHeight / pieceHeight;

            final float scaleX = fitScaleX > 1f ? fitScaleX : 1f;
            final float scaleY = fitScaleY > 1f ? fitScaleY : 1f;

            if (ScreenUtils.wideScreen) {
                droppable.setDragScale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY));
            } else {
                droppable.setDragScale(Math.max(scaleX, scaleY), Math.max(scaleX, scaleY));
            }

            dragController.addDragItem(droppable);

            dragBalloons.add(droppable);

            index++;
        }
        // Reveals step 0 and moves nextIndex to 1; every later step is revealed from onDrop.
        showNextBalloon();
    }

    /**
     * Adds the menu button near the top-left corner. A tap tints it, plays a click and opens the
     * puzzles menu.
     */
    private void addMenuButton() {
        menuButton = new ImageView(getContext());
        ScreenUtils.setBackgroundScaled(getResources(), menuButton, puzzle.getBackButtonRes(), 1.2f);

        final int height = menuButton.getLayoutParams().height;
        final int width = menuButton.getLayoutParams().width;

        final float buttonMarginLevelLeft = 0.04f;
        final float buttonMarginLevelTop = 0.045f;
        // Both offsets are fractions of the width, so a 200 px wide button sits at x = -8 and y =
        // -9.
        menuButton.setX(-width * buttonMarginLevelLeft);
        menuButton.setY(-width * buttonMarginLevelTop);

        // Starts with a zero-color filter so the button shows untinted until a tap replaces the
        // filter.
        menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        // The tag holds extra touch padding of 15% of each dimension; a 200x100 button gets right
        // and bottom padding of 30 and 15.
        menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
        touchController.addView(menuButton, true);
        dragLayer.addView(menuButton);
    }

    /**
     * Synchronized so concurrent pop reports decrement and test the counter as one step. The back
     * button is scheduled only when the count lands on exactly zero, two seconds later, and only
     * if the fragment still has its activity then.
     */
    private synchronized void onBalloonRemoved() {
        Log.d("animaalsballloon", "balloonRemoved: ");
        int remains = remainingBalloons.decrementAndGet();
        if (remains == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        showBackButton();
                    }
                }
            }, 2000);
        }
    }

    /**
     * The order matters: setupPopBalloons reads the placed pieces, addMagicStars then needs
     * popBalloons, and the counter covers both balloon arrays. With layout one it starts at 15 + 5
     * = 20. The puzzle views are cleared after 300 ms, and all balloons are woken after 1000 ms.
     */
    private void startPuzzleSequence() {
        musicStreamId = soundPlayer.playLoopingWithVolume(getContext(), R.raw.kidsrainbowgame, 0.5f);
        setupPopBalloons();
        soundPlayer.play(getContext(), R.raw.magic_wand);
        addMagicStars(popBalloons.length);
        remainingBalloons = new AtomicInteger(balloons.length + popBalloons.length);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    // Clears the puzzle scene: targets are removed, drag piece backgrounds
                    // recycled and the panel removed, and the menu button is made touchable again.
                    removeSpawnedViews();
                    removeDragBalloons();
                    removeBackgroundView();
                    setMenuButtonEnabled(true);
                }
            }
        }, 300);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    // Layout balloons were added with alpha 0, so each is shown through a posted
                    // step after its model flags are set and touch is enabled.
                    for (final BalloonView b : balloons) {
                        AnimationModel model = b.getCurrentModel();
                        model.setBounce(true);
                        model.setComplete(true);
                        touchController.setViewTouchable(b, true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    b.setAlpha(1);
                                }
                            }
                        });
                    }
                    // Pop balloons were never hidden, so they only get their model flags set and
                    // touch enabled.
                    for (GameImageViewInterpolated b : popBalloons) {
                        AnimationModel model = b.getCurrentModel();
                        model.setBounce(true);
                        model.setComplete(true);
                        touchController.setViewTouchable(b, true);
                    }
                }
            }
        }, 1000);
    }

    /**
     * The first reward always uses layout one and clears the flag so it happens once. Later
     * rewards pick by ScreenUtils.randomInt(5), and any value other than 0 to 4 falls back to
     * layout one.
     */
    private void chooseBalloonLayout() {
        if (AppPrefs.isFirstReward(getContext())) {
            balloons = createLayoutOne();
            AppPrefs.clearFirstReward(getContext());
        } else {
            switch (ScreenUtils.randomInt(5)) {
                case 0:
                    balloons = createLayoutOne();
                    break;
                case 1:
                    balloons = createLayoutTwo();
                    break;
                case 2:
                    balloons = createLayoutThree();
                    break;
                case 3:
                    balloons = createLayoutFour();
                    break;
                case 4:
                    balloons = createLayoutFive();
                    break;
                default:
                    balloons = createLayoutOne();
                    break;

            }
        }
    }

    private void openPuzzlesMenu() {
        // Does nothing when no parent activity is available.
        ParentActivity mainActivity = getParentActivity();
        if (mainActivity != null) {
            mainActivity.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }

    /**
     * Builds the fixed balloon layout one. Positions are design units scaled to the screen, and
     * setupBalloon scales them again with scaleTextLarge and adds each balloon hidden to
     * dragLayer. The array length must equal the number of balloons stored, because
     * startPuzzleSequence counts pops against balloons.length.
     */
    private BalloonFactory.BalloonView[] createLayoutOne() {
        BalloonFactory.BalloonView[] balloonArray = new BalloonFactory.BalloonView[15];
        int i = 0;
        BalloonView balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 1.0f, 12, 4, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(226), ScreenUtils.scaleHeightCeil(824)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 0, 0, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_TIGER, 1.0f, 12, 4, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(1000), ScreenUtils.scaleHeightCeil(870)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 25, 4, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_FROG, 1.0f, 2, 1, 1.61f, new PointF(ScreenUtils.scaleWidthCeil(770), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_CAT, 1.0f, 15, 4, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(300), ScreenUtils.scaleHeightCeil(1500)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 14, 5, 1.68f, new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(1500)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_LION, 0.83f, 15, 8, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 18, 7, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(234), ScreenUtils.scaleHeightCeil(2100)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 6, 1.73f, new PointF(ScreenUtils.scaleWidthCeil(216), ScreenUtils.scaleHeightCeil(2380)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ELEPHANT, 1.0f, 15, 8, 1.73f, new PointF(ScreenUtils.scaleWidthCeil(620), ScreenUtils.scaleHeightCeil(2270)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 0.96f, 21, 4, 1.68f, new PointF(ScreenUtils.scaleWidthCeil(1000), ScreenUtils.scaleHeightCeil(2220)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, 15, 4, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(450), ScreenUtils.scaleHeightCeil(2760)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 14, 5, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(2780)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_MONKEY, 0.73f, 17, 8, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(588), ScreenUtils.scaleHeightCeil(3200)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;

        return balloonArray;
    }

    /**
     * Layout two, built the same way: 16 balloons fill all 16 slots.
     */
    private BalloonFactory.BalloonView[] createLayoutTwo() {
        BalloonFactory.BalloonView[] balloonArray = new BalloonFactory.BalloonView[16];
        int i = 0;
        BalloonView balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_SHEEP, 1.0f, 12, 4, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(226), ScreenUtils.scaleHeightCeil(824)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_RED, 1.0f, 0, 0, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COALA, 1.0f, 12, 4, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(870)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 25, 4, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 1.0f, 2, 1, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ELEPHANT, 1.0f, 2, 1, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(300), ScreenUtils.scaleHeightCeil(1440)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 2.15f, new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(1560)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DOG, 0.8f, 15, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(588), ScreenUtils.scaleHeightCeil(1620)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 1.0f, 18, 7, 2.17f, new PointF(ScreenUtils.scaleWidthCeil(254), ScreenUtils.scaleHeightCeil(2200)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_LION, 1.0f, 10, 4, 1.95f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(2260)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, 24, 5, 2.05f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2090)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 0.94f, 15, 8, 1.95f, new PointF(ScreenUtils.scaleWidthCeil(470), ScreenUtils.scaleHeightCeil(2560)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 0.9f, 17, 18, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(216), ScreenUtils.scaleHeightCeil(2540)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_RABBIT, 1.0f, 21, 4, 2.25f, new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(2600)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 18, 1.77f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(2500)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_FROG, 0.77f, 15, 8, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(590), ScreenUtils.scaleHeightCeil(2850)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        return balloonArray;
    }

    /**
     * Layout three, built the same way: 29 balloons fill all 29 slots.
     */
    private BalloonFactory.BalloonView[] createLayoutThree() {
        BalloonFactory.BalloonView[] balloonArray = new BalloonFactory.BalloonView[29];
        int i = 0;
        BalloonView balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, 18, 4, 1.4f, new PointF(ScreenUtils.scaleWidthCeil(226), ScreenUtils.scaleHeightCeil(824)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 1.0f, 14, 6, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 18, 4, 1.45f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(870)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 25, 4, 1.38f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 2, 1, 1.45f, new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1110)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.3f, 2, 1, 1.45f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1170)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 2, 1, 1.25f, new PointF(ScreenUtils.scaleWidthCeil(210), ScreenUtils.scaleHeightCeil(1360)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.1f, 2, 1, 1.3f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1460)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 2, 1, 1.3f, new PointF(ScreenUtils.scaleWidthCeil(720), ScreenUtils.scaleHeightCeil(1380)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.15f, 2, 1, 1.25f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1320)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(236), ScreenUtils.scaleHeightCeil(1360)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 0.94f, 2, 1, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1460)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 2, 1, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(1380)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 0.87f, 2, 1, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1320)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.15f, 2, 1, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(204), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(440), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 2, 1, 1.52f, new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(1800)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_RED, 1.3f, 2, 1, 1.58f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(1860)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PINK, 1.2f, 2, 1, 1.3f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 1.3f, new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(1860)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 1.3f, 2, 1, 1.35f, new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1860)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 1.0f, 18, 7, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(254), ScreenUtils.scaleHeightCeil(2200)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.3f, 10, 8, 1.69f, new PointF(ScreenUtils.scaleWidthCeil(510), ScreenUtils.scaleHeightCeil(2260)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 24, 5, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(730), ScreenUtils.scaleHeightCeil(2090)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.19f, 24, 5, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2090)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 1.0f, 20, 6, 1.72f, new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(2700)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COALA, 1.0f, 15, 2, 1.72f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(2680)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_BEAR, 1.0f, 25, 10, 1.79f, new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(2860)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_RABBIT, 0.7f, 17, 18, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2940)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        return balloonArray;
    }

    /**
     * Layout four, built the same way: 18 balloons fill all 18 slots.
     */
    private BalloonFactory.BalloonView[] createLayoutFour() {
        BalloonFactory.BalloonView[] balloonArray = new BalloonFactory.BalloonView[18];
        int i = 0;
        BalloonView balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, 12, 4, 1.64f, new PointF(ScreenUtils.scaleWidthCeil(246), ScreenUtils.scaleHeightCeil(824)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_CAT, 1.0f, 3, 4, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DOG, 1.0f, 12, 4, 1.58f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(870)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ELEPHANT, 1.0f, 25, 4, 1.4f, new PointF(ScreenUtils.scaleWidthCeil(320), ScreenUtils.scaleHeightCeil(1050)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_FROG, 1.0f, 10, 2, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1030)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GIRAFFE, 1.0f, 2, 2, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(210), ScreenUtils.scaleHeightCeil(1480)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_CAT, 1.0f, 2, 2, 1.45f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1320)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 0.83f, 2, 1, 1.95f, new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(1600)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_LION, 1.1f, 16, 7, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(200), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_RABBIT, 1.0f, 10, 1, 1.72f, new PointF(ScreenUtils.scaleWidthCeil(680), ScreenUtils.scaleHeightCeil(1800)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_RACCOON, 1.2f, 2, 1, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1800)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PINK, 1.0f, 2, 1, 1.5f, new PointF(ScreenUtils.scaleWidthCeil(440), ScreenUtils.scaleHeightCeil(1840)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DOG, 1.0f, 2, 1, 1.5f, new PointF(ScreenUtils.scaleWidthCeil(720), ScreenUtils.scaleHeightCeil(1960)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 1.3f, 20, 6, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1860)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.07f, 15, 8, 2.0f, new PointF(ScreenUtils.scaleWidthCeil(530), ScreenUtils.scaleHeightCeil(2560)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ELEPHANT, 1.0f, 17, 5, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(236), ScreenUtils.scaleHeightCeil(2540)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HIPPO, 1.15f, 17, 18, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(940), ScreenUtils.scaleHeightCeil(2600)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_CAT, 0.7f, 17, 18, 2.0f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2960)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        return balloonArray;
    }

    /**
     * Layout five, built the same way: 19 balloons fill all 19 slots.
     */
    private BalloonFactory.BalloonView[] createLayoutFive() {
        BalloonFactory.BalloonView[] balloonArray = new BalloonFactory.BalloonView[19];
        int i = 0;
        BalloonView balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_PIG, 1.0f, 12, 4, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(226), ScreenUtils.scaleHeightCeil(824)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 0, 0, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ZEBRA, 1.0f, 12, 4, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(1000), ScreenUtils.scaleHeightCeil(870)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_FROG, 1.0f, 25, 4, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1110)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_FROG, 1.0f, 2, 1, 1.86f, new PointF(ScreenUtils.scaleWidthCeil(770), ScreenUtils.scaleHeightCeil(1130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 2, 1, 2.05f, new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(1460)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DOG, 1.0f, 2, 1, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(300), ScreenUtils.scaleHeightCeil(1580)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_CAT, 0.95f, 2, 1, 1.88f, new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(1560)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HIPPO, 0.83f, 15, 8, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(1820)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 0.95f, 18, 7, 1.87f, new PointF(ScreenUtils.scaleWidthCeil(240), ScreenUtils.scaleHeightCeil(2300)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_RABBIT, 0.9f, 10, 4, 1.87f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(2280)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_LION, 1.0f, 24, 5, 1.84f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2130)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 18, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(216), ScreenUtils.scaleHeightCeil(2540)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_COW, 1.0f, 15, 8, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(590), ScreenUtils.scaleHeightCeil(2690)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.1f, 21, 4, 1.88f, new PointF(ScreenUtils.scaleWidthCeil(1000), ScreenUtils.scaleHeightCeil(2520)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 17, 18, 1.84f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2980)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 10, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(240), ScreenUtils.scaleHeightCeil(3120)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.0f, 12, 6, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(3120)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        balloon = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ZEBRA, 0.84f, 17, 18, 1.87f, new PointF(ScreenUtils.scaleWidthCeil(588), ScreenUtils.scaleHeightCeil(3440)));
        setupBalloon(balloon);
        balloonArray[i++] = balloon;
        return balloonArray;
    }

    /**
     * Loads the fixed sounds into a new SoundPool and records each sample id under its resource
     * id. The set collapses duplicates, so a resource listed twice is loaded once.
     */
    private void loadSounds() {
        final int[] fixedSounds = {
                R.raw.buttonclick
                , R.raw.pickup_1
        };
        Set<Integer> soundIdSet = new HashSet<Integer>();
        for (int s : fixedSounds) {
            soundIdSet.add(s);
        }

        soundIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);

        for (Integer soundResId : soundIdSet) {
            soundIds.put(soundResId, soundPool.load(getContext(), soundResId, 1));
        }
    }

    /**
     * Gives each of the first numPopBalloons pop balloons a centered magic-star child animation,
     * so the count must not exceed popBalloons.length. Frames run 1, 2, 3, 4, 4 in identity order
     * at 9 ticks each. The first event from the animation hides the star through the handler.
     */
    private void addMagicStars(int numPopBalloons) {
        final GameImageViewInterpolated[] magic = new GameImageViewInterpolated[numPopBalloons];
        for (int posStar = 0; posStar < numPopBalloons; posStar++) {
            final GameImageViewInterpolated magicStar = new GameImageViewInterpolated(getContext());
            ScreenUtils.applyBackgroundWidth(getResources(), magicStar, R.drawable.magicstars_1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) magicStar.getLayoutParams();
            params.gravity = Gravity.CENTER;
            magicStar.setLayoutParams(params);
            AnimationModel magicStarModel = new AnimationModel(0, true);
            magicStarModel.setFrameIds(R.drawable.magicstars_1, R.drawable.magicstars_2, R.drawable.magicstars_3, R.drawable.magicstars_4, R.drawable.magicstars_4);
            magicStarModel.setComplete(true);
            magicStarModel.setFrameOrder(AnimationModel.buildIdentityOrder(magicStarModel.getFrameIds()));
            magicStarModel.setFrameTicks(9);
            magicStar.addListener(new AnimationListener.GameListenerAdapter() {
                @Override
                public void onLayout(FrameVisitor spinner) {
                }

                @Override
                public void onEvent(FrameVisitor spinner, int eventType, TransformKind transform) {
                    super.onEvent(spinner, eventType, transform);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                magicStar.setAlpha(0);
                            }
                        }
                    });
                }

                @Override
                public void onDetach(FrameVisitor spinner) {
                }
            });
            magicStar.setModels(magicStarModel);
            magicStar.loadResourcesFrom(getContext());
            purchaseCallback.onEnd(magicStar);
            magic[posStar] = magicStar;
            // Turning off child clipping on the pop balloon lets the star draw outside that
            // balloon's bounds.
            popBalloons[posStar].setClipChildren(false);
            popBalloons[posStar].addView(magicStar);
        }
    }

    /**
     * Removes every target view from dragLayer and recycles its background. It runs once when the
     * reward starts and again in onDestroyView.
     */
    private synchronized void removeSpawnedViews() {
        for (View v : spawnedViews) {
            dragLayer.removeView(v);
            ScreenUtils.recycleBackground(v);
        }
    }

    /**
     * Creates five pop balloons and lays each over the placed piece at the same index. Balloons 2,
     * 3 and 5 use the scale-and-sound handler; 1 and 4 use the plain one, and all five report to
     * poppedListener. Afterwards every placed piece is removed from the layer and from touch
     * handling.
     */
    private void setupPopBalloons() {
        BalloonView popB1 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1f, 12, 4, 1.25f, new PointF());
        BalloonView popB2 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DEER, 1f, 20, 9, 1.15f, new PointF());
        BalloonView popB3 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_OWL, 1f, 12, 4, 1.25f, new PointF());
        BalloonView popB4 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PINK, 1f, 25, 7, 1.25f, new PointF());
        BalloonView popB5 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GIRAFFE, 1.0f, 12, 4, 1.25f, new PointF());
        popB2.setOnTouchListener(popAndScaleListener);
        popB3.setOnTouchListener(popAndScaleListener);
        popB5.setOnTouchListener(popAndScaleListener);
        popB1.setOnTouchListener(popByTouchListener);
        popB4.setOnTouchListener(popByTouchListener);
        popB1.setPoppedOrOutOfScreenListener(poppedListener);
        popB2.setPoppedOrOutOfScreenListener(poppedListener);
        popB3.setPoppedOrOutOfScreenListener(poppedListener);
        popB4.setPoppedOrOutOfScreenListener(poppedListener);
        popB5.setPoppedOrOutOfScreenListener(poppedListener);
        BalloonView[] popAll = new BalloonView[]{popB1, popB2, popB3, popB4, popB5};
        int i = 0;
        popBalloons = popAll;
        for (BalloonView b : popAll) {
            int balloonIndex = i++;
            final GameImageViewInterpolated balloon = (GameImageViewInterpolated) placedViews.get(balloonIndex);
            float y = balloon.getY();
            float x;
            // Balloon 2 is moved up to 65% of the piece's y and balloon 5 to 99%, and both are
            // nudged slightly left. A piece at y = 1000 puts balloon 2 at 650 and balloon 5 at
            // 990.
            if (b == popB2) {
                x = 0.65f * y;
                float factor = 0.988f;
                b.setY(x);
                b.setX(balloon.getX() * factor);
            } else if (b == popB5) {
                float factor = 0.99f;
                b.setY(y * factor);
                float factor2 = 0.995f;
                b.setX(balloon.getX() * factor2);
            } else {
                b.setY(y);
                b.setX(balloon.getX());
            }
            // Both names refer to the same params object, shrunk to 98.5% on each axis: 400
            // becomes 394. Setting the params back makes the view lay out again at the new size.
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            float factor = 0.985f;
            lp.width = (int) (lp.width * factor);
            ViewGroup.LayoutParams lp2 = b.getLayoutParams();
            lp2.height = (int) (lp2.height * factor);

            b.setLayoutParams(b.getLayoutParams());
            // Bounce stays off until startPuzzleSequence turns it on 1000 ms later.
            b.getCurrentModel().setBounce(false);
            b.loadResources();
            GameImageViewInterpolated splash = b.getSplashAnimation();
            splash.loadResources();
            // Each balloon goes into dragLayer next to its piece and joins touch handling
            // untouchable. The piece is hidden, so the balloon appears in its place at once.
            ScreenUtils.addViewAfter(b, balloon, dragLayer);
            touchController.addView(b, false);
            balloon.setAlpha(0);
            purchaseCallback.onEnd(b);
            purchaseCallback.onEnd(splash);
        }
        // With animateEntrance, the drag item views at the same indices are also removed from
        // touch handling; this assumes dragBalloons has at least as many items as placedViews.
        for (int j = 0, size = placedViews.size(); j < size; j++) {
            GameImageViewInterpolated view = placedViews.get(j);
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
            touchController.removeView(view);
            if (animateEntrance) {
                touchController.removeView(dragBalloons.get(j).getViewReference().get());
            }
        }
    }

    private void removeBackgroundView() {
        dragLayer.removeView(backgroundView);
        ScreenUtils.recycleBackground(backgroundView);
    }

    /**
     * Only recycles backgrounds; the drag item views stay in dragLayer. A view reference that
     * returns null is skipped.
     */
    private synchronized void removeDragBalloons() {
        if (dragBalloons != null) {
            for (final DragItem balloon : dragBalloons) {
                View fg = balloon.getViewReference().get();
                if (fg != null) {
                    ScreenUtils.recycleBackground(fg);
                }
            }
        }
    }

    private void setPuzzleBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer, puzzle.getBackgroundRes());
    }

    private void setMenuButtonEnabled(boolean enable) {
        touchController.setViewTouchable(menuButton, enable);
    }

    /**
     * Rescales the stored position with scaleTextLarge and loads the frames of balloon and splash.
     * The handler is chosen by soundRes: positive uses popAndScaleListener. The balloon is added
     * hidden, registered untouchable and set not to animate or translate until startPuzzleSequence
     * wakes it.
     */
    private BalloonFactory.BalloonView setupBalloon(BalloonFactory.BalloonView balloon) {
        balloon.setX(ScreenUtils.scaleTextLarge(balloon.getX()));
        balloon.setY(ScreenUtils.scaleTextLarge(balloon.getY()));
        balloon.loadResources();
        GameImageViewInterpolated splash = balloon.getSplashAnimation();
        splash.loadResources();
        balloon.setOnTouchListener(balloon.soundRes > 0 ? popAndScaleListener : popByTouchListener);
        dragLayer.addView(balloon);
        balloon.setAlpha(0);
        touchController.addView(balloon, false);
        balloon.setShouldAnimate(false);
        balloon.setShouldTranslate(false);
        purchaseCallback.onEnd(balloon);
        purchaseCallback.onEnd(splash);
        balloon.setPoppedOrOutOfScreenListener(poppedListener);
        return balloon;
    }

    /**
     * Reveals reveal step nextIndex: its group of targets is inserted next to the menu button and
     * shown, then drag item nextIndex is shown on top and made draggable. After k drops, items 0
     * to k are revealed and nextIndex is k + 1. pieceSlotGroups and dragBalloons therefore need
     * totalPieces entries.
     */
    private void showNextBalloon() {
        for (int piece : pieceSlotGroups[nextIndex]) {
            ScreenUtils.addViewBefore(spawnedViews.get(piece), menuButton, dragLayer);
            spawnedViews.get(piece).setAlpha(1);
        }
        DragItem balloon = dragBalloons.get(nextIndex);
        View balloonView = balloon.getViewReference().get();
        if (balloonView != null) {
            balloonView.setAlpha(1);
            balloonView.bringToFront();
            // bringToFront reorders children, so the layer is invalidated to redraw with the piece
            // above the others.
            dragLayer.invalidate();
            balloon.setDraggable(true);
        }
        nextIndex++;
    }

    /**
     * Builds a two-frame animated back button (12 ticks per frame) centered with small scaled
     * margins. It fades in over one second while the menu button fades out, and a tap tints it,
     * clicks and opens the puzzles menu.
     */
    private void showBackButton() {
        backButton = new GameImageViewInterpolated(getContext());
        final AnimationModel backButtonModel = new AnimationModel();
        backButtonModel.setFrameIds(R.drawable.back_button_big_nooutline_orange0, R.drawable.back_button_big_nooutline_orange1);
        backButtonModel.setFrameOrder(0, 1);
        backButtonModel.setReady(true);
        backButtonModel.setComplete(true);
        backButtonModel.setFrameTicks(12);
        backButton.setModels(backButtonModel);
        backButton.loadResources();
        ScreenUtils.setBackgroundFitHeight(getResources(), backButton, backButtonModel.getFrameIds()[0]);
        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        imageLayoutParams.gravity = Gravity.CENTER;
        // Design offsets of 16 and 8 units are scaled to the screen, then again with scaleText;
        // the left margin is negative.
        imageLayoutParams.leftMargin = (int) -ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16));
        imageLayoutParams.topMargin = (int) ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8));
        backButton.setLayoutParams(imageLayoutParams);
        backButton.setAlpha(0);
        backButton.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float TouchX, float touchY) {
                backButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        dragLayer.addView(backButton);
        menuButton.animate().alpha(0.0f).setDuration(1000);
        backButton.animate().alpha(1.0f).setDuration(1000);
        touchController.addView(backButton, true);
        purchaseCallback.onEnd(backButton);
    }

    @Override
    public View createView() {
        // Returns the layer assigned in onCreateView, so this is null before that call.
        return dragLayer;
    }

    /**
     * Removal and plain pause are treated differently. When the fragment is being removed, drawing
     * is clipped to the layer (and, on the newer API, to the screen rectangle), every pending
     * handler step is dropped and purchaseCallback gets a stop with soft release. Otherwise it
     * only pauses, along with the music if started. SoundPool streams pause in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.stateLogger.transitionTo(FocusState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                Rect screen = new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                ViewCompat.setClipBounds(dragLayer, screen);
            }
            // Passing null removes every pending runnable and message, including scheduled
            // auto-drops and the delayed back button.
            handler.removeCallbacksAndMessages(null);
            purchaseCallback.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, stateLogger);
        } else {
            purchaseCallback.handleAction(LifecycleEvent.PAUSE, stateLogger);
            if (musicStreamId > 0) {
                soundPlayer.pausePlayer(musicStreamId);
            }
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        // Only records the state change; sounds and purchaseCallback restart in onReady.
        super.onResume();
        this.stateLogger.transitionTo(FocusState.onresume_running);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onProgress(double p) {
    }

    @Override
    public void onShow(FrameVisitor spinner) {
    }

    @Override
    public void onHide(FrameVisitor spinner) {
    }

    @Override
    public void onDragEnter(DragItem droppable, DropTarget r) {
    }

    @Override
    public void onDragExit(DragItem droppable, DropTarget r) {
    }

    @Override
    public void onLayout(FrameVisitor spinner) {
    }

    @Override
    public void onAttached(PurchaseCallback callback) {
    }

    @Override
    public void onDetached(PurchaseCallback callback) {
    }

    /**
     * Each call advances the hint by one step, so the hint's hold and pulse lengths are counted in
     * these callbacks. Calls before the HintAnimator is created are ignored.
     */
    @Override
    public void onComplete() {
        if (this.hintAnimator != null) {
            hintAnimator.runHintStep();
        }
    }

    @Override
    public void onEvent(FrameVisitor spinner, int eventType, TransformKind transform) {
    }

    @Override
    public void onRemove(FrameVisitor v) {

    }

    /**
     * Forwards focus changes to the state tracker, which decides when onReady fires.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            this.stateLogger.transitionTo(FocusState.onWindowFocusChangedFocused);
        } else {
            this.stateLogger.transitionTo(FocusState.onWindowFocusChangedNotFocused);
        }
    }

    /**
     * Every pickup first stops the hint, which only has an effect the first time. It then plays
     * the pickup sample and grows the piece to its drag scale over 200 ms. Nothing happens if the
     * item's view is gone.
     */
    @Override
    public void onDragStart(DragItem droppable) {
        View fg = droppable.getViewReference().get();
        if (fg != null) {
            if (hintAnimator != null) {
                hintAnimator.releaseHint();
            }
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            fg.animate().scaleX(droppable.getDragScaleX()).scaleY(droppable.getDragScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onAttach(FrameVisitor v) {
    }

    /**
     * Restarts purchaseCallback and the paused SoundPool streams, and resumes the music only if it
     * has started.
     */
    @Override
    public void onReady() {
        purchaseCallback.handleAction(LifecycleEvent.START, stateLogger);
        soundPool.autoResume();
        if (musicStreamId > 0) {
            soundPlayer.resumePlayer(musicStreamId);
        }
    }

    @Override
    public void onDetach(FrameVisitor v) {

    }

    /**
     * Places the finished piece for region.index, whichever item was dropped. The item is locked
     * and the target hidden, and a new piece view with the same bounds is inserted after it. The
     * piece replays its sound when tapped. The count then decides between starting the reward and
     * revealing the next step.
     */
    @Override
    public void onDrop(DragItem droppable, DropTarget region) {

        droppable.setDraggable(false);
        // Counted before the end check below; with 6 pieces, the sixth drop makes placedCount 6
        // and starts the reward instead of revealing a seventh step.
        placedCount++;

        final int soundId = pieceSoundIds[region.index];

        ImageView spawn = spawnedViews.get(region.index);

        spawn.setAlpha(0);

        GameImageViewInterpolated pieceView = new GameImageViewInterpolated(getContext());
        ScreenUtils.setViewBackground(pieceView, ScreenUtils.loadCachedDrawable(getResources(), pieceDrawables[region.index]));
        FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(region.bounds.width(), region.bounds.height(), Gravity.START | Gravity.TOP);

        pieceView.setX(region.bounds.left);
        pieceView.setY(region.bounds.top);
        pieceView.setLayoutParams(pieceParams);

        ScreenUtils.addViewAfter(pieceView, spawn, dragLayer);

        if (placedViews == null) {
            placedViews = new ArrayList<GameImageViewInterpolated>();
        }
        placedViews.add(pieceView);
        pieceView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float touchX, float touchY) {
                Activity a = getActivity();
                if (a != null) {
                    soundPlayer.play(getContext(), soundId);
                }
            }
        });
        // Placed pieces are registered as touchable and ordered relative to the menu button in
        // touch dispatch.
        touchController.addViewBefore(pieceView, menuButton, true);
        soundPlayer.play(getContext(), soundId);
        if (placedCount == totalPieces) {
            startPuzzleSequence();
        } else {
            showNextBalloon();
        }
    }

    @Override
    public void onDragEnd(DragItem droppable) {

    }

    /**
     * Builds the whole scene, and the call order carries dependencies. totalPieces comes from
     * balloonResIds, so every other session array must be at least that long. addBackgroundView
     * precedes addBalloons for bottomOffset. Layout balloons are made after dragLayer,
     * touchController and purchaseCallback exist, and the hint animator is created last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.puzzle_view, container, false);

        dragLayer = (JakeDragLayer) v.findViewById(R.id.puzzle_layer);

        soundPlayer = new SoundLoader();
        soundPlayer.start();

        // After 520 ms, and only if the fragment still has its activity, the shared
        // MediaPlayerHolder player is released.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity a = getActivity();
                if (a != null) {
                    MediaPlayerHolder.releasePlayer();
                }
            }
        }, 520);

        this.stateLogger = new AppStateTracker(this);

        nextIndex = 0;
        puzzle = PuzzleLevelType.PUZZLE_1.createSession();

        balloonResIds = puzzle.getSmallIds();
        pieceDrawables = puzzle.getMediumIds();
        spawnPoints = puzzle.getMediumPositions();

        pieceImageIds = puzzle.getLargeIds();
        pieceCenters = puzzle.getPositions();
        pieceSoundIds = puzzle.getSoundIds();

        totalPieces = balloonResIds.length;
        placedCount = 0;

        pieceSlots = puzzle.getCenters();
        pieceSlotGroups = puzzle.getGroups();

        loadSounds();

        setPuzzleBackground();

        touchController = new GlobalTouchController.ViewTouchDispatcher();

        dragController = new DragController(getContext());

        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);

        purchaseCallback = PurchaseFactory.create(this, getContext());

        addBackgroundView();

        createPieceViews();
        addBalloons();
        addMenuButton();

        FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();

        // Drag source bounds equal the panel's rectangle: with a 260x287 panel on a 1080 px wide
        // screen, the rectangle is (820, 0, 1080, 287).
        dragController.setDragSourceBounds(new Rect(backParams.leftMargin, backParams.topMargin,
                backParams.leftMargin + backParams.width, backParams.topMargin + backParams.height));

        chooseBalloonLayout();
        this.hintAnimator = new HintAnimator();
        return v;
    }

    /**
     * Fully stops purchaseCallback, recycles the backgrounds this fragment set and releases the
     * SoundPool. Null checks guard fields that may never have been set, but soundPlayer is shut
     * down without a check.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        purchaseCallback.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, stateLogger);

        if (dragLayer != null) {
            ScreenUtils.recycleBackground(dragLayer);
        }
        if (menuButton != null) {
            ScreenUtils.recycleBackground(menuButton);
        }
        if (placedViews != null) {
            for (View piece : placedViews) {
                ScreenUtils.recycleBackground(piece);
            }
            // Clearing the list drops references to the recycled pieces.
            placedViews.clear();
        }
        removeDragBalloons();
        removeSpawnedViews();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (backgroundView != null) {
            ScreenUtils.recycleBackground(backgroundView);
        }
        soundPlayer.shutdown();
    }

    //handles all the hint logic
    private class HintAnimator {
        /**
         * getAndSet in releaseHint makes the release run at most once, and runHintStep stops as
         * soon as this turns false.
         */
        AtomicBoolean enabled;            //used to release the hint early if the user interacts with the screen
        /**
         * Position of the first drag piece, captured on the handler after the hint's first step;
         * pulses move the piece relative to it.
         */
        private float baseX = 0f;
        private float baseY = 0f;
        /**
         * Pulse offset: down by 10 scaled height units and left by 10 scaled width units.
         */
        private float bounceY = ScreenUtils.scaleHeight(10);
        private float bounceX = -ScreenUtils.scaleWidth(10);
        /**
         * Step counter in the pulse phase; a toggle happens whenever it is a multiple of 12.
         */
        private int tick = 0;
        private boolean firstRun = true;
        /**
         * Toggles done in the current pulse phase; at 8 the hint returns to holding.
         */
        private int pulseCount = 0;
        /**
         * Steps spent holding; on the step where it equals 90, pulsing starts again.
         */
        private int holdFrames = 0;

        public HintAnimator() {
            this.enabled = new AtomicBoolean(AppPrefs.showTutorial(getContext()));
        }

        /**
         * Acts only on the first call after the hint was enabled. It writes the tutorial
         * preference and removes the tint from the first target if the first drag piece's view
         * still exists.
         */
        synchronized void releaseHint() {
            if (enabled.getAndSet(false)) {
                AppPrefs.setTutorialDone(getContext(), false);
                View balloonView = dragBalloons.get(0).getViewReference().get();
                if (balloonView != null) {
                    ImageView piece = spawnedViews.get(0);
                    ScreenUtils.resetTint(piece);
                }
            }
        }

        /**
         * One step of a hold-and-pulse cycle on the first drag piece and first target. The first
         * step swaps in a fresh model with layer 3 and captures the base position. In layer 3 it
         * holds for 91 steps, then switches to layer 1. In the pulse phase every 12th step toggles
         * layers 1 and 2: layer 2 tints the target and offsets the piece, layer 1 restores both.
         * Eight toggles (ticks 0, 12, ... 84) give four pulses and end restored.
         */
        synchronized void runHintStep() {
            if (enabled.get()) {
                if (dragBalloons.size() > 0) {
                    View bv = dragBalloons.get(0).getViewReference().get();
                    if (bv != null) {
                        final GameImageViewInterpolated balloon = (GameImageViewInterpolated) bv;
                        final AnimationModel model = balloon.getCurrentModel();
                        // Base coordinates are read in a posted step, so pulse steps queued after
                        // it use the captured position.
                        if (firstRun) {
                            firstRun = false;
                            AnimationModel idModel = new AnimationModel();
                            idModel.layer.set(3);
                            balloon.setModels(idModel);
                            idModel.setBounce(false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Activity a = getActivity();
                                    if (a != null) {
                                        baseY = balloon.getY();
                                        baseX = balloon.getX();
                                    }
                                }
                            });
                        } else {
                            // Reached on the step after the eighth toggle; resetting both counters
                            // here starts a new hold.
                            if (pulseCount == 8) {
                                pulseCount = holdFrames = 0;
                                model.layer.set(3);
                            } else {
                                if (model.layer.get() == 3) {
                                    // holdFrames still increments on the switching step, so it is
                                    // 91 when pulsing begins; it is reset only when the next hold
                                    // starts.
                                    if (holdFrames == 90) {
                                        model.layer.set(1);
                                        tick = pulseCount = 0;
                                    }
                                    holdFrames++;
                                } else {
                                    // The post-increment makes tick 0 toggle at once, then 12, 24
                                    // and so on.
                                    if (tick++ % 12 == 0) {
                                        if (model.layer.get() == 1) {
                                            model.layer.set(2);
                                            // View changes are posted to the handler and skipped
                                            // when the fragment has no activity.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Activity a = getActivity();
                                                    if (a != null) {
                                                        ImageView piece = spawnedViews.get(0);
                                                        ScreenUtils.tintView(piece, 0x55000000);
                                                        balloon.setX(baseX + bounceX);
                                                        balloon.setY(baseY + bounceY);
                                                    }
                                                }
                                            });
                                        } else {
                                            model.layer.set(1);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Activity a = getActivity();
                                                    if (a != null) {
                                                        ImageView piece = spawnedViews.get(0);
                                                        ScreenUtils.resetTint(piece);
                                                        balloon.setX(baseX);
                                                        balloon.setY(baseY);
                                                    }
                                                }
                                            });
                                        }
                                        pulseCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
