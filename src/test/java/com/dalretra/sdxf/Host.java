package com.dalretra.sdxf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import app.image.host.HostBase;
import com.evnenex.core.GameConfig;
import gameserver.GameServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run under Robolectric: it starts RIAActivity as Android would, gives it a
 * screen, touches and keys, and takes pictures of what it shows. The launcher and the tests share it.
 */
public final class Host {
    public final ActivityController<RIAActivity> controller;
    private long downTime;

    private Host(ActivityController<RIAActivity> controller) {
        this.controller = controller;
    }

    /** The stand-in game server on ports of its own, answering with the pages of a folder; its log is dropped. */
    public static GameServer serve(File pages) throws IOException {
        return GameServer.start(pages, 0, 0, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Starts the program and lets it run until its first page is built. */
    public static Host start() throws InterruptedException {
        return start(null);
    }

    /**
     * Starts the program against a stand-in game server that listens on ports of its own: the
     * settings raw/config gave are pointed at them before the program connects.
     */
    public static Host start(GameServer server) throws InterruptedException {
        return start(server, null);
    }

    /** The same, with settings (what raw/config would say) made right after the config is read. */
    public static Host start(GameServer server, Runnable settings) throws InterruptedException {
        ActivityController<RIAActivity> controller = Robolectric.buildActivity(RIAActivity.class).create();
        if (server != null) {
            GameConfig.backupPort = server.httpPort();
            GameConfig.serverPort = server.socketPort();
        }
        if (settings != null) {
            settings.run();
        }
        Host host = new Host(controller.start().resume().visible());
        host.waitFor(500);
        // A SurfaceView shows nothing under Robolectric: once the screen has its size, the game
        // draws into a plain view.
        HostBase.setFlag(false);
        host.waitFor(1000);
        return host;
    }

    public RIAActivity activity() {
        return controller.get();
    }

    /**
     * Real time passes for the engine's threads while the main looper runs what they posted; the
     * window is drawn every 100 ms, as a device draws its frames.
     */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (t % 100 == 80 && !activity().isDestroyed()) {
                screen();
            }
        }
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitFor(100);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor(200);
    }

    public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            waitFor(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitFor(200);
    }

    public void key(int code) throws InterruptedException {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitFor(50);
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFor(200);
    }

    /** Types into the focused text box, as the soft keyboard would; false when none has the focus. */
    public boolean type(String text) {
        View focus = activity().getWindow().getDecorView().findFocus();
        if (focus instanceof EditText) {
            ((EditText) focus).append(text);
            return true;
        }
        return false;
    }

    /** What the screen shows now. */
    public Bitmap screen() {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void shot(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void pause() {
        controller.pause().stop();
    }

    public void resume() {
        controller.restart().resume();
    }

    public void quit() throws InterruptedException {
        controller.pause();
        waitFor(100);
        controller.stop().destroy();
        waitFor(200);
    }
}
