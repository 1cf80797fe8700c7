/*
 * Drives the social buttons of the pages served from pages/social and checks each outcome as the
 * text the page writes into the social_status label. Every test gets a fresh server and host from
 * startServer, and stop tears them down in reverse order. The test finishes the QQ, QQ Weibo and
 * Sina Weibo login screens itself by calling static approve or cancel methods on the SDK classes.
 * It then reads what was sent from their static posted, sharesPosted or sentRequests lists, always
 * taking the last entry. QQ open ids are checked against the md5 helper's uppercase hex digest.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import com.dalretra.android.TransparentActivity;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ScrollLabel;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.StatusesAPI;
import gameserver.GameServer;
import java.io.File;
import java.security.MessageDigest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 19: a page's buttons call the QQ, QQ Weibo, Sina Weibo and WeChat helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SocialTest {
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        // The server must exist before Host.start, which takes it; the 2 s wait lets the first
        // page load so that the taps in each test hit its buttons.
        server = Host.serve(new File("src/test/resources/pages/social"));
        host = Host.start(server);
        host.waitFor(2000);
    }

    @After
    public void stop() throws Exception {
        // Host first, then server: the reverse of setup.
        host.quit();
        server.stop();
    }

    private String status() {
        // Every test's final check reads this label, so a page that writes its result anywhere
        // else fails here.
        return ((ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2("social_status")).getText();
    }

    /** The activity the host opened on top, of this type. */
    private <T extends Activity> T shown(Class<T> type) {
        // The classes must match exactly, so a subclass of type fails; after this check the cast
        // below cannot fail.
        assertEquals(type, host.top().getClass());
        return type.cast(host.top());
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two uppercase hex digits, so byte -1 gives 255, written "FF",
        // and byte 10 gives "0A"; the result is always 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void qqLoginPostsSuccessAndGetOpenIdGivesTheIssuedId() throws Exception {
        // The TransparentActivity check below shows this tap started the QQ login; the 300 ms wait
        // gives the activity time to come up.
        host.tap(120, 124);
        host.waitFor(300);
        shown(TransparentActivity.class);
        // True shows a login was pending; the 1 s wait lets the page post its result to the label.
        assertTrue(Tencent.approvePendingLogin("alice"));
        host.waitFor(1000);
        // the stand-in issues the open id md5(appId/account); qqAuthAppID of raw/config is 100000001
        assertEquals(md5("100000001/alice"), status());
    }

    @Test
    public void qqLoginCancelledPostsCancel() throws Exception {
        host.tap(120, 124);
        host.waitFor(300);
        shown(TransparentActivity.class);
        // Cancelling the same pending login takes the other branch, and the page reports it as "qq
        // cancel".
        assertTrue(Tencent.cancelPendingLogin());
        host.waitFor(1000);
        assertEquals("qq cancel", status());
    }

    @Test
    public void qqShareAskedBeforeLoginGoesOutOnceLoggedIn() throws Exception {
        // The share button is tapped with no login yet, so the login activity comes up first and
        // the share waits behind it.
        host.tap(120, 404);
        host.waitFor(300);
        shown(TransparentActivity.class);
        assertTrue(Tencent.approvePendingLogin("dan"));
        // the share waited for the login; now its own job page runs
        host.waitFor(1000);
        assertEquals("qq shared", status());
        // The last posted bundle is this share; its openid matching the account just approved
        // shows the share used that login.
        Bundle share = Tencent.sharesPosted.get(Tencent.sharesPosted.size() - 1);
        assertEquals("qq title", share.getString("title"));
        assertEquals(md5("100000001/dan"), share.getString("openid"));
    }

    @Test
    public void qqWeiboLogsInAndSharesTheText() throws Exception {
        host.tap(120, 194);
        host.waitFor(300);
        // QQWeiboLogin asked the authorization page for its result
        shown(OAuthV2AuthorizeWebView.class);
        assertTrue(OAuthV2AuthorizeWebView.approvePendingAuthorization("bob"));
        host.waitFor(1500);
        // The same instance means the authorization page has closed and the host's own activity is
        // back on top.
        assertSame(host.activity(), host.top());
        Bundle post = TAPI.posted.get(TAPI.posted.size() - 1);
        assertEquals("qqwb hello", post.getString("content"));
        // The label shows the openid that the post itself carried.
        assertEquals(post.getString("openid"), status());
    }

    @Test
    public void sinaWeiboLogsInAndSharesTheTextWithTheLocation() throws Exception {
        // No shown check here: Sina Weibo's authorization is approved straight through the static
        // method.
        host.tap(120, 264);
        host.waitFor(300);
        assertTrue(Weibo.approvePendingAuthorization("carol"));
        host.waitFor(1500);
        Bundle post = StatusesAPI.posted.get(StatusesAPI.posted.size() - 1);
        assertEquals("sina hello", post.getString("status"));
        // Only the presence of the location fields is checked, not their values.
        assertNotNull(post.getString("lat"));
        assertNotNull(post.getString("long"));
        assertEquals(post.getString("uid"), status());
    }

    @Test
    public void weChatShareEndsInShareSuccess() throws Exception {
        // The mark is set before the tap so the page finds the app installed; the finally block
        // clears it so that later tests, such as the uninstalled one, find no app.
        WXAPIFactory.markWXAppInstalled(0x21020001);
        try {
            // The 2.5 s wait covers the request, the response and the page update together.
            host.tap(120, 334);
            // WeChat answers by starting the app's entry activity with its response
            host.waitFor(2500);
            assertEquals("wx shared", status());
            // The last sent request is the share made by this tap; the cast fails if it is of
            // another kind.
            SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
            assertEquals("wx hello", sent.message.title);
        } finally {
            WXAPIFactory.markWXAppUninstalled();
        }
    }

    @Test
    public void weChatShareWithoutWeChatShowsUninstalled() throws Exception {
        // With no install mark, the tap gives only a toast, compared with the app's own string
        // resource so that the check holds in any locale.
        host.tap(120, 334);
        host.waitFor(300);
        assertEquals(host.activity().getString(R.string.weixin_uninstalled_cn), ShadowToast.getTextOfLatestToast());
    }
}
