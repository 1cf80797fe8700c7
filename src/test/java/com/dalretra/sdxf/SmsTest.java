/*
 * Tests SMS sending from a page script and the reporting of send results, with
 * ShadowSplittingSmsManager recording the sends. The first test taps a page button whose sms link
 * lists three numbers. It checks that only the two well-formed ones get the text, then waits for
 * the result receiver to unregister. The second calls SmsSender directly, without the app, sends a
 * 200-character text that splits into two parts, and answers each part with a failure.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import app.sms.SmsSender;
import gameserver.GameServer;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

/** Job 16: a page script's SMS, and the send results that come back for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SmsTest {
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/network"));
        // SENT is static, so sends left by an earlier test are cleared before this one.
        ShadowSplittingSmsManager.SENT.clear();
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    @Test
    public void scriptSendsTheTextToEachWellFormedNumber() throws Exception {
        host = Host.start(server);
        // The first page request marks the app as started; the extra 500 ms lets the page be built
        // before the tap.
        assertTrue(NetworkCase.waitUntil(host, () -> !server.requests().isEmpty()));
        host.waitFor(500);
        // sms://13800138000;+8613900139000;1380x13
        host.tap(100, 284);
        assertTrue(NetworkCase.waitUntil(host, () -> ShadowSplittingSmsManager.SENT.size() == 2));
        host.waitFor(200);
        // The extra 200 ms wait lets a third send, to the malformed number, show up here if one
        // were made.
        assertEquals(2, ShadowSplittingSmsManager.SENT.size());
        assertEquals("13800138000", ShadowSplittingSmsManager.SENT.get(0).getDestinationAddress());
        assertEquals("+8613900139000", ShadowSplittingSmsManager.SENT.get(1).getDestinationAddress());
        // A short text goes out as a single part.
        assertEquals(Arrays.asList("see you at eight"), ShadowSplittingSmsManager.SENT.get(1).getParts());
        // the radio answers both sends: the result receiver counts them and goes
        assertTrue(NetworkCase.waitUntil(host, () -> shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver.getClass().getSimpleName()
                        .equals("SmsSendResultReceiver"))));
    }

    @Test
    public void aFailedSendIsToldOnceEveryPartHasComeBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        char[] text = new char[200];
        Arrays.fill(text, 'a');
        SmsSender.create(app).send("sms://13800138000", new String(text));
        // Polls every 20 ms for up to 10 s instead of assuming send has finished on return.
        for (int i = 0; i < 500 && ShadowSplittingSmsManager.SENT.isEmpty(); i++) {
            Thread.sleep(20);
        }
        TextMultipartParams sent = ShadowSplittingSmsManager.SENT.get(0);
        // 200 characters is over 160, so the split uses 153-character parts: 153 and 47.
        assertEquals(2, sent.getParts().size());
        // the radio answers each part through its sent intent
        Intent result = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        // Both answers reuse the first part's saved intent; the receiver counts answers, not which
        // part each is for.
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One part is still out after the first failure, so nothing is shown yet; the toast
        // appears only once the second answer comes back.
        assertNull(ShadowToast.getTextOfLatestToast());
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio off", ShadowToast.getTextOfLatestToast());
    }
}
