package com.dalretra.sdxf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.mtk.EventManager;
import com.evnenex.mtk.UiComponent;
import gameserver.GameServer;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 3: page scripts run by GameBridge, from the program's start (pages/script). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScriptTest {
    private GameServer server;
    private Host host;

    private void start() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/script"));
        host = Host.start(server);
        host.waitFor(2000);
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
            server.stop();
        }
    }

    private static UiComponent find(String name) {
        return GameMidlet.getMainCanvas().getContainer().findByName2(name);
    }

    private static boolean painted(Bitmap screen, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((screen.getPixel(i, j) & 0xffffff) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MCM_Logger")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buttonScriptChangesTheScreenGoesOnPastAMissingComponentAndSubmits() throws Exception {
        start();
        assertEquals("loaded", find("script_status").getTag());
        assertTrue(painted(host.screen(), 20, 80, 100, 40));
        host.tap(80, 172);
        host.waitFor(1000);
        assertFalse(painted(host.screen(), 20, 80, 100, 40));
        assertTrue(logged("no component nobody"));
        Map<String, Object> request = server.requests().get(server.requests().size() - 1);
        assertEquals("next", request.get("requestPath"));
        assertEquals("ok", request.get("from"));
    }

    @Test
    public void ifElseTakesTheBranchTheValueChoosesAndSkipsTheBodyOfAFailingCondition() throws Exception {
        start();
        // the status "loaded" is no number: the condition fails, and its body does not run
        host.tap(80, 312);
        host.waitFor(300);
        assertEquals("loaded", find("script_status").getTag());
        host.tap(80, 242);
        host.waitFor(300);
        assertEquals("A", find("script_status").getTag());
        host.tap(80, 242);
        host.waitFor(300);
        assertEquals("B", find("script_status").getTag());
    }

    @Test
    public void anSdkCallbackRunsThePageFunctionOfItsName() throws Exception {
        start();
        EventManager.postEvent("onLocationSuccess");
        host.waitFor(300);
        assertEquals("located", find("script_status").getTag());
    }

    /**
     * The parser the runtime rests on: statements end at ';', '{' or '}' outside strings (escaped
     * quotes stay inside), the last needs no ';', one-letter statements count, and if / else blocks
     * get their else and endif markers, nested ones too.
     */
    @Test
    public void splitScriptBlocksMarksBranchesAndKeepsStrings() {
        assertArrayEquals(new String[] {"a.b(1)", "x", "b.c()"}, PalmUtils.splitScriptBlocks("a.b(1);x;b.c()"));
        assertArrayEquals(new String[] {"l.set(\"say \\\"a;b\\\" {x}\")", "k()"},
                PalmUtils.splitScriptBlocks("l.set(\"say \\\"a;b\\\" {x}\"); k();"));
        assertArrayEquals(new String[] {"if (x == 1)", "a()", "else", "b()", "endif", "c()"},
                PalmUtils.splitScriptBlocks("if (x == 1) { a(); } else { b(); } c();"));
        assertArrayEquals(new String[] {"if (p)", "if (q)", "a()", "endif", "b()", "endif", "c()"},
                PalmUtils.splitScriptBlocks("if (p) { if (q) { a(); } b(); } c();"));
    }
}
