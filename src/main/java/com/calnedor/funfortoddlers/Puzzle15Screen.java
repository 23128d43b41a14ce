/*
 * Runs a drag-and-drop jigsaw screen followed by a balloon-popping reward. onCreateView loads the
 * level's image ids, positions, groups and sounds from a PuzzleLayout. It builds drop targets (one
 * placement routine for wide screens, another otherwise) and hidden draggable pieces, then creates
 * a hidden balloon layout ahead of time. Pieces unlock one at a time through revealNextDrop. Each
 * onDrop places a finished image on its target and either unlocks the next piece or, once
 * droppedCount reaches totalPieces, starts the reward, which counts pops in remainingBalloons
 * until zero brings up an animated back button. Lifecycle callbacks pass pause, resume and focus
 * changes to the animation manager and both sound players, and delayed steps return early once the
 * fragment has no activity.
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

import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fragment is its own drag, drop, ready, model and animation listener. Every DropTarget and
 * DragItem built here receives `this`, so the drag controller reports picks and drops back into
 * onDragStart and onDrop on this same object.
 */
public class Puzzle15Screen extends BaseFragment implements AppStateTracker.ReadyListener, com.draglogic.DragListener, com.draglogic.DropListener, ModelListener, AnimationListener {

    /**
     * Root view returned by createView and onCreateView's layout lookup; every slot, piece,
     * balloon and button is added to it, and it also carries the puzzle background.
     */
    private JakeDragLayer dragLayer;
    private ImageView menuButton;
    /**
     * Receives each animated view through onEnd and is driven from the lifecycle callbacks through
     * handleAction; it is built in onCreateView by PurchaseFactory with this fragment.
     */
    private PurchaseCallback animationManager;
    private ImageView buttonBackground;
    private com.draglogic.DragController dragController;
    private List<com.draglogic.DragItem> dragPieces;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    /**
     * Small images for the draggable pieces; the array's length becomes totalPieces and sets how
     * many DragItems exist.
     */
    private int[] pieceIds;
    /**
     * Large images used as slot backgrounds, indexed like the drop targets.
     */
    private int[] pieceImageIds;
    /**
     * Counts onDrop calls, from real drags and automatic drops alike; when it equals totalPieces
     * the reward sequence is posted.
     */
    private int droppedCount;
    private int totalPieces;
    private BalloonFactory.BalloonView[] balloons;
    private BalloonFactory.BalloonView[] starBalloons;
    private PuzzleLayout puzzleLayout;

    /**
     * Slot images, one per drop target in target-index order; revealNextDrop makes them visible
     * and onDrop hides the one that gets filled.
     */
    private ArrayList<View> spawnedViews;
    /**
     * Medium images drawn in the placed views; its length sets how many drop targets and slot
     * views are built.
     */
    private int[] pieceResIds;
    /**
     * One row per reveal step: the spawnedViews indexes to show when the piece with the same index
     * becomes draggable.
     */
    private int[][] dropGroups;
    /**
     * Index of the next piece and dropGroups row to reveal; it starts at 0 in onCreateView and
     * advances once per revealNextDrop call.
     */
    private int nextDropIndex;
    private int[] dropSoundIds;
    /**
     * Slot centre offsets. Both layout routines double these PointF entries in place, so a second
     * layout pass over the same array would read already doubled values.
     */
    private PointF[] pieceOffsets;
    /**
     * Created in startGameSequence with one count per layout balloon and star balloon;
     * onBalloonRemoved decrements it.
     */
    private AtomicInteger remainingBalloons;
    /**
     * Created lazily on the first drop and filled in drop order. setupPopBalloons reads entries 2,
     * 4, 6, 8 and 9, so at least ten drops must have happened before the reward starts.
     */
    private List<GameImageViewInterpolated> placedViews;
    private GameImageViewInterpolated backButtonView;
    /**
     * Started in onCreateView and shut down in onDestroyView; it plays raw resources by id and
     * owns the looping reward track.
     */
    private SoundLoader soundPlayer;
    /**
     * Per-slot width (x) and height (y) in unscaled units, used by both layout routines to size
     * and centre slot views.
     */
    private Point[] slotPoints;


    /**
     * When true, the layout routines schedule automatic drops that call onDrop directly without
     * any drag.
     */
    private boolean animateDrops = false;
    /**
     * How many pieces the automatic drops place; -1 means every piece in dragPieces.
     */
    private int dropAnimationCount = 8;
    /**
     * Set by addButtonBackground and subtracted from every piece's left margin in
     * createDraggablePieces, so the panel must be built first.
     */
    private int pieceOffsetX;
    /**
     * Per-piece width (x) and height (y) from getCenters, used as the base size of each draggable
     * piece.
     */
    private Point[] pieceSizes;



    /**
     * Holds the short effects loaded in loadSounds; onPause auto-pauses it and onReady
     * auto-resumes it.
     */
    private SoundPool soundPool;
    private AppStateTracker lifecycleTracker;


    /**
     * Carries every delayed step on this screen; onPause clears all of its callbacks when the
     * fragment is being removed.
     */
    private Handler handler = new Handler();
    /**
     * Maps a raw resource id to the id SoundPool returned when loading it, so onDragStart can look
     * up the pickup sound.
     */
    private SparseIntArray soundIds;

    /**
     * -1 until startGameSequence starts the looping track; the `> 0` checks in onPause and onReady
     * skip pause and resume before then.
     */
    private int streamId = -1;

