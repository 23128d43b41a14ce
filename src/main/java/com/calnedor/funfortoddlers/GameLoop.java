/*
 * Drives frame updates across two threads. The Choreographer of the constructing thread calls
 * doFrame every frame; while the loop runs and is not paused it forwards the frame time to a
 * private looper thread, which advances the game in fixed 33.33 ms steps by calling render on
 * every FrameVisitor, then posts the leftover fraction to the main looper, where each visitor gets
 * update and the listener gets onProgress. Visitor adds and removes from onEnd and onBegin take
 * the same two hops, so they are applied on the main thread after already queued ticks. Lifecycle
 * commands arriving through handleAction pause, resume or tear down the loop and its thread.
 */
package com.calnedor.funfortoddlers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GameLoop implements Choreographer.FrameCallback, PurchaseCallback {

    private ModelListener listener;
    /**
     * Once true, doFrame stops re-posting itself and visitors are no longer sent stop; this class
     * never sets it back to false.
     */
    private boolean releasing;
    /**
     * Starts true so the first START resumes visitors; while it is true, doFrame sends no ticks.
     */
    private boolean paused;
    private LoopThread loopThread;
    /**
     * Volatile because the loop thread sets it and the tearing-down thread clears it; true only
     * between the loop thread's setup and stopThread.
     */
    private volatile boolean threadRunning;
    /**
     * Time of the last tick handled by the loop thread, seeded with the construction time.
     */
    private long lastFrameNanos;
    public static String TAG = "gameloop";
    /**
     * Nanoseconds not yet consumed by a fixed step; the remainder becomes the interpolation alpha.
     */
    private double accumulatedTime;

    private Choreographer choreographer;

    /**
     * Serialises thread startup in LoopThread.run with the teardown in softRelease and releaseAll.
     */
    private final Object lock;
    /**
     * A synchronized set still needs an explicit lock for iteration, which every loop over it here
     * takes.
     */
    private final Set<FrameVisitor> visitors;

    /**
     * Starts the loop thread at once; its handler exists only after run has executed, so ticks,
     * adds and removes sent before then are skipped.
     */
    GameLoop(ModelListener listener, Context context) {
        this.accumulatedTime = 0;
        this.lastFrameNanos = System.nanoTime();
        this.choreographer = Choreographer.getInstance();
        this.lock = new Object();
        this.listener = listener;
        this.visitors = Collections.synchronizedSet(new HashSet<FrameVisitor>());
        releasing = false;
        paused = true;
        loopThread = new LoopThread(context);
        loopThread.start();
    }

    private void insertVisitor(FrameVisitor visitor) {
        if (visitor != null) {
            synchronized (visitors) {
                visitors.add(visitor);
            }
        }
    }

    /**
     * Each visitor is stopped only if no release had begun yet, but destroyed every time; setting
     * releasing also ends the doFrame re-post chain.
     */
    private void stopVisitors() {
        if (visitors != null) {
            boolean wasReleasing = releasing;
            releasing = true;
            synchronized (visitors) {
                for (FrameVisitor v : visitors) {
                    if (!wasReleasing) {
                        v.stop();
                    }
                    v.destroy();
                }
            }
        }
    }

    /**
     * Clears threadRunning first so doFrame and the pause and resume loops back off, then asks the
     * loop thread to quit its looper and waits for it. If the thread has not built its handler
     * yet, no join happens; loopThread is set to null under lock, so run's own check then makes
     * the thread exit without looping.
     */
    private void stopThread() {
        Log.d(TAG, "Gameloop->closeDownThread()");
        final GameLoop.LoopThread thread = loopThread;
        if (thread != null) {
            threadRunning = false;
            GameLoop.RenderHandler handler = thread.getHandler();
            if (handler != null) {
                handler.sendShutdown();
                try {
                    thread.join();
                } catch (InterruptedException ignore) {
                }
            }
            Log.d(TAG, "closeDownThread: done");
            choreographer.removeFrameCallback(this);
            loopThread = null;
        }
    }

    /**
     * Tells the listener the loop is detached before stopping and destroying the visitors.
     */
    private void shutdownLoop() {
        if (listener != null) {
            listener.onDetached(this);
        }
        stopVisitors();
    }

    /**
     * Stops early if teardown clears threadRunning midway, and reports through onAttached only
     * when the thread is still running afterwards.
     */
    private void pauseVisitors() {
        if (threadRunning) {
            synchronized (visitors) {
                for (FrameVisitor visitor : visitors) {
                    if (!threadRunning) {
                        break;
                    }
                    visitor.pause();
                }
            }
            if (threadRunning) {
                listener.onAttached(this);
            }
        }
    }

    /**
     * Same shape as pauseVisitors, calling resume instead.
     */
    private void resumeVisitors() {
        if (threadRunning) {
            synchronized (visitors) {
                for (FrameVisitor visitor : visitors) {
                    if (!threadRunning) {
                        break;
                    }
                    visitor.resume();
                }
            }
            if (threadRunning) {
                listener.onAttached(this);
            }
        }
    }

    private void pauseLoop() {
        paused = true;
        pauseVisitors();
    }

    /**
     * detach runs only when the visitor really was in the set, so removing a visitor twice
     * detaches it once.
     */
    private void removeVisitorNow(FrameVisitor visitor) {
        synchronized (visitors) {
            if (visitors.remove(visitor)) {
                visitor.detach();
            }
        }
    }

    /**
     * Stops the thread and destroys visitors but, unlike releaseAll, keeps them in the set and
     * keeps the listener.
     */
    private void softRelease() {
        synchronized (lock) {
            stopThread();
            shutdownLoop();
        }
    }

    /**
     * Resumes visitors only on the change from paused to running, so repeated START or UNPAUSE
     * calls resume them once.
     */
    private void unpauseLoop() {
        if (paused) {
            Log.d("thethread", "unpause innan syncronized i unpause");
            resumeVisitors();
            paused = false;
        }
    }


    /**
     * Runs on the main looper; its message codes are 0 progress, 1 remove and 2 add, numbered
     * separately from RenderHandler's.
     */
    private class MainHandler extends Handler {

        MainHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 0: {
                    // Every visitor interpolates with the same alpha before the listener hears
                    // about it.
                    double progress = (Double) inputMessage.obj;
                    this.obtainMessage();
                    synchronized (visitors) {
                        for (FrameVisitor visitor : visitors) {
                            visitor.update(progress);
                        }
                    }
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                    break;
                }
                case 1: {
                    this.obtainMessage();
                    Log.d(TAG, "handleMessage: remove visitor");
                    FrameVisitor remove = (FrameVisitor) inputMessage.obj;
                    removeVisitorNow(remove);
                    break;
                }
                case 2:
                    this.obtainMessage();
                    Log.d(TAG, "handleMessage: add visitor");
                    FrameVisitor add = (FrameVisitor) inputMessage.obj;
                    insertVisitor(add);
                    break;
            }

        }
    }

    /**
     * Runs each command under the instance monitor, so commands from different threads do not
     * interleave; the nested block in START is reentrant. Returns false for any command not
     * listed.
     */
    @Override
    public boolean handleAction(LifecycleEvent cmd, AppStateTracker appState) {
        synchronized (this) {
            switch (cmd) {
                case START:
                    Log.d(TAG, "gameLoopHandling: start");
                    unpauseLoop();
                    synchronized (this) {
                        // Starts the callback chain; each doFrame posts the next one until
                        // releasing is set.
                        choreographer.postFrameCallback(this);
                    }
                    return true;
                case PAUSE:
                    Log.d(TAG, "gameLoopHandling: pause");
                    pauseLoop();
                    return true;
                case UNPAUSE:
                    Log.d(TAG, "gameLoopHandling: unpause");
                    // Unpauses only if the app state itself is not paused.
                    if (!appState.isPaused()) {
                        unpauseLoop();
                    }
                    return true;
                case STOP_AND_SOFT_RELEASE:
                    Log.d(TAG, "gameLoopHandling: STOP_AND_SOFT_RELEASE");
                    softRelease();
                    return true;
                case STOP_AND_FULL_RELEASE:
                    Log.d(TAG, "gameLoopHandling: STOP_AND_FULL_RELEASE");
                    releaseAll();
                    return true;
            }
            return false;
        }
    }

    /**
     * Removes the visitor from the loop: the request goes to the loop thread, which relays it to
     * the main handler, so the removal lands behind any tick already queued. onEnd adds it back by
     * the same route and ignores null.
     */
    @Override
    public void onBegin(FrameVisitor visitor) {
        final GameLoop.LoopThread thread = loopThread;
        if (thread != null) {
            GameLoop.RenderHandler handler = thread.getHandler();
            if (handler != null) {
                handler.sendRemoveVisitor(visitor);
            }
        }
    }

    @Override
    public void onEnd(FrameVisitor visitor) {
        final GameLoop.LoopThread thread = loopThread;
        if (thread != null) {
            GameLoop.RenderHandler handler = thread.getHandler();
            if (handler != null && visitor != null) {
                handler.sendAddVisitor(visitor);
            }
        }
    }

    /**
     * now is the frame time in nanoseconds. A tick is forwarded only while the thread is up and
     * the loop unpaused, but the callback keeps re-posting until releasing is set, so pausing does
     * not break the chain.
     */
    @Override
    public void doFrame(long now) {
        if (threadRunning) {
            final GameLoop.LoopThread thread = loopThread;
            if (thread != null) {
                if (!paused) {
                    GameLoop.RenderHandler handler = thread.getHandler();
                    if (handler != null) {
                        handler.sendTick(now);
                    }
                }
            }
        }
        if (!releasing) {
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * Owns the background looper; dispatchFrame and quitLooper run on it when RenderHandler
     * receives tick and shutdown messages.
     */
    private class LoopThread extends Thread {
        private volatile RenderHandler handler;
        private final MainHandler mainHandler = new MainHandler(Looper.getMainLooper());

        LoopThread(Context context) {
        }

        @Override
        public void run() {
            // Looper.prepare must come first, since RenderHandler binds to the current thread's
            // looper when it is built.
            Looper.prepare();
            synchronized (lock) {
                // If stopThread already ran, loopThread no longer points here and the thread
                // returns without ever looping.
                if (loopThread != this) {
                    return;
                }
                handler = new RenderHandler(this);
                threadRunning = true;
            }
            Looper.loop();
            Log.d(TAG, "looper quit");
        }

        /**
         * Gaps over one second, such as after a pause in which no ticks arrived, count as zero so
         * many steps are not replayed at once. Example: 50 ms since the last tick with nothing
         * carried over runs one step, leaves about 16.67 ms and sends alpha 0.5.
         */
        private void dispatchFrame(long frameTimeNanos) {
            long deltaTimeNanos = frameTimeNanos - lastFrameNanos;
            lastFrameNanos = frameTimeNanos;
            if (deltaTimeNanos > 1000000000L) {
                deltaTimeNanos = 0L;
            }

            accumulatedTime += deltaTimeNanos;

            // Update game logic at a fixed time step of 33.33 ms (30 fps)
            synchronized (visitors) {
                // Each whole step renders every visitor with 1.0f and reports onComplete; render
                // runs on this loop thread, not the main one.
                while (accumulatedTime >= 3.3333333333333332E07) {
                    for (FrameVisitor visitor : visitors) {
                        visitor.render(1.0f);
                    }
                    accumulatedTime -= 3.3333333333333332E07;
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }

            // Pass the interpolation alpha to the main thread
            double alpha = accumulatedTime / 3.3333333333333332E07;

            Double progress = Double.valueOf(alpha);
            // Code 0 on mainHandler makes MainHandler call update and onProgress on the main
            // thread.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = progress;
            mainHandler.sendMessage(msg);

        }

        private void quitLooper() {
            Log.d(TAG, "shutdown");
            Looper.myLooper().quit();
        }

        RenderHandler getHandler() {
            return handler;
        }
    }


    /**
     * Full teardown: stops the thread, stops visitors unless a release already ran, detaches and
     * forgets every visitor, and drops the listener.
     */
    public void releaseAll() {
        synchronized (lock) {
            stopThread();
            if (visitors != null) {
                synchronized (visitors) {
                    for (FrameVisitor visitor : visitors) {
                        if (!releasing) {
                            visitor.stop();
                        }
                        visitor.detach();
                    }
                }
                visitors.clear();
            }
            listener = null;
        }
    }

    /**
     * Holds its thread only weakly, so queued messages do not keep a finished LoopThread
     * reachable. Its codes are 1 tick, 2 shutdown, 3 remove and 4 add.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<GameLoop.LoopThread> threadRef;

        RenderHandler(GameLoop.LoopThread thread) {
            threadRef = new WeakReference<GameLoop.LoopThread>(thread);
        }

        void sendAddVisitor(FrameVisitor visitor) {
            Log.d(TAG, "handleMessage: MSG_ADD_VISITOR addVisitor");
            Message msg = new Message();
            msg.what = 4;
            msg.obj = visitor;
            sendMessage(msg);
        }

        void sendRemoveVisitor(FrameVisitor visitor) {
            Message msg = new Message();
            msg.what = 3;
            msg.obj = visitor;
            Log.d(TAG, "handleMessage: MSG_REMOVE_VISITOR removeVisitor");
            sendMessage(msg);
        }

        /**
         * A Message carries two int args, so the 64-bit time is split into its high and low words.
         */
        void sendTick(long frameTimeNanos) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = (int) (frameTimeNanos >> 32);
            msg.arg2 = (int) frameTimeNanos;
            sendMessage(msg);
        }

        void sendShutdown() {
            Message msg = new Message();
            msg.what = 2;
            Log.d(TAG, "handleMessage: MSG_SHUTDOWN sendShutdown");
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            GameLoop.LoopThread renderer = threadRef.get();
            if (renderer == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }
            switch (msg.what) {
                case 1:
                    // Rebuilds the time; the low word is masked so a negative int does not
                    // sign-extend. A low word of 0x80000000 is a negative int and without the mask
                    // would set all 32 high bits.
                    renderer.dispatchFrame(((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                    break;
                case 2:
                    renderer.quitLooper();
                    break;
                // Add and remove are only relayed here; MainHandler applies them on the main
                // thread as codes 1 and 2.
                case 3:
                    Log.d(TAG, "handleMessage: MSG_REMOVE_VISITOR");
                    Message localMsg = new Message();
                    localMsg.what = 1;
                    localMsg.obj = msg.obj;
                    renderer.mainHandler.sendMessage(localMsg);
                    break;
                case 4:
                    Log.d(TAG, "handleMessage: MSG_ADD_VISITOR");
                    localMsg = new Message();
                    localMsg.what = 2;
                    localMsg.obj = msg.obj;
                    renderer.mainHandler.sendMessage(localMsg);
                    break;
                default:
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }
}
