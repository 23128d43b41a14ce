/*
 * Runs MediaPlayer instances on a background thread with its own Looper and identifies each one to
 * callers by an integer id. The play methods take an id from a counter, post a runnable that
 * builds the player through createPlayer, which stores it in the players map, and return the id at
 * once. Removal goes through removePlayer, which takes the player out of the map and resets and
 * releases it; it runs on completion, on a timer or on request. The thread must be started first:
 * until run() sets handler, and again after shutdown sets released, the play, pause, resume and
 * removal methods return -1 or do nothing.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundLoader extends Thread{

    /**
     * Assigned only on the loader thread inside run(), and volatile so callers on other threads
     * see the assignment.
     */
    volatile Handler handler;
    private List<SoundClip> pendingTasks = new ArrayList<>();
    /**
     * Set once by shutdown. createPlayer and removePlayer check it, so work posted before shutdown
     * does nothing when it finally runs.
     */
    boolean released = false;
    /**
     * Maps the ids handed out by the play methods to live players. Entries are added on the loader
     * thread and leave through removePlayer or releaseAll.
     */
    private Map<Integer, MediaPlayer> players = new HashMap<>();
    /**
     * Ids start at 1 and only grow, so the -1 failure value never matches a real id.
     */
    private AtomicInteger idCounter = new AtomicInteger(0);

    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Called from the posted runnables on the loader thread. It returns null once released, so no
     * player is created after shutdown.
     */
    final synchronized MediaPlayer createPlayer(Context ctx, int resId, int id, float volume) {
        if (released || handler == null) {
            return null;
        }
        MediaPlayer mp = MediaPlayer.create(ctx, resId);
        mp.setVolume(volume, volume);
        players.put(id, mp);
        return mp;
    }

    private synchronized void quitLooper() {
        // Looper.myLooper() is the calling thread's looper, so this stops the loader only when it
        // runs on that thread, as shutdown arranges by posting it.
        Looper.myLooper().quit();
    }

    private synchronized void releasePlayer(MediaPlayer mp) {
        if (mp != null) {
            // If reset throws, release is still tried so the player is freed; failures are only
            // logged.
            try {
                mp.reset();
                mp.release();
            } catch (Exception e) {
                Log.e("dd", "removeDelayedMediaPlayer: fan! ", e);

                try {
                    mp.release();
                } catch (Exception e1) {
                    Log.e("dd", "removeDelayedMediaPlayer: fan2! ", e1);

                }
            }
        }
    }

    final synchronized void removePlayer(int id) {
        if (released || handler == null) {
            return;
        }

        Log.d("dd", "removeDelayedMediaPlayer: about remove load id " + id);

        // An id that was never created, was already removed, or whose creating runnable has not
        // run yet gives null, which releasePlayer ignores.
        MediaPlayer mp = players.remove(id);
        releasePlayer(mp);
    }

    public synchronized void scheduleRemoval(final Integer id, final int afterInmils) {
        setVolumeAndScheduleRemoval(id, afterInmils, 1);
    }

    public synchronized void setVolumeAndScheduleRemoval(final Integer id, final int afterInmils, float volume) {
        if (released || handler == null) {
            return;
        }

        MediaPlayer mp = players.get(id);

        if (mp != null) {
            // The fade starts only if the player already exists. The volume is passed as a
            // percentage, so 0.5 becomes 50.
            ScreenUtils.fadeOut(afterInmils, mp, (int) (volume * 100));
        }

        // The removal fires 50 ms after the duration given to the fade. It is posted even when no
        // fade was started.
        handler.postDelayed(new Runnable () {
            @Override
            public void run() {
                Log.d("dd", "run: on ui trhead? " + (Looper.myLooper() == Looper.getMainLooper()));
                removePlayer(id);
            }
        }, afterInmils + 50);
    }

    public synchronized int play(Context ctx, int resId) {
       return playWithCallback(ctx, resId, null);
    }

    public synchronized int playWithVolume(Context ctx, int resId, float volume) {
        return playWithCallbackVolume(ctx, resId, null, volume);
    }

    public synchronized int playWithCallback(final Context ctx, final int resId, final CompletionCallback callback) {
        return playWithCallbackVolume(ctx, resId, callback, 1);
    }

    public synchronized int playWithCallbackVolume(final Context ctx, final int resId, final CompletionCallback callback, final float volume) {
        // Only this path rejects a non-positive resource id.
        if (resId <= 0 || released || handler == null) {
            return -1;
        }



         int id = idCounter.incrementAndGet();

        final int playerId = id;
        // The player is created later on the loader thread, so the returned id can refer to
        // nothing yet; pausePlayer or resumePlayer called before then find no entry.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("dd", "run: player id " + Thread.currentThread());
                MediaPlayer mp = createPlayer(ctx, resId, playerId, volume);

                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (released || handler == null) {
                                return;
                            }
                            // Removal is posted to the loader thread rather than done inside the
                            // listener; the callback is then invoked directly on the thread
                            // delivering the completion.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removePlayer(playerId);
                                }
                            });
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                    mp.start();
                }

            }
        });

        // an id rather than the player, since we cannot guarantee a valid instance in future
        return id;
    }

    public synchronized int playDelayed(Context ctx, int resId, int delayInmils, CompletionCallback callback) {
        return playDelayedWithVolume(ctx, resId, delayInmils, callback, 1);
    }

    public synchronized int playDelayedWithVolume(final Context ctx, final int resId, int delayInmils, final CompletionCallback callback, final float volume) {
        if (released || handler == null) {
            return -1;
        }


        int id = idCounter.incrementAndGet();

        final int playerId = id;
        // The delay comes before the player is created, but the id is reserved now; with a 500 ms
        // delay the id has no player for at least that long.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = createPlayer(ctx, resId, playerId, volume);

                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (released || handler == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removePlayer(playerId);
                                }
                            });
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                    mp.start();
                }

            }
        }, delayInmils);

        // an id rather than the player, since we cannot guarantee a valid instance in future
        return id;
    }

    public synchronized int playLooping(Context ctx, int resId) {
        return playLoopingWithVolume(ctx, resId, 1);
    }

    public synchronized int playLoopingWithVolume(final Context ctx, final int resId, final float volume) {
        if (released || handler == null) {
            return -1;
        }

        int id = idCounter.incrementAndGet();

        final int playerId = id;
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = createPlayer(ctx, resId, playerId, volume);

                if (mp != null) {
                    // Looping players never complete, so they stay in players until removePlayer,
                    // removePlayerLater, scheduleRemoval or releaseAll disposes of them.
                    mp.setLooping(true);
                    mp.start();
                }
            }
        });
        return id;
    }

    public synchronized int playLoopingFadeIn(final Context ctx, final int resId, final float volume, final int fadeMills) {
        if (released || handler == null) {
            return -1;
        }

        int id = idCounter.incrementAndGet();

        final int playerId = id;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The player is created silent and started, then ScreenUtils.fadeInVolume receives
                // the player, the duration and the range from 0 to volume.
                MediaPlayer mp = createPlayer(ctx, resId, playerId, 0);

                if (mp != null) {
                    mp.setLooping(true);
                    mp.start();
                    ScreenUtils.fadeInVolume(mp, fadeMills, 0, volume);
                }
            }
        });
        return id;
    }

    public synchronized void pausePlayer(Integer mpId) {
        if (released || handler == null) {
            return;
        }

        MediaPlayer mp = players.get(mpId);
        if (mp != null) {
            try {
                // Exceptions from a player in the wrong state are swallowed, and an unknown id is
                // ignored.
                mp.pause();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing; the real work is the looper below.
        super.run();
        Looper.prepare();
        handler = new Handler();
        // Blocks here processing posted runnables until quitLooper stops it, after which the
        // thread ends.
        Looper.loop();
        Log.d("dd", "run: quit the delayed looper");

    }

    public synchronized void releaseAll() {
        // Does not check or set released, so a direct call frees everything while later play calls
        // keep working.
        for (SoundClip clip : pendingTasks) {
            clip.release();
        }
        pendingTasks.clear();

        for (MediaPlayer mp : players.values()) {
            releasePlayer(mp);
        }
        players.clear();
    }

    public synchronized void shutdown() {
        // A thread that never started or has already finished has no looper to quit.
        if (!isAlive()) {
            return;
        }

        if (released || handler == null) {
            return;
        }

        // Set before releasing, so runnables still in the queue skip creating or removing players.
        released = true;

        releaseAll();

        // quitLooper must run on the loader thread, so it is posted rather than called here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                quitLooper();
            }
        });

    }

    public synchronized void removePlayerLater(final int id) {
        if (released || handler == null) {
            return;
        }
        // Posting puts the removal behind any creation already posted without delay, so a player
        // not yet built when this is called is still removed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removePlayer(id);
            }
        });
    }

    public synchronized void resumePlayer(Integer mpId) {
        if (released || handler == null) {
            return;
        }

        MediaPlayer mp = players.get(mpId);
        if (mp != null) {
            try {
                // start resumes a paused player; errors are swallowed as in pausePlayer.
                mp.start();
            } catch (Exception e) {

            }
        }
    }
}
