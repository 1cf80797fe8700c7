package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import com.dalretra.android.browser.GameWebView;
import com.dalretra.tivc.TMBPlayer;
import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * Jobs 12 and 13: the web view in a page (type 32), the browser plugin and the map
 * (type 36). Robolectric's WebView loads nothing: the tests read what its shadow recorded and, where
 * the page engine would act (page loaded, link followed), act for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class WebTest {
    private GameServer server;
    private HttpServer web;
    private Host host;
    private String site;

    @Before
    public void startServers() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/media"));
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body><a href=\"b.html\">b</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        site = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        server.stop();
        web.stop(0);
    }

    /** Starts the program and types the address of a page of the loopback site into the main page's field. */
    private void startWithAddress(String page) throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(240, 124);
        assertTrue(host.type(site + page));
        host.key(KeyEvent.KEYCODE_ENTER);
        // the page slides back from above the keyboard; it is drawn meanwhile (requests.md: Host draws no frames)
        for (int i = 0; i < 10; i++) {
            host.screen();
            host.waitFor(100);
        }
    }

    @Test
    public void browserViewLoadsThePageOfItsAddress() throws Exception {
        startWithAddress("a.html");
        host.tap(120, 194);
        host.waitFor(1500);
        View decor = host.activity().getWindow().getDecorView();
        WebView view = VideoTest.find(decor, WebView.class);
        assertEquals(site + "a.html", shadowOf(view).getLastLoadedUrl());
        // the view lies over the component's box (20, 60, 440 x 600), white; the page has loaded: its progress went
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertEquals(20, at[0]);
        assertEquals(60, at[1]);
        assertEquals(0xffffffff, host.screen().getPixel(240, 400));
        assertEquals(View.INVISIBLE, VideoTest.find(decor, ProgressBar.class).getVisibility());
        // HTML and a script for the page; the way back takes the view away
        host.tap(90, 704);
        host.waitFor(500);
        assertEquals("data:text/html,<p>hi</p>", shadowOf(view).getLastLoadedUrl());
        host.tap(240, 704);
        host.waitFor(500);
        assertEquals("javascript:show()", shadowOf(view).getLastLoadedUrl());
        host.tap(390, 704);
        host.waitFor(1500);
        assertNull(VideoTest.find(decor, WebView.class));
    }

    @Test
    public void browserPluginShowsThePageAndItsMenuGoesBackForwardAndExits() throws Exception {
        startWithAddress("a.html");
        host.tap(360, 194);
        host.waitFor(1500);
        GameWebView view = VideoTest.find(host.activity().getWindow().getDecorView(), GameWebView.class);
        assertEquals(site + "a.html", shadowOf(view).getLastLoadedUrl());
        // the page engine: a.html shows, its link to b.html is followed
        shadowOf(view).pushEntryToHistory(site + "a.html");
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.loadUrl(site + "b.html");
        shadowOf(view).pushEntryToHistory(site + "b.html");
        host.waitFor(100);
        RoboMenu menu = new RoboMenu(host.activity());
        host.activity().onCreateOptionsMenu(menu);
        host.activity().onPrepareOptionsMenu(menu);
        host.activity().onOptionsItemSelected(menu.findItem(0));
        assertEquals(site + "a.html", view.getUrl());
        host.activity().onOptionsItemSelected(menu.findItem(1));
        assertEquals(site + "b.html", view.getUrl());
        // an rtsp link goes to the player
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "rtsp://localhost/live.3gp"));
        host.waitFor(100);
        assertEquals(TMBPlayer.class, host.top().getClass());
        host.key(KeyEvent.KEYCODE_BACK);
        host.activity().onOptionsItemSelected(menu.findItem(2));
        host.waitFor(500);
        assertNull(VideoTest.find(host.activity().getWindow().getDecorView(), GameWebView.class));
        assertNotNull(GameMidlet.getMainCanvas().getContainer().findByName2("main_browser"));
    }

    @Test
    public void browserMenuSendsThePageAddressThroughTheMessagingApp() throws Exception {
        startWithAddress("a.html");
        host.tap(360, 194);
        host.waitFor(1500);
        // the page has loaded: the menu's SMS submenu sends its address with no number, so the messaging app takes it
        assertTrue(host.pick(host.activity().getString(R.string.send_wap_url_cn)));
        host.waitFor(1500);
        Intent sent = host.started().intent;
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:", sent.getDataString());
        assertEquals(host.activity().getString(R.string.detail_login_cn) + site + "a.html",
                sent.getStringExtra("sms_body"));
    }

    @Test
    public void mapCentresOnTheLocationFix() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(120, 264);
        host.waitFor(1500);
        WebView map = GameConfig.webView;
        // its page has loaded: the map is centred on its address (none: the default one); then it follows the fix
        assertEquals("javascript:centerAt(39.92,116.46)", shadowOf(map).getLastLoadedUrl());
        host.tap(250, 674);
        Host.location(31.23, 121.47);
        host.waitFor(500);
        assertEquals("javascript:centerAt(31.23,121.47)", shadowOf(map).getLastLoadedUrl());
        // back to the main page: the map goes, and so do its location updates
        host.tap(90, 674);
        host.waitFor(1500);
        assertNull(VideoTest.find(host.activity().getWindow().getDecorView(), WebView.class));
        Host.location(30.5, 121.47);
        host.waitFor(500);
        assertEquals("javascript:centerAt(31.23,121.47)", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void mapPageShowsTheHistoryItAsksForAsItLoads() throws Exception {
        // the first map of the run: the shared web view is made as the page comes
        GameConfig.webView = null;
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(360, 334);
        host.waitFor(1500);
        assertEquals("javascript:showHistory(\"39.91,116.41;39.92,116.42\")",
                shadowOf(GameConfig.webView).getLastLoadedUrl());
    }
}
