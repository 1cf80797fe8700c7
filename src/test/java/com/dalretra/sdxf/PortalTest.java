/*
 * Tests a page component's WLAN portal login against a local PortalServer that knows two accounts,
 * with the app's HTTP sent to it through the proxy setting. startServers resets the shared
 * authenticator, sets a connected Wi-Fi with the hotspot's name, and passes the proxy values to
 * NetworkCase.afterConfig. Each flow test starts the app, dismisses the portal prompt shown at
 * start, then drives the component by taps or by scripts run through GameBridge. Outcomes are read
 * from the pages that the component's event scripts request from the game server, in request
 * order.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.GameBridge;
import com.evnenex.mtk.control.auth.PortalAuthenticator;
import com.evnenex.mtk.control.auth.PortalUtil;
import gameserver.GameServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import portal.PortalServer;

/** Job 15: the CMCC WLAN portal login of a page's type-37 component, through the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PortalTest {
    private GameServer server;
    private PortalServer portal;
    private Host host;

    @Before
    public void startServers() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/network"));
        // Port 0 lets the portal pick a free port, read back by portal.port(); the second
        // account's password holds & and +, which the form-encoding test sends.
        portal = PortalServer.start(0, Map.of("13800000000", "secret", "13900000000", "a&b+c"));
        // a new process has no authenticator yet (the pages of one run share it)
        PortalAuthenticator.instance = null;
        // On the hotspot CMCC; the app's proxy setting leads its HTTP to the stand-in portal.
        NetworkCase.wifi("CMCC");
        // The proxy settings go in as a callback that NetworkCase.afterConfig holds, rather than
        // being set on GameConfig here.
        NetworkCase.afterConfig(() -> {
            GameConfig.httpByProxy = true;
            GameConfig.proxyAddress = "127.0.0.1:" + portal.port();
        });
    }

    @After
    public void stop() throws Exception {
        // host is still null when a test fails before Host.start, so only the servers need
        // stopping then.
        if (host != null) {
            host.quit();
        }
        portal.stop();
        server.stop();
    }

    /** The pages the page's event scripts asked for, in order. */
    private List<Object> pagesAsked() {
        // Heartbeat requests carry no requestPath and add null entries; every test compares whole
        // lists, so they would show up there.
        List<Object> paths = new ArrayList<>();
        for (Map<String, Object> request : server.requests()) {
            paths.add(request.get("requestPath"));
        }
        return paths;
    }

    private void startPastThePortalPrompt() throws Exception {
        host = Host.start(server);
        // The first dialog to appear is taken to be the portal prompt.
        assertTrue(NetworkCase.waitUntil(host, () -> ShadowDialog.getLatestDialog() != null));
        // the start found the portal in the way; go on without opening it
        assertTrue(host.press(DialogInterface.BUTTON_NEGATIVE));
        // Dismissing the prompt lets the start request its first page, main; the extra 500 ms lets
        // that page be built before any tap.
        assertTrue(NetworkCase.waitUntil(host, () -> pagesAsked().size() == 1));
        host.waitFor(500);
    }

    /** Runs the page's button at y and waits for the page its event asks for. */
    private void tapAndWaitForTheEvent(int y) throws Exception {
        // The count is taken before the tap, so the wait ends only on a request made after it.
        int asked = pagesAsked().size();
        host.tap(100, y);
        assertTrue(NetworkCase.waitUntil(host, () -> pagesAsked().size() > asked));
    }

    @Test
    public void wrongPasswordLoginAndLogoutPostTheirEvents() throws Exception {
        startPastThePortalPrompt();
        // The buttons at y 104, 164 and 224 give, in order, a failed login, a good login and a
        // logout, which appends cmcc_login_error, cmcc_logined and cmcc_logout after main.
        tapAndWaitForTheEvent(104);
        tapAndWaitForTheEvent(164);
        tapAndWaitForTheEvent(224);
        assertEquals(Arrays.asList("main", "cmcc_login_error", "cmcc_logined", "cmcc_logout"), pagesAsked());
    }

    @Test
    public void aDynamicPasswordAskedForBySmsLogsIn() throws Exception {
        startPastThePortalPrompt();
        GameBridge scripts = GameMidlet.getMainCanvas().gameCanvas;
        // Asking for a dynamic password makes the component's event request cmcc_password_sent;
        // the portal keeps the password it issued, and dynamicPassword reads it back below.
        scripts.runScript("main", "cmcc.requestDynamicPassword(\"13800000000\");", true);
        assertTrue(NetworkCase.waitUntil(host, () -> pagesAsked().size() == 2));
        String password = portal.dynamicPassword("13800000000");
        // One script sets the access mode and then logs in, so the mode is in place before the
        // login call runs.
        scripts.runScript("main", "cmcc.setAccessMode(2); cmcc.loginWithCredentials(\"13800000000\", \""
                + password + "\");", true);
        assertTrue(NetworkCase.waitUntil(host, () -> pagesAsked().size() == 3));
        assertEquals(Arrays.asList("main", "cmcc_password_sent", "cmcc_logined"), pagesAsked());
    }

    /** A password holding the form's own signs (& and +) is sent as typed and logs in. */
    @Test
    public void aPasswordWithFormSignsLogsIn() throws Exception {
        startPastThePortalPrompt();
        // Only one new page is expected; cmcc_logined shows that the & and + reached the portal
        // unchanged.
        GameMidlet.getMainCanvas().gameCanvas.runScript("main",
                "cmcc.loginWithCredentials(\"13900000000\", \"a&b+c\");", true);
        assertTrue(NetworkCase.waitUntil(host, () -> pagesAsked().size() == 2));
        assertEquals(Arrays.asList("main", "cmcc_logined"), pagesAsked());
    }

    @Test
    public void theHotspotIsACmccNameOnAConnectedWifiQuotedOrNot() {
        // Calls PortalUtil directly; no app is started in this test.
        ConnectivityManager connectivity = NetworkCase.connectivity();
        // First checks the hotspot name set in startServers, then a longer name beginning with it,
        // which also counts; a mobile connection never counts.
        assertTrue(PortalUtil.isConnectedToCmcc(connectivity, NetworkCase.wifi()));
        NetworkCase.wifi("CMCC-EDU");
        assertTrue(PortalUtil.isConnectedToCmcc(connectivity, NetworkCase.wifi()));
        NetworkCase.mobile("cmnet");
        assertFalse(PortalUtil.isConnectedToCmcc(connectivity, NetworkCase.wifi()));
    }
}
