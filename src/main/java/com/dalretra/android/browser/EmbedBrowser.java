/*
 * Full-screen in-app browser activity built around a GameWebView. onCreate builds the views and
 * reads the start URL and APN from the intent extras. It then attaches BrowserViewClient and
 * BrowserChromeClient and starts a ConnectionThread; netReady keeps the options menu empty until
 * that thread ends. switchProxy sets or clears the WebView proxy through reflection, picking one
 * of two APIs by GameConfig.lastLevel. restoreConnection undoes the proxy and the network switch
 * when the user presses Back or picks the exit item. The view client writes currentUrl and
 * pageFinished back into this activity.
 */
package com.dalretra.android.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.dalretra.android.GameActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.Vector;

/**
 * 自带浏览器
 * 
 */
public class EmbedBrowser extends Activity implements View.OnClickListener{
	static Logger logger = Logger.forClass(EmbedBrowser.class);
	static String defaultText = "";
	private static Vector pendingItems = new Vector();
	private View browserLayout = null;
	GameWebView webView = null;
	private String pendingUrl = null;
	private String pendingTitle = null;
	private boolean resultReceived = false;
	private boolean resultOk = false;
	public String homeUrl = "http://wap.baidu.com";
	String currentUrl = null;
	/**
	 * Starts as "cmnet" but is replaced by the "load_apn" extra whenever the intent has extras; it
	 * is null if that key is absent.
	 */
	String apn = "cmnet";
	public boolean loadingFlag = false;
	public String defaultCharset = null;
	public int backgroundColor = 0x00FFFFFF;
	private ProgressBar progressBar = null;
	private EditText urlEditText = null;
	TextView titleView = null;
	private ImageView iconView = null;
	ProgressDialog progressDialog = null;
	/**
	 * False until ConnectionThread's finally block runs; onCreateOptionsMenu adds no items before
	 * then.
	 */
	boolean netReady = false;
	/**
	 * A constant false, so the forward and back items are always added once the network is ready.
	 */
	private final boolean disabled = false;
	/**
	 * Written by BrowserViewClient: false from page start, true again only after a finish with no
	 * error.
	 */
	public boolean pageFinished = true;
	// 初始化网络任务
	BrowserMessageHandler networkHandler = new BrowserMessageHandler(this);
	public URLConnection connection = null;
	public FileOutputStream outputStream = null;
	public InputStream inputStream = null;

