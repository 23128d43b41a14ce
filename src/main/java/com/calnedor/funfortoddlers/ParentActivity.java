/*
 * Single activity that hosts every screen as a fragment in one container, swaps them through
 * showScreen and forwards raw touch events straight to the current fragment's view. Fragment
 * changes are deferred while the state tracker reports a pause: the requested fragment is kept,
 * pendingReward is set, and onReady replays it, or restarts the app if the idle timer has expired.
 * A counter of fragment changes tags each touch-down so that up events reach only the fragment
 * that saw the down. A timer re-hides the system UI every five seconds on KitKat and later.
 */
package com.calnedor.funfortoddlers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the app's fragments, switches between them and forwards
 * touch events to the current fragment.
 */
public class ParentActivity extends androidx.fragment.app.FragmentActivity implements AppStateTracker.ReadyListener {

    /**
     * Fragment last requested by showFragment; while paused it is stored but not yet committed.
     */
    private BaseFragment currentFragment;
    /**
     * True until the first commit, which must add because the container holds nothing to replace;
     * a restored activity starts with false.
     */
    private boolean firstFragment;
    /**
     * Kept so a deferred fragment is later shown with the same animation.
     */
    private int transitionType;

    /**
     * Incremented on each committed fragment change and saved across recreation; touch-downs are
     * stamped with it.
     */
    private int fragmentChangeCounter;

    private Runnable hideSystemUiTask;
    private Timer timer;
    private Handler handler;
    /**
     * Set when showFragment ran while paused; resumePendingFragment clears it and commits
     * currentFragment.
     */
    private boolean pendingReward;

    private KillAppTimer idleTimer;
    private AppStateTracker pauseTracker;

    private androidx.fragment.app.FragmentManager fragmentManager;

    /**
     * When set, leaving the app resets the idle timer instead of starting it.
     */
    private AtomicBoolean purchasing;

