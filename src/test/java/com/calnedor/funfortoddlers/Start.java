package com.calnedor.funfortoddlers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a launcher would and replays the steps given in -Dsteps, e.g.
 * "3500 tap 320 240; 1000 drag 600 60 200 200": each step waits the given milliseconds, then taps at x,y or
 * drags from x1,y1 to x2,y2 (screen pixels). After each step the screen is written to target/start-N.png and
 * the current screen's class is printed. Not a test: run it with mvn test -Dtest=Start -Dsteps="...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ParentActivity activity;

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        activity = Robolectric.buildActivity(ParentActivity.class).setup().get();
        String[] steps = System.getProperty("steps", "").split(";");
        shot(0);
        int n = 1;
        for (String step : steps) {
            String[] w = step.trim().split("[\\s,]+");
            if (w.length < 2) continue;
            advance(Long.parseLong(w[0]));
            float[] p = new float[w.length - 2];
            for (int i = 0; i < p.length; i++) p[i] = Float.parseFloat(w[i + 2]);
            if (w[1].equals("tap")) {
                touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
                advance(50);
                touch(MotionEvent.ACTION_UP, p[0], p[1]);
            } else {
                touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
                for (int i = 1; i <= 10; i++) {
                    advance(30);
                    touch(MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10);
                }
                touch(MotionEvent.ACTION_UP, p[2], p[3]);
            }
            advance(500);
            shot(n++);
        }
    }

    private void advance(long ms) {
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shot(int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("FragID");
        System.out.println("step " + n + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()) + " -> " + file);
    }
}
