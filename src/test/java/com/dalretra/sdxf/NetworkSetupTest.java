/*
 * Starts the program under Host against a GameServer serving the network pages and checks, for
 * each network state set through NetworkCase, which prompts appear and what the start then does.
 * Tests set the network and any config overrides, through afterConfig, before Host.start, then
 * find dialogs with prompt, press their buttons with answer and poll with NetworkCase.waitUntil.
 * The page counts as shown once main_title is in the main canvas's container. The server's request
 * log shows whether the page was requested and which _sys_apnName came with it, and GameConfig
 * shows the chosen network type and connection.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import app.apn.ConnectInfo;
import app.net.apn.wifi.ApnRefreshable;
import com.dalretra.network.ApnManager;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

/** Job 14: the network the start chooses for each case and the prompts it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class NetworkSetupTest {
    /**
     * A constant so serveAgain can restart a server on the same pages.
     */
    private static final File PAGES = new File("src/test/resources/pages/network");
    /**
     * Replaced by serveAgain in the offline tests, so stop always stops the latest server.
     */
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(PAGES);
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    /** The prompt that comes up, checked to say what key names. */
    private AlertDialog prompt(String key) throws InterruptedException {
        // The expected text comes from the program's own string resources, so the check follows
        // the key rather than a fixed wording.
        String message = StringResources.getStringByKey(key);
        assertTrue("no prompt " + key, NetworkCase.waitUntil(host, () -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The latest dialog must be showing and carry that message; an older or dismissed one
            // keeps the wait going up to 20 s, and then assertTrue fails.
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
        }));
        // Fetched again because the lambda only returns whether the dialog matched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(AlertDialog dialog, int button) throws InterruptedException {
        // Host.dialog must be the very dialog the prompt found, so the press lands on it and not
        // on some other dialog.
        assertSame(dialog, Host.dialog());
        assertTrue(host.press(button));
    }

    private boolean pageShown() throws InterruptedException {
        // The container is null-checked first, so a poll before any page exists returns false
        // instead of throwing.
        return NetworkCase.waitUntil(host, () -> GameMidlet.getMainCanvas().getContainer() != null
                && GameMidlet.getMainCanvas().getContainer().findByName2("main_title") != null);
    }

    private Object sentApn() {
        List<Map<String, Object>> requests = server.requests();
        // _sys_apnName from the latest request, the APN name the program sent with the page.
        return requests.get(requests.size() - 1).get("_sys_apnName");
    }

    @Test
    public void onWifiTheNetworkIsTakenAsItIsWithoutAPrompt() throws Exception {
        NetworkCase.wifi("home");
        host = Host.start(server);
        assertTrue(pageShown());
        assertTrue(GameConfig.netService instanceof ApnRefreshable);
        // On Wi-Fi the network type and the sent APN name are both the literal wifi.
        assertEquals("wifi", GameConfig.networkType);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("wifi", sentApn());
    }

    @Test
    public void cmwapIsFoundWithItsProxyAndKeptForTheNextStart() throws Exception {
        NetworkCase.mobile("cmwap");
        host = Host.start(server);
        assertTrue(pageShown());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("cmwap", GameConfig.networkType);
        assertEquals("cmwap", sentApn());
        // The chosen connection is saved under _connection_, where a later start can load it.
        ConnectInfo kept = (ConnectInfo) PalmUtils.loadSettingValue("_connection_");
        assertEquals("cmwap", kept.apnName);
        assertTrue(kept.isProxy);
        // The cmwap connection is saved as a proxy connection with its proxy host and port 80.
        assertEquals("10.0.0.172", kept.node.proxy);
        assertEquals("80", kept.node.port);
    }

    /** Starts with no network and the game server down; serveAgain brings the server back on its port. */
    private void startOffline() throws InterruptedException {
        // Network off and server down before the start, so the first page request cannot get
        // through.
        NetworkCase.none();
        server.stop();
        host = Host.start(server);
    }

    private void serveAgain() throws IOException {
        // Reuses the stopped server's port, so the program's stored address reaches the new
        // server; its log goes to a null stream.
        server = GameServer.start(PAGES, server.httpPort(), 0, new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void withoutNetworkTheErrorPromptLeadsToARetryThatSendsThePage() throws Exception {
        startOffline();
        AlertDialog error = prompt("network_error");
        // No connection info and no request logged: the start stopped at the error prompt.
        assertNull(GameConfig.netService.getConnectInfo());
        assertTrue(server.requests().isEmpty());
        // the network is back; nothing waited to be sent, so "connect again" offers the retry
        serveAgain();
        // The error prompt's negative button leads to connect_failed; its positive button sends
        // the page, logged as the server's first request, main.
        answer(error, DialogInterface.BUTTON_NEGATIVE);
        answer(prompt("connect_failed"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("main", server.requests().get(0).get("requestPath"));
        assertTrue(pageShown());
    }

    @Test
    public void backFromTheNetworkSettingsOfTheErrorPromptThePageIsSentAgain() throws Exception {
        startOffline();
        answer(prompt("network_error"), DialogInterface.BUTTON_POSITIVE);
        // host.started() gives the intent of the activity the program opened, here the wireless
        // settings.
        assertEquals("android.settings.WIRELESS_SETTINGS", host.started().intent.getAction());
        // the network is back when the user comes back from the settings
        serveAgain();
        // Pause then resume stands for the user coming back from the settings; the page is only
        // requested after this.
        host.pause();
        host.resume();
        assertTrue(pageShown());
        assertEquals("main", server.requests().get(0).get("requestPath"));
    }

    @Test
    public void onTheCmccHotspotBehindItsPortalThePromptOpensTheVerificationSite() throws Exception {
        // A local portal on a free port with no entries; finally stops it even if an assertion
        // fails.
        final PortalServer portal = PortalServer.start(0, Collections.<String, String>emptyMap());
        try {
            NetworkCase.wifi("CMCC");
            // Applied after config is read, so the program's proxied requests go through the local
            // portal instead of the configured proxy.
            NetworkCase.afterConfig(() -> {
                GameConfig.httpByProxy = true;
                GameConfig.proxyAddress = "127.0.0.1:" + portal.port();
            });
            host = Host.start(server);
            AlertDialog verify = prompt("cmcc_verify");
            // Nothing reached the game server while the verification prompt was up.
            assertTrue(server.requests().isEmpty());
            answer(verify, DialogInterface.BUTTON_POSITIVE);
            Intent browser = host.started().intent;
            // The positive button opens a browser view of a fixed verification address.
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.baidu.com", browser.getDataString());
            // the start goes on: the page comes through the hotspot's proxy
            assertTrue(pageShown());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void cmccPreferredWithWifiOffWaitsForTheWifiSettings() throws Exception {
        NetworkCase.mobile("cmnet");
        // inGameMenu forced on with mobile data on cmnet; in this case the start shows find_cmcc
        // before sending anything.
        NetworkCase.afterConfig(() -> GameConfig.inGameMenu = true);
        host = Host.start(server);
        answer(prompt("find_cmcc"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.WIFI_SETTINGS", host.started().intent.getAction());
        // The start waits while the Wi-Fi settings are open: no request yet.
        assertTrue(server.requests().isEmpty());
        // back from the settings, the start goes on
        host.pause();
        host.resume();
        assertTrue(pageShown());
        // Wi-Fi is still off after the return, so the network type stays the mobile APN.
        assertEquals("cmnet", GameConfig.networkType);
    }

    @Test
    public void aCmccHotspotInRangeIsOfferedOnceWhenDeclined() throws Exception {
        NetworkCase.wifi("home");
        // The home network is connected and CMCC is in the scan results at -60 dBm.
        NetworkCase.inRange("CMCC", -60);
        NetworkCase.afterConfig(() -> GameConfig.inGameMenu = true);
        host = Host.start(server);
        answer(prompt("find_cmcc"), DialogInterface.BUTTON_NEGATIVE);
        String declined = StringResources.getStringByKey("not_select_cmcc");
        // Declining brings the not_select_cmcc toast.
        assertTrue(NetworkCase.waitUntil(host, () -> declined.equals(ShadowToast.getTextOfLatestToast())));
        // After 1.5 s more, find_cmcc must still be the only dialog ever shown, so a declined
        // hotspot is not offered again.
        host.waitFor(1500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(pageShown());
    }

    @Test
    public void thePhoneNumberIsAskedForFirstAndThePageFollows() throws Exception {
        // the number service answers after a while, as over a slow network
        HttpServer numbers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        numbers.createContext("/", exchange -> {
            try {
                // An interrupt ends the handler without sending a response.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            byte[] number = "13800138000".getBytes(StandardCharsets.UTF_8);
            // The declared length is the body's exact byte count.
            exchange.sendResponseHeaders(200, number.length);
            exchange.getResponseBody().write(number);
            exchange.close();
        });
        numbers.start();
        try {
            NetworkCase.afterConfig(() -> {
                // Set after config, so spiUrl points the number request at this local server.
                GameConfig.isUpdating = true;
                GameConfig.spiUrl = "http://127.0.0.1:" + numbers.getAddress().getPort() + "/number";
            });
            host = Host.start(server);
            assertTrue(pageShown());
            // Checked once the page shows: since the service takes 1 s, the number is saved by
            // then only if the start waited for it.
            assertEquals("13800138000", PalmUtils.loadSettingValue("_phonenumber_"));
        } finally {
            // stop(0) closes at once without waiting for exchanges still running.
            numbers.stop(0);
        }
    }

    @Test
    public void aChangeFromWifiToCmwapIsToldAndTheNetworkChosenAnew() throws Exception {
        NetworkCase.wifi("home");
        NetworkCase.afterConfig(() -> GameConfig.showLogo = true);
        host = Host.start(server);
        assertTrue(pageShown());
        // mobile() changes the services only; connectivityChange broadcasts the new state, and
        // only that makes the running program react.
        NetworkCase.mobile("cmwap");
        NetworkCase.connectivityChange();
        String told = StringResources.getStringByKey("change_conn_atte");
        assertTrue(NetworkCase.waitUntil(host, () -> told.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(NetworkCase.waitUntil(host, () -> "cmwap".equals(GameConfig.networkType)));
        // After the switch the connection info is a proxy one, as for a cmwap start.
        assertTrue(GameConfig.netService.getConnectInfo().isProxy);
    }

    @Test
    public void onCmwapTheDataConnectionGoingDownForWifiIsSeen() throws Exception {
        NetworkCase.mobile("cmwap");
        host = Host.start(server);
        assertTrue(pageShown());
        NetworkCase.wifi("home");
        // With Wi-Fi active there is no data APN, so if the last announced APN was cmwap,
        // connectivityChange broadcasts DISCONNECTED for it.
        NetworkCase.connectivityChange();
        assertTrue(NetworkCase.waitUntil(host, () -> "wifi".equals(GameConfig.networkType)));
        // The Wi-Fi connection info is not a proxy one.
        assertFalse(GameConfig.netService.getConnectInfo().isProxy);
    }

    @Test
    public void thePlayersApnManagerSeesTheNetworkOfItsOwnTime() throws Exception {
        NetworkCase.wifi("home");
        host = Host.start(server);
        assertTrue(pageShown());
        // No connectivityChange follows, so no broadcast reports the change; the ApnManager made
        // afterwards still reads cmwap from the services.
        NetworkCase.mobile("cmwap");
        ApnManager player = ApnManager.getInstance(host.activity());
        assertTrue(player.isConnected());
        assertTrue(player.hasProxy());
        assertEquals("10.0.0.172", player.getProxy());
        assertEquals("80", player.getPort());
        // Releases the instance got from getInstance before the test ends.
        player.release();
    }
}
