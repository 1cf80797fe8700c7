/*
 * Exercises the push-message service and the notice service, from app start or from boot, each
 * against a local server. The push server is a PushServer thread that answers polls with one
 * message; the notice server is a JDK HttpServer answering /notice. Notifications are read from
 * the shadow NotificationManager by id: 101 for a push message and 10000 for a notice. Waits
 * either poll with waitUntil, which lets the program run for up to 10 s, or move the main looper's
 * clock forward. Two tests need no running app: one parses a push reply's XML, one gives notice
 * strings straight to DalretraService.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.dalretra.android.DalretraService;
import com.dalretra.android.GameActivity;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.nornezo.plugin.push.PushXmlCodec;
import com.nornezo.plugin.push.WasuPushMessageService21;
import com.nornezo.plugin.push.b.PushMessageResponse;
import com.nornezo.pushserver.PushServer;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 20 (push messages) and job 21 (the notice service), from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PushTest {
    private GameServer server;
    /**
     * Created only by the push test, so stop closes it only when set.
     */
    private PushServer push;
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
        if (push != null) {
            push.close();
        }
        server.stop();
    }

    private String lastRequest() {
        // null before any request, so a caller's "noticed".equals(lastRequest()) is simply false
        // then.
        return server.requests().isEmpty() ? null
                : (String) server.requests().get(server.requests().size() - 1).get("requestPath");
    }

    /** Lets the program run until the condition holds (at most 10 s). */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up quietly after 100 rounds of 100 ms; the caller's assertion reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.waitFor(100);
        }
    }

    /** The push server's message becomes notification 101; opening it brings its URL up. */
    @Test
    public void pushedMessageIsNotifiedAndOpeningItOpensItsUrl() throws Exception {
        Properties message = new Properties();
        message.setProperty("title", "News");
        message.setProperty("message", "Read me");
        message.setProperty("url", "http://127.0.0.1/news");
        push = new PushServer(0, message);
        // The push server runs on its own thread so it can answer polls while the test thread
        // drives the program.
        new Thread(push).start();
        // the program's start starts the push service, which polls the server of the settings
        host = Host.start(server, () -> GameConfig.pushServerPort = push.getPort());
        Application app = RuntimeEnvironment.getApplication();
        // the first poll comes a minute after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idling the looper sends the poll; the waits give the reply time to come back and become
        // a notification.
        waitUntil(() -> shadowOf(nm).getNotification(101) != null);
        Notification notification = shadowOf(nm).getNotification(101);
        assertNotNull(notification);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());

        // opening it brings the program (STARTUP) to the front with the message
        assertTrue(host.tapNotification());
        // assertSame shows the activity already running came to the front, not a new one.
        assertSame(host.activity(), host.top());
        Intent view = host.started().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
    }

    /**
     * Started at boot, the service fetches the notice on its alarm; a tap starts the program, which
     * was not running, and the notice's script runs once its first page is there.
     */
    @Test
    public void noticeFetchedOnTheAlarmIsNotifiedAndItsClickRunsItsScript() throws Exception {
        HttpServer notices = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> asked = new ArrayList<>();
        // Records each query and answers with one notice in count|title|text|param form: count 2,
        // title Notice, text Hello, and a script as the param.
        notices.createContext("/notice", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] body = "2|Notice|Hello|system.submit(\"noticed\");".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notices.start();
        // The finally stops the notice server even when an assertion fails.
        try {
            // a fresh process: the program has not run
            GameMidlet.mainCanvas = null;
            // Host.device gives a device on which the program itself is not started.
            host = Host.device();
            // The HTTP and socket ports point the program, once a tap starts it, at the game
            // server.
            NetworkCase.afterConfig(() -> {
                GameConfig.backupPort = server.httpPort();
                GameConfig.serverPort = server.socketPort();
            });
            Application app = RuntimeEnvironment.getApplication();
            // Saved before the reboot so the service, started at boot, fetches from this server.
            PalmUtils.savePreference(app, "notifyMsgUrl",
                    "http://127.0.0.1:" + notices.getAddress().getPort() + "/notice");

            // The boot starts the service, which fetches on its alarm; the wait below lets that
            // happen.
            host.reboot();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitUntil(() -> shadowOf(nm).getNotification(10000) != null);
            // The first fetch's query begins with imei=.
            assertTrue(asked.get(0).startsWith("imei="));
            Notification notification = shadowOf(nm).getNotification(10000);
            assertEquals("Notice", shadowOf(notification).getContentTitle().toString());
            assertEquals("Hello", shadowOf(notification).getContentText().toString());

            assertTrue(host.tapNotification());
            // The notice's script submits the page noticed, so this request proves the script ran
            // after the program started.
            waitUntil(() -> "noticed".equals(lastRequest()));
            assertEquals("noticed", lastRequest());
        } finally {
            notices.stop(0);
        }
    }

    /** After a reboot, before the program runs, both services start and read raw/config themselves. */
    @Test
    public void atBootBothServicesStartWithTheSettings() throws Exception {
        // a fresh process: nothing has read the settings
        GameActivity.resources = null;
        // Together with the resources reset, these fields are put back to how a fresh process has
        // them, so the services must read raw/config themselves.
        GameConfig.pushServerHost = null;
        GameConfig.pendingNotice = "";
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper so its service starts are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // Drains the started services in order; the assertion also fixes that order.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(DalretraService.class.getName(), WasuPushMessageService21.class.getName()), started);
        // Creating the service makes it read its settings; reflection reads the private serverHost
        // it took from raw/config.
        WasuPushMessageService21 service = Robolectric.buildService(WasuPushMessageService21.class).create().get();
        Field host = WasuPushMessageService21.class.getDeclaredField("serverHost");
        host.setAccessible(true);
        assertEquals("127.0.0.1", host.get(service));
        // Creating DalretraService stores the notice URL preference checked next.
        Robolectric.buildService(DalretraService.class).create();
        assertTrue(PalmUtils.getPreference(app, "notifyMsgUrl", "").startsWith("http://127.0.0.1:"));
    }

    /** A reply's <describe> and its image list do not end the reading of the fields around them. */
    @Test
    public void replyIsReadWholeAroundDescribeAndImages() {
        // describe and image_list sit between the other fields, so every field after them must
        // still be read.
        String xml = "<?xml version='1.0' encoding='UTF-8' ?><root><status>1</status><describe>why</describe>"
                + "<type>2</type><title>T</title><url>http://127.0.0.1/u</url>"
                + "<image_list><image>a.png</image><image>b.png</image></image_list><message>M</message></root>";
        PushMessageResponse reply = (PushMessageResponse) PushXmlCodec.parseResponse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, reply.getStatus());
        assertEquals(2, reply.getType());
        assertEquals("T", reply.getTitle());
        assertEquals("http://127.0.0.1/u", reply.getUrl());
        assertEquals(Arrays.asList("a.png", "b.png"), reply.getImageList());
        assertEquals("M", reply.getMessage());
    }

    /** A notice is "count|title|text|param": a bad count, a missing field or a blank title shows nothing. */
    @Test
    public void noticeNeedsACountFourFieldsAndATitle() {
        DalretraService service = Robolectric.buildService(DalretraService.class).create().get();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Rejected in turn: a count that is not a number, only three fields, and a blank title;
        // none of them posts a notification.
        service.handleNotifyMessage("x|Title|Text|p");
        service.handleNotifyMessage("3|Title|Text");
        service.handleNotifyMessage("3| |Text|p");
        assertEquals(0, shadowOf(nm).size());
        service.handleNotifyMessage("3|Title|Text|p");
        // The leading count, 3, becomes the notification's number.
        assertEquals(3, shadowOf(nm).getNotification(10000).number);
    }
}
