/*
 * Covers start-up against the stub pages: the first request and page, a button script that submits
 * and swaps the page, and pause, resume and quit. Setup only starts the server; each test starts
 * its own host, so stop quits a host only when one is left. Components are looked up by name on
 * the main canvas's container, and drawing is checked by sampling the host's screen bitmap with
 * painted.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import com.evnenex.GameMidlet;
import gameserver.GameServer;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1 and the core of jobs 2-5: the start, the first server page, a button's script, lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartTest {
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("stubs/gameserver/pages"));
    }

    @After
    public void stop() throws Exception {
        // A test that has already quit its host sets the field to null, so the host is not quit
        // twice.
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    /** Something other than the black page background is painted in the box. */
    private static boolean painted(Bitmap screen, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The mask drops alpha, so an opaque black pixel 0xFF000000 counts as unpainted
                // and any other colour ends the scan early with true.
                if ((screen.getPixel(i, j) & 0xffffff) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void logoPageAsksForTheFirstPageWhichShows() throws Exception {
        host = Host.start(server);
        // 2 s covers the logo page and the load of the first server page.
        host.waitFor(2000);
        assertNotNull(GameMidlet.getMainCanvas().getContainer().findByName2("main_ok"));
        // The first request the server saw asked for the "main" page.
        assertEquals("main", server.requests().get(0).get("requestPath"));
        assertTrue(painted(host.screen(), 20, 20, 100, 30));
    }

    @Test
    public void buttonScriptSubmitsThePageValuesAndTheNextPageReplacesIt() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        // The 1 s wait after the tap covers the script's submit and the load of the next page.
        host.tap(80, 172);
        host.waitFor(1000);
        Map<String, Object> request = server.requests().get(server.requests().size() - 1);
        assertEquals("next", request.get("requestPath"));
        // The submitted request carries the page's field values keyed by component name, here the
        // user field's "guest".
        assertEquals("guest", request.get("main_user"));
        assertNotNull(GameMidlet.getMainCanvas().getContainer().findByName2("next_back"));
        // The old page's button is gone, so the new page replaced it rather than being stacked on
        // it.
        assertEquals(null, GameMidlet.getMainCanvas().getContainer().findByName2("main_ok"));
    }

    @Test
    public void pauseResumeAndExitKeepThePage() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        host.pause();
        // The canvas itself reports the pause; after resume the 500 ms wait lets it paint again
        // before the screen is sampled.
        assertTrue(GameMidlet.getMainCanvas().isPaused());
        host.resume();
        host.waitFor(500);
        assertTrue(!GameMidlet.getMainCanvas().isPaused());
        assertTrue(painted(host.screen(), 20, 20, 100, 30));
        host.quit();
        // Cleared so that stop does not quit again.
        host = null;
        // The ternary yields "running" only when a canvas still runs after quit, so the check
        // passes when the canvas is gone or has stopped.
        assertEquals(null, GameMidlet.getMainCanvas() != null && GameMidlet.getMainCanvas().running ? "running" : null);
    }
}
