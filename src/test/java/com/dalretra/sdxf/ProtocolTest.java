/*
 * Runs the app against a local GameServer to check server pages over HTTP and over the socket
 * transport, the large-package notice, and RecordStore stores that outlive a restart. start serves
 * a page folder, starts a Host with an optional settings callback, then waits a fixed 2 s for the
 * first page. The three transport tests end in submitThenLoseTheServer, which submits the first
 * page and checks both the request and the answer's effects. It then stops the server and checks
 * the page's offline handler. Components are looked up by name in the main canvas container.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.StageProgressBar;
import gameserver.GameServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2, server pages over HTTP and over the socket (pages/protocol), and the stores of job 7
 * (pages/storage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ProtocolTest {
    private GameServer server;
    private Host host;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    private static UiComponent find(String name) {
        return GameMidlet.getMainCanvas().getContainer().findByName2(name);
    }

    private void start(Runnable settings) throws Exception {
        start(new File("src/test/resources/pages/protocol"), settings);
    }

    private void start(File pages, Runnable settings) throws Exception {
        server = Host.serve(pages);
        // settings may be null, as in the storage test; otherwise the callback sets GameConfig
        // fields for this run.
        host = Host.start(server, settings);
        // A fixed wait with no polling; every test reads the screen only after it.
        host.waitFor(2000);
    }

    /**
     * The first page shows, its button sends the page's values, the compressed answer adds to the
     * page while the loading bar goes through its stages, and a dead server runs onNetBreak().
     */
    private void submitThenLoseTheServer() throws Exception {
        assertNotNull(find("proto_ok"));
        host.tap(80, 172);
        host.waitFor(1500);
        Map<String, Object> request = null;
        // Keeps the last request that names a page and skips heartbeats, which carry no
        // requestPath; with none, request stays null and the next line throws.
        for (Map<String, Object> r : server.requests()) {
            request = r.containsKey("requestPath") ? r : request;
        }
        assertEquals("next", request.get("requestPath"));
        assertEquals("guest", request.get("proto_user"));
        assertEquals("ok", request.get("_digest"));
        assertEquals("hello guest", ((ScrollLabel) find("proto_hello")).getText());
        // Stage 4 shows the loading bar was moved through its stages while the answer arrived.
        assertEquals(4, ((StageProgressBar) find("proto_bar")).stage);
        // With the server gone the same button's request fails; the 3 s wait covers the failure
        // and lets onNetBreak() set proto_status to offline.
        server.stop();
        host.tap(80, 172);
        host.waitFor(3000);
        assertEquals("offline", ((ScrollLabel) find("proto_status")).getText());
    }

    @Test
    public void overHttpWithHeartbeats() throws Exception {
        start(() -> GameConfig.activeChannel = 1000);
        // Checks every 500 ms for up to 4000 ms; on failure the assertion message prints every
        // recorded request.
        for (int t = 0; t < 4000 && !heartbeatVia("http"); t += 500) {
            host.waitFor(500);
        }
        assertTrue(server.requests().toString(), heartbeatVia("http"));
        submitThenLoseTheServer();
    }

    /** Whether a heartbeat (a request naming no page) came over the transport. */
    private boolean heartbeatVia(String transport) {
        boolean heartbeat = false;
        for (Map<String, Object> request : server.requests()) {
            // A single matching request is enough; _via holds the transport name the server
            // recorded for that request.
            heartbeat |= !request.containsKey("requestPath") && transport.equals(request.get("_via"));
        }
        return heartbeat;
    }

    @Test
    public void overTheSocketWithItsHeadAndHeartbeats() throws Exception {
        start(() -> {
            GameConfig.transportMode = "socket";
            GameConfig.retryCount = 1;
            GameConfig.isMuted = true;
            GameConfig.activeSocketId = 2000;
        });
        // Adds 1.5 s to start's 2 s before checking once for a socket heartbeat.
        host.waitFor(1500);
        assertTrue(heartbeatVia("socket"));
        submitThenLoseTheServer();
    }

    /** With showPackageNotify a page of more than 100000 bytes shows the large-package notice. */
    @Test
    public void aLargePageShowsTheNotice() throws Exception {
        File pages = folder.newFolder();
        // 100000 zero bytes; the notice threshold is more than 100000 bytes, so the page built
        // from this file and its text goes past it.
        Files.write(new File(pages, "big.bin").toPath(), new byte[100000]);
        Files.write(new File(pages, "main.page").toPath(),
                "page main\nvar proto_big tagged -1 file:big.bin\n".getBytes(StandardCharsets.UTF_8));
        start(pages, () -> GameConfig.skipIntro = true);
        assertEquals(StringResources.getStringByKey("large_package"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A kept page variable (EvnenexCache) and the .ui pages the client loaded or was sent (UiCache),
     * both on RecordStore, outlive a restart: the first request names the pages, loadUI shows one.
     */
    @Test
    public void storesKeepTheirValuesAcrossARestart() throws Exception {
        // The first run uses the write pages; quitting the host and stopping the server below ends
        // it before the second run reads the stores with the read pages.
        start(new File("src/test/resources/pages/storage/write"), null);
        assertEquals("from the cache", ((ScrollLabel) find("kept_label")).getText());
        host.quit();
        server.stop();
        start(new File("src/test/resources/pages/storage/read"), null);
        assertEquals("kept", ((ScrollLabel) find("store_label")).getText());
        // The second run's first request carries _sys_rms_ui, which lists the kept .ui pages, each
        // name followed by '#'.
        String kept = (String) server.requests().get(0).get("_sys_rms_ui");
        assertTrue(kept, kept.contains("logo.ui#") && kept.contains("kept.ui#"));
        // Loads kept.ui by script; its label text can only have come from the store written in the
        // first run.
        GameMidlet.getMainCanvas().gameCanvas.runScript("test", "system.loadUI(\"kept.ui\");", true);
        host.waitFor(500);
        assertEquals("from the cache", ((ScrollLabel) find("kept_label")).getText());
    }

    @Test
    public void overTheSocketWithNio() throws Exception {
        start(() -> {
            GameConfig.transportMode = "socket";
            GameConfig.retryCount = 1;
            GameConfig.isRegistered = true;
        });
        submitThenLoseTheServer();
    }
}