	/**
	 * A true flag clears the proxy (empty host, port -1); false sets the fixed proxy host on port
	 * 80. When lastLevel is 2 or below, the static WebSettings.setProxy(Context, String, int) is
	 * called. Above 2, the static Network.setProxy(String, int) is called. Any reflection failure
	 * is printed and ignored.
	 */
	public static void switchProxy(boolean flag) {
		try {
			Class<?> object = Class.forName("android.webkit.WebSettings");
			if (object != null) {
				if (GameConfig.lastLevel <= 2) {
					Method instance = object.getMethod("setProxy",new Class[] { Context.class, String.class,int.class });
					Object[] params = new Object[3];
					if (flag) {
						params[0] = GameActivity.activityContext;
						params[1] = "";
						params[2] = -1;
					} else {
						params[0] = GameActivity.activityContext;
						params[1] = new String("10.0.0.172");
						params[2] = 80;
					}
					// A null target invokes the method statically; the Cursor it returns is closed
					// right away.
					Cursor c = (Cursor) instance.invoke(null, params);
					logger.debug("Embed Browser setProxy :10.0.0.172:80");
					if (c != null) {
						c.close();
					}
				} else if (GameConfig.lastLevel > 2) {
					Class<?> clazz = null;
					try {
						clazz = Class.forName("android.webkit.Network");
						if (clazz != null) {
							// getInstance is only looked up and never called; setProxy below is
							// invoked without an instance.
							Method getInstance = clazz.getMethod("getInstance",new Class[] { Context.class });
							logger.debug("Embed Browser -- > find Network function getInstance");
							if (getInstance != null) {
								Method setProxy = clazz.getMethod("setProxy",new Class[] {String.class, int.class });
								logger.debug("Embed Browser NetWork -->setProxy");
								if (setProxy != null) {
									Object[] proxyParams = new Object[2];
									if (flag) {
										proxyParams[0] = "";
										proxyParams[1] = -1;
									} else {
										proxyParams[0] =  "10.0.0.172";
										proxyParams[1] = 80;
									}

									setProxy.invoke(null, proxyParams);
								}
							}
						}
						// The 100 ms pause runs only when the Network class was found and its
						// methods resolved.
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
						logger.debug("set proxy failed -->" + e.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Clears the proxy only when the APN is "cmwap", and restores the game's network only when the
	 * browser's APN differs from GameConfig.networkType.
	 */
	private void restoreConnection() {
		logger.debug("recover client gprs");
		//关闭代理
		if ("cmwap".equals(apn)) {
			switchProxy(true);
		}
		// apn can be null if the intent had extras but no load_apn; then nothing was switched.
		if (apn != null && !apn.equals(GameConfig.networkType)) {
			((GameActivity) GameActivity.activityContext).showTip("recover client GPRS connection");
			GameMidlet.getMainCanvas().restoreNetwork();
		}
	}

	public final void loadUrl(String url) {
		webView.loadUrl(url);
	}
	
	public final void setCurrentUrl(String url) {
		currentUrl = url;
		logger.debug("current page url is:"+currentUrl);
	}

	/**
	 * Handles only request code 0. Activity.RESULT_OK (-1) sets resultOk and shows the progress
	 * dialog with the "processMms" text; RESULT_CANCELED (0) clears resultOk.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0) {
			// Setting this keeps onResume, which runs after this callback, from dismissing the
			// dialog just shown.
			resultReceived = true;
			if (resultCode == -1) {
				resultOk = true;
				progressDialog
				.setMessage(StringResources.getStringByKey("processMms"));
				progressDialog.show();
				logger.debug("processNotify show!");
			} if (resultCode == 0) {
				resultOk = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Clears the result state so that a fresh instance starts with no pending result.
		resultReceived = false;
		resultOk = false;
		pendingUrl = null;
		// The dialog is created before the layout, so onActivityResult, onPause and onResume can
		// use it.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(StringResources.getStringByKey("listEmptyInfo"));
		dialog.setCancelable(true);
		progressDialog = dialog;
		setContentView(GameActivity.getResourceIdentifier("webview" ,"layout"));
		browserLayout =findViewById(GameActivity.getResourceIdentifier("browser_layout", "id"));
		webView = (GameWebView) findViewById(GameActivity.getResourceIdentifier("browser_content_view", "id"));
		progressBar = (ProgressBar) findViewById(GameActivity.getResourceIdentifier("browser_progress_bar", "id"));
		titleView = (TextView) findViewById(GameActivity.getResourceIdentifier("browser_title", "id"));
		iconView = (ImageView) findViewById(GameActivity.getResourceIdentifier("icon", "id"));
		// Hands the chrome views to the web view before any client is attached; each setter
		// accepts null and the updates then do nothing.
		webView.setProgressBar(progressBar);
		webView.setTitleView(titleView);
		webView.setIconView(iconView);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDefaultFontSize(MainCanvas.fontSizeMedium);
		webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		webView.getSettings().setMinimumFontSize(16);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {

				currentUrl = b.getString("load_url");
				apn = b.getString("load_apn");
				if (apn != null) {
					// Lowercased so the comparisons with "cmwap" and "cmnet" in ConnectionThread
					// and restoreConnection ignore case.
					apn = apn.toLowerCase();
				}
			}
		}

		// Placeholder text until the first onReceivedTitle replaces it through the chrome client.
		titleView.setText("正在连接网络...");
		titleView.setTextSize(MainCanvas.fontSizeMedium);
		// Passing this activity as host lets the view client update currentUrl and pageFinished.
		webView.setWebViewClient(new BrowserViewClient(webView, this));
		webView.setWebChromeClient(new BrowserChromeClient(webView));
		
		//通过反射开启内置缩放按钮
		try {
			// The zoom control setter is looked up by reflection and invoked on this web view's
			// settings; any failure is ignored and only the built-in zoom buttons are absent.
			Class<?> wvc = Class.forName("android.webkit.WebSettings");
			if (wvc != null) {
				Method m1 = wvc.getMethod("setBuiltInZoomControls",new Class[] { boolean.class });
				if (m1 != null) {
					Object[] toggle = { true };
					m1.invoke(webView.getSettings(), toggle);
				}
			}
		} catch (Exception e) {
		}

		// Cleared just before the thread starts, so the menu stays empty until the thread's
		// finally block sets it again.
		netReady = false;
		new ConnectionThread(this).start(); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (netReady) {
			if (!disabled) {
				// Group 0 holds back (id 0), forward (id 1) and exit (id 2); the submenu items use
				// group 1. onOptionsItemSelected dispatches on these group and item ids.
				menu.add(0, 1, 0, "前进").setIcon(GameActivity.getResourceIdentifier("webview_go_forward" ,"drawable"));
				menu.add(0, 0, 0, "后退").setIcon(GameActivity.getResourceIdentifier("webview_go_back" ,"drawable"));
			}
			SubMenu sessionMenu = menu.addSubMenu(0, 3, 0, "短彩信发送").setIcon(GameActivity.getResourceIdentifier("webview_send_mms" ,"drawable"));
	
			sessionMenu.add(1, 0, 0, "短信发送网页地址");
			sessionMenu.add(1, 1, 0, "彩信发送网面内容");
			sessionMenu.add(1, 2, 0, "彩信发送网面背景");
			menu.add(0, 2, 0, "返回").setIcon(GameActivity.getResourceIdentifier("webview_exit" ,"drawable"));
		}
		return true;
	}
	
	/**
	 * Destroys the web view and drops the view references; the null check turns a second call into
	 * a no-op.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
			urlEditText = null;
			titleView = null;
			iconView = null;
			browserLayout = null;
			progressBar = null;
		}
	}
	/**
	 * Back restores the connection first, then the default handling runs.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			restoreConnection();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item in group 1, the send submenu, only resets the result flags and is consumed.
		switch (item.getGroupId()) {
			case 1:
				resultOk = false;
				resultReceived = false;
				item.getItemId();
				return true;
			case 0:
				int item_id = item.getItemId();
				switch (item_id) {
	
					case 0:
						if (webView.canGoBack()) {
							webView.goBack();
						}
						webView.requestFocus();
						break;
					case 1:
						if (webView.canGoForward()) {
							webView.goForward();
						}
						webView.requestFocus();
						break;
					case 2:
						// The connection is restored before finish, the same as the Back key does.
						restoreConnection();
						EmbedBrowser.this.finish();
						return true;
				}
				break;
			default:
				break;
		}
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();
		((GameActivity)GameActivity.activityContext).closeBackgroundLight();
		// A dialog that is still showing is dismissed whenever the activity is paused.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			logger.debug("processNotify hide!");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		((GameActivity)GameActivity.activityContext).openBackgroundLight();
		if (progressDialog != null && progressDialog.isShowing()) {
			// The dialog stays up only when an activity result arrived just before this resume;
			// otherwise it is dismissed.
			if (!resultReceived) {
				progressDialog.dismiss();
				logger.debug("processNotify hide!");
			}
		}
	}
	
}