    /**
     * Called 2 s after the last balloon goes; replaces the static menu button with a two-frame
     * animated back button centred on screen.
     */
    private void showMenuButton() {
        backButtonView = new GameImageViewInterpolated(getContext());
        AnimationModel anim = new AnimationModel();

        anim.setFrameIds(R.drawable.back_button_big_nooutline_green0, R.drawable.back_button_big_nooutline_green1);
        anim.setFrameOrder(0, 1);
        anim.setReady(true);
        anim.setComplete(true);
        anim.setFrameTicks(12);
        backButtonView.setModels(anim);
        backButtonView.loadResources();

        // Sizes the view from its first frame fitted to the screen height; the FrameLayout params
        // read back next are the ones this call assigned.
        ScreenUtils.setBackgroundFitHeight(getResources(), backButtonView, anim.getFrameIds()[0]);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backButtonView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        // After centring by gravity, the button is nudged left by a negative margin and down by a
        // positive one, both scaled by the text factor.
        lp.leftMargin = (int) -ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16));
        lp.topMargin = (int) (ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8)));
        backButtonView.setLayoutParams(lp);
        // Starts transparent so the one-second fade below is visible.
        backButtonView.setAlpha(0f);

        backButtonView.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View view, float x, float y) {
                // Darkens the pressed button with a semi-transparent black overlay (alpha 0x99)
                // before playing the click and leaving the screen.
                Puzzle15Screen.this.backButtonView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });

        dragLayer.addView(backButtonView);
        // Cross-fade: the old menu button goes transparent in 200 ms while the new one fades in
        // over 1000 ms; the old view stays in the layer, only invisible.
        menuButton.animate().alpha(0f).setDuration(200);
        backButtonView.animate().alpha(1f).setDuration(1000);
        // Registered as touchable with the dispatcher, the same way the menu button is registered
        // in addMenuButton.
        touchController.addView(backButtonView, true);
        animationManager.onEnd(backButtonView);
    }
    /**
     * Placement used when the screen is not wide. For each slot it sizes an image from the slot's
     * height, centres it on the doubled offset using layout margins, hides it, and registers a
     * DropTarget with exactly that rectangle.
     */
    private void layoutDropTargetsScaled() {
        spawnedViews = new ArrayList<>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // Snap margin handed to every DropTarget; on a 1920 px tall screen it is (int)(345.6) =
        // 345.
        int margin = (int) (ScreenUtils.screenHeight * .18f);
        Resources res = getResources();
        // pieceImageIds, slotPoints and pieceOffsets are indexed up to this count, so each must be
        // at least as long as pieceResIds.
        int targetCount = pieceResIds.length;

        for (int i = 0; i < targetCount; i++) {
            ImageView v = new ImageView(getContext());
            Drawable bgDrawable = ScreenUtils.loadCachedDrawable(res, pieceImageIds[i]);
            ScreenUtils.setViewBackground(v, bgDrawable);
            Point dpos = slotPoints[i];
            PointF offset = pieceOffsets[i];
            // Doubles the shared PointF in place; everything below uses the doubled centre.
            offset.x *= 2;
            offset.y *= 2;
            FrameLayout.LayoutParams lp;

            // Height is scaled vertically from the slot height, and width is derived from that
            // height with the slot's y and x through scaleRatioCeil, not scaled horizontally on
            // its own.
            int dh = (int) (ScreenUtils.scaleHeight(dpos.y));
            int dw = ScreenUtils.scaleRatioCeil(dh, dpos.y, dpos.x);

            // Offsets hold centres, so the top is the scaled centre minus half the height: a
            // scaled centre of 600 with dh 200 gives 500.
            int marginY = (int) (ScreenUtils.scaleHeightCeil(offset.y) - dh / 2.0f);
            int marginX = ScreenUtils.scaleWidth(dpos.x);
            // Half the gap between the independently scaled slot width and the derived width. For
            // example, scaleWidth 220 with dw 200 gives 10, and a scaled centre x of 500 then
            // yields 500 + 10 − 100 = 410.
            int marginOffsetL = (marginX - dw) / 2;
            marginX = (int) (ScreenUtils.scaleWidthCeil(offset.x) + marginOffsetL - dw / 2.0f);

            lp = new FrameLayout.LayoutParams(dw, dh, Gravity.START | Gravity.TOP);
            lp.setMargins(marginX, marginY, 0, 0);
            v.setLayoutParams(lp);

            spawnedViews.add(v);
            v.setAlpha(0f);


            // The rectangle matches the view's margins and size exactly, so onDrop can rebuild the
            // placed image from target.bounds alone.
            Rect targetRect = new Rect(marginX, marginY, marginX + dw, marginY + dh);
            // Index i ties this target to spawnedViews[i], pieceResIds[i] and dropSoundIds[i] in
            // onDrop.
            com.draglogic.DropTarget target = new com.draglogic.DropTarget(this,i, targetRect, margin);
            dragController.addDropTarget(target);
        }

        // Automatic drops wait 500 ms, then schedule `count` drops 70 ms apart starting 500 ms
        // later. With count 8 they land at 1000, 1070 and so on up to 1490 ms. Piece i always goes
        // to target i, and dragPieces exists by then because createDraggablePieces runs before the
        // posted code.
        if (animateDrops) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read inside the posted code, after every target has been registered, so
                    // indexes 0..count−1 exist when the drops fire.
                    final List<com.draglogic.DropTarget> dropTargets = dragController.getDropTargets();
                    int delay = 500;
                    int count = dropAnimationCount == -1 ? dragPieces.size() : dropAnimationCount;
                    for (int i = 0; i < count; i++) {
                        final com.draglogic.DragItem piece = dragPieces.get(i);
                        final int idx = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(piece, dropTargets.get(idx));
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Placement used on wide screens. Each slot view takes its size from fitting its large image
     * to the height and is positioned by translation; positive x positions are additionally
     * stretched using the first image's proportions. A DropTarget is registered with the same
     * rectangle.
     */
    private void layoutDropTargetsOffset() {
        spawnedViews = new ArrayList<>();
        int margin = (int) (ScreenUtils.screenHeight * .18f);
        Resources res = getResources();
        int targetCount = pieceResIds.length;


        // Only the first large image's bounds are decoded; its proportions drive the x correction
        // for every slot.
        BitmapFactory.Options opts = ScreenUtils.decodeBounds(res, pieceImageIds[0]);
        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;
        // Reads pieceOffsets[0].x before the loop below doubles it, so it sees the original value:
        // the doubled centre minus half the slot width, in unscaled units.
        float baseOffset = (pieceOffsets[0].x * 2) - (slotPoints[0].x / 2.0f);
        int offsetWidth = ScreenUtils.scaleWidthCeil(baseOffset);
        // imageHeight becomes the derived display height and imageWidth the horizontally scaled
        // width; their ratio and difference feed the correction below.
        int dh = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(imageHeight), imageHeight, imageWidth);
        imageHeight = dh;
        imageWidth = ScreenUtils.scaleWidth(imageWidth);

        // Worked example: a display height of 400 and width of 320 give widthRatio 1.25 and
        // widthDiff 80.
        float widthRatio = (float) imageHeight / imageWidth;
        int widthDiff = imageHeight - imageWidth;

        // With offsetWidth 100 and ratio 1.25, this is (int)(125 − 100 + 0.5) = 25.
        int botchOffsetX = (int) ((offsetWidth * widthRatio) - offsetWidth + .5f);

        for (int i = 0; i < targetCount; i++) {
            ImageView v = new ImageView(getContext());
            ScreenUtils.setBackgroundFitHeight(res, v, pieceImageIds[i]);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Width and height come from the layout params that setBackgroundFitHeight just
            // assigned.
            dh = lp.height;
            int dw = lp.width;

            Point dpos = slotPoints[i];
            PointF offset = pieceOffsets[i];
            offset.x *= 2;
            offset.y *= 2;
            // Converts the doubled centre into a top-left corner in unscaled units; the cast
            // truncates half the size, so a slot 101 wide subtracts 50.
            offset.x -= (int) (dpos.x / 2.0f);
            offset.y -= (int) (dpos.y / 2.0f);
            // The y position is scaled directly with no ratio correction.
            int marginY = ScreenUtils.scaleHeightCeil(offset.y);

            // positive x offsets are stretched by the scaled image ratio and shifted back
            int marginX = ScreenUtils.scaleWidthCeil(offset.x);
            if (marginX > 0) {
                // With the example numbers, a scaled x of 200 becomes (int)(200 × 1.25 − 80 − 25 +
                // 0.5) = 145; zero or negative values keep their plain scaled position.
                marginX = (int) ((marginX * widthRatio) - widthDiff - botchOffsetX + .5f);
            }
            // Placed by translation instead of margins, unlike the other routine; the target
            // rectangle below uses the same x and y.
            v.setX(marginX);
            v.setY(marginY);

            spawnedViews.add(v);
            v.setAlpha(0f);

            Rect targetRect = new Rect(marginX, marginY, marginX + dw, marginY + dh);
            com.draglogic.DropTarget target = new com.draglogic.DropTarget(this,i, targetRect, margin);
            dragController.addDropTarget(target);
        }
        // Same automatic-drop schedule as the non-wide routine: first drop at 1000 ms, then one
        // every 70 ms.
        if (animateDrops) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<com.draglogic.DropTarget> dropTargets = dragController.getDropTargets();
                    int delay = 500;
                    int count = dropAnimationCount == -1 ? dragPieces.size() : dropAnimationCount;
                    for (int i = 0; i < count; i++) {
                        final com.draglogic.DragItem piece = dragPieces.get(i);
                        final int idx = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(piece, dropTargets.get(idx));
                            }
                        }, delay);
                        delay += 70;
                    }
                }
            }, 500);
        }
    }


    /**
     * Builds the panel the pieces start in, pinned to the top-right corner. onCreateView later
     * turns its rectangle into the drag source bounds.
     */
    private void addButtonBackground() {
        buttonBackground = new ImageView(getContext());
        ScreenUtils.setBackgroundResource(getResources(), buttonBackground, R.drawable.button_background_dark);
        // Fixed pixel size of the panel drawable; the height is scaled and the width is derived
        // from it.
        int imageHeight = 287, imageWidth = 272;
        int height = ScreenUtils.scaleHeight(imageHeight);
        int width = ScreenUtils.scaleRatioCeil(height, imageHeight, imageWidth);
        // Half the difference between the derived panel width and a horizontally scaled 287. For
        // example, width 200 against 180 gives 10, which is later subtracted from each piece's
        // left margin.
        pieceOffsetX = (width - ScreenUtils.scaleWidth(imageHeight)) / 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // A left margin of screenWidth − width makes the panel's right edge meet the screen's
        // right edge.
        lp.setMargins(ScreenUtils.screenWidth - width, 0, 0, 0);
        buttonBackground.setLayoutParams(lp);
        dragLayer.addView(buttonBackground);
    }
    /**
     * Builds one hidden, non-draggable piece for each pieceIds entry at its small position inside
     * the panel, giving each a drag scale. It then reveals the first piece, so spawnedViews must
     * already exist.
     */
    private void createDraggablePieces() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        dragPieces = new ArrayList<>();

        // The same controller is also assigned in onCreateView, so the layer and the pieces share
        // one controller.
        dragLayer.setDragController(dragController);
        Resources res = getResources();
        int idx = 0;
        PointF[] dragPositions = puzzleLayout.getSmallPositions();
        for (int r : pieceIds) {
            FrameLayout v = new GameImageViewInterpolated(getContext());
            Drawable bgDrawable = ScreenUtils.loadCachedDrawable(res, r);
            ScreenUtils.setViewBackground(v,bgDrawable);

            // With inJustDecodeBounds set, this call fills outHeight and outWidth without
            // producing a bitmap.
            BitmapFactory.decodeResource(getResources(), r, opts);
            int imageHeight = opts.outHeight;
            int imageWidth = opts.outWidth;

            // Natural size of the small image, scaled per axis; it is used only to compute the
            // drag scale.
            int dh = ScreenUtils.scaleHeight(imageHeight);
            int dw = ScreenUtils.scaleWidth(imageWidth);

            Point dpos = pieceSizes[idx];
            int posX = dpos.x;
            int posY = dpos.y;

            // The display height is scaled from pieceSizes and the width is derived from it;
            // marginOffsetL centres the derived width inside the horizontally scaled width.
            posY = (int) ScreenUtils.scaleHeight(posY);
            posX = ScreenUtils.scaleRatioCeil(posY, dpos.y, dpos.x);
            int marginX = ScreenUtils.scaleWidth(dpos.x);
            int marginOffsetL = (marginX - posX) / 2;

            PointF mPos = dragPositions[idx];

            int marginY = ScreenUtils.scaleHeightCeil(mPos.y);
            // Left edge = centring gap + scaled small position − pieceOffsetX from the panel.
            marginX = marginOffsetL + ScreenUtils.scaleWidthCeil(mPos.x) - pieceOffsetX;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(posX, posY, Gravity.START | Gravity.TOP);
            lp.setMargins(marginX, marginY, 0, 0);
            v.setLayoutParams(lp);
            dragLayer.addView(v);
            v.setAlpha(0f);

            // idx++ gives sequential indexes that match the dragPieces order and the dropGroups
            // rows.
            com.draglogic.DragItem piece = new com.draglogic.DragItem(v, this, idx++);
            // Every piece starts locked; revealNextDrop unlocks exactly one per call.
            piece.setDraggable(false);

            // Drag scale is how far the natural image exceeds the display size, clamped so it
            // never drops below 1 (the negated test also turns NaN into 1). For example, dw 300
            // over 200 gives 1.5 and dh 240 over 200 gives 1.2; wide screens take 1.2 and others
            // take 1.5.
            float scaleX = dw / (float) posX;
            float scaleY = dh / (float) posY;
            if (!(scaleX > 1)) scaleX = 1;
            if (!(scaleY > 1)) scaleY = 1;
            float scale;
            if (ScreenUtils.wideScreen) scale = Math.min(scaleX, scaleY);
            else scale = Math.max(scaleX, scaleY);
            piece.setDragScale(scale, scale);
            dragController.addDragItem(piece);
            dragPieces.add(piece);
        }

        revealNextDrop();
    }


    /**
     * Builds the always-present button that leaves for the puzzles menu, scaled 1.2× from the
     * level's back-button image, and registers it for touch.
     */
    private void addMenuButton() {
        menuButton = new ImageView(getContext());
        ScreenUtils.setBackgroundScaled(getResources(), menuButton, puzzleLayout.getBackButtonRes(), 1.2f);
        int height = menuButton.getLayoutParams().height;
        int width = menuButton.getLayoutParams().width;

        // Nudged up and left by a fraction of its width, so a width of 200 gives x −8 and y −9.
        menuButton.setX(width * -.04f);
        menuButton.setY(width * -.045f);
        // A zero colour with SRC_ATOP leaves the image untinted until the tap handler applies the
        // dark overlay.
        menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View view) {
                Puzzle15Screen.this.menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundPlayer.play(getContext(), R.raw.buttonclick);
                openPuzzlesMenu();
            }
        });
        // Extra touch area of roughly 15% of the button's width and height, stored under the
        // TOUCH_PADDING tag.
        menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
        touchController.addView(menuButton, true);
        dragLayer.addView(menuButton);
    }

    /**
     * Called once per balloon callback. Only the call that brings the count exactly to zero
     * schedules the back button, 2 s later; later calls push the count below zero and do nothing.
     */
    private synchronized void onBalloonRemoved() {
        Log.d("penguinBallloon", "balloonRemoved: ");
        if (remainingBalloons.decrementAndGet() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    showMenuButton();
                }
            }, 2000);
        }
    }

    /**
     * Shared by every layout balloon and star balloon, so each callback counts once toward
     * remainingBalloons.
     */
    BalloonFactory.PoppedListener balloonPoppedListener = new BalloonFactory.PoppedListener() {
        @Override
        public void onPopped(BalloonFactory.BalloonView b) {
            onBalloonRemoved();
        }
    };

    /**
     * Reward timeline. Star balloons and magic stars are set up at once, the puzzle is cleared at
     * 300 ms, balloon resources load at 150 ms, and at 850 ms every balloon becomes visible,
     * bouncing and touchable.
     */
    private void startGameSequence() {
        // Must run first: the star balloons take their positions from placedViews before those
        // views are removed, and addMagicStars indexes starBalloons.
        setupPopBalloons();
        addMagicStars(starBalloons.length);

        // Total pops needed; layout one plus five star balloons gives 14 + 5 = 19.
        remainingBalloons = new AtomicInteger(balloons.length + starBalloons.length);
        // Looping track at 0.3 volume; its stream id is kept so onPause and onReady can pause and
        // resume it.
        streamId = soundPlayer.playLoopingWithVolume(getContext(), R.raw.play_with_me, .3f);
        soundPlayer.play(getContext(), R.raw.magic_wand);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                // removeDragBalloons runs after clearPlacedViews because, with animateDrops on,
                // clearPlacedViews still reads dragPieces by index.
                removeSpawnedViews();
                clearPlacedViews();
                removeDragBalloons();
                removeButtonBackground();
                // Keeps the menu button touchable while the reward plays.
                setMenuButtonEnabled(true);

            }
        }, 300);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;


                // Loads each layout balloon and its splash and hands both to the animation manager
                // before they are shown.
                for (BalloonFactory.BalloonView ballon : balloons) {
                    ballon.loadResources();
                    ballon.getSplashAnimation().loadResources();
                    animationManager.onEnd(ballon);
                    animationManager.onEnd(ballon.getSplashAnimation());
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;

                        // Layout balloons were added hidden and untouchable by setupBalloon; here
                        // they become visible, bouncing and tappable.
                        for (BalloonFactory.BalloonView ballon : balloons) {
                            AnimationModel model = ballon.getCurrentModel();
                            model.setBounce(true);
                            model.setComplete(true);
                            ballon.setAlpha(1f);
                            touchController.setViewTouchable(ballon, true);
                        }
                        // Star balloons were never registered with the dispatcher, so they are
                        // added here as touchable.
                        for (GameImageViewInterpolated v : starBalloons) {
                            AnimationModel model = v.getCurrentModel();
                            model.setBounce(true);
                            model.setComplete(true);
                            touchController.addView(v, true);
                        }
                    }
                }, 700);
            }
        }, 150);
    }
    /**
     * The first reward always uses layout one and clears the flag, so later rewards are picked at
     * random from the five layouts.
     */
    private void chooseBalloonLayout() {

        if (AppPrefs.isFirstReward(getContext())) {
            balloons = createLayoutOne();
            AppPrefs.clearFirstReward(getContext());
            return;
        }

        int rand = ScreenUtils.randomInt(5);
        Log.d("penguinBallloon", "generateBubbles: rand " + rand);
        // Case 0 shares the default branch, so any value outside 1–4 also gives layout one.
        switch (rand) {
            case 0:
            default:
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
        }
    }

    /**
     * Does nothing if there is no parent activity, for example after the fragment has been
     * detached.
     */
    private void openPuzzlesMenu() {
        ParentActivity host = getParentActivity();
        if (host == null) return;

        host.showScreen(Screen.PUZZLES_MENU, 0);
    }

    /**
     * Layout of 14 balloons. Positions are given in design units converted with scaleWidthCeil and
     * scaleHeightCeil, and setupBalloon scales them again by the large text factor.
     */
    private BalloonFactory.BalloonView[] createLayoutOne() {
        BalloonFactory.BalloonView[] balloons = new BalloonFactory.BalloonView[14];
        BalloonFactory.BalloonView v;
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, 1.0f, 20, 6, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250), ScreenUtils.scaleHeightCeil(760)));
        balloons[0] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 15, 2, 1.72f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(880)));
        balloons[1] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_TRUMPET, 1.0f, 25, 10, 1.68f, new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(760)));
        balloons[2] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, 1.0f, 17, 10,1.73f, new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(1120)));
        balloons[3] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 1.0f, 12, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(880), ScreenUtils.scaleHeightCeil(1180)));
        balloons[4] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 20, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(274), ScreenUtils.scaleHeightCeil(1500)));
        balloons[5] = setupBalloon(v);


        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, 0.9f, 15, 2, 2, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(1560)));
        balloons[6] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 0.9f, 25, 10, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1560)));
        balloons[7] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PINK, 1.05f, 17, 10, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(280), ScreenUtils.scaleHeightCeil(1800)));
        balloons[8] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.1f, 16, 4, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(1840)));
        balloons[9] = setupBalloon(v);


        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 20, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(274), ScreenUtils.scaleHeightCeil(2320)));
        balloons[10] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 0.93f, 15, 2,1.8f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(2180)));
        balloons[11] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 0.96f, 25, 10, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(2340)));
        balloons[12] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, 0.8f, 20, 6, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2700)));
        balloons[13] = setupBalloon(v);
        return balloons;
    }

    /**
     * Layout of 22 balloons, built the same way as layout one.
     */
    private BalloonFactory.BalloonView[] createLayoutTwo() {
        BalloonFactory.BalloonView[] balloons = new BalloonFactory.BalloonView[22];
        BalloonFactory.BalloonView v;
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, 1.0f, 17, 7, 1.6f, new PointF(ScreenUtils.scaleWidthCeil(516), ScreenUtils.scaleHeightCeil(800)));
        balloons[0] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, .9f, 25, 4, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1140)));
        balloons[1] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.05f, 20, 7, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(860), ScreenUtils.scaleHeightCeil(1130)));
        balloons[2] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1f, 25, 4, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1730)));
        balloons[3] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1f, 20, 6, 2.35f, new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1750)));
        balloons[4] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.3f, 20, 7, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1770)));
        balloons[5] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1f, 2, 1, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(240), ScreenUtils.scaleHeightCeil(1960)));
        balloons[6] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.1f, 22, 7, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1860)));
        balloons[7] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 16, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(1980)));
        balloons[8] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.05f, 15, 8, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1920)));
        balloons[9] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 2.25f, new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(1760)));
        balloons[10] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, .94f, 15, 7, 2, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1860)));
        balloons[11] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 20, 8, 2.2f, new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(1840)));
        balloons[12] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, .87f, 15, 5, 2.39f, new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(1720)));
        balloons[13] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.15f, 20, 9, 2, new PointF(ScreenUtils.scaleWidthCeil(204), ScreenUtils.scaleHeightCeil(2040)));
        balloons[14] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 1, 2.2f, new PointF(ScreenUtils.scaleWidthCeil(440), ScreenUtils.scaleHeightCeil(2040)));
        balloons[15] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1, 16, 5, 1.92f, new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(2000)));
        balloons[16] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_RED, 1.15f, 12, 4, 2.05f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2060)));
        balloons[17] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GUITAR, .9f, 20, 10, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(220), ScreenUtils.scaleHeightCeil(2400)));
        balloons[18] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, 1, 25, 5, 1.74f, new PointF(ScreenUtils.scaleWidthCeil(572), ScreenUtils.scaleHeightCeil(2430)));
        balloons[19] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_TRUMPET, .88f, 18, 12, 1.71f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2400)));
        balloons[20] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HARMONICA, .7f, 18, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2880)));
        balloons[21] = setupBalloon(v);
        return balloons;
    }

    /**
     * Layout of 14 balloons, built the same way as layout one.
     */
    private BalloonFactory.BalloonView[] createLayoutThree() {
        BalloonFactory.BalloonView[] balloons = new BalloonFactory.BalloonView[14];
        BalloonFactory.BalloonView v;

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 27, 9, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(940)));
        balloons[0] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, .86f, 15, 5, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(980)));
        balloons[1] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_PIANO, 1.1f, 12, 4, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1260)));
        balloons[2] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 16, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(600), ScreenUtils.scaleHeightCeil(1250)));
        balloons[3] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 14, 6, 2.0f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1300)));
        balloons[4] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 2, 11, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1550)));
        balloons[5] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, .9f, 2, 1, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1580)));
        balloons[6] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GUITAR, 1.2f, 17, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(214), ScreenUtils.scaleHeightCeil(1840)));
        balloons[7] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1f, 12, 4, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(2120)));
        balloons[8] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, 1.0f, 17, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1900)));
        balloons[9] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HARMONICA, .81f, 17, 6, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(576), ScreenUtils.scaleHeightCeil(2200)));
        balloons[10] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, .95f, 16, 6, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(280), ScreenUtils.scaleHeightCeil(2630)));
        balloons[11] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1f, 16, 6, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(2670)));
        balloons[12] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, .8f, 17, 10, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(576), ScreenUtils.scaleHeightCeil(2980)));
        balloons[13] = setupBalloon(v);
        return balloons;
    }

    /**
     * Layout of 25 balloons, the largest set, so the reward needs 30 pops including the stars.
     */
    private BalloonFactory.BalloonView[] createLayoutFour() {
        BalloonFactory.BalloonView[] balloons = new BalloonFactory.BalloonView[25];
        BalloonFactory.BalloonView v;



        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1.09f, 27, 9, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(780)));
        balloons[0] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, .86f, 14, 5, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(780)));
        balloons[1] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HARMONICA, 1.1f, 12, 4, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1060)));
        balloons[2] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, 16, 6, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(600), ScreenUtils.scaleHeightCeil(1050)));
        balloons[3] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.1f, 14, 12, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1100)));
        balloons[4] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 16, 7, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1350)));
        balloons[5] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GUITAR, .9f, 20, 7, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1380)));
        balloons[6] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, 1.2f, 17, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(1640)));
        balloons[7] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1f, 12, 4, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1820)));
        balloons[8] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_PIANO, 1.0f, 17, 6, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1700)));
        balloons[9] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, .81f, 17, 6, 1.85f, new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1980)));
        balloons[10] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.02f, 16, 6, 2.05f, new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(2530)));
        balloons[11] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, .95f, 16, 6, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(2430)));
        balloons[12] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1f, 16, 6, 1.75f, new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(2470)));
        balloons[13] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1f, 25, 4, 1.58f, new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(2730)));
        balloons[14] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 1f, 12, 4, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(2710)));
        balloons[15] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.3f, 19, 8, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2770)));
        balloons[16] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1f, 13, 5, 1.65f, new PointF(ScreenUtils.scaleWidthCeil(240), ScreenUtils.scaleHeightCeil(2960)));
        balloons[17] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.1f, 20, 8, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(3060)));
        balloons[18] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1f, 18, 6, 1.5f, new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(2780)));
        balloons[19] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 1.15f, 25, 9, 1.45f, new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(2720)));
        balloons[20] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1f, 2, 1, 2.05f, new PointF(ScreenUtils.scaleWidthCeil(220), ScreenUtils.scaleHeightCeil(2760)));
        balloons[21] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_BLUE, 0.94f, 0, 0, 2f, new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(2860)));
        balloons[22] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1f, 16, 8, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(720), ScreenUtils.scaleHeightCeil(2780)));
        balloons[23] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_PIANO, .8f, 21, 4, 1.89f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(3680)));
        balloons[24] = setupBalloon(v);

        return balloons;
    }

    /**
     * Layout of 16 balloons, built the same way as layout one.
     */
    private BalloonFactory.BalloonView[] createLayoutFive() {
        BalloonFactory.BalloonView[] balloons = new BalloonFactory.BalloonView[16];
        BalloonFactory.BalloonView v;

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, 0.83f, 20, 6, 1.7f, new PointF(ScreenUtils.scaleWidthCeil(250), ScreenUtils.scaleHeightCeil(820)));
        balloons[0] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 15, 2, 1.99f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(880)));
        balloons[1] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GUITAR, 0.87f, 25, 10, 1.68f, new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(980)));
        balloons[2] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_TRUMPET, 1.0f, 17, 10, 1.83f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(1120)));
        balloons[3] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PURPLE, 0.87f, 20, 6, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(274), ScreenUtils.scaleHeightCeil(1500)));
        balloons[4] = setupBalloon(v);


        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, 1.1f, 15, 2, 2.1f, new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(1596)));
        balloons[5] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_HARMONICA, 1.07f, 25, 10, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1560)));
        balloons[6] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, 1, 20, 6, 1.78f, new PointF(ScreenUtils.scaleWidthCeil(210), ScreenUtils.scaleHeightCeil(1840)));
        balloons[7] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 0.8f, 15, 2,1.9f, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(1840)));
        balloons[8] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_ORANGE, 1, 25, 10, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(990), ScreenUtils.scaleHeightCeil(1840)));
        balloons[9] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_ACCORDION, 0.85f, 17, 10, 1.9f, new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(2240)));
        balloons[10] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, 1.22f, 12, 6, 2f, new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(2300)));
        balloons[11] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1, 20, 6,1.88f, new PointF(ScreenUtils.scaleWidthCeil(230), ScreenUtils.scaleHeightCeil(2500)));
        balloons[12] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_YELLOW, 0.9f, 15, 2, 2, new PointF(ScreenUtils.scaleWidthCeil(580), ScreenUtils.scaleHeightCeil(2740)));
        balloons[13] = setupBalloon(v);
        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_DRUM, 0.9f, 25, 10, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(2500)));
        balloons[14] = setupBalloon(v);

        v = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_GUITAR, 0.68f, 25, 10, 1.8f, new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(2940)));
        balloons[15] = setupBalloon(v);

        return balloons;
    }


    /**
     * Loads the click and pickup effects into a fresh pool and records each pool id by raw
     * resource id.
     */
    private void loadSounds() {
        int[] soundResIds = new int[]{
                R.raw.buttonclick, R.raw.pickup_1,
        };

        ///determine resources to load
        Set<Integer> resSet = new HashSet<>();
        // The set removes repeated resource ids so each sound is loaded once.
        for (int resId : soundResIds) resSet.add(resId);


        soundIds = new SparseIntArray();
        soundPool = ScreenUtils.createSoundPool(6);

        for (int resId : resSet) {
            // Each sound is loaded with priority 1; the returned id is what playSound needs later.
            int soundId = soundPool.load(getContext(), resId, 1);
            soundIds.put(resId, soundId);
        }
    }




    /**
     * Adds a centred magic-star overlay inside each star balloon; count is starBalloons.length, so
     * setupPopBalloons must have run.
     */
    private void addMagicStars(int count) {

        for (int i = 0 ; i < count; i ++) {
            final GameImageViewInterpolated star = new GameImageViewInterpolated(getContext());
            ScreenUtils.applyBackgroundWidth(getResources(), star, R.drawable.magicstars_1);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) star.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            star.setLayoutParams(lp);
            AnimationModel anim = new AnimationModel(0, true);
            // Five frames with the last one repeated, played in identity order at 9 ticks per
            // frame.
            anim.setFrameIds(R.drawable.magicstars_1, R.drawable.magicstars_2, R.drawable.magicstars_3, R.drawable.magicstars_4, R.drawable.magicstars_4);
            anim.setComplete(true);
            anim.setFrameOrder(AnimationModel.buildIdentityOrder(anim.getFrameIds()));
            anim.setFrameTicks(9);
            star.addListener(new GameListenerAdapter() {
                @Override
                public void onLayout(FrameVisitor b) {
                }

                @Override
                public void onEvent(FrameVisitor b, int index, GameImageViewInterpolated.TransformKind kind) {
                    super.onEvent(b, index, kind);
                    // On each animation event the star is hidden through the handler rather than
                    // inline, and not at all if the activity is gone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;

                            star.setAlpha(0);
                        }
                    });
                }

                @Override
                public void onDetach(FrameVisitor b) {
                }
            });
            star.setModels(anim);
            star.loadResourcesFrom(getContext());
            animationManager.onEnd(star);
            // Turning off clipping lets the star overlay draw beyond the balloon's bounds.
            starBalloons[i].setClipChildren(false);
            starBalloons[i].addView(star);
        }
    }

    /**
     * Removes every slot view from the layer and recycles its background; it runs both in the
     * reward and in onDestroyView.
     */
    private synchronized void removeSpawnedViews() {
        for (View v : spawnedViews) {
            dragLayer.removeView(v);
            ScreenUtils.recycleBackground(v);
        }
    }

    /**
     * Tap handler for balloons with a sound. It pops the balloon, shows its pop frame, plays the
     * pop and the balloon's own sound, shows the splash, then grows the balloon and shrinks it
     * before hiding it.
     */
    TapTouchListener popAndScaleListener = new TapTouchListener() {
        @Override  public void onTap(View view, final float x, final float y) {
            if (getActivity() == null) return;
            if (view instanceof BalloonFactory.BalloonView) {
                final BalloonFactory.BalloonView v = (BalloonFactory.BalloonView) view;
                v.pop();
                // Made untouchable first, so a second tap cannot pop the same balloon again.
                touchController.setViewTouchable(v, false);
                AnimationModel popModel = v.getCurrentModel();
                popModel.setComplete(false);
                popModel.setBounce(false);
                v.showPopFrame();
                final BalloonFactory.SplashView full = v.getSplashAnimation();
                // Without a splash view, the balloon only pops and stops animating, with no sounds
                // and no scaling.
                if (full != null) {
                    ScreenUtils.centerViewOn(full, v);
                    soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                    soundPlayer.play(getContext(), v.soundRes);

                    // The splash is inserted into the layer next to the balloon, centred on it,
                    // then made visible.
                    ScreenUtils.addViewBefore(full, v, dragLayer);
                    full.setAlpha(1);
                    AnimationModel model = full.getCurrentModel();
                    model.setComplete(true);
                    full.addListener(new GameListenerAdapter() {
                        @Override
                        public void onLayout(FrameVisitor b) {
                        }
                        @Override
                        public void onEvent(FrameVisitor b, int index, GameImageViewInterpolated.TransformKind kind) {
                            super.onEvent(b, index, kind);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() ==  null) return;
                                    full.setAlpha(0);

                                }
                            });
                        }
                        @Override
                        public void onDetach(FrameVisitor b) {
                        }
                    });

                    // Grows to 1.28× in 230 ms, then, after a start delay of popDelay − 230,
                    // shrinks to 0.8× in 230 ms and hides. A popDelay of 600 makes the shrink
                    // begin 370 ms after the growth ends.
                    v.animate().scaleX(1.28f).scaleY(1.28f).setDuration(230).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (getActivity() == null) return;

                            v.animate().scaleX(0.8f).scaleY(0.8f).setDuration(230).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    if (getActivity() == null) return;
                                    v.getCurrentModel().setComplete(false);
                                    v.setAlpha(0f);
                                }
                            }).setStartDelay(v.popDelay - 230);
                        }
                    }).start();


                }
            }
        }
    };

    /**
     * Tap handler for balloons without a sound. It hides the balloon immediately, plays only the
     * pop sound and shows the splash, with no scaling.
     */
    TapTouchListener popByTouchListener = new TapTouchListener() {
        @Override  public void onTap(View view, final float x, final float y) {
            if (getActivity() == null) return;
            if (view instanceof BalloonFactory.BalloonView) {
                final BalloonFactory.BalloonView v = (BalloonFactory.BalloonView) view;
                v.pop();
                touchController.setViewTouchable(v, false);
                AnimationModel popModel = v.getCurrentModel();
                popModel.setComplete(false);
                popModel.setBounce(false);
                // Hidden at once, unlike the scaling handler, which hides the balloon only after
                // its shrink ends.
                v.setAlpha(0);
                final BalloonFactory.SplashView full = v.getSplashAnimation();
                if (full != null) {
                    ScreenUtils.centerViewOn(full, v);
                    soundPlayer.play(getContext(), R.raw.bubble_pop_3);
                    ScreenUtils.addViewBefore(full, v, dragLayer);
                    full.setAlpha(1);
                    AnimationModel model = full.getCurrentModel();
                    model.setComplete(true);
                    full.addListener(new GameListenerAdapter() {
                        @Override
                        public void onLayout(FrameVisitor b) {
                        }
                        @Override
                        public void onEvent(FrameVisitor b, int index, GameImageViewInterpolated.TransformKind kind) {
                            super.onEvent(b, index, kind);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity()  == null) return;
                                    full.setAlpha(0);
                                }
                            });
                        }
                        @Override
                        public void onDetach(FrameVisitor b) {
                        }
                    });
                }
            }
        }
    };

    /**
     * Creates five star balloons sitting exactly on placed pieces 9, 6, 2, 4 and 8, gives some a
     * size adjustment, adds them to the layer without animation, and hides all placed pieces.
     */
    private void setupPopBalloons() {
        FrameLayout v;
        BalloonFactory.BalloonView star1 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_LIGHT_GREEN, .97f, 17, 10, 1.2f, new PointF());
        BalloonFactory.BalloonView star2 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_TRUMPET, .72f, 12, 6, 1.2f, new PointF());
        BalloonFactory.BalloonView star3 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_VIOLIN, .83f, 17, 18, 1.25f, new PointF());
        BalloonFactory.BalloonView star4 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_PIANO, .95f, 20, 6, 1.2f, new PointF());
        BalloonFactory.BalloonView star5 = BalloonFactory.createBalloon(getContext(), BalloonFactory.BalloonType.BALLOON_NOROPE_PINK, 1f, 15, 2, 1.2f, new PointF());

        star2.setOnTouchListener(popAndScaleListener);
        star3.setOnTouchListener(popAndScaleListener);
        star1.setOnTouchListener(popByTouchListener);
        star4.setOnTouchListener(popAndScaleListener);
        star5.setOnTouchListener(popByTouchListener);

        star1.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        star3.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        star2.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        star4.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        star5.setPoppedOrOutOfScreenListener(balloonPoppedListener);

        // placedViews is in drop order, so these indexes name the ninth-and-later drops, not
        // target indexes.
        v = (GameImageViewInterpolated) placedViews.get(9);
        star1.setY(v.getY());
        star1.setX(v.getX());

        v = (GameImageViewInterpolated) placedViews.get(2);
        float adjust = 1.06f;
        star3.setY(v.getY());
        star3.setX(v.getX());
        // Width and height are multiplied in place with int truncation; a width of 200 becomes
        // about 212.
        star3.getLayoutParams().width *= adjust;
        star3.getLayoutParams().height *= adjust;
        star3.setLayoutParams(star3.getLayoutParams());

        v = (GameImageViewInterpolated) placedViews.get(6);
        star2.setY(v.getY());
        star2.setX(v.getX());

        v = (GameImageViewInterpolated) placedViews.get(4);
        adjust = 1.17f;
        star4.setY(v.getY());
        star4.setX(v.getX());
        star4.getLayoutParams().width *= adjust;
        star4.getLayoutParams().height *= adjust;
        star4.setLayoutParams(star4.getLayoutParams());

        v = (GameImageViewInterpolated) placedViews.get(8);
        adjust = 1.03f;
        star5.setY(v.getY());
        star5.setX(v.getX());
        star5.getLayoutParams().width *= adjust;
        star5.getLayoutParams().height *= adjust;
        star5.setLayoutParams(star5.getLayoutParams());

        starBalloons = new BalloonFactory.BalloonView[]{
                star1, star2,
                star3, star4,
                star5
        };

        // Reapplies the layout params, starts each star without bounce or animation, loads balloon
        // and splash resources, and adds the balloon to the layer.
        for (BalloonFactory.BalloonView star : starBalloons) {
            star.setLayoutParams(star.getLayoutParams());
            star.getCurrentModel().setBounce(false);
            star.loadResources();
            star.getCurrentModel().setComplete(false);
            GameImageViewInterpolated full = star.getSplashAnimation();
            full.loadResources();
            dragLayer.addView(star);
            animationManager.onEnd(full);
            animationManager.onEnd(star);
        }

        // Hides the placed pieces at once so the stars appear in their place; the views are
        // removed 300 ms later.
        for (GameImageViewInterpolated v2 : placedViews) {
            v2.setAlpha(0f);
        }
    }


    private void removeButtonBackground() {
        dragLayer.removeView(buttonBackground);
        ScreenUtils.recycleBackground(buttonBackground);
    }
    /**
     * Recycles each piece view's background, skipping references that yield null, then empties the
     * list; the null check covers a list that was never built.
     */
    private synchronized void removeDragBalloons() {
        if (dragPieces != null) {
            for (com.draglogic.DragItem piece : dragPieces) {
                View v = piece.getViewReference().get();
                if (v != null) ScreenUtils.recycleBackground(v);
            }
            dragPieces.clear();
        }
    }
    /**
     * Removes each placed view from the layer and the touch dispatcher. With animateDrops on, it
     * also unregisters the drag piece at the same index, which needs dragPieces still intact.
     */
    private void clearPlacedViews() {
        final int count = placedViews.size();
        for (int i = 0; i < count; i++) {
            GameImageViewInterpolated view = placedViews.get(i);
            dragLayer.removeView(view);
            ScreenUtils.recycleBackground(view);
            touchController.removeView(view);
            if (animateDrops) touchController.removeView(dragPieces.get(i).getViewReference().get());
        }
    }


    private void setPuzzleBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer, puzzleLayout.getBackgroundRes());
    }

    private void setMenuButtonEnabled(boolean enabled) {
        touchController.setViewTouchable(menuButton, enabled);
    }



    /**
     * Prepares a layout balloon: its position is rescaled, its tap handler is picked by whether it
     * has a sound, and it is added hidden and untouchable with animation off and the shared pop
     * listener.
     */
    private BalloonFactory.BalloonView setupBalloon(BalloonFactory.BalloonView v) {
        v.setX(ScreenUtils.scaleTextLarge(v.getX()));
        v.setY(ScreenUtils.scaleTextLarge(v.getY()));
        // A soundRes above 0 gets the grow-and-shrink handler with the balloon's sound; anything
        // else gets the plain pop.
        v.setOnTouchListener(v.soundRes > 0 ? popAndScaleListener : popByTouchListener);
        dragLayer.addView(v);
        v.setAlpha(0f);
        touchController.addView(v, false);
        v.getCurrentModel().setComplete(false);
        v.getCurrentModel().setBounce(false);
        v.setPoppedOrOutOfScreenListener(balloonPoppedListener);
        return v;
    }


    /**
     * Shows the slots in dropGroups[nextDropIndex] and unlocks the piece with that index, so
     * pieces become draggable strictly in list order. It then advances the index even if the
     * piece's view is gone.
     */
    private void revealNextDrop() {
        int[] drops = dropGroups[nextDropIndex];
        for (int i : drops) {
            View v = spawnedViews.get(i);
            // Each slot view is re-inserted relative to menuButton in the layer before being
            // shown.
            ScreenUtils.addViewBefore(v, menuButton, dragLayer);
            v.setAlpha(1f);
        }
        com.draglogic.DragItem piece = dragPieces.get(nextDropIndex);
        View v = piece.getViewReference().get();
        // The view reference can yield null; then the piece stays locked, but the step still
        // counts.
        if (v != null) {
            v.setAlpha(1f);
            v.bringToFront();
            dragLayer.invalidate();
            piece.setDraggable(true);
        }
        nextDropIndex++;
    }

    /**
     * Hands the root layer to the base class.
     */
    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * Always moves the tracker to pause and auto-pauses the effects pool. If the fragment is being
     * removed, it clips the layer to the screen, drops every pending handler step and
     * soft-releases animations; otherwise it pauses animations and the looping track.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.transitionTo(AppStateTracker.FocusState.pause);
        if(isRemoving()) {
            dragLayer.setClipChildren(true);

            // setClipBounds is only called on Jelly Bean MR2 or later.
            if (ScreenUtils.isJellyBeanMr2OrLater()) dragLayer.setClipBounds(new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            // Removing all callbacks cancels every delayed reveal, drop and reward step still
            // queued.
            handler.removeCallbacksAndMessages(null);
            animationManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE,lifecycleTracker);
        } else {
            animationManager.handleAction(LifecycleEvent.PAUSE,lifecycleTracker);
            if (streamId > 0) {
                soundPlayer.pausePlayer(streamId);
            }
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
     * Listener callbacks this screen takes no action on; the ones through onRemove, plus onAttach,
     * onDetach and onDragEnd, are bodies required by the implemented interfaces.
     */
    @Override
    public void onProgress(double value) {

    }

    @Override
    public void onShow(FrameVisitor b) {

    }

    @Override
    public void onDragEnter(com.draglogic.DragItem piece, com.draglogic.DropTarget target) {

    }

    @Override
    public void onDragExit(com.draglogic.DragItem piece, com.draglogic.DropTarget target) {

    }

    @Override
    public void onHide(FrameVisitor b) {

    }

    @Override
    public void onLayout(FrameVisitor b) {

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
    public void onEvent(FrameVisitor b, int index, GameImageViewInterpolated.TransformKind kind) {

    }

    @Override
    public void onRemove(FrameVisitor b) {

    }

    /**
     * Forwards focus gain or loss to the tracker, alongside the resume and pause transitions.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        lifecycleTracker.transitionTo(hasFocus ? AppStateTracker.FocusState.onWindowFocusChangedFocused : AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    /**
     * Plays the pickup sound and enlarges the picked piece to its precomputed drag scale over 200
     * ms; if the view is gone, it does nothing.
     */
    @Override
    public void onDragStart(com.draglogic.DragItem piece) {
        View v = (View) piece.getViewReference().get();
        if (v == null) return;
        ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
        float scaleX = piece.getDragScaleX();
        float scaleY = piece.getDragScaleY();
        v.animate().scaleX(scaleX).scaleY(scaleY).setDuration(200).start();
    }

    @Override
    public void onAttach(FrameVisitor b) {

    }

    /**
     * Counterpart of the non-removing branch of onPause: it restarts animations, auto-resumes the
     * pool and resumes the looping track if one was started.
     */
    @Override
    public void onReady() {
        animationManager.handleAction(LifecycleEvent.START,lifecycleTracker);
        soundPool.autoResume();
        if (streamId > 0){
            soundPlayer.resumePlayer(streamId);
        }
    }

    @Override
    public void onDetach(FrameVisitor b) {

    }

    /**
     * Locks the piece, hides the target's slot and puts the finished medium image in its place,
     * with the target's sound. It then either reveals the next piece or, on the last drop, posts
     * the reward. Automatic drops call it directly too.
     */
    @Override
    public void onDrop(com.draglogic.DragItem piece, final com.draglogic.DropTarget target) {
        com.draglogic.DragItem item = piece;
        item.setDraggable(false);
        droppedCount++;
        // Sounds are chosen by target index, so the sound follows the slot, not the piece.
        final int soundId = dropSoundIds[target.index];

        View slot = spawnedViews.get(target.index);
        slot.setAlpha(0f);

        Log.d("penguinBallloon", "onDrop: index " + target.index);

        FrameLayout v = new GameImageViewInterpolated(getContext());
        Resources res = getResources();
        Drawable bgDrawable = ScreenUtils.loadCachedDrawable(res, pieceResIds[target.index]);
        ScreenUtils.setViewBackground(v,bgDrawable);

        // The placed view copies the target rectangle, using translation for position and the
        // layout params only for size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.START | Gravity.TOP);
        v.setX(target.bounds.left);
        v.setY(target.bounds.top);

        v.setLayoutParams(lp);
        // Inserted into the layer after the slot and registered for touch before menuButton.
        ScreenUtils.addViewAfter(v, slot, dragLayer);
        if (placedViews == null) placedViews = new ArrayList<>();
        placedViews.add((GameImageViewInterpolated) v);
        touchController.addViewBefore(v, menuButton, true);
        // A sound id of 0 or less means the placed image is silent and gets no tap handler.
        if (soundId > 0) {
            soundPlayer.play(getContext(), soundId);
            v.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View view, float x, float y) {
                    if (getActivity() == null) return;
                    soundPlayer.play(getContext(), soundId);
                }
            });
        }
        // Posting, rather than calling directly, lets this drop callback finish before the reward
        // tears the puzzle down.
        if (droppedCount == totalPieces) {
            handler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    startGameSequence();
                }
            });
        } else {
            revealNextDrop();
        }
    }

    /**
     * Builds the entire screen. Level data is read into the fields first, then sounds, background
     * and controllers. The button panel is built before the pieces because of pieceOffsetX, and
     * the drop targets before the pieces because revealNextDrop needs spawnedViews. Then come the
     * menu button, the drag source bounds and the hidden balloon layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) root.findViewById(R.id.puzzle_layer);

        soundPlayer = new SoundLoader();
        soundPlayer.start();

        // Releases the shared media player 520 ms after the view is built, unless the activity is
        // gone by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                MediaPlayerHolder.releasePlayer();
            }
        }, 520);

        // The tracker is built with this fragment as its ready listener.
        lifecycleTracker = new AppStateTracker(this);
        nextDropIndex = 0;
        puzzleLayout = PuzzleLevelType.PUZZLE_15.createSession();
        pieceIds = puzzleLayout.getSmallIds();
        pieceResIds = puzzleLayout.getMediumIds();
        slotPoints = puzzleLayout.getMediumPositions();
        pieceImageIds = puzzleLayout.getLargeIds();
        pieceOffsets = puzzleLayout.getPositions();
        dropSoundIds = puzzleLayout.getSoundIds();
        // The number of small piece images sets how many drops end the puzzle.
        totalPieces = pieceIds.length;
        droppedCount = 0;
        pieceSizes = puzzleLayout.getCenters();
        dropGroups = puzzleLayout.getGroups();

        loadSounds();
        setPuzzleBackground();

        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new com.draglogic.DragController(getContext());

        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);
        animationManager = PurchaseFactory.create(this, getContext());

        addButtonBackground();
        // Wide screens use translation-based placement with the ratio correction; others use
        // margin-based centring.
        if (ScreenUtils.wideScreen) {
            layoutDropTargetsOffset();
        } else {
            layoutDropTargetsScaled();
        }
        createDraggablePieces();
        addMenuButton();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonBackground.getLayoutParams();
        // Drag source bounds are the panel's rectangle, built from the margins and size assigned
        // in addButtonBackground.
        dragController.setDragSourceBounds(new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height));

        // Balloons are created now, hidden and untouchable, so the reward only has to load and
        // reveal them.
        chooseBalloonLayout();
        return root;
    }

    @Override
    public void onDragEnd(com.draglogic.DragItem piece) {

    }

    /**
     * Fully releases animations, recycles the backgrounds of the layer, menu button, placed
     * pieces, drag pieces, slots and panel, releases the pool and nulls it, and shuts down the
     * sound player started in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animationManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE,lifecycleTracker);
        if (dragLayer != null) ScreenUtils.recycleBackground(dragLayer);
        if (menuButton != null) ScreenUtils.recycleBackground(menuButton);
        if (placedViews != null) {
            for (View v : placedViews) ScreenUtils.recycleBackground(v);
            placedViews.clear();
        }
        removeDragBalloons();
        removeSpawnedViews();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (buttonBackground != null) ScreenUtils.recycleBackground(buttonBackground);
        soundPlayer.shutdown();
    }




}
