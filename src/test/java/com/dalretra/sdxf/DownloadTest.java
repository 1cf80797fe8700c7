/*
 * Robolectric tests that open the download page from a game script against their own loopback HTTP
 * server. That server sends a fixed file and holds back its second half until rest is counted
 * down. Each test starts the game on the payment pages first. stop releases rest before shutting
 * everything down, so no held response keeps the file server waiting.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.dalretra.android.DownloadActivity;
import com.evnenex.GameMidlet;
import com.plugin.PluginActivity;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 22: plugin pages over the game, and the download page (DownloadActivity, a plugin). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class DownloadTest {
    /**
     * Random(7) fills it in start, so every run serves the same 30000 bytes.
     */
    private final byte[] data = new byte[30000];
    /** Requests the file server refuses (503) before it serves. */
    private final AtomicInteger refusals = new AtomicInteger();
    /** The file server sends the first half, then waits for this before the rest. */
    private final CountDownLatch rest = new CountDownLatch(1);
    private GameServer server;
    private Host host;
    private HttpServer files;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(data);
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/f/", exchange -> {
            // With refusals at 3, the first three requests get 503; at 0 or below, every request
            // is served.
            if (refusals.getAndDecrement() > 0) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // the first half comes bit by bit: the page tells the progress of a read that ends
                // over 100 ms after its first one, however late that was
                int sent = 5000;
                out.write(data, 0, sent);
                out.flush();
                // Until rest is counted down, 1000 bytes go out every 300 ms up to 15000, so the
                // page sees slow progress; once it is counted down, the loop stops at once.
                for (; sent < 15000 && !rest.await(300, TimeUnit.MILLISECONDS); sent += 1000) {
                    out.write(data, sent, 1000);
                    out.flush();
                }
                // Holds the rest back for up to 10 s. E.g. if rest was counted down before the
                // request, 5000 bytes go out and then the other 25000 right away.
                rest.await(10, TimeUnit.SECONDS);
                out.write(data, sent, data.length - sent);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        files.start();
        server = Host.serve(new File("src/test/resources/pages/payment"));
        host = Host.start(server);
        host.waitFor(2000);
    }

    @After
    public void stop() throws Exception {
        // Frees any held response before the servers stop.
        rest.countDown();
        host.quit();
        server.stop();
        files.stop(0);
    }

    /**
     * A page script opens the download page (system.openPlugin) for the file name.ext; more are the
     * script's further arguments, from PARA3 on.
     */
    private void download(String name, String ext, String more) {
        GameMidlet.getMainCanvas().gameCanvas.runScript("download", "system.openPlugin(\"" + DownloadActivity.class.getName()
                + "\", \"http://127.0.0.1:" + files.getAddress().getPort() + "/f/" + name + "." + ext + "\", \"" + name
                + "\", \"" + ext + "\"" + more + ");", true);
    }

    private ProgressBar progressBar() {
        return (ProgressBar) host.activity().findViewById(R.id.download_progressbar);
    }

    private String notification() {
        return ((TextView) host.activity().findViewById(R.id.download_notification)).getText().toString();
    }

    private void waitForProgress() throws Exception {
        // Polls up to 100 times, 100 ms apart, until the page is shown and its bar has moved past
        // 0.
        for (int i = 0; i < 100 && (progressBar() == null || progressBar().getProgress() == 0); i++) {
            host.waitFor(100);
        }
    }

    /** Waits (10 s at most) until the download page's notification reads the string resource. */
    private void waitForNotification(int id) throws Exception {
        String text = host.activity().getString(id);
        // A missing bar means the page is not shown, so the loop waits for that too.
        for (int i = 0; i < 100 && (progressBar() == null || !notification().equals(text)); i++) {
            host.waitFor(100);
        }
        assertEquals(text, notification());
    }

    @Test
    public void downloadPageShowsProgressAndSavesTheFile() throws Exception {
        download("data", "bin", "");
        waitForProgress();
        // part of the file came: the bar and the text show how far it got
        int percent = progressBar().getProgress();
        // Strictly between 0 and 100, because the server still holds the second half.
        assertTrue(percent > 0 && percent < 100);
        assertTrue(notification(), notification().endsWith(percent + "%"));
        rest.countDown();
        waitForNotification(R.string.downloaded_cn);
        assertEquals(100, progressBar().getProgress());
        File saved = new File(Environment.getExternalStorageDirectory(), "download/data.bin");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void scriptOpensAPluginPageOverTheGameAndBackReturnsToIt() throws Exception {
        host.tap(120, 194);
        host.waitFor(500);
        // The tap hits a game button whose script opens the download page.
        assertNotNull(progressBar());
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(progressBar());
        // the game has the screen and the input again
        host.tap(120, 124);
        host.waitFor(300);
        assertEquals("com.chinapnr.payment2.Payment", host.top().getClass().getName());
    }

    @Test
    public void downloadRunInTheBackgroundComesBackWhenDone() throws Exception {
        download("data", "bin", "");
        waitForProgress();
        host.activity().findViewById(R.id.gotobackround_button).performClick();
        host.waitFor(300);
        // The page is gone while the download keeps running.
        assertNull(progressBar());
        rest.countDown();
        // Needs the bar, so this passes only once the page is shown again.
        waitForNotification(R.string.downloaded_cn);
    }

    @Test
    public void failedConnectionOffersRetryWhichDownloads() throws Exception {
        // The first three requests are refused, and rest is counted down first so served answers
        // come whole.
        refusals.set(3);
        rest.countDown();
        download("data", "bin", "");
        waitForNotification(R.string.connect_failed_cn);
        // The positive button starts the download again.
        host.activity().findViewById(R.id.download_positive_button).performClick();
        waitForNotification(R.string.downloaded_cn);
    }

    @Test
    public void pluginJarDownloadedIsInTheInstalledListAfterItIsRead() throws Exception {
        rest.countDown();
        // The script's further arguments, ending with the plugin's class name and its name.
        download("plug", "jar", ", null, null, null, true, false, null, null, null, true, \"com.example.Plug\", \"Plug\"");
        waitForNotification(R.string.installed_cn);
        // the list as the next start reads it (DeviceInitThread)
        PluginActivity.listInstalledPlugin();
        assertEquals("Plug", PluginActivity.getInstalledPluginList().get("com.example.Plug"));
    }
}