    /**
     * Maps a pointer id to the fragmentChangeCounter value at its down event.
     */
    private SparseIntArray pointerFlags;


    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped and startUiTimer must create a new
     * one.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            hideSystemUiTask = null;

        }
    }

    /**
     * Type 0 slides right, 1 slides left and 3 fades; any other value returns early and leaves the
     * transaction's default animations.
     */
    private void applyTransition(androidx.fragment.app.FragmentTransaction fragmentTransaction, int transitionType) {
        int enter;
        int exit;
        switch (transitionType) {
            case 0:
                enter = R.anim.slide_in_right;
                exit = R.anim.slide_out_right;
                break;
            case 1:
                enter = R.anim.slide_in_left;
                exit = R.anim.slide_out_left;
                break;
            case 3:
                enter = R.anim.fade_in;
                exit = R.anim.fade_out;
                break;
            default:
                return;
        }
        fragmentTransaction.setCustomAnimations(enter, exit);
    }

    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ScreenUtils.hideSystemUi(getWindow());
        }
    }

    private void loadFont() {
        final Typeface font =
                Typeface.createFromAsset(
                        getAssets(),
                        "mtbold.ttf");
        ScreenUtils.setTypeface(font);
    }


    /**
     * The timer thread does not touch the window itself: every 5 seconds, after a 5 second delay,
     * it posts the hide task to the handler created on the calling thread.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startUiTimer() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (handler == null) {
                handler = new Handler();
            }
            hideSystemUiTask = new Runnable() {
                @Override
                public void run() {
                    ScreenUtils.hideSystemUi(getWindow());
                }
            };

            timer = new Timer();
            TimerTask halfsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Removing any still-queued copy first keeps hide tasks from piling up if the
                    // handler's thread is busy.
                    handler.removeCallbacks(hideSystemUiTask);
                    handler.postDelayed(hideSystemUiTask, 0);
                }
            };
            timer.scheduleAtFixedRate(halfsTimerTask, 5000L, 5000L);
        }
    }

    /**
     * The fragment and transition are stored before the pause check so a call made while paused
     * can be replayed unchanged by resumePendingFragment.
     */
    private void showFragment(BaseFragment fragment, int transitionType) {
        currentFragment = fragment;
        this.transitionType = transitionType;
        if (!pauseTracker.isPaused()) {
            Log.d("fcrash", "not paused");
            currentFragment.setActivity(this);
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            applyTransition(fragmentTransaction, transitionType);

            if (firstFragment) {
                firstFragment = false;
                // Later commits replace the fragment tagged FragID, the tag onCreate looks up
                // after recreation.
                fragmentTransaction.add(R.id.main_fragment, currentFragment, "FragID");
            } else {
                fragmentTransaction.replace(R.id.main_fragment, currentFragment, "FragID");
            }
            // Counting before commit means pointers that went down on the old fragment no longer
            // match the new counter value.
            fragmentChangeCounter++;
            fragmentTransaction.commit();
            // Runs the commit synchronously instead of on a later main-loop pass.
            fragmentManager.executePendingTransactions();
        } else {
            Log.d("fcrash", "is puase dont start fragment");
            pendingReward = true;
        }
    }

    /**
     * Clearing the flag before calling showFragment lets showFragment set it again if the tracker
     * still reports a pause.
     */
    private void resumePendingFragment() {
        if (pendingReward) {
            Log.d("fcrash", "running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingReward);
            pendingReward = false;
            showFragment(currentFragment, transitionType);
        } else {
            Log.d("fcrash", "WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingReward);
        }
    }

    public void setPurchasing(boolean purchasng) {
        this.purchasing.set(purchasng);
    }


    /**
     * Builds a fresh fragment for the screen on each call.
     */
    public void showScreen(Screen screen, int transitionType) {
        BaseFragment fragment = Screen.createScreen(screen);
        showFragment(fragment, transitionType);
    }

    /**
     * Events skip the normal view hierarchy and go to the view returned by the current fragment's
     * createView; false is returned in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                // Only pointers that went down on the current fragment are forwarded
                if (pointerFlags.get(pointerId) == fragmentChangeCounter) {
                    // Example: a finger goes down at counter 3, its tap switches screens so the
                    // counter becomes 4, and its up is then dropped, so the new fragment never
                    // gets an up without a down; deleting also drops a repeated up for the same
                    // id.
                    pointerFlags.delete(pointerId);
                    currentFragment.createView().dispatchTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events are not filtered and go to whatever fragment is current.
                currentFragment.createView().dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = event.getActionIndex();
                final int pointerId1 = event.getPointerId(pointerIndex);

                pointerFlags.put(pointerId1, fragmentChangeCounter);
                Log.d("dd", "dispatchTouchEvent: currentfr "+ currentFragment);
                currentFragment.createView().dispatchTouchEvent(event);
                break;
            // Cancel events are not forwarded to the fragment.
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
        }
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only the splash and WholePiece fragments receive activity results; any other fragment
        // gets none.
        if (currentFragment != null) {
            if (currentFragment instanceof SplashFragment) {
                Log.d("dd", "onActivityResult: in parent splash");
                currentFragment.onActivityResult(requestCode, resultCode, data);
            } else if (currentFragment instanceof WholePieceFragment) {
                Log.d("dd", "onActivityResult: in parent puzzleMenu");
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The back key is ignored, so it neither pops a fragment nor leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // blocking back press
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ddd", "hit");

        // If hiding the system UI or inflating the layout throws, the process is killed instead of
        // continuing without a content view.
        try {
            hideSystemUi();
            setContentView(R.layout.parent_view);
            Log.d("ddd", "hit 2");
        } catch (RuntimeException e) {
            Log.e("crash", "Probably started in pause mode ", e);
            ScreenUtils.killProcess();
        }
        Log.d("ddd", "hit 3");
        idleTimer = new KillAppTimer();

        ScreenUtils.buildResourceUri(this);
        // Must run after setContentView, or the container is not found.
        FrameLayout container = findViewById(R.id.container);
        AppPrefs.resetIfNeeded(this, false);
        AppPrefs.incrementTimesStarted(this);


        loadFont();

        startUiTimer();

        purchasing = new AtomicBoolean(false);

        pauseTracker = new AppStateTracker(this);
        pointerFlags = new SparseIntArray();

        fragmentManager = getSupportFragmentManager();
        // A fresh start waits for the container's first layout so screen setup gets real
        // dimensions; a restore reattaches to the fragment the manager recreated.
        if (savedInstanceState == null) {
            fragmentChangeCounter = 0;
            firstFragment = true;
            pendingReward = false;

            container.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, container));
        } else {
            fragmentChangeCounter = savedInstanceState.getInt("fragmentChangeCounter");
            firstFragment = false;
            pendingReward = savedInstanceState.getBoolean("createAnimationOrRewardOnResume");
            currentFragment = (BaseFragment) fragmentManager.findFragmentByTag("FragID");
            currentFragment.setActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread from posting hide tasks after the activity is gone.
        cancelTimer();
        fragmentManager = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume and focus changes all feed the tracker, which decides when onReady is
        // called.
        pauseTracker.transitionTo(AppStateTracker.FocusState.pause);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("splash", "parent onresume");
        pauseTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("fragmentChangeCounter", fragmentChangeCounter);
        outState.putBoolean("createAnimationOrRewardOnResume", pendingReward);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // While finishing or during a purchase, time away is not counted as idle; otherwise the
        // idle timer starts and may force a restart on return.
        if (isFinishing() || purchasing.get()) {
            Log.d("powerdown", "root onUserLeaveHint isfinishing() or purchasing");
            idleTimer.reset();

        } else {
            Log.d("powerdown", "root onUserLeaveHint start non foucused timer");
            idleTimer.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String message;
        AppStateTracker.FocusState event;
        if (hasFocus) {
            message = "parent onWindowFocusChanged focused";
            event = AppStateTracker.FocusState.onWindowFocusChangedFocused;
        } else {
            message = "parent onWindowFocusChanged not focused";
            event = AppStateTracker.FocusState.onWindowFocusChangedNotFocused;
        }
        Log.d("parent", message);
        pauseTracker.transitionTo(event);
        if (currentFragment != null) {
            // Focus changes are also passed on so the current fragment can react to them.
            currentFragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onReady() {

        // An expired idle timer means the app stayed in the background too long, so it restarts
        // instead of resuming.
        if (idleTimer.isExpired()) {
            Log.d("splash", "parent doonresume restart");
            ScreenUtils.restartApp(this);
            return;
        }
        Log.d("splash", "parent doonresume");

        // Otherwise the timer is cleared and any fragment deferred while paused is shown now.
        idleTimer.reset();
        resumePendingFragment();

    }
}
