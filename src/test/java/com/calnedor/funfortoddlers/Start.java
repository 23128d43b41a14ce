package com.calnedor.funfortoddlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would and replays the steps given in -Dsteps, e.g.
 * "3500 tap 320 240; 1000 drag 600 60 200 200": each step waits the given milliseconds, then taps at x,y or
 * drags from x1,y1 to x2,y2 (screen pixels). After each step the screen is written to target/start-N.png and
 * the current screen's class is printed. The screen is a landscape phone (robolectric.properties).
 * Not a test: run it with mvn test -Dtest=Start -Dsteps="...".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ParentActivity activity;

    @Test
    public void run() throws Exception {
        activity = TestApp.launch();
        String[] steps = System.getProperty("steps", "").split(";");
        shot(0);
        int n = 1;
        for (String step : steps) {
            String[] w = step.trim().split("[\\s,]+");
            if (w.length < 2) continue;
            float[] p = new float[w.length - 2];
            for (int i = 0; i < p.length; i++) p[i] = Float.parseFloat(w[i + 2]);
            TestApp.advance(Long.parseLong(w[0]));
            if (w[1].equals("tap")) {
                TestApp.tap(activity, p[0], p[1]);
            } else {
                TestApp.drag(activity, p[0], p[1], p[2], p[3]);
            }
            TestApp.advance(500);
            shot(n++);
        }
    }

    private void shot(int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment screen = TestApp.screen(activity);
        System.out.println("step " + n + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()) + " -> " + file);
    }
}
