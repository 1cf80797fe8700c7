/*
 * Receives the broadcast that reports a share result, posts a success or failure event, logs the
 * outcome, then has the share helper unregister this receiver and drop its cached method.
 */
package com.evnenex.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnenex.core.StringResources;
import com.evnenex.mtk.EventManager;
import com.dalretra.android.GameActivity;

final class ShareResponseReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(GameActivity.activityContext.getPackageName()
				+ ".wxapi.Action.GET_RESPOND")) {
			String resultKey = "send_ok";
			int respId = intent.getIntExtra("_resp_id", 0);
			String errMsg = intent.getStringExtra("_resp_msg");
			// Only a response id of 0 counts as success; a missing extra also reads as 0, since 0
			// is the default.
			switch (respId) {
			case 0:
				EventManager.postEvent("onWXShareSucess");
				break;

			default:
				resultKey = "send_back";
				EventManager.postEvent("onWXShareFailed");
				break;
			}

			Log.i("MCM_Logger", (new StringBuilder("WXLoginHelper getResponse: "))
					.append(StringResources.getStringByKey(resultKey)).append(",")
					.append("errMsg: ").append(errMsg).toString());
			// Unregisters this receiver, so a later share call registers a new one.
			WxShareHelper.release();
		}
	}
}
