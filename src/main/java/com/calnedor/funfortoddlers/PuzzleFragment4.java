/*
 * Runs a two-stage toddler game screen: a drag-and-drop puzzle whose pieces are revealed one at a
 * time from a tray frame on the right, followed by a monster scene once every piece is placed.
 * onCreateView builds the puzzle views in a fixed order, and onDrop places each piece and calls
 * showNextPiece until droppedCount equals totalPieces. startGameSequence then swaps the puzzle for
 * a snowball whose tap releases the spawned monsters; tapping them launches more, and
 * registerMonster and onMonsterGone keep monsterCount. Either 33 registrations or timeoutTimer
 * sends all monsters off screen through leaveAllMonsters, and when the count returns to zero a
 * curtain drops and the game leaves for the puzzle menu once through exitRequested. Delayed work
 * goes through the shared handler, and most posted or animation callbacks return early when z()
 * returns null.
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
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own listener for app readiness, drags, drops and animation events; most animation
 * callbacks are empty, and the real work happens in onDrop, onDragStart, onReady and the lifecycle
 * overrides.
 */
public class PuzzleFragment4 extends BaseFragment implements AppStateTracker.ReadyListener, DragListener,
        DropListener, ModelListener, AnimationListener {

    private DragController dragController;
    private GlobalTouchController.ViewTouchDispatcher touchController;
    private PuzzleLayout puzzleData;
    private SoundLoader soundManager;
    /**
     * Every animated view and timer is handed to this object through onEnd, and views taken out of
     * the scene are passed to onBegin; the lifecycle actions in onPause, onReady and onDestroyView
     * are forwarded to it as well.
     */
    private PurchaseCallback animationRunner;
    /**
     * Images of dropped pieces in drop order; created by the first onDrop, so it stays null until
     * then, and startGameSequence reads its first entry to place the glow.
     */
    private List<GameImageViewInterpolated> placedPieces;
    private List<DragItem> dragItems;
    private JakeDragLayer dragLayer;
    private ImageView menuButton;
    private ImageView backgroundView;
    /**
     * Parallel per-piece arrays read from puzzleData in onCreateView (small tray images, medium
     * placed images, large target images, positions, sizes and sounds), all indexed by piece
     * number.
     */
    private int[] pieceResIds;
    private int[] pieceDrawables;
    private int[] pieceImages;
    private PointF[] pieceCenters;
    private Point[] dropPoints;
    private ArrayList<View> pieceViews;
    private ImageView frameView;
    /**
     * totalPieces is the number of tray items and droppedCount the drops so far; onDrop starts the
     * monster stage when they become equal.
     */
    private int totalPieces;
    private int droppedCount;
    private int[] pieceSounds;
    /**
     * Half of how much the frame width differs from scaleWidth(287), computed in addFrame and
     * subtracted from each tray item's x.
     */
    private int pieceOffsetX;
    /**
     * When true, addPieceViews schedules onDrop calls itself for the first initialDropCount
     * pieces, or for all of them when initialDropCount is -1.
     */
    private boolean autoPlay = false;
    private int initialDropCount = 9;
    private Point[] pieceSizes;
    /**
     * Index of the next group and tray item that showNextPiece reveals; it advances by one per
     * call.
     */
    private int currentIndex;
    /**
     * For each step, the pieceViews indices whose target images appear together with that step's
     * tray item.
     */
    private int[][] dropTargets;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the SoundPool sample id returned by load; ids not loaded in
     * loadSounds read back as 0.
     */
    private SparseIntArray soundIds;
    private AppStateTracker stateTracker;
    /**
     * Started by the snowball tap; when it fires it posts leaveAllMonsters, which stops it.
     */
    private TimedTask timeoutTimer;
    private ImageView curtain;
    private GameImageViewInterpolated starsView;
    private GameImageViewInterpolated danceView;
    private GameImageViewInterpolated magicContainer;
    private GameImageViewInterpolated snowball;
    private GameImageViewInterpolated snowSplash;
    /**
     * Monsters registered minus monsters that have left the screen; an increment to 33 or more
     * triggers leaveAllMonsters and a decrement to zero triggers onPuzzleComplete.
     */
    private AtomicInteger monsterCount;
    /**
     * Counts monsters made by spawnMonster; the first is kept in firstMonster, and tap-launched
     * monsters are inserted before it in both the layer and the touch order.
     */
    private int spawnedCount;
    private MonsterView firstMonster;
    /**
     * activeMonsters holds registered monsters in registration order, waitingMonsters is a queue
     * of pre-built ones consumed by takeWaitingMonster, and the sum of both sizes picks the next
     * monster's type and size.
     */
    private ArrayList<MonsterView> activeMonsters;
    private ArrayList<MonsterView> waitingMonsters;
    /**
     * Set once by leaveAllMonsters; from then on each newly registered monster is marked to leave
     * at once.
     */
    private boolean isFinishing;
    /**
     * 0 selects createMonsterVariantA, 1 selects B and any other value C; chosen once in
     * onCreateView.
     */
    private int monsterMode;
    private PlaybackController playbackController;
    /**
     * Guards exitToMenu so the menu screen is requested at most once even when the button, the
     * curtain and the stars animation all trigger it.
     */
    private AtomicBoolean exitRequested;
    /**
     * All delayed steps share this one handler, so onPause can drop every pending one with a
     * single removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();

    @Override
    public void onProgress(double progress) {
    }

    /**
     * Builds the back button at the top-left, partly off screen, with a touch area enlarged on the
     * right and bottom.
     */
    private void addMenuButton() {
        menuButton = new ImageView(F());
        ScreenUtils.setBackgroundScaled(getResources(), menuButton,
                puzzleData.getBackButtonRes(), 1.2f);
        // These layout params are the ones setBackgroundScaled assigned; both offsets below come
        // from the width, so a width of 200 places the button at (-8, -9).
        int h = menuButton.getLayoutParams().height;
        int w = menuButton.getLayoutParams().width;
        menuButton.setX(-w * 0.04f);
        menuButton.setY(-w * 0.045f);
        // Color 0 under SRC_ATOP draws nothing over the image, so the button starts untinted; the
        // tap replaces it with the translucent black 0x99000000 as press feedback.
        menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapped(View v) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                soundManager.play(F(), R.raw.buttonclick);
                exitToMenu();
            }
        });
        // The padding rect extends the hit area by 15 percent of width and height: with w 200 and
        // h 100 it is (0, 0, 30, 15).
        menuButton.setTag(R.integer.TOUCH_PADDING,
                new Rect(0, 0, (int) (w * 1.15f) - w, (int) (h * 1.15f) - h));
        touchController.addView(menuButton, true);
        dragLayer.addView(menuButton);
    }

    /**
     * Pre-builds up to eight monsters into waitingMonsters. Because the creation variants pick
     * type and size from activeMonsters.size() plus waitingMonsters.size(), each pass sees the
     * count grow from 0 to 7, and activeMonsters must already exist. These monsters stay off the
     * layer until takeWaitingMonster hands one to a tap launch.
     */
    private void createFirstMonsters() {
        waitingMonsters = new ArrayList<MonsterView>();
        MonsterView m = nextMonster();
        while (m != null && waitingMonsters.size() < 8) {
            waitingMonsters.add(m);
            animationRunner.onEnd(m);
            m.addTo(animationRunner);
            m = nextMonster();
            Log.d("monster", "createEightFirstMonsters: creating monster");
        }
    }

    /**
     * Runs once after the last drop and swaps the puzzle for the monster scene in timed steps:
     * glow container and snowball at once, the splash after 500, the stars inside the glow, a
     * background fade, pieces hidden after 50, and puzzle views removed after 200 when the first
     * monsters spawn. addGlowOverFirstPiece must precede addDropTargets, which adds into
     * magicContainer, and addSnowballTarget must precede addSnowSplash and spawnMonster, which
     * place views relative to snowball.
     */
    private void startGameSequence() {
        addGlowOverFirstPiece();
        addSnowballTarget();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) return;
                addSnowSplash();
            }
        }, 500);
        addDropTargets();
        // The blue overlay waits 1000, fades over 2000, and is removed and recycled only in a step
        // posted after the fade ends.
        if (backgroundView != null) {
            backgroundView.animate()
                    .alpha(0)
                    .setStartDelay(1000)
                    .setDuration(2000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (z() == null) return;
                                    dragLayer.removeView(backgroundView);
                                    removeBackground();
                                }
                            });
                        }
                    }).start();
        }
        soundManager.play(F(), R.raw.magic_wand);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) return;
                fadeOutPieces();
            }
        }, 50);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (z() == null) return;
                // removePlacedPieces reads dragItems when autoPlay is set, so it has to run before
                // clearDragItems empties that list.
                removeDropViews();
                removePlacedPieces();
                clearDragItems();
                removeFrame();
                setMenuEnabled(true);
                // Spawns one monster at angle 130 and, when randomInt(3) returns 1, a second at
                // 70; both stay invisible until the snowball is tapped.
                spawnMonster(130);
                if (ScreenUtils.randomInt(3) == 1)
                    spawnMonster(70);
            }
        }, 200);
    }

    /**
     * Called when monsterCount returns to zero: adds the dance stars and the curtain with its
     * stars animation, pauses the dance model, then in a posted step disables and fades the menu
     * button, drops the curtain, and registers the curtain for taps 900 later.
     */
    private void onPuzzleComplete() {
        soundManager.play(F(), R.raw.success_heavy_long);
        danceView = addDanceStars();
        addCurtain();
        danceView.getCurrentModel().setPaused(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (z() == null) return;
                touchController.setViewTouchable(menuButton, false);
                menuButton.animate().alpha(0).setDuration(200).start();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null) return;
                        touchController.addView(curtain, true);
                    }
                }, 900);

                dropCurtain();
            }
        });

    }

    /**
     * Maps monster types 1 to 7 to a voice sound; type 0, which spawnMonster and two of the
     * creation variants use, and any other value fall through to skate_yuppie.
     */
    private int getMonsterSound(MonsterView m) {
        switch (m.monsterType) {
            case 1:
                return R.raw.a038003147_happy_short_1;
            case 2:
                return R.raw.rewardfall_cartoon_voice;
            case 3:
                return R.raw.rewardfall_fear_male_voices_0;
            case 4:
                return R.raw.a034131636_happy_short;
            case 5:
                return R.raw.a025305378_scared_short;
            case 6:
                return R.raw.a038416775_cartoon_voices_woo_hoo_hooray;
            case 7:
                return R.raw.a024467348_happy_short;

        }
        return R.raw.skate_yuppie;
    }

    /**
     * Dispatches on monsterMode, so one session uses the same creation table throughout.
     */
    private synchronized MonsterView nextMonster() {
        switch (monsterMode) {
            case 0:
                return createMonsterVariantA();
            case 1:
                return createMonsterVariantB();
            default:
                return createMonsterVariantC();
        }
    }

    // Each variant picks the type and size divisor of the next monster by how many exist so far.
    private synchronized MonsterView createMonsterVariantA() {
        MonsterView m;
        float divisor;
        switch (activeMonsters.size() + waitingMonsters.size()) {
            case 0: m = MonsterView.createByType(1, F()); divisor = 1.3f; break;
            case 1: m = MonsterView.createByType(2, F()); divisor = 1.3f; break;
            case 2: m = MonsterView.createByType(7, F()); divisor = 1.5f; break;
            case 3: m = MonsterView.createByType(4, F()); divisor = 1.3f; break;
            case 4: m = MonsterView.createByType(5, F()); divisor = 1.5f; break;
            case 5: m = MonsterView.createByType(6, F()); divisor = 1.8f; break;
            case 6: m = MonsterView.createByType(2, F()); divisor = 1.7f; break;
            case 7: m = MonsterView.createByType(7, F()); divisor = 1.8f; break;
            case 8: m = MonsterView.createByType(6, F()); divisor = 1.9f; break;
            case 9: m = MonsterView.createByType(1, F()); divisor = 2.0f; break;
            case 10: m = MonsterView.createByType(5, F()); divisor = 2.1f; break;
            case 11: m = MonsterView.createByType(2, F()); divisor = 1.8f; break;
            case 12: m = MonsterView.createByType(7, F()); divisor = 2.1f; break;
            case 13: m = MonsterView.createByType(4, F()); divisor = 1.8f; break;
            case 14: m = MonsterView.createByType(2, F()); divisor = 2.5f; break;
            case 15: m = MonsterView.createByType(5, F()); divisor = 2.7f; break;
            case 16: m = MonsterView.createByType(1, F()); divisor = 2.5f; break;
            case 17: m = MonsterView.createByType(4, F()); divisor = 2.6f; break;
            case 18: m = MonsterView.createByType(2, F()); divisor = 2.6f; break;
            case 19: m = MonsterView.createByType(7, F()); divisor = 2.4f; break;
            case 20: m = MonsterView.createByType(2, F()); divisor = 2.0f; break;
            case 21: m = MonsterView.createByType(1, F()); divisor = 2.1f; break;
            case 22: m = MonsterView.createByType(6, F()); divisor = 2.2f; break;
            case 23: m = MonsterView.createByType(2, F()); divisor = 1.6f; break;
            case 24: m = MonsterView.createByType(1, F()); divisor = 1.5f; break;
            case 25: m = MonsterView.createByType(4, F()); divisor = 1.7f; break;
            case 26: m = MonsterView.createByType(7, F()); divisor = 1.8f; break;
            case 27: m = MonsterView.createByType(1, F()); divisor = 1.6f; break;
            case 28: m = MonsterView.createByType(2, F()); divisor = 2.1f; break;
            case 29: m = MonsterView.createByType(7, F()); divisor = 2.5f; break;
            case 30: m = MonsterView.createByType(4, F()); divisor = 1.3f; break;
            case 31: m = MonsterView.createByType(5, F()); divisor = 1.8f; break;
            case 32: m = MonsterView.createByType(6, F()); divisor = 2.5f; break;
            default: m = MonsterView.createByType(2, F()); divisor = 2.7f; break;
        }
        // The base size from createByType is divided by the divisor, enlarged by 6 percent and
        // truncated: a 300 by 240 monster with divisor 1.3 becomes 244 by 195.
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) m.getLayoutParams();
        l.height = (int) (l.height / divisor * 1.06f);
        l.width = (int) (l.width / divisor * 1.06f);
        m.setLayoutParams(l);
        return m;
    }

    /**
     * Same scheme as createMonsterVariantA with a different table; this one also yields type 0 at
     * counts 10 and 17.
     */
    private synchronized MonsterView createMonsterVariantB() {
        MonsterView m;
        float divisor;
        switch (activeMonsters.size() + waitingMonsters.size()) {
            case 0: m = MonsterView.createByType(7, F()); divisor = 1.5f; break;
            case 1: m = MonsterView.createByType(1, F()); divisor = 1.3f; break;
            case 2: m = MonsterView.createByType(5, F()); divisor = 1.5f; break;
            case 3: m = MonsterView.createByType(4, F()); divisor = 1.3f; break;
            case 4: m = MonsterView.createByType(2, F()); divisor = 1.9f; break;
            case 5: m = MonsterView.createByType(6, F()); divisor = 1.8f; break;
            case 6: m = MonsterView.createByType(1, F()); divisor = 1.7f; break;
            case 7: m = MonsterView.createByType(7, F()); divisor = 1.8f; break;
            case 8: m = MonsterView.createByType(6, F()); divisor = 1.9f; break;
            case 9: m = MonsterView.createByType(4, F()); divisor = 2.0f; break;
            case 10: m = MonsterView.createByType(0, F()); divisor = 2.3f; break;
            case 11: m = MonsterView.createByType(2, F()); divisor = 1.8f; break;
            case 12: m = MonsterView.createByType(7, F()); divisor = 3.0f; break;
            case 13: m = MonsterView.createByType(4, F()); divisor = 1.8f; break;
            case 14: m = MonsterView.createByType(7, F()); divisor = 2.5f; break;
            case 15: m = MonsterView.createByType(5, F()); divisor = 2.7f; break;
            case 16: m = MonsterView.createByType(1, F()); divisor = 2.5f; break;
            case 17: m = MonsterView.createByType(0, F()); divisor = 2.8f; break;
            case 18: m = MonsterView.createByType(2, F()); divisor = 2.6f; break;
            case 19: m = MonsterView.createByType(7, F()); divisor = 2.4f; break;
            case 20: m = MonsterView.createByType(4, F()); divisor = 2.0f; break;
            case 21: m = MonsterView.createByType(5, F()); divisor = 2.1f; break;
            case 22: m = MonsterView.createByType(1, F()); divisor = 2.2f; break;
            case 23: m = MonsterView.createByType(1, F()); divisor = 1.8f; break;
            case 24: m = MonsterView.createByType(1, F()); divisor = 1.1f; break;
            case 25: m = MonsterView.createByType(2, F()); divisor = 1.6f; break;
            case 26: m = MonsterView.createByType(7, F()); divisor = 1.4f; break;
            case 27: m = MonsterView.createByType(4, F()); divisor = 1.6f; break;
            case 28: m = MonsterView.createByType(2, F()); divisor = 2.2f; break;
            case 29: m = MonsterView.createByType(1, F()); divisor = 2.5f; break;
            case 30: m = MonsterView.createByType(4, F()); divisor = 1.3f; break;
            case 31: m = MonsterView.createByType(2, F()); divisor = 1.3f; break;
            case 32: m = MonsterView.createByType(5, F()); divisor = 1.8f; break;
            default: m = MonsterView.createByType(6, F()); divisor = 2.0f; break;
        }
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) m.getLayoutParams();
        l.height = (int) (l.height / divisor * 1.06f);
        l.width = (int) (l.width / divisor * 1.06f);
        m.setLayoutParams(l);
        return m;
    }

    /**
     * Same scheme with a third table, yielding type 0 at count 19; in every variant, counts of 33
     * and above take the default branch.
     */
    private synchronized MonsterView createMonsterVariantC() {
        MonsterView m;
        float divisor;
        switch (activeMonsters.size() + waitingMonsters.size()) {
            case 0: m = MonsterView.createByType(4, F()); divisor = 2.1f; break;
            case 1: m = MonsterView.createByType(1, F()); divisor = 1.3f; break;
            case 2: m = MonsterView.createByType(2, F()); divisor = 1.5f; break;
            case 3: m = MonsterView.createByType(7, F()); divisor = 1.7f; break;
            case 4: m = MonsterView.createByType(5, F()); divisor = 1.4f; break;
            case 5: m = MonsterView.createByType(6, F()); divisor = 1.8f; break;
            case 6: m = MonsterView.createByType(4, F()); divisor = 1.4f; break;
            case 7: m = MonsterView.createByType(7, F()); divisor = 1.8f; break;
            case 8: m = MonsterView.createByType(6, F()); divisor = 2.4f; break;
            case 9: m = MonsterView.createByType(1, F()); divisor = 1.4f; break;
            case 10: m = MonsterView.createByType(1, F()); divisor = 2.2f; break;
            case 11: m = MonsterView.createByType(2, F()); divisor = 1.8f; break;
            case 12: m = MonsterView.createByType(7, F()); divisor = 2.1f; break;
            case 13: m = MonsterView.createByType(4, F()); divisor = 3.1f; break;
            case 14: m = MonsterView.createByType(2, F()); divisor = 2.5f; break;
            case 15: m = MonsterView.createByType(5, F()); divisor = 2.7f; break;
            case 16: m = MonsterView.createByType(1, F()); divisor = 3.5f; break;
            case 17: m = MonsterView.createByType(4, F()); divisor = 2.4f; break;
            case 18: m = MonsterView.createByType(2, F()); divisor = 2.6f; break;
            case 19: m = MonsterView.createByType(0, F()); divisor = 3.1f; break;
            case 20: m = MonsterView.createByType(2, F()); divisor = 2.0f; break;
            case 21: m = MonsterView.createByType(1, F()); divisor = 2.1f; break;
            case 22: m = MonsterView.createByType(6, F()); divisor = 2.2f; break;
            case 23: m = MonsterView.createByType(2, F()); divisor = 1.8f; break;
            case 24: m = MonsterView.createByType(2, F()); divisor = 1.1f; break;
            case 25: m = MonsterView.createByType(6, F()); divisor = 1.6f; break;
            case 26: m = MonsterView.createByType(5, F()); divisor = 1.4f; break;
            case 27: m = MonsterView.createByType(2, F()); divisor = 1.6f; break;
            case 28: m = MonsterView.createByType(2, F()); divisor = 2.2f; break;
            case 29: m = MonsterView.createByType(1, F()); divisor = 2.5f; break;
            case 30: m = MonsterView.createByType(1, F()); divisor = 1.3f; break;
            case 31: m = MonsterView.createByType(2, F()); divisor = 2.3f; break;
            case 32: m = MonsterView.createByType(5, F()); divisor = 1.8f; break;
            default: m = MonsterView.createByType(7, F()); divisor = 1.6f; break;
        }
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) m.getLayoutParams();
        l.height = (int) (l.height / divisor * 1.06f);
        l.width = (int) (l.width / divisor * 1.06f);
        m.setLayoutParams(l);
        return m;
    }

    /**
     * Serves launches from the front of the pre-built queue, so they come out in creation order;
     * once the queue is empty each call builds a new monster sized by the current counts.
     */
    private synchronized MonsterView takeWaitingMonster() {
        if (waitingMonsters.size() > 0) {
            return waitingMonsters.remove(0);
        } else {
            return nextMonster();
        }
    }

    /**
     * Only the first caller flips exitRequested and requests the menu screen; later taps and
     * events do nothing, and if getParentActivity returns null the flag stays set and no screen is
     * requested.
     */
    private void exitToMenu() {
        if (exitRequested.compareAndSet(false, true)) {
            ParentActivity host = getParentActivity();
            if (host != null)
                host.showScreen(Screen.PUZZLES_MENU, 0);
        }
    }

    /**
     * Adds before counting, so the registration that lifts monsterCount to 33 or more is itself in
     * the list leaveAllMonsters walks; later calls to leaveAllMonsters return at once. Because
     * isFinishing is checked after that call, the monster that triggered the leave and every one
     * registered later are marked isSelected immediately and fly off without the staggered delay.
     */
    private synchronized void registerMonster(MonsterView monster) {
        activeMonsters.add(monster);
        if (monsterCount.incrementAndGet() >= 33) {
            Log.d("monster", "dere increaseNrOfMonsters: leave ");
            leaveAllMonsters();
        }
        if (isFinishing) {
            Log.d("monster", "dere increaseNrOfMonsters: monster.isLeaving = true");
            monster.isSelected = true;
        }
    }

    /**
     * Creates a full-screen, transparent curtain one screen height above the top; dropCurtain
     * later makes it opaque and slides it down. Its tap leads to exitToMenu, but taps reach it
     * only once touchController registers it, and the stars animation is added to the layer right
     * after it.
     */
    private void addCurtain() {
        curtain = new ImageView(F());
        curtain.setLayoutParams(new FrameLayout.LayoutParams(
                ScreenUtils.screenWidth, ScreenUtils.screenHeight,
                Gravity.START | Gravity.TOP));
        curtain.setX(0);
        curtain.setY(-ScreenUtils.screenHeight);
        ScreenUtils.setBackgroundResource(getResources(), curtain, R.drawable.iphone5_drop_curtain_red);
        curtain.setAlpha(0);
        dragLayer.addView(curtain);
        curtain.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                if (z() == null)
                    return;
                exitToMenu();
            }
        });
        addStarsAnimation();
    }

    /**
     * Builds the centered stars animation above the curtain; when its model reports an ANIMATION
     * event the listener posts exitToMenu, so the screen can leave without any tap.
     */
    private void addStarsAnimation() {
        AnimationModel models = new AnimationModel();
        models.setFrameIds(
                R.drawable.iphone5_flyingobjects_stars0_0,
                R.drawable.iphone5_flyingobjects_stars0_1,
                R.drawable.iphone5_flyingobjects_stars0_2,
                R.drawable.iphone5_flyingobjects_stars0_3,
                R.drawable.iphone5_flyingobjects_stars0_4,
                R.drawable.iphone5_flyingobjects_stars0_5,
                R.drawable.iphone5_flyingobjects_stars0_6
        );
        models.setFrameOrder(1, 2, 3, 4, 5, 6, 0);
        models.setFrameTicks(12);
        models.setRange(0, 1);
        models.setFrameSpan(250);
        starsView = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(getResources(), starsView,
                models.getFrameIds()[0]);
        FrameLayout.LayoutParams s = (FrameLayout.LayoutParams) starsView.getLayoutParams();
        // Centered from the layout params set by applyBackgroundWidth: a 400 by 300 view on a 1280
        // by 720 screen sits at (440, 210).
        starsView.setX(ScreenUtils.screenWidth / 2f - (s.width / 2f));
        starsView.setY(ScreenUtils.screenHeight / 2f - (s.height / 2f));
        starsView.setModels(models);
        starsView.loadResources();
        starsView.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor source) {


            }

            @Override
            public void onEvent(FrameVisitor source, int layoutStep,
                                GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(source, layoutStep, kind);
                if (kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            exitToMenu();
                        }
                    });
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {

            }

        });
        starsView.setAlpha(0);
        dragLayer.addView(starsView);

        animationRunner.onEnd(starsView);
    }

    /**
     * Places the snowball-image container relative to the first dropped piece, so placedPieces
     * must be non-empty: with the piece at (400, 150) and a container 200 wide it lands at (348,
     * 30). addDropTargets later puts the magic stars inside it.
     */
    private void addGlowOverFirstPiece() {
        magicContainer = new GameImageViewInterpolated(F());
        ScreenUtils.setBackgroundFitHeight(getResources(), magicContainer,
                R.drawable.snowball);
        View firstP = placedPieces.get(0);
        magicContainer.setY(firstP.getY() * 0.2f);
        magicContainer.setX(firstP.getX() - magicContainer.getLayoutParams().width * 0.26f);
        dragLayer.addView(magicContainer);
    }

    /**
     * Creates a type 0 monster centered on the snowball, invisible until the snowball tap, heading
     * at the given angle. It is registered with the runner and the count, becomes firstMonster if
     * it is the first spawn, and gets the tap that launches new monsters.
     */
    private void spawnMonster(double angle) {
        MonsterView m = MonsterView
                .createByType(0, F());
        m.setAlpha(0);
        ScreenUtils.centerViewOn(m, snowball);
        m.addListener(monsterListener);
        m.getCurrentModel().setAngle(angle);
        animationRunner.onEnd(m);
        m.addTo(animationRunner);
        registerMonster(m);
        if (spawnedCount == 0)
            firstMonster = m;
        spawnedCount++;
        dragLayer.addView(m);
        setupMonsterClick(m);
    }

    /**
     * Shared by every bouncing monster: on each layout it reflects the heading off the screen
     * edges, or, once the monster is selected to leave, waits for it to be off screen.
     */
    AnimationListener monsterListener = new AnimationListener.GameListenerAdapter() {

        private void recycleIfOffscreen(final View monster, AnimationModel currentModel) {
            // Off screen means fully past the left or top edge, with its top below the bottom
            // edge, or more than one width past the right edge: on a 1280-wide screen a 200-wide
            // monster counts when x < -200 or x > 1480.
            boolean offScreen = monster.getX() + monster.getLayoutParams().width < 0
                    || monster.getX() > ScreenUtils.screenWidth + monster.getLayoutParams().width
                    || monster.getY() + monster.getLayoutParams().height < 0
                    || monster.getY() > ScreenUtils.screenHeight;
            if (offScreen) {
                hideMonster(monster, currentModel);
            }
        }

        private void hideMonster(final View monster, AnimationModel currentModel) {

            // Turning bounce off makes later frames of this monster return at the first check in
            // onLayout instead of counting it down again.
            currentModel.setBounce(false);
            monster.setAlpha(0);
            onMonsterGone();

        }

        @Override
        public void onLayout(FrameVisitor source) {

            MonsterView m = (MonsterView) source;
            AnimationModel m1 = m.getCurrentModel();
            if (m1 == null || !m1.isBounce()) return;
            if (m.isSelected) {
                recycleIfOffscreen(m, m1);
            } else if (m.dropOnTouch && m.getX() <= 0) {
                m1.setAngle(180.0 - m1.getAngle());
                m.dropOnTouch = false;
                m.bounceOnEdge = true;
            } else if (m.bounceOnEdge && m.getX() >= ScreenUtils.screenWidth - m.getLayoutParams().width) {
                m1.setAngle(180.0 - m1.getAngle());
                m.bounceOnEdge = false;
                m.dropOnTouch = true;
            } else if (m.isPaused && m.getY() + m.getLayoutParams().height >= ScreenUtils.screenHeight) {
                m1.setAngle(360.0 - m1.getAngle());
                m.isPaused = false;
                m.isDrawn = true;
            } else if (m.isDrawn && m.getY() <= 0) {
                m1.setAngle(360.0 - m1.getAngle());
                m.isPaused = true;
                m.isDrawn = false;
            }
        }

        @Override
        public void onDetach(FrameVisitor source) {
        }

    };

    /**
     * Builds 21 sparkle views for one monster, four groups of three, one more of three and three
     * pairs, each with its own constructor values and wobble direction; setupMonsterTouch creates
     * a set on a monster's first spin tap and reuses it afterwards.
     */
    private PixelEffectView[] createSparkleSet() {
        Context ctx = F();

        PixelEffectView i4 = new PixelEffectView(ctx, 20, 2.1f, 4f, 0,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView i5 = new PixelEffectView(ctx, 20, 1.5f, 4.5f, 20,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView i6 = new PixelEffectView(ctx, 20, 1.4f, 5f, 50,
                true, true, AnimationModel.Wobble.Direction.LEFT);

        PixelEffectView j4 = new PixelEffectView(ctx, 20, 1.2f, 4f, 90,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView j5 = new PixelEffectView(ctx, 20, 1.9f, 3.8f, 120,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView j6 = new PixelEffectView(ctx, 20, 2f, 3.9f, 150,
                true, true, AnimationModel.Wobble.Direction.LEFT);

        PixelEffectView k4 = new PixelEffectView(ctx, 20, 1.8f, 4.6f, 190,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView k5 = new PixelEffectView(ctx, 20, 2.3f, 4f, 210,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView k6 = new PixelEffectView(ctx, 20, 1.3f, 3.6f, 240,
                true, true, AnimationModel.Wobble.Direction.RIGHT);

        PixelEffectView l4 = new PixelEffectView(ctx, 20, 1.7f, 5.6f, 300,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView l5 = new PixelEffectView(ctx, 20, 1.5f, 3.8f, 320,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView l6 = new PixelEffectView(ctx, 20, 2.3f, 3.8f, 345,
                true, true, AnimationModel.Wobble.Direction.LEFT);

        PixelEffectView a4 = new PixelEffectView(ctx, 1, 2.1f, 3.4f, 30,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView a5 = new PixelEffectView(ctx, 1, 2.5f, 3.3f, 130,
                true, true, AnimationModel.Wobble.Direction.RIGHT);
        PixelEffectView a6 = new PixelEffectView(ctx, 1, 2.2f, 3.3f, 180,
                true, true, AnimationModel.Wobble.Direction.LEFT);

        PixelEffectView b4 = new PixelEffectView(ctx, 1, 2.3f, 3.4f, 260,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView b5 = new PixelEffectView(ctx, 1, 2.1f, 3.6f, 335,
                true, true, AnimationModel.Wobble.Direction.RIGHT);

        PixelEffectView c4 = new PixelEffectView(ctx, 0, 1.1f, 2.7f, 80,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView c5 = new PixelEffectView(ctx, 0, 1.1f, 2.6f, 140,
                true, true, AnimationModel.Wobble.Direction.RIGHT);

        PixelEffectView d4 = new PixelEffectView(ctx, 0, 1.1f, 2.9f, 250,
                true, true, AnimationModel.Wobble.Direction.LEFT);
        PixelEffectView d5 = new PixelEffectView(ctx, 0, 1.1f, 2.8f, 355,
                true, true, AnimationModel.Wobble.Direction.RIGHT);

        return new PixelEffectView[]{
                i4, i5, i6,
                j4, j5, j6,
                k4, k5, k6,
                l4, l5, l6,
                a4, a5, a6,
                b4, b5,
                c4, c5,
                d4, d5
        };
    }

    /**
     * Builds a centered, transparent dance-stars view and returns it so the caller keeps it in
     * danceView; an ALPHA event from its renderer sets its model complete.
     */
    private GameImageViewInterpolated addDanceStars() {
        GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(getResources(), stars,
                R.drawable.dance_stars_0);
        FrameLayout.LayoutParams s = (FrameLayout.LayoutParams) stars.getLayoutParams();
        stars.setX(ScreenUtils.screenWidth / 2f - (s.width / 2f));
        stars.setY(ScreenUtils.screenHeight / 2f - (s.height / 2f));
        AnimationModel models = new AnimationModel();
        models.setFrameIds(
                R.drawable.dance_stars_0,
                R.drawable.dance_stars_1,
                R.drawable.dance_stars_2
        );
        models.setFrameOrder(1, 2, 0);
        models.setFrameTicks(8);
        models.setReady(true);
        models.setRange(0, 1);
        models.setFrameCount(900);
        models.setFrameSpan(100);
        stars.setModels(models);
        stars.loadResources();
        stars.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor source) {


            }

            @Override
            public void onEvent(FrameVisitor source, int layoutStep, GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(source, layoutStep, kind);
                if (kind == GameImageViewInterpolated.TransformKind.ALPHA) {
                    AnimationModel m = stars.getCurrentModel();
                    if (m != null)
                        m.setComplete(true);
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {

            }

        });
        stars.setAlpha(0);
        dragLayer.addView(stars);

        animationRunner.onEnd(stars);
        return stars;
    }

    /**
     * Adds the snowball at the bottom center, transparent until the glow container's stars finish:
     * a 300 by 200 snowball on a 1280 by 720 screen sits at (490, 520). Its first tap starts the
     * monster stage and removes it.
     */
    private void addSnowballTarget() {
        snowball = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(getResources(), snowball, R.drawable.snowball_0);
        AnimationModel models = new AnimationModel();
        models.setFrameIds(R.drawable.snowball_0, R.drawable.snowball_1);
        models.setFrameOrder(1, 0);
        models.setFrameTicks(12);
        models.setReady(true);
        snowball.setY(ScreenUtils.screenHeight - snowball.getLayoutParams().height);
        snowball.setX((ScreenUtils.screenWidth - snowball.getLayoutParams().width) / 2f);
        snowball.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                if (z() == null)
                    return;
                soundManager.play(F(), R.raw.snow_bighit_hit);
                touchController.setViewTouchable(snowball, false);
                AnimationModel splash = snowSplash.getCurrentModel();
                if (splash != null) {
                    splash.setComplete(true);
                    snowSplash.setAlpha(1);
                }
                AnimationModel ball = snowball.getCurrentModel();
                if (ball != null) {
                    ball.setComplete(false);
                }
                for (MonsterView monster : activeMonsters) {
                    monster.resetModel();
                    monster.setPaused(true);
                    monster.setAlpha(1);
                }
                soundManager.playDelayed(F(), R.raw.a024467348_happy_short, 100, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        snowball.setAlpha(0);
                        dragLayer.removeView(snowball);
                        animationRunner.onBegin(snowball);
                        playbackController.applyState(3);
                        for (MonsterView monster : activeMonsters) {
                            touchController.setViewTouchable(monster, true);
                        }
                        timeoutTimer.start();
                    }
                });
            }
        });
        snowball.addListener(new AnimationListener.GameListenerAdapter() {
            // Plays the hit sound at 0.4 volume each time the complete model turns to frame 0;
            // onShow resets lastFrame so the first frame 0 after showing counts as a change.
            int lastFrame = -1;

            @Override
            public void onShow(FrameVisitor source) {
                super.onShow(source);
                lastFrame = -1;
            }

            @Override
            public void onLayout(FrameVisitor source) {
                AnimationModel model = snowball.getCurrentModel();
                if (model != null && model.isComplete()) {
                    int curFrame = model.getFirstFrame();
                    if (curFrame != lastFrame) {
                        if (curFrame == 0) {
                            // soundIds.get returns a loaded sample here only because loadSounds
                            // includes snow_bighit_hit.
                            ScreenUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.snow_bighit_hit), 0.4f);
                        }
                        lastFrame = curFrame;
                    }
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }
        });
        snowball.setAlpha(0);
        snowball.setModels(models);
        snowball.loadResources();
        animationRunner.onEnd(snowball);
        dragLayer.addView(snowball);
    }

    /**
     * Adds the centered, hidden splash ahead of the snowball in the layer order; the snowball tap
     * shows it and sets its model complete. Any event from its renderer, whatever its kind, posts
     * its removal, and frame 3 appears twice at the end of its order.
     */
    private void addSnowSplash() {
        snowSplash = new GameImageViewInterpolated(F());
        ScreenUtils.applyBackgroundWidth(getResources(), snowSplash, R.drawable.snowsplash_0);
        AnimationModel models = new AnimationModel();
        models.setFrameIds(
                R.drawable.snowsplash_0,
                R.drawable.snowsplash_1,
                R.drawable.snowsplash_2,
                R.drawable.snowsplash_3
        );
        models.setFrameOrder(0, 1, 2, 3, 3);
        models.setFrameTicks(10);
        snowSplash.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor source) {
            }

            @Override
            public void onEvent(FrameVisitor source, int layoutStep,
                                GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(source, layoutStep, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        snowSplash.setAlpha(0);
                        dragLayer.removeView(snowSplash);
                        animationRunner.onBegin(snowSplash);
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }
        });
        snowSplash.setX((ScreenUtils.screenWidth - snowSplash.getLayoutParams().width) / 2f);
        snowSplash.setY((ScreenUtils.screenHeight - snowSplash.getLayoutParams().height) / 2f);
        snowSplash.setModels(models);
        snowSplash.loadResources();
        animationRunner.onEnd(snowSplash);
        snowSplash.setAlpha(0);
        ScreenUtils.addViewBefore(snowSplash, snowball, dragLayer);
    }

    /**
     * Adds no drop targets: it plays the magic stars, 75 percent scaled and centered, inside
     * magicContainer with frames in list order. Its event removes the stars, hides the container,
     * sets the snowball model complete and shows it, and in a second posted step recycles the
     * container and registers the snowball for taps, so the snowball takes no tap before this
     * event.
     */
    private void addDropTargets() {
        GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
        ScreenUtils.applyScaledLayout(getResources(), stars,
                R.drawable.bigger_magic_stars_0, 0.75f);
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) stars.getLayoutParams();
        l.gravity = Gravity.CENTER;
        stars.setLayoutParams(l);
        AnimationModel models = new AnimationModel();
        models.setFrameIds(
                R.drawable.bigger_magic_stars_0,
                R.drawable.bigger_magic_stars_1,
                R.drawable.bigger_magic_stars_2,
                R.drawable.bigger_magic_stars_3,
                R.drawable.bigger_magic_stars_3,
                R.drawable.bigger_magic_stars_0,
                R.drawable.bigger_magic_stars_0
        );
        models.setComplete(true);
        models.setFrameOrder(AnimationModel.buildIdentityOrder(models.getFrameIds()));
        models.setFrameTicks(9);
        stars.addListener(new AnimationListener.GameListenerAdapter() {
            @Override
            public void onLayout(FrameVisitor source) {
            }

            @Override
            public void onEvent(FrameVisitor source, int layoutStep,
                                GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(source, layoutStep, kind);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        stars.setAlpha(0);
                        magicContainer.removeView(stars);
                        animationRunner.onBegin(stars);
                        magicContainer.setAlpha(0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (z() == null)
                                    return;
                                removeMagicContainer();
                                touchController.addView(snowball, true);
                            }
                        });
                        AnimationModel m = snowball.getCurrentModel();
                        if (m != null) {
                            m.setComplete(true);
                            snowball.setAlpha(1);
                        }
                    }
                });
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }
        });
        stars.setModels(models);
        stars.loadResourcesFrom(F());
        animationRunner.onEnd(stars);
        magicContainer.setClipChildren(false);
        magicContainer.addView(stars);
    }

    /**
     * Recycles the overlay's background; called after its fade and again in onDestroyView.
     */
    private synchronized void removeBackground() {
        if (backgroundView != null)
            ScreenUtils.recycleBackground(backgroundView);
    }

    /**
     * Takes every target image off the layer and recycles it; runs both when the monster stage
     * starts and in onDestroyView.
     */
    private synchronized void removeDropViews() {

        for (View d : pieceViews) {
            dragLayer.removeView(d);
            ScreenUtils.recycleBackground(d);
        }
    }

    private synchronized void removeMagicContainer() {
        if (magicContainer != null) {
            ScreenUtils.recycleBackground(magicContainer);
        }
    }

    private void fadeOutPieces() {
        for (int i = 0, l = placedPieces.size(); i < l; i++) {
            placedPieces.get(i).setAlpha(0);
        }
    }

    private void removeFrame() {

        dragLayer.removeView(frameView);
        ScreenUtils.recycleBackground(frameView);
    }

    /**
     * Recycles the view behind each drag item still reachable through its reference, then empties
     * the list; returns at once if addDragItems never ran.
     */
    private synchronized void clearDragItems() {
        if (dragItems == null) return;
        for (DragItem d : dragItems) {
            View v = (View) d.getViewReference().get();
            if (v != null) {
                ScreenUtils.recycleBackground(v);
            }
        }
        dragItems.clear();
    }

    /**
     * Takes each placed piece out of the layer and the touch dispatcher; with autoPlay it also
     * removes the tray view of the same index, so it needs dragItems still filled.
     */
    private void removePlacedPieces() {
        GameImageViewInterpolated m;
        for (int i = 0, l = placedPieces.size(); i < l; i++) {
            m = placedPieces.get(i);
            dragLayer.removeView(m);
            ScreenUtils.recycleBackground(m);
            touchController.removeView(m);
            if (autoPlay) {
                touchController
                        .removeView((View) dragItems.get(i).getViewReference().get());
            }
        }

    }

    /**
     * Runs once, from the timeout or from the 33rd registration: it stops the timer, sets
     * isFinishing and schedules each active monster to be marked isSelected, after which
     * monsterListener lets it fly off and counts it down. Delays accumulate, 1000 apart for the
     * first 20 monsters and 500 apart after that: 1000, 2000 up to 20000, then 20500, 21000.
     */
    private synchronized void leaveAllMonsters() {
        if (isFinishing)
            return;
        timeoutTimer.stop2();
        isFinishing = true;
        int p = 0;
        int t = 0;
        for (final MonsterView m : activeMonsters) {
            // The first spawnedCount entries are the monsters from spawnMonster, registered before
            // any tap launch; they trade their launching tap for the spin tap that launched
            // monsters already have.
            if (p < spawnedCount)
                setupMonsterTouch(m);
            TimedTask ta = new TimedTask() {
                @Override
                public void onTimeout() {
                    if (m != null)
                        m.isSelected = true;
                }
            };
            t += (p < 20 ? 1000 : 500);
            ta.setDelayFrames(t);
            animationRunner.onEnd(ta);
            ta.start();
            p++;
        }
    }

    /**
     * Owns the looping music stream, with streamId -1 when none plays. Code 1 pauses and 2 resumes
     * an existing stream, 3 starts one at 0.35 volume only when none is held, 4 removes it after
     * 600 and 5 removes it later, both forgetting the id. The snowball tap sends 3, onPause 1,
     * onReady 2 and dropCurtain 4.
     */
    private class PlaybackController {
        private int streamId = -1;

        private synchronized void applyState(int stateCode) {
            switch (stateCode) {
                case 1:
                    if (streamId > 0)
                        soundManager.pausePlayer(streamId);
                    break;
                case 2:
                    if (streamId > 0)
                        soundManager.resumePlayer(streamId);
                    break;
                case 3:
                    if (streamId < 0) {
                        streamId = soundManager.playLoopingWithVolume(F(), R.raw.a039945675_fun_sun, 0.35f);
                    }
                    break;
                case 4:
                    if (streamId > 0) {
                        soundManager.scheduleRemoval(streamId, 600);
                        streamId = -1;
                    }
                    break;
                case 5:
                    if (streamId > 0) {
                        soundManager.removePlayerLater(streamId);
                        streamId = -1;
                    }
                    break;
                default:

            }
        }
    }

    /**
     * Completes the stage only on the exact transition to zero, so a single decrement triggers it.
     */
    private void onMonsterGone() {
        if (monsterCount.decrementAndGet() == 0) {
            onPuzzleComplete();
        }
    }

    /**
     * Gives a spawned monster the tap that launches a new monster: the tap plays the monster's
     * second model, and when the model with spriteId 2 reaches frame 2 the listener launches a
     * monster from the waiting queue out of it. When that model's step 2 ends, the monster is
     * reset and tappable again, and the next launch sound is picked at random.
     */
    private void setupMonsterClick(final MonsterView monster) {
        AnimationListener spawnMonster = new AnimationListener.GameListenerAdapter() {
            int lastFrame = -1;
            int soundId = R.raw.fallingbird1;

            @Override
            public void onLayout(FrameVisitor source) {
                if (monster.imageView != null) {
                    AnimationModel model = monster.imageView.getCurrentModel();
                    if (model == null) return;
                    // lastFrame makes the launch happen once per arrival at frame 2 rather than on
                    // every layout pass.
                    if (model.spriteId != 2) {
                        return;
                    }
                    int curFrame = model.getFirstFrame();
                    if (lastFrame != curFrame) {
                        if (curFrame == 2) {
                            soundManager.play(F(), soundId);
                            final MonsterView newMonster = takeWaitingMonster();
                            final float angle = monster.imageView.getRotation();
                            double rad = Math.toRadians(monster.imageView
                                    .getRotation());
                            // The launch point is half the image height from the monster's center
                            // along its rotation, with screen y pointing down: rotation 0 gives
                            // (0, +h/2), below the center, and 90 gives (-h/2, 0); the new monster
                            // is centered on that point by its layout size.
                            float delta = monster.imageView.getHeight() / 2f;
                            double deltaX = delta * -Math.sin(rad);
                            double deltaY = delta * Math.cos(rad);
                            newMonster
                                    .setX(monster.getX()
                                            + monster.getWidth() / 2f + (float) deltaX
                                            - newMonster.getLayoutParams().width / 2f);
                            newMonster
                                    .setY(monster.getY()
                                            + monster.getHeight() / 2f + (float) deltaY
                                            - newMonster.getLayoutParams().height / 2f);
                            newMonster.setScaleX(0.4f);
                            newMonster.setScaleY(0.4f);
                            // It grows from 0.4 to full size while travelling a further 30 percent
                            // of the screen height in the same direction and spinning once in 900;
                            // on a 720-high screen at rotation 0 that is 216 straight down.
                            int moveBy = (int) (ScreenUtils.screenHeight * 0.3f);
                            newMonster
                                    .animate()
                                    .translationYBy((int) (moveBy * Math.cos(rad)))
                                    .translationXBy((int) -(moveBy * Math.sin(rad)))
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setInterpolator(new LinearInterpolator())
                                    .rotationBy(360)
                                    .setDuration(900)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            if (z() == null)
                                                return;
                                            newMonster.resetModel();
                                            // Only after the flight does it get its bounce heading
                                            // from the launch rotation and become tappable.
                                            bounceMonster(newMonster, angle);
                                            newMonster.getCurrentModel().setBounce(true);
                                            touchController.setViewTouchable(newMonster, true);
                                        }
                                    }).start();

                            newMonster.addListener(monsterListener);
                            newMonster.showFirstModel();
                            // Launched monsters get the spin tap only, so they never launch
                            // further monsters themselves.
                            setupMonsterTouch(newMonster);
                            animationRunner.onEnd(newMonster);
                            newMonster.addTo(animationRunner);
                            // Inserted before firstMonster in both the layer and the touch
                            // dispatcher, and counted last, which may start the leaving phase.
                            ScreenUtils.addViewBefore(newMonster, firstMonster, dragLayer);
                            touchController.addViewBefore(newMonster, firstMonster, false);
                            registerMonster(newMonster);

                        }
                        lastFrame = curFrame;
                    }
                }
            }

            @Override
            public void onEvent(FrameVisitor source, int layoutStep,
                                GameImageViewInterpolated.TransformKind kind) {
                super.onEvent(source, layoutStep, kind);
                if (layoutStep == 2 && kind == GameImageViewInterpolated.TransformKind.ANIMATION) {
                    Log.d("monster", "doClickAction: on end");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (z() == null)
                                return;
                            monster.imageView.setScaleX(1);
                            monster.imageView.setScaleY(1);
                            monster.resetModel();
                            touchController.setViewTouchable(monster, true);
                        }
                    });
                    // Picks the sound for this monster's next launch; randomInt(2) returning 0
                    // keeps fallingbird1.
                    soundId = ScreenUtils.randomInt(2) == 0 ? R.raw.fallingbird1 : R.raw.bubble_spin_1;
                }
            }

            @Override
            public void onDetach(FrameVisitor source) {
            }
        };
        // The launch listener watches the monster's image view, whose model plays the launch,
        // while the tap handler sits on the monster itself.
        monster.imageView.addListener(spawnMonster);
        monster.setOnTouchListener(new TapTouchListener() {
            @Override
            public void onTap(View v, float x, float y) {
                // Stays untouchable until the end of the launch model resets it, so one tap yields
                // one launch.
                touchController.setViewTouchable(monster, false);
                if (monster.imageView != null) {
                    monster.playSecondModel();
                    monster.imageView.setScaleX(1.15f);
                    monster.imageView.setScaleY(1.15f);
                    AnimationModel m = monster.getCurrentModel();
                    if (m != null)
                        m.setWobbling(false);
                    soundManager.playDelayed(F(), R.raw.a027830213_shocked, 200, null);
                }
            }
        });
        touchController.addView(monster, false);
    }

    /**
     * Replaces any tap handler with a spin: the monster grows to 1.15 and shrinks back while
     * turning a full turn in 650, plays its type's sound and scatters its sparkle set around
     * itself, becoming tappable again when the spin ends.
     */
    private void setupMonsterTouch(final MonsterView monster) {

        monster.setOnTouchListener(new TapTouchListener() {
                                       PixelEffectView items[];
                                       // Runs when the spin ends: rotation back to 0, sparkles
                                       // hidden and stopped, model reset and touch restored; items
                                       // is always set by then because onTap fills it before
                                       // animating.
                                       final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
                                           @Override
                                           public void onAnimationEnd(Animator animation) {
                                               super.onAnimationEnd(animation);
                                               if (z() == null)
                                                   return;
                                               FrameLayout v = monster.imageView;
                                               if (v == null)
                                                   return;
                                               v.setRotation(0);
                                               for (PixelEffectView i : items) {
                                                   i.setAlpha(0);
                                                   AnimationModel i1 = i.getCurrentModel();
                                                   if (i1 != null) {
                                                       i1.setBounce(false);
                                                       i1.setComplete(false);
                                                   }
                                               }
                                               monster.resetModel();
                                               touchController.setViewTouchable(monster, true);
                                           }
                                       };
                                       boolean dir;

                                       // Pushes a sparkle away from the monster center along its
                                       // model's angle by a fixed scaled distance; y is subtracted
                                       // because screen y grows downward, so angle 90 moves it
                                       // straight up.
                                       private void moveItem(PixelEffectView item) {
                                           float dist = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(80f));
                                           item.setX(item.getX() + ((float) (dist * Math.cos(Math.toRadians(item.getCurrentModel().getAngle()))) + 0));
                                           item.setY(item.getY() + ((float) (-dist * Math.sin(Math.toRadians(item.getCurrentModel().getAngle()))) + 0));
                                       }

                                       {
                                           dir = true;
                                       }

                                       @Override
                                       public void onTap(View v, float x, float y) {
                                           touchController.setViewTouchable(monster, false);

                                           // The set is created and layered after the monster on
                                           // the first tap only; later taps restart and re-center
                                           // the same views and switch their models back on.
                                           if (items == null) {
                                               items = createSparkleSet();
                                               for (PixelEffectView i : items) {
                                                   ScreenUtils.centerViewOn(i, monster);
                                                   moveItem(i);
                                                   ScreenUtils.addViewAfter(i, monster, dragLayer);
                                                   animationRunner.onEnd(i);
                                               }
                                           } else {
                                               for (PixelEffectView i : items) {
                                                   i.restart();
                                                   ScreenUtils.centerViewOn(i, monster);
                                                   moveItem(i);
                                                   AnimationModel i1 = i.getCurrentModel();
                                                   if (i1 != null) {
                                                       i1.setBounce(true);
                                                       i1.setComplete(true);
                                                   }
                                               }
                                           }
                                           monster.showFirstModel();
                                           FrameLayout image = monster.imageView;
                                           if (image != null) {
                                               image.setScaleX(1.15f);
                                               monster.imageView.setScaleY(1.15f);
                                               // Rotation is animated to an absolute value and the
                                               // end listener puts it back to 0, so taps alternate
                                               // between -360 and +360, spinning the other way each
                                               // time.
                                               float r = (dir ? -360f : 360f) - monster.imageView.getRotation();
                                               dir = !dir;
                                               soundManager.play(F(), getMonsterSound(monster));
                                               monster.imageView
                                                       .animate()
                                                       .scaleX(1)
                                                       .scaleY(1)
                                                       .setInterpolator(new LinearInterpolator())
                                                       .rotation(r)
                                                       .setDuration(650)
                                                       .setListener(endListener);

                                           }
                                       }
                                   }
        );
        touchController.setViewTouchable(monster, true);
    }

    /**
     * The puzzle background goes on the drag layer itself, and a full-screen blue image is added
     * over it; startGameSequence fades and removes that image to reveal the layer background.
     */
    private void addBackground() {
        ScreenUtils.setBackgroundResource(getResources(), dragLayer,
                puzzleData.getBackgroundRes());
        backgroundView = new ImageView(F());
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(
                ScreenUtils.screenWidth, ScreenUtils.screenHeight, Gravity.START
                | Gravity.TOP));
        ScreenUtils.setBackgroundResource(getResources(), backgroundView,
                R.drawable.iphone5_snowmonsters_puzzle_background_blue);
        dragLayer.addView(backgroundView);
    }

    /**
     * Turns a launched monster's rotation into its first bounce heading and primes the wall flags
     * monsterListener reads: at the left, right or bottom edge the heading is 90 minus the
     * rotation, anywhere else 270 minus it, so rotation 30 mid-screen gives 240. It needs a
     * current model.
     */
    private static void bounceMonster(final MonsterView newMonster,
                                      final float angle) {
        AnimationModel m = newMonster.getCurrentModel();
        if (newMonster.getX() <= 0) {
            m.setAngle(90f - angle);
            newMonster.dropOnTouch = false;
            newMonster.bounceOnEdge = true;
        } else if (newMonster.getX() >= ScreenUtils.screenWidth
                - newMonster.getLayoutParams().width) {
            m.setAngle(90f - angle);
            newMonster.bounceOnEdge = false;
            newMonster.dropOnTouch = true;
        } else if (newMonster.getY() + newMonster.getLayoutParams().height >= ScreenUtils.screenHeight) {
            m.setAngle(90f - angle);
            newMonster.isPaused = false;
            newMonster.isDrawn = true;
        } else {
            m.setAngle(270f - angle);
            newMonster.isPaused = true;
            newMonster.isDrawn = false;
        }
    }

    private void setMenuEnabled(boolean enabled) {
        touchController.setViewTouchable(menuButton, enabled);
    }

    /**
     * Reveals the target images of the current group and the tray item with the same index, brings
     * that item to the front and makes it draggable, then advances currentIndex. Target images
     * join the layer only here, and onDrop calls this only while pieces remain, which keeps
     * currentIndex inside dragItems.
     */
    private void showNextPiece() {
        View d;
        for (int index : dropTargets[currentIndex]) {
            ScreenUtils
                    .addViewBefore(pieceViews.get(index), menuButton, dragLayer);
            pieceViews.get(index).setAlpha(1);
        }
        DragItem piece = dragItems.get(currentIndex);
        if ((d = (View) piece.getViewReference().get()) != null) {
            d.setAlpha(1);
            d.bringToFront();
            dragLayer.invalidate();
            piece.setDraggable(true);
        }
        currentIndex++;
    }

    /**
     * Makes the curtain opaque and slides it down by its height in 2400, from one screen above to
     * covering the screen, while the dance stars are hidden, applause plays and the music is
     * stopped with code 4. When the slide ends the stars model is set complete and paused, the
     * dance model is cleared and the curtain is registered for taps.
     */
    private void dropCurtain() {
        curtain.animate().yBy(curtain.getHeight()).setDuration(2400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (z() == null)
                            return;
                        AnimationModel m1 = starsView.getCurrentModel();
                        if (m1 != null) {
                            m1.setComplete(true);
                            m1.setPaused(true);
                        }
                        AnimationModel m = danceView.getCurrentModel();
                        if (m != null) {
                            m.setComplete(false);
                        }
                        touchController.addView(curtain, true);
                    }
                }).start();
        curtain.setAlpha(1);
        AnimationModel m = danceView.getCurrentModel();
        if (m != null) {
            danceView.setAlpha(0);
            m.setComplete(false);
        }
        soundManager.playWithVolume(F(), R.raw.a045319250_applause_02, 0.8f);
        playbackController.applyState(4);
    }

    /**
     * Creates a hidden target image for every piece and a DropTarget whose rect is that image's
     * bounds; index i ties together pieceViews, pieceDrawables and pieceSounds as onDrop uses
     * them, and the images join the layer only through showNextPiece.
     */
    private void addPieceViews() {
        pieceViews = new ArrayList<View>();
        int alphaStart = (int) (ScreenUtils.screenHeight * 0.18f);
        Resources res = getResources();
        ImageView fade;
        Rect t;

        // Local count taken from pieceDrawables, separate from the field set from pieceResIds.
        int totalPieces = pieceDrawables.length;

        // Horizontal correction from the first large image: fittedWidth comes from scaleRatio on
        // the height-scaled image, scaledWidth from scaling the width alone, and ratio and
        // offsetWidth compare the two.
        BitmapFactory.Options op = ScreenUtils.decodeBounds(res, pieceImages[0]);
        int fittedWidth = ScreenUtils.scaleRatio(ScreenUtils.scaleHeight(op.outHeight),
                op.outHeight, op.outWidth);
        int scaledWidth = op.outWidth;
        scaledWidth = ScreenUtils.scaleWidth(scaledWidth);
        // offset reads pieceCenters[0] before the loop rewrites that entry in place, so it still
        // uses the original coordinates.
        int offset = ScreenUtils.scaleWidthCeil(pieceCenters[0].x * 2f
                - dropPoints[0].x / 2f);
        float ratio = fittedWidth / (float) scaledWidth;
        int offsetWidth = fittedWidth - scaledWidth;
        // Extra shift from stretching the first offset, rounded: with ratio 1.1 and offset 100 it
        // is 10.
        int offset2 = (int) (offset * ratio - offset + 0.5f);
        for (int i = 0; i < totalPieces; i++) {

            fade = new ImageView(F());

            ScreenUtils.setBackgroundFitHeight(res, fade, pieceImages[i]);

            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) fade
                    .getLayoutParams();
            int h = p.height;
            int w = p.width;
            Point point = dropPoints[i];
            PointF _c = pieceCenters[i];
            // The center entries are doubled and reduced by half the medium size in place, so the
            // same array must not go through this loop twice.
            _c.x *= 2;
            _c.y *= 2;
            _c.x -= (int) (point.x / 2f);
            _c.y -= (int) (point.y / 2f);
            float y = ScreenUtils.scaleHeightCeil(_c.y);
            int x = ScreenUtils.scaleWidthCeil(_c.x);
            // Only positive x is corrected: for x 300 with ratio 1.1, offsetWidth 40 and offset2
            // 10, the new x is 280.
            if (x > 0) {
                x = (int) (x * ratio - offsetWidth - offset2 + 0.5f);
            }
            fade.setX(x);
            fade.setY(y);

            pieceViews.add(fade);

            fade.setAlpha(0);
            t = new Rect(x, (int) y, w + x, h + (int) y);

            // alphaStart, 18 percent of the screen height, is handed to each DropTarget as it
            // stands.
            DropTarget d = new DropTarget(this, i, t, alphaStart);
            dragController.addDropTarget(d);


        }
        // With autoPlay the screen drops pieces itself: after 500 it schedules onDrop of item i
        // onto target i at 500, 570, 640 and so on.
        if (autoPlay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropTarget> targets = dragController.getDropTargets();
                    int numPieces = initialDropCount == -1 ? dragItems.size()
                            : initialDropCount;
                    int dt = 500;
                    for (int i = 0; i < numPieces; i++) {
                        final DragItem toDrag = dragItems.get(i);
                        final int j = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDrop(toDrag, targets.get(j));
                            }
                        }, dt);
                        dt += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Places the tray frame flush with the right edge at scaled height 287, its width derived by
     * scaleRatio from 287 against 272. It must run before addDragItems, which subtracts
     * pieceOffsetX, and onCreateView uses its margins as the drag source bounds.
     */
    private void addFrame() {
        Resources res = getResources();
        frameView = new ImageView(F());
        ScreenUtils.setBackgroundResource(res, frameView,
                R.drawable.button_background_dark);
        int h = ScreenUtils.scaleHeight(287);
        int w = ScreenUtils.scaleRatio(h, 287f, 272f);
        pieceOffsetX = (w - ScreenUtils.scaleWidth(287)) / 2;
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(w, h,
                Gravity.START | Gravity.TOP);
        l.setMargins(ScreenUtils.screenWidth - w, 0, 0, 0);
        frameView.setLayoutParams(l);
        dragLayer.addView(frameView);
    }

    /**
     * Creates one hidden, non-draggable tray item per small image, sized from pieceSizes and
     * placed from the small positions, then reveals the first through showNextPiece.
     */
    private void addDragItems() {
        FrameLayout.LayoutParams l;
        Resources res = getResources();
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without producing a bitmap.
        op.inJustDecodeBounds = true;
        dragItems = new ArrayList<DragItem>();
        dragLayer.setDragController(dragController);

        GameImageViewInterpolated g;
        int w;
        int h;
        int scaledHeight;
        int scaledWidth;
        int x;
        int y;
        int index = 0;
        PointF[] pieceImages = puzzleData.getSmallPositions();
        PointF _c;
        Point size;
        for (int i : pieceResIds) {
            g = new GameImageViewInterpolated(F());
            ScreenUtils.setViewBackground(g, ScreenUtils.loadCachedDrawable(res, i));
            BitmapFactory.decodeResource(getResources(),
                    i, op);
            h = ScreenUtils.scaleHeight(op.outHeight);
            w = ScreenUtils.scaleWidth(op.outWidth);
            size = pieceSizes[index];
            int sizeX = size.x;
            int sizeY = size.y;
            scaledHeight = ScreenUtils.scaleHeight(sizeY);
            scaledWidth = ScreenUtils.scaleRatio(scaledHeight, sizeY, sizeX);
            int fullWidth = ScreenUtils.scaleWidth(sizeX);
            _c = pieceImages[index];
            // The displayed width keeps the image ratio at the scaled height, so the item is
            // centered within its fully scaled width and shifted left by pieceOffsetX.
            x = ScreenUtils.scaleWidthCeil(_c.x)
                    + (fullWidth - scaledWidth) / 2 - pieceOffsetX;
            y = ScreenUtils.scaleHeightCeil(_c.y);
            l = new FrameLayout.LayoutParams(scaledWidth,
                    scaledHeight, Gravity.START | Gravity.TOP);
            l.setMargins(x, y, 0, 0);
            g.setLayoutParams(l);
            dragLayer.addView(g);
            g.setAlpha(0);
            DragItem d = new DragItem(g, this, index);
            d.setDraggable(false);
            // Drag scale is the natural scaled size over the displayed size, never below 1, made
            // uniform by the smaller value on wide screens and the larger elsewhere: heights 300
            // over 150 give 2 and widths 280 over 160 give 1.75, so both become 1.75 or 2.
            // onDragStart animates to it.
            float sX = h / (float) scaledHeight;
            float sY = w / (float) scaledWidth;
            sX = sX > 1 ? sX : 1;
            sY = sY > 1 ? sY : 1;
            if (ScreenUtils.wideScreen)
                sX = sY = Math.min(sX, sY);
            else
                sX = sY = Math.max(sX, sY);
            d.setDragScale(sX, sY);
            dragController.addDragItem(d);
            dragItems.add(d);
            index++;

        }
        showNextPiece();
    }

    @Override
    public View createView() {
        return dragLayer;
    }

    /**
     * When g0() is true the layer is clipped to the screen, every pending handler step is dropped
     * and the runner is stopped with a soft release; otherwise the runner is only paused and the
     * music stream paused. The SoundPool is paused in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        stateTracker.transitionTo(AppStateTracker.FocusState.pause);
        if (g0()) {
            dragLayer.setClipChildren(true);
            if (ScreenUtils.isJellyBeanMr2OrLater()) {
                androidx.core.view.ViewCompat.setClipBounds(dragLayer,
                        new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
            }
            handler.removeCallbacksAndMessages(null);
            animationRunner.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, stateTracker);

        } else {
            animationRunner.handleAction(LifecycleEvent.PAUSE, stateTracker);
            playbackController.applyState(1);
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stateTracker.transitionTo(AppStateTracker.FocusState.onresume_running);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onShow(FrameVisitor source) {
    }

    @Override
    public void onHide(FrameVisitor source) {
    }

    @Override
    public void onDragEnter(DragItem item, DropTarget relativeTo) {
    }

    @Override
    public void onDragExit(DragItem item, DropTarget relativeTo) {
    }

    @Override
    public void onLayout(FrameVisitor source) {
    }

    @Override
    public void onAttached(PurchaseCallback context) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        stateTracker
                .transitionTo(hasFocus ? AppStateTracker.FocusState.onWindowFocusChangedFocused
                        : AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onDetached(PurchaseCallback context) {
    }

    /**
     * Plays the pickup sound through the preloaded pool and enlarges the item to its drag scale in
     * 200.
     */
    @Override
    public void onDragStart(DragItem item) {
        View v = (View) item.getViewReference().get();
        if (v != null) {
            ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            v.animate().scaleX(item.getDragScaleX()).scaleY(item.getDragScaleY())
                    .setDuration(200).start();
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onEvent(FrameVisitor source, int layoutStep,
                        GameImageViewInterpolated.TransformKind kind) {
    }

    @Override
    public void onAttach(FrameVisitor source) {
    }

    /**
     * Restarts the runner, resumes paused SoundPool streams and resumes the music stream if one is
     * held, undoing the pause branch of onPause.
     */
    @Override
    public void onReady() {
        animationRunner
                .handleAction(LifecycleEvent.START, stateTracker);
        soundPool.autoResume();
        playbackController.applyState(2);
    }

    @Override
    public void onDetach(FrameVisitor source) {
    }

    @Override
    public void onRemove(FrameVisitor source) {
    }

    /**
     * Locks the item, hides the target image and lays a medium-image copy over the target's
     * bounds, inserted after that image; the copy is touchable and, when the piece has a sound,
     * plays it now and on each tap. The last drop starts the monster stage in a posted step, and
     * any other drop reveals the next piece.
     */
    @Override
    public void onDrop(DragItem item, DropTarget relativeTo) {
        GameImageViewInterpolated g;
        item.setDraggable(false);
        droppedCount++;
        // The target's index, not the item's, chooses the sound, image and target view.
        int sound = pieceSounds[relativeTo.index];

        View v = pieceViews.get(relativeTo.index);
        v.setAlpha(0);

        Log.d("monster", "onDrop: index " + relativeTo.index);
        g = new GameImageViewInterpolated(F());
        ScreenUtils.setViewBackground(g,
                ScreenUtils.loadCachedDrawable(getResources(),
                        pieceDrawables[relativeTo.index]));

        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                relativeTo.bounds.width(), relativeTo.bounds.height(),
                Gravity.START | Gravity.TOP);
        g.setX(relativeTo.bounds.left);
        g.setY(relativeTo.bounds.top);
        g.setLayoutParams(l);
        ScreenUtils.addViewAfter(g, v, dragLayer);
        if (placedPieces == null) placedPieces = new ArrayList<GameImageViewInterpolated>();
        placedPieces.add(g);
        touchController.addViewBefore(g, menuButton, true);
        if (sound > 0) {
            soundManager.play(F(), sound);
            final int soundId = sound;
            g.setOnTouchListener(new TapTouchListener() {
                @Override
                public void onTap(View v, float x, float y) {
                    if (z() == null) return;
                    soundManager.play(F(), soundId);

                }

            });
        }
        if (droppedCount == totalPieces) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (z() == null) return;
                    startGameSequence();
                }

            });
        } else {
            showNextPiece();
        }
    }

    /**
     * Builds the whole screen in the order the helpers depend on: puzzle data and sounds, then
     * background, controllers and runner, then frame, target images, tray items and menu button,
     * and last the counters, timer and pre-built monsters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) result.findViewById(R.id.puzzle_layer);
        this.soundManager = new SoundLoader();
        this.soundManager.start();

        // After 520 it releases the shared MediaPlayerHolder player unless z() returns null.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (z() == null) {
                    return;
                }
                MediaPlayerHolder.releasePlayer();
            }

        }, 520);

        stateTracker = new AppStateTracker(this);
        currentIndex = 0;
        puzzleData = PuzzleLevelType.PUZZLE_5.createSession();
        pieceResIds = puzzleData.getSmallIds();
        pieceDrawables = puzzleData.getMediumIds();
        dropPoints = puzzleData.getMediumPositions();
        pieceImages = puzzleData.getLargeIds();
        pieceCenters = puzzleData.getPositions();
        pieceSounds = puzzleData.getSoundIds();
        totalPieces = pieceResIds.length;
        droppedCount = 0;
        pieceSizes = puzzleData.getCenters();
        dropTargets = puzzleData.getGroups();
        loadSounds();
        addBackground();
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        dragController = new DragController(F());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        isFinishing = false;
        dragLayer.setClipChildren(false);
        animationRunner = PurchaseFactory.create(this, F());
        addFrame();
        addPieceViews();
        addDragItems();
        addMenuButton();
        monsterCount = new AtomicInteger(0);
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) frameView
                .getLayoutParams();
        // Drags start only inside the frame's rectangle: on a 1280-wide screen with a 272-wide
        // frame that is (1008, 0, 1280, frame height).
        dragController.setDragSourceBounds(new Rect(l.leftMargin, l.topMargin,
                l.leftMargin + l.width, l.topMargin + l.height));
        exitRequested = new AtomicBoolean(false);
        timeoutTimer = new TimedTask() {
            @Override
            public void onTimeout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (z() == null)
                            return;
                        leaveAllMonsters();
                    }
                });


            }
        };
        // The value is passed to setDelayFrames as it stands; the timer is started only by the
        // snowball tap.
        timeoutTimer.setDelayFrames(42 * 1000);
        animationRunner.onEnd(timeoutTimer);
        playbackController = new PlaybackController();
        monsterMode = ScreenUtils.randomInt(3);
        spawnedCount = 0;
        // Must exist before createFirstMonsters, because the creation variants read its size.
        activeMonsters = new ArrayList<MonsterView>();
        createFirstMonsters();
        return result;
    }

    @Override
    public void onDragEnd(DragItem item) {
    }

    /**
     * Fully releases the runner, recycles every background still held and releases the SoundPool,
     * nulling it so it is released once; clearDragItems and removeDropViews are the same helpers
     * the monster stage calls.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animationRunner.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, stateTracker);
        removeBackground();
        removeMagicContainer();
        if (dragLayer != null)
            ScreenUtils.recycleBackground(dragLayer);
        if (curtain != null)
            ScreenUtils.recycleBackground(curtain);
        if (menuButton != null)
            ScreenUtils.recycleBackground(menuButton);
        if (placedPieces != null) {
            for (View v : placedPieces) {
                ScreenUtils.recycleBackground(v);
            }
            placedPieces.clear();
        }
        clearDragItems();
        removeDropViews();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (frameView != null)
            ScreenUtils.recycleBackground(frameView);
        soundManager.shutdown();
    }

    /**
     * Loads the short effects played through the SoundPool and maps each raw id to its sample id;
     * any other raw id looked up in soundIds reads 0.
     */
    private void loadSounds() {
        int[] rawIds = {R.raw.buttonclick, R.raw.pickup_1, R.raw.snow_bighit_hit
        };
        Set<Integer> unique = new HashSet<Integer>();
        for (int i = 0; i < rawIds.length; i++) {
            int rawId = rawIds[i];
            unique.add(rawId); // duplicates are naturally removed
        }
        soundIds = new SparseIntArray();
        // 6 is passed to createSoundPool as it stands.
        soundPool = ScreenUtils.createSoundPool(6);
        for (int soundId : unique) {
            soundIds.put(soundId, soundPool.load(F(), soundId, 1));
        }
    }

}
