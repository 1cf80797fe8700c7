package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.chinapnr.payment2.Payment;
import com.chinapnr.payment2.PluginSetting;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ScrollLabel;
import gameserver.GameServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.PaymentView;

/** Job 18: a page's payment control (type 41) opens the chinapnr payment page and hears its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PaymentTest {
    private GameServer server;
    private Host host;
    private Intent asked;
    private Payment payment;

    @Before
    public void openPaymentPage() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/payment"));
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(120, 124);
        host.waitFor(300);
        asked = shadowOf(host.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(100, shadowOf(host.activity()).getNextStartedActivityForResult().requestCode);
        payment = Robolectric.buildActivity(Payment.class, asked).create().start().resume().visible().get();
        host.waitFor(200);
    }

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    private String status() {
        return ((ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2("pay_status")).getText();
    }

    /** Android hands the payment page's result back to the game. */
    private void returnToGame() throws Exception {
        host.waitFor(100);
        assertEquals(true, payment.isFinishing());
        shadowOf(host.activity()).receiveResult(asked, shadowOf(payment).getResultCode(),
                shadowOf(payment).getResultIntent());
        host.waitFor(500);
    }

    @Test
    public void leavingThePaymentPageUnpaidPostsPaymentError() throws Exception {
        assertEquals(new PluginSetting("u1", "order1").getUrl(),
                shadowOf(PaymentView.webView).getLastLoadedUrl());
        // the toolbar's exit button (id 4), then OK in its "not paid, leave?" dialog
        long now = SystemClock.uptimeMillis();
        payment.findViewById(4).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnToGame();
        assertEquals("unpaid", status());
    }

    @Test
    public void paidOrderPostsPaymentSuccess() throws Exception {
        Payment.showPaidForTest();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnToGame();
        assertEquals("paid", status());
    }
}
