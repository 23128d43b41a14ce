package com.calnedor.funfortoddlers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DropTarget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives the app under Robolectric as a user would: launch, time passing, touches through the activity. */
final class TestApp {
    /** Robolectric's looping MediaPlayer posts its loop event twice per loop, so looped music gets a long duration. */
    private static final List<Integer> MUSIC = Arrays.asList(R.raw.kids_and_videogame, R.raw.scrollworldbackgroundmusic1,
            R.raw.kidsrainbowgame, R.raw.a008875497_rain_short, R.raw.a038831464_caribbean_kids_party,
            R.raw.a039945675_fun_sun, R.raw.a047767435_retro_video_game_mushroom_craz,
            R.raw.a057273398_marimba_video_game_loop_06, R.raw.a062479444_chill_retro_video_game_backgro,
            R.raw.fun_and_simple_music_kit, R.raw.play_with_me, R.raw.a050148989_forest_woodland_ambience,
            R.raw.a032863621_retro_ufo_hovering_flying_sauc, R.raw.game);

    private TestApp() {
    }

    static ActivityController<ParentActivity> controller() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            boolean music = false;
            for (int id : MUSIC) {
                music |= source.equals(DataSource.toDataSource("android.resource://com.calnedor.funfortoddlers/" + id));
            }
            return new ShadowMediaPlayer.MediaInfo(music ? 600_000 : 300, 0);
        });
        return Robolectric.buildActivity(ParentActivity.class);
    }

    /** Launches the app and waits for its first layout: the splash is showing. */
    static ParentActivity launch() {
        ParentActivity activity = controller().setup().get();
        advance(100);
        return activity;
    }

    /** Launches the app, lets the splash settle, opens the puzzle as the menu does and waits settleMs. */
    static ParentActivity openPuzzle(Screen puzzle, long settleMs) {
        ParentActivity activity = launch();
        advance(1000);
        activity.showScreen(puzzle, 1);
        advance(settleMs);
        return activity;
    }

    static void advance(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            idleThreads();
        }
    }

    /**
     * Lets the app's looper threads (GameLoop's render thread, SoundLoader) run what is due by the fake clock, then
     * the main looper what they posted back, so animation frames keep step with the clock.
     */
    static void idleThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // the thread quit its looper meanwhile
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment screen(ParentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("FragID");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google" + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Prefs to preset before launch; defaultValuesSet keeps the first-run reset from wiping them. */
    static SharedPreferences.Editor presetPrefs() {
        return prefs(RuntimeEnvironment.getApplication()).edit().clear().putBoolean("defaultValuesSet", true);
    }

    /** From the splash: waits for the fade-in, taps Play, waits until the menu takes input. */
    static WholePieceFragment openMenu(ParentActivity activity) {
        advance(4000);
        tap(activity, activity.findViewById(R.id.splash_play_button));
        advance(400);
        return (WholePieceFragment) screen(activity);
    }

    /** A finger swipe from right to left across the screen, then the page snap. */
    static void swipeLeft(ParentActivity activity) {
        float y = ScreenUtils.screenHeight / 2f;
        drag(activity, ScreenUtils.screenWidth * 0.8f, y, ScreenUtils.screenWidth * 0.2f, y);
        advance(300);
    }

    static void touch(ParentActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at x,y, then the 1 ms that press-end listeners wait. */
    static void tap(ParentActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        advance(50);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        advance(2);
    }

    static void tap(ParentActivity activity, View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        tap(activity, r.exactCenterX(), r.exactCenterY());
    }

    static void drag(ParentActivity activity, float x1, float y1, float x2, float y2) {
        touch(activity, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            advance(20);
            touch(activity, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(activity, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The value of the first field of the given type in the object's class chain. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<T> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (T) f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Drags each piece of the current puzzle, as it becomes draggable, from where it lies onto its own target.
     * Returns the number of pieces dropped.
     */
    @SuppressWarnings("unchecked")
    static int solve(ParentActivity activity) throws Exception {
        DragController controller = field(screen(activity), DragController.class);
        List<DragItem> items = (List<DragItem>) field(controller, "dragItems");
        int dropped = 0;
        for (int waited = 0; waited < 20000 && dropped < items.size(); ) {
            if (dropNext(activity) < 0) {
                advance(100);
                waited += 100;
                continue;
            }
            dropped++;
            advance(300);
        }
        return dropped;
    }

    /**
     * Drags the first draggable, visible piece of the current puzzle from where it lies onto its own target.
     * Returns its index, or -1 when no piece can be dragged now or the drag did not drop it (onDrop makes it
     * undraggable first thing).
     */
    @SuppressWarnings("unchecked")
    static int dropNext(ParentActivity activity) throws Exception {
        DragController controller = field(screen(activity), DragController.class);
        for (DragItem item : (List<DragItem>) field(controller, "dragItems")) {
            View v = item.getViewReference().get();
            if ((Boolean) field(item, "draggable") && v != null && v.getVisibility() == View.VISIBLE && v.getAlpha() > 0) {
                int index = (Integer) field(item, "index");
                DropTarget target = null;
                for (DropTarget t : controller.getDropTargets()) {
                    if (t.index == index) target = t;
                }
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                drag(activity, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f,
                        target.bounds.exactCenterX(), target.bounds.exactCenterY());
                return (Boolean) field(item, "draggable") ? -1 : index;
            }
        }
        return -1;
    }

    /** Advances the clock in 100 ms steps until the condition holds, at most maxMs; returns the condition. */
    static boolean until(Callable<Boolean> condition, long maxMs) throws Exception {
        for (long t = 0; t < maxMs && !condition.call(); t += 100) {
            advance(100);
        }
        return condition.call();
    }

    /** Counts, per raw resource, the MediaPlayers made from its creation on (SoundLoader plays each sound on a new one). */
    static final class Sounds {
        private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

        Sounds() {
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        }

        int count(int rawId) {
            idleThreads();
            DataSource source = DataSource.toDataSource("android.resource://com.calnedor.funfortoddlers/" + rawId);
            int n = 0;
            for (ShadowMediaPlayer p : players) {
                if (source.equals(p.getDataSource())) n++;
            }
            return n;
        }
    }
}
