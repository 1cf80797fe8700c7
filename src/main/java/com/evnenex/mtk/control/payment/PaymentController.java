/*
 * Starts an external payment activity for one supported payment type and reports the result as an
 * event from the controller instance. The constructor stores itself in a static field, so the most
 * recently created controller is the one that reports results.
 */
package com.evnenex.mtk.control.payment;

import android.app.Activity;
import android.content.Intent;

import com.chinapnr.payment2.Payment;
import com.chinapnr.payment2.PluginSetting;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

public final class PaymentController extends UiComponent {

	/**
	 * Holds the most recently constructed controller and stays null until one is created.
	 */
	public static PaymentController instance = null;
	
	public PaymentController(String callback) {
		super(callback);
		instance = this;
	}

	public static void startPayment(String uid, String orderId, String type) {
		// A type other than this constant starts nothing and reports nothing.
		if (RESULT_TYPE_CHINAPNR.equals(type)) {
			PluginSetting setting = new PluginSetting(uid, orderId);
			Intent intent = new Intent();
            intent.setClass(GameActivity.activityContext, Payment.class);
            intent.putExtra("chinapnr", setting);
            ((Activity) GameActivity.activityContext).startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * Maps the result flag to one of two event names for the callback given at construction.
	 */
	public final void onPaymentResult(boolean result) {
		if (result) {
			postEvent("onPaymentSuccess");
		} else {
			postEvent("onPaymentError");
		}
	}
	
	private static final String RESULT_TYPE_CHINAPNR = "chinapnr";
}
