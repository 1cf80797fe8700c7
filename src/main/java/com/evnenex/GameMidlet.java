/*
 * Platform entry point that creates the haptics engine and main canvas into static fields and
 * forwards lifecycle calls to the canvas.
 */
package com.evnenex;

import app.device.Haptics;
import app.platform.GamePlatform;
import com.dalretra.android.GameActivity;

public final class GameMidlet extends GamePlatform {
    public static int totalMemoryKb;
    private static Haptics engine = null;
    public static MainCanvas mainCanvas = null;

    public GameMidlet() {
        // The statics are reset first so a failed construction leaves them null rather than
        // holding an earlier instance.
        engine = null;
        mainCanvas = null;

        try {
            // Runtime total memory in bytes divided by 1000, e.g. 64,000,000 bytes gives 64000.
            totalMemoryKb = (int) (Runtime.getRuntime().totalMemory() / 1000L);

            engine = Haptics.create(this);
            mainCanvas = new MainCanvas(this);
            engine.setHost(mainCanvas);
        } catch (Exception e) {
            e.printStackTrace();
            GameActivity.printException(e);
        }
    }

    public static MainCanvas getMainCanvas() {
        return mainCanvas;
    }

    public static app.device.Haptics getEngine() {
        return engine;
    }

    @Override
    public final void onStart() {
        try {
            // Unlike the other callbacks this one has no null check; a null canvas throws and is
            // caught and logged below.
            mainCanvas.clearPendingEvents();
            engine.setHost(mainCanvas);
            mainCanvas.stubStart();
            mainCanvas.onActivate();
        } catch (Exception e) {
            e.printStackTrace();
            GameActivity.printException(e);
        }
    }

    @Override
    public final void onStop() {
        if (mainCanvas != null) {
            mainCanvas.stubStart();
            mainCanvas.onDeactivate();
        }
    }

    @Override
    public final void onPause() {
        if (mainCanvas != null) {
            mainCanvas.releaseInput();
        }
    }

    @Override
    public final void onResume() {
        if (mainCanvas != null) {
            mainCanvas.release();
        }
    }
}
