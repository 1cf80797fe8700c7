/*
 * Opens the payment page from a game page before each test and checks what the game shows once
 * that page ends. openPaymentPage starts the host on the payment resources, taps the payment
 * control and takes the activity on top as the Payment. Each test then leaves unpaid or marks the
 * order paid and confirms the dialog; returnToGame checks that the Payment is destroyed and the
 * game activity is back on top; pay_status then holds the result.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.chinapnr.payment2.Payment;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ScrollLabel;
import gameserver.GameServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import unnamed.PaymentView;

/** Job 18: a page's payment control (type 41) opens the chinapnr payment page and hears its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PaymentTest {
    private GameServer server;
    private Host host;
    /**
     * Set in openPaymentPage from host.top(); the cast fails setup if the tap did not bring a
     * Payment to the top.
     */
    private Payment payment;

    @Before
    public void openPaymentPage() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/payment"));
        host = Host.start(server);
        // Fixed waits: 2 s for the game page to build, then 300 ms after the tap for the payment
        // activity.
        host.waitFor(2000);
        host.tap(120, 124);
        host.waitFor(300);
        payment = (Payment) host.top();
    }

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    private String status() {
        // Text of the pay_status label, where the page writes the payment's outcome.
        return ((ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2("pay_status")).getText();
    }

    /** The payment page ended and the game, back on top, heard its result. */
    private void returnToGame() throws Exception {
        // Gives the Payment time to finish and the game activity time to come back before
        // checking.
        host.waitFor(500);
        assertTrue(payment.isDestroyed());
        assertSame(host.activity(), host.top());
    }

    @Test
    public void leavingThePaymentPageUnpaidPostsPaymentError() throws Exception {
        // the order's page loaded, and its body went to the page's handler
        assertEquals("javascript:window.handler.show(document.body.innerHTML);",
                shadowOf(PaymentView.webView).getLastLoadedUrl());
        // the toolbar's exit button (id 4), then OK in its "not paid, leave?" dialog
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (5, 5) inside the view is sent, with no ACTION_UP, and the exit
        // dialog appears on it.
        payment.findViewById(4).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Its positive button confirms leaving unpaid.
        assertTrue(host.press(DialogInterface.BUTTON_POSITIVE));
        returnToGame();
        assertEquals("unpaid", status());
    }

    @Test
    public void paidOrderPostsPaymentSuccess() throws Exception {
        // Makes the payment page report a paid order; the dialog's positive button then closes it.
        Payment.showPaidForTest();
        assertTrue(host.press(DialogInterface.BUTTON_POSITIVE));
        returnToGame();
        assertEquals("paid", status());
    }
}
