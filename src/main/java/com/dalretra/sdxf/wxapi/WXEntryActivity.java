/*
 * Hands share content to WeChat: addShare stores the content in static fields and starts this
 * activity, and onCreate creates the WeChat API object and, one second later through the handler,
 * sendSeq builds a SendMessageToWX request from those fields and sends it. If WeChat is not
 * installed, the activity shows a localized toast and closes itself two seconds later. WeChat's
 * answer reaches onResp, which turns the error code into a small result number, broadcasts it, and
 * closes the activity through the handler. The static fields are the only link between addShare
 * and the activity, so they must be set before the activity starts.
 */
package com.dalretra.sdxf.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.net.URL;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String STR_WEIXIN_UNINSTALLED = "weixin_uninstalled";
	private static final String STR_PROCESS_MESSAGE = "processMms";
	private static final String FULL_SCREEN_KEY = "fullScreenMode";
	private static final int THUMB_SIZE = 150;
	private static final int MESSAGE_SEND = 0x1;
	private static final int MESSAGE_RESULT = 0x2;
	/**
	 * Set by addShare and read by onCreate and sendSeq; being static, these values outlive any
	 * single activity instance.
	 */
	private static boolean mShare;
	private static String mDescription;
	private static String mUrl;
	private static String mImagePath;
	private static String mTitle;
	private static Bitmap mBitmap;
	/**
	 * Set by addShare before the activity starts, then used to create and register the API object
	 * in init.
	 */
	public static String APP_ID;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
	 * this id and returns null for any other.
	 */
	private final int PROGRESS = 0x0;
	/**
	 * MESSAGE_SEND runs the send on the main thread after the delay set in onCreate, and
	 * MESSAGE_RESULT closes the activity, both after an uninstalled check and after a response.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SEND:
				sendSeq();
				// The title, path and bitmap are cleared after sending, so a later recreation of this
				// activity does not send the same share again.
				mTitle = null;
				mImagePath = null;
				mBitmap = null;
				break;
			case MESSAGE_RESULT:
				finish();
				break;
			default:
				break;
			}
		}
	};
	private IWXAPI mIWXapi;
	private String mCurLanguage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean full = false;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getBoolean gives false when the extra is absent, so the window is fullscreen only
			// when the caller asks for it.
			full = bundle.getBoolean(FULL_SCREEN_KEY);
		}
		if (full) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		init();
		// A send is scheduled only when the API object survived init, meaning WeChat is installed,
		// and there is a title, an image path or a bitmap.
		if (!(mIWXapi == null || (mTitle == null && mImagePath == null && mBitmap == null))) {
			// send after a short delay
			mHandler.sendEmptyMessageDelayed(MESSAGE_SEND, 1000);
			this.showDialog(PROGRESS);
		}
	}

	public void onDestry() {
		super.onDestroy();
		mTitle = null;
		mImagePath = null;
		mIWXapi = null;
		mHandler = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pd;
		switch (id) {
		case PROGRESS:
			dialog = pd = new ProgressDialog(this);
			pd.setMessage(getString(STR_PROCESS_MESSAGE));
			break;
		}
		return dialog;
	}

	/**
	 * The language suffix comes from a static LANGUAGE field of a Config class looked up by name;
	 * if the lookup, the field or the cast fails, it falls back to "_cn". The suffix is appended
	 * to resource names, e.g. "processMms" becomes "processMms_cn".
	 */
	private void init() {
		try {
			Class<?> clz = Class.forName("com.evnenex.commons.Config");
			mCurLanguage = (String) clz.getField("LANGUAGE").get(null);
		} catch (Exception e) {
			mCurLanguage = "_cn";
		}
		if (mIWXapi == null) {
			mIWXapi = WXAPIFactory.createWXAPI(WXEntryActivity.this, APP_ID, false);
		}
		// Setting the API object to null here is what keeps onCreate from scheduling a send; the
		// delayed MESSAGE_RESULT then closes the activity.
		if (!mIWXapi.isWXAppInstalled()) {
			mIWXapi = null;
			Toast.makeText(this, getStringID(STR_WEIXIN_UNINSTALLED), Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(MESSAGE_RESULT, 2000);
		} else {
			mIWXapi.registerApp(APP_ID);
			// Passing this activity as the handler lets the SDK deliver any request or response
			// carried by the launching intent to onReq or onResp.
			mIWXapi.handleIntent(getIntent(), this);
		}
	}

	/**
	 * Builds thumbnail bytes at a fixed 150x150, ignoring aspect ratio. A bitmap takes priority
	 * over a path; a path starting with "/sdcard" is read as a local file, and any other path is
	 * opened as a URL. The result is null when the file is missing, cannot be decoded or cannot be
	 * fetched.
	 */
	private byte[] createThumb(String path, Bitmap bmp) {
		Bitmap thumb = null;
		if (bmp != null) {
			thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			return Util.bmpToByteArray(thumb, true);
		} else if (path != null) {
			if (path.startsWith("/sdcard")) {
				File imageFile = new File(path);
				if (!imageFile.exists()) {
					Log.i("MCM_Logger", "the image " + path + " is not exist!");
					return null;
				}
				Bitmap imageBMP = BitmapFactory.decodeFile(path);
				if (imageBMP == null) {
					return null;
				}
				thumb = Bitmap.createScaledBitmap(imageBMP, THUMB_SIZE, THUMB_SIZE, true);
				// The full-size source is recycled once the scaled copy exists.
				imageBMP.recycle();
				return Util.bmpToByteArray(thumb, true);
			} else {
				try {
					URL url = new URL(path);
					// If the stream cannot be decoded, the null bitmap makes createScaledBitmap
					// throw, and the catch below leads to a null return.
					Bitmap imageBMP = BitmapFactory.decodeStream(url.openStream());
					thumb = Bitmap.createScaledBitmap(imageBMP, THUMB_SIZE, THUMB_SIZE, true);
					imageBMP.recycle();
					return Util.bmpToByteArray(thumb, true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("MCM_Logger", "fetch image " + path + " failed!");
				}
			}
		}
		return null;
	}

	/**
	 * The media type follows a fixed priority: a URL gives a webpage, then a bitmap gives an image
	 * from memory, then an image path gives an image by local path or by URL, and otherwise the
	 * text is the description, or the title when there is no description. For example, a URL plus
	 * a bitmap sends a webpage whose thumbnail is made from that bitmap.
	 */
	private void sendSeq() {
		final boolean share = mShare;
		final String title = mTitle;
		final String imagePath = mImagePath;
		final Bitmap bmp = mBitmap;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		WXMediaMessage msg = new WXMediaMessage();
		msg.description = mDescription;
		msg.title = title;
		msg.thumbData = createThumb(imagePath, bmp);// 缩略图
		if (mUrl != null) {
			msg.mediaObject = new WXWebpageObject(mUrl);
			req.transaction = buildTransaction("webpage");
		} else if (bmp != null) {
			WXImageObject imgObj = new WXImageObject(bmp);
			msg.mediaObject = imgObj;
			req.transaction = buildTransaction("img");
		} else if (imagePath != null) {
			if (imagePath.startsWith("/sdcard")) {
				File imageFile = new File(imagePath);
				if (!imageFile.exists()) {
					Log.i("MCM_Logger", "the image " + imagePath + " is not exist!");
					// A missing local file ends the method here without sending anything.
					return;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imagePath);
				msg.mediaObject = imgObj;
			} else {
				WXImageObject imgObj = new WXImageObject();
				imgObj.imageUrl = imagePath;
				msg.mediaObject = imgObj;
			}
			req.transaction = buildTransaction("img");
		} else if (mDescription != null || title != null) {
			WXTextObject textObj = new WXTextObject(mDescription == null ? title : mDescription);
			msg.mediaObject = textObj;
			req.transaction = buildTransaction("text");
		}
		req.message = msg;
		// The timeline scene is used only when share is true and the API level reported by WeChat
		// reaches this threshold; otherwise the message goes to a chat session.
		if (mIWXapi.getWXAppSupportAPI() >= 0x21020001) {
			req.scene = share ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		boolean result = mIWXapi.sendReq(req);
		// Only a successful sendReq dismisses the progress dialog and closes the activity.
		if (result) {
			this.dismissDialog(PROGRESS);
			finish();
		}
	}

	/**
	 * Gives the type followed by the current time in milliseconds, e.g. "img" plus 12345 becomes
	 * "img12345", so that each request gets its own transaction id.
	 */
	@SuppressWarnings("null")
	private String buildTransaction(final String type) {
		return (null == type) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Because && binds tighter than ||, this returns early when appId is null or when title,
	 * imagePath and bitmap are all null. A bitmap alone with an appId is enough to start the
	 * activity.
	 */
	public static void addShare(Context context, String appId, String title, String imagePath, Bitmap bitmap,
	    String description, String url, boolean share, boolean isFull) {
		if (appId == null || title == null && imagePath == null && bitmap == null) {
			return;
		}
		Intent intent = new Intent(context, WXEntryActivity.class);
		APP_ID = appId;
		mTitle = title;
		mImagePath = imagePath;
		mShare = share;
		mBitmap = bitmap;
		mDescription = description;
		mUrl = url;
		intent.putExtra(FULL_SCREEN_KEY, isFull);
		context.startActivity(intent);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * Result numbers: OK gives 0, user cancel 1, auth denied 2, send failed 3, and anything else
	 * 4. They are broadcast under "<package>.wxapi.Action.GET_RESPOND" with the extras "_resp_id"
	 * and "_resp_msg".
	 */
	@Override
	public void onResp(BaseResp resp) {
		int resultId;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			resultId = 0x2;
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			resultId = 0x3;
			break;
		case BaseResp.ErrCode.ERR_OK:
			resultId = 0x0;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			resultId = 0x1;
			break;
		default:
			resultId = 0x4;
			break;
		}
		Intent intent = new Intent(getPackageName() + ".wxapi.Action.GET_RESPOND");
		intent.putExtra("_resp_id", resultId);
		intent.putExtra("_resp_msg", resp.errStr);
		this.sendBroadcast(intent);
		mHandler.sendEmptyMessage(MESSAGE_RESULT);
	}

	/**
	 * getIdentifier returns 0 when no string with the suffixed name exists; getString below would
	 * then throw Resources.NotFoundException.
	 */
	private int getStringID(String strName) {
		Resources resources = getResources();
		return resources.getIdentifier(strName + mCurLanguage, "string", getPackageName());
	}

	private String getString(String strName) {
		Resources resources = getResources();
		return resources.getString(resources.getIdentifier(strName + mCurLanguage, "string", getPackageName()));
	}
}
