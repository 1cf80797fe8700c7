/*
 * Drives the app under Robolectric against a local game server serving the push pages, and checks
 * what reaches Android. A tapped phone number becomes an ACTION_CALL intent, and the shortcut
 * dialog broadcasts an install-shortcut intent. A shake reaches the page and vibrates, and the
 * wake lock follows pause and resume. Each test starts its own Host on the server made in
 * startServer, and stop quits that host before stopping the server. The page counts as shown once
 * a component named main_locate exists in the main canvas container.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import com.evnenex.GameMidlet;
import gameserver.GameServer;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 23: the platform's hooks, from the page or the engine to what Android is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PlatformHooksTest {
    private GameServer server;
    /**
     * Stays null until a test calls Host.start, which is why stop checks it before quitting.
     */
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/push"));
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    /** Waits until the server's page is built. */
    private void showPage() throws InterruptedException {
        // Polls at most 100 times with 100 ms waits, about 10 s; if main_locate never appears the
        // loop just ends and the test's own assertions fail instead.
        for (int i = 0; i < 100 && GameMidlet.getMainCanvas().getContainer().findByName2("main_locate") == null; i++) {
            host.waitFor(100);
        }
    }

    /** A number in a hotspot label is called (openUrl "tel:"); the start's shortcut prompt adds the shortcut. */
    @Test
    public void tappedPhoneNumberIsCalledAndTheShortcutPromptBroadcastsTheShortcut() throws Exception {
        host = Host.start(server);
        showPage();
        // Screen pixels in the w480dp-h800dp-mdpi configuration, where one dp is one pixel; the
        // point must fall on the page's hotspot label that holds the number.
        host.tap(35, 306);
        Intent call = host.started().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // the prompt the start shows when createShortCut is neither none nor auto
        GameMidlet.getMainCanvas().showDialog(1);
        // Gives the dialog time to be built, so the press below finds its positive button.
        host.waitFor(200);
        assertTrue(host.press(DialogInterface.BUTTON_POSITIVE));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast, so any broadcasts sent earlier in the run do not affect the
        // check.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(host.activity().getString(R.string.app_name_cn),
                shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    /** ShakeSensorListener -> MainCanvas.onShake -> the page's onShake, whose drag start vibrates. */
    @Test
    public void shakeReachesThePageWhichVibrates() throws Exception {
        host = Host.start(server);
        showPage();
        host.shake();
        // The page's onShake submits a request for the page shaken, so the newest recorded request
        // proves the shake got through MainCanvas to the script.
        assertEquals("shaken", server.requests().get(server.requests().size() - 1).get("requestPath"));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    /** keepScreenOn (default true): the wake lock is held while the program is shown. */
    @Test
    public void screenStaysOnWhileShownAndNotWhilePaused() throws Exception {
        host = Host.start(server);
        // The same lock object is checked across pause and resume, so the test shows that this
        // lock is released and taken again, not swapped for a new one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.pause();
        assertFalse(lock.isHeld());
        host.resume();
        assertTrue(lock.isHeld());
    }
}
