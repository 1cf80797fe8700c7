/*
 * Starts a share by invoking a reflectively resolved static addShare method, then registers a
 * receiver for its response broadcast. share caches the method and the receiver in static fields.
 * release, called here on failure and by the receiver after a response, unregisters the receiver
 * and clears both fields, so the next share resolves and registers them again.
 */
package com.evnenex.wechat;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import app.device.BitmapImage;

import com.evnenex.core.GameConfig;
import com.evnenex.SceneManager;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;

public final class WxShareHelper {

	private static Method addShareMethod;
	private static ShareResponseReceiver responseReceiver;

	public static final void release() {
		if (responseReceiver != null) {
			GameActivity.activityContext.unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
		addShareMethod = null;
	}

	public static boolean share(String text, String imageRef, String detail, String extra,
			boolean flag) {
		try {
			// Without a charge id nothing is attempted and false is returned; cached state is left
			// untouched.
			if (GameConfig.chargeId == null) {
				return false;
			}

			Context context_t = GameActivity.activityContext;
			// WXEntryActivity lives in the application's own package, so it is resolved reflectively.
			if (addShareMethod == null) {
				Class<?> cla = Class.forName(context_t.getPackageName()
						+ ".wxapi.WXEntryActivity");
				addShareMethod = cla.getDeclaredMethod("addShare", new Class[] {
						Context.class, String.class, String.class, String.class,
						Bitmap.class, String.class, String.class,
						boolean.class, boolean.class });
			}

			// A non-URL image reference names an on-screen image component.
			BitmapImage bi = null;
			// A null or http URL reference passes no bitmap; otherwise one is passed only when an
			// ImageBrowser is found under that name, copied from its current image.
			if (imageRef != null && imageRef.startsWith("http://") == false) {
				UiComponent c = SceneManager.findComponent(imageRef);
				if (c != null
						&& (c instanceof com.evnenex.mtk.control.ImageBrowser)) {
					bi = BitmapImage
							.copy(((com.evnenex.mtk.control.ImageBrowser) c)
									.getCurrentImage());
				}
			}

			// The null target means addShare must be static; the nine arguments follow the
			// parameter types looked up above.
			addShareMethod.invoke(null, new Object[] {
					GameActivity.activityContext, GameConfig.chargeId, text, imageRef,
					bi == null ? null : bi.getBitmap(), detail, extra, flag,
					GameConfig.allowRetry });

			// Registered once and kept until release, so repeated shares reuse one receiver.
			if (responseReceiver == null) {
				responseReceiver = new ShareResponseReceiver();

				IntentFilter filter = new IntentFilter(
						context_t.getPackageName() + ".wxapi.Action.GET_RESPOND");
				// From API level 33 the receiver is registered as not exported, so only broadcasts
				// from within the app reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context_t.registerReceiver(responseReceiver, filter,
							Context.RECEIVER_NOT_EXPORTED);
				} else {
					context_t.registerReceiver(responseReceiver, filter);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing class or method, clears cached state so the next call
			// starts over.
			release();
		}
		return false;
	}

}
