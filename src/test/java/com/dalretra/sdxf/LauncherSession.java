package com.dalretra.sdxf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import app.image.host.HostBase;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a run: it starts RIAActivity, gives it a screen, and turns commands from
 * standard input into touches, keys and pictures, one a line:
 * tap X Y | drag X1 Y1 X2 Y2 | key CODE | text STRING | wait MS | shot FILE.png | pause | resume | quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LauncherSession {
    private ActivityController<RIAActivity> controller;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(RIAActivity.class).setup();
        waitFor(500);
        // A SurfaceView shows nothing under Robolectric: once the screen has its size, the game
        // draws into a plain view.
        HostBase.setFlag(false);
        waitFor(1000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+", 2);
            String[] arg = word.length > 1 ? word[1].split("\\s+") : new String[0];
            System.out.println("> " + line.trim());
            switch (word[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, num(arg[0]), num(arg[1]));
                    waitFor(100);
                    touch(MotionEvent.ACTION_UP, num(arg[0]), num(arg[1]));
                    break;
                case "drag":
                    drag(num(arg[0]), num(arg[1]), num(arg[2]), num(arg[3]));
                    break;
                case "key":
                    key(Integer.parseInt(arg[0]));
                    break;
                case "text":
                    type(word.length > 1 ? word[1] : "");
                    break;
                case "wait":
                    waitFor(Integer.parseInt(arg[0]));
                    continue;
                case "shot":
                    shot(arg[0]);
                    break;
                case "pause":
                    controller.pause().stop();
                    break;
                case "resume":
                    controller.restart().resume();
                    break;
                case "quit":
                    controller.pause().stop().destroy();
                    waitFor(200);
                    return;
                case "":
                    continue;
                default:
                    System.out.println("unknown command: " + line);
            }
            waitFor(200);
        }
        controller.pause().stop().destroy();
    }

    private static float num(String s) {
        return Float.parseFloat(s);
    }

    /** Real time passes for the engine's threads while the main looper runs what they posted. */
    private void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private long downTime;

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            waitFor(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void key(int code) throws InterruptedException {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitFor(50);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Types into the focused text box, as the soft keyboard would. */
    private void type(String text) {
        View focus = controller.get().getWindow().getDecorView().findFocus();
        if (focus instanceof EditText) {
            ((EditText) focus).append(text);
        } else {
            System.out.println("no text box has the focus");
        }
    }

    private void shot(String file) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + " " + w + "x" + h);
    }
}
