/*
 * Embedded web-browser screen for the game, started as a plugin through openBrowser, with its
 * views looked up on the host GameActivity. onCreate reads the URL, APN request and menu options
 * from the intent. It wires a GameWebView to a progress bar, a title and either an on-screen touch
 * menu or an options menu. It then settles apnType against GameConfig.networkType and, for WAP
 * types, installs a system HTTP proxy that onDestroy restores. Package-level helpers turn the
 * current page into plain text (cache first, then the network, following WAP forwards), save one
 * image from the URL history, or capture the page as a bitmap, leaving the results in pageText,
 * imagePath and capturePath. A static flag allows one browser at a time, and the cache database
 * handle is static and shared.
 */
package com.evnenex.mtk.control.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.BitmapImage;
import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.plugin.PluginActivity;
import com.dalretra.android.GameActivity;
import com.dalretra.android.browser.BrowserChromeClient;
import com.dalretra.android.browser.BrowserViewClient;
import com.dalretra.android.browser.GameWebView;
import com.dalretra.android.event.Event;
import com.dalretra.android.event.EventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;

public class BrowserActivity extends PluginActivity implements EventListener {

	static Logger LOG = Logger.forClass(BrowserActivity.class);

	/**
	 * 开启网页
	 */
	public static boolean openBrowser(String url, String apn, boolean menuMode,
			boolean onExitCloseApp) {
		// A null url, or a browser that is already open, returns false and starts nothing. The
		// flag is set before the plugin starts and is cleared only in onDestroy. The bundle keys
		// here are the ones onCreate reads back.
		if (url != null && sBrowserOpen == false) {
			sBrowserOpen = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("open_url", url);
			bundle.putString("open_apn", apn);
			bundle.putBoolean("open_with_menu", menuMode);
			bundle.putBoolean("exitapp_when_exit", onExitCloseApp);
			intent.putExtras(bundle);
			// The constructor is private, so instances come only from this factory.
			implementsPlugin(new BrowserActivity(), intent);
			return true;
		}
		return false;
	}

	private static boolean sBrowserOpen = false;

	/**
	 * Opened lazily by loadCachedPage and kept across browser instances together with cacheDir.
	 */
	private static SQLiteDatabase cacheDatabase = null;

	private static File cacheDir = null;

	private View layout = null;

	GameWebView webView = null;

	TextView titleView = null;

	private ImageView imageView = null;

	private ProgressBar progressBar = null;

	ProgressDialog loadingDialog = null;

	private ImageView menuBackView = null;

	private ImageView menuForwardView = null;

	private ImageView menuRefreshView = null;

	private ImageView menuExitView = null;

	Drawable backIcon = null, forwardIcon = null, refreshIcon = null,
			exitIcon = null, backActiveIcon = null, forwardActiveIcon = null,
			refreshActiveIcon = null, exitActiveIcon = null;

	private final boolean enabled = false;

	/**
	 * When true, openUrl does nothing, and the options menus gain the message submenu if
	 * smsEnabled is also true.
	 */
	public boolean mmsSupported;

	/**
	 * Copied from GameConfig when the instance is built, so later config changes do not reach an
	 * open browser.
	 */
	private boolean smsEnabled = GameConfig.smsEnabled;

	String defaultUrl = "http://www.baidu.com", pageUrl = null;

	public boolean proxyEnabled = false;

	/**
	 * False until markPageLoaded runs; both menu builders show navigation, refresh and message
	 * items only when it is true.
	 */
	boolean canGoBack = false;

	/**
	 * loadPageText resets pageText to empty and parseHtmlToText appends to it; imagePath and
	 * capturePath receive the results of downloadImage and capturePage.
	 */
	String capturePath = null, imagePath = null, pageText = "";

	public String sourceTag = null;

	/**
	 * apn类型
	 */
	String apnType = "none";

	private EditText urlInput = null;

	MmsResultHandler bridge = new MmsResultHandler(this);

	private BrowserActivity() {
	}

	/**
	 * The stored URL is what loadPageText fetches, and it must contain "//" for that method to do
	 * anything.
	 */
	public final void setPageUrl(String url) {
		pageUrl = url;
		LOG.debug("current page url is:" + pageUrl);
	}

	@Override
	public final void onEvent(Event event) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Missing string keys give null; a null apnType is replaced by the network type
				// further down.
				pageUrl = bundle.getString("open_url");
				apnType = bundle.getString("open_apn");
				menuMode = bundle.getBoolean("open_with_menu", false);
				exitAppOnExit = bundle.getBoolean("exitapp_when_exit", false);
				// Wi-Fi overrides whatever APN the caller asked for, and the same rule is applied
				// again after the view setup.
				if (GameConfig.networkType.equals("wifi")) {
					apnType = "wifi";
				}
			}
		}
		setContentView(getLayoutId("webview"));

		// Views are looked up by resource name on the host GameActivity, not on this plugin
		// object. onDestroy nulls layout, so this wiring runs for each new instance.
		if (layout == null) {
			GameActivity activity = (GameActivity) GameActivity.activityContext;
			layout = (View) activity
					.findViewById(GameActivity
							.getResourceIdentifier("browser_layout", "id"));
			webView = (GameWebView) activity.findViewById(GameActivity
					.getResourceIdentifier("browser_content_view", "id"));
			progressBar = (ProgressBar) activity.findViewById(GameActivity
					.getResourceIdentifier("browser_progress_bar", "id"));
			titleView = (TextView) activity.findViewById(GameActivity
					.getResourceIdentifier("browser_title", "id"));

			// The title image is optional. Without it the title gets a black background and zero
			// padding, and the progress bar keeps its layout size.
			Drawable d0 = BitmapImage.loadDrawable("embed_browser_title_backimage");
			if (d0 != null) {
				titleView.setBackgroundDrawable(d0);
			} else {
				titleView.setPadding(0, 0, 0, 0);
				titleView.setBackgroundColor(Color.BLACK);
			}
			titleView.setTextColor(Color.WHITE);
			titleView.setText(StringResources.getStringByKey("connecting"));

			// The progress bar becomes a square 4 pixels smaller than the title image's intrinsic
			// height, keeping its old gravity; a 40-pixel image gives 36 by 36. This needs a
			// FrameLayout parent, the title image and GameConfig.lastLevel at most 3.
			if (progressBar != null && progressBar.getParent() instanceof FrameLayout &&
					d0!=null && GameConfig.lastLevel <= 3) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar
						.getLayoutParams();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int) (d0.getIntrinsicHeight() - 4),
						(int) (d0.getIntrinsicHeight() - 4));
				params.gravity = layoutParams.gravity;
				progressBar.setLayoutParams(params);
			}

			View menuLayout = activity
					.findViewById(GameActivity.getResourceIdentifier(
							"browser_menu_layout", "id"));
			if (menuLayout != null) {
				// Touch-menu mode needs all eight icons, a normal and an active one for each of
				// back, forward, refresh and exit. If any is missing, or loading throws, menuMode
				// drops to false so that the options menu is used instead.
				if (menuMode) {
					menuBackView = (ImageView) activity
							.findViewById(GameActivity.getResourceIdentifier(
									"browser_menu_back", "id"));
					menuForwardView = (ImageView) activity
							.findViewById(GameActivity.getResourceIdentifier(
									"browser_menu_forward", "id"));
					menuRefreshView = (ImageView) activity
							.findViewById(GameActivity.getResourceIdentifier(
									"browser_menu_refresh", "id"));
					menuExitView = (ImageView) activity
							.findViewById(GameActivity.getResourceIdentifier(
									"browser_menu_exit", "id"));
					try {
						backIcon = BitmapImage.loadDrawable("wap_go_back");
						forwardIcon = BitmapImage.loadDrawable("wap_go_forward");
						refreshIcon = BitmapImage.loadDrawable("wap_refresh");
						exitIcon = BitmapImage.loadDrawable("wap_exit");
						backActiveIcon = BitmapImage.loadDrawable("wap_go_back_active");
						forwardActiveIcon = BitmapImage
								.loadDrawable("wap_go_forward_active");
						refreshActiveIcon = BitmapImage.loadDrawable("wap_refresh_active");
						exitActiveIcon = BitmapImage.loadDrawable("wap_exit_active");

						if (backIcon != null && forwardIcon != null
								&& //
								refreshIcon != null
								&& exitIcon != null
								&& //
								backActiveIcon != null
								&& forwardActiveIcon != null
								&& refreshActiveIcon != null
								&& exitActiveIcon != null) {
							menuLayout.setVisibility(View.VISIBLE);
							menuBackView.setBackgroundDrawable(backIcon);
							menuForwardView.setBackgroundDrawable(forwardIcon);
							menuRefreshView.setBackgroundDrawable(refreshIcon);
							menuExitView.setBackgroundDrawable(exitIcon);

							menuBackView
									.setOnTouchListener(new BackTouchListener(
											this));
							menuForwardView
									.setOnTouchListener(new ForwardTouchListener(
											this));
							menuRefreshView
									.setOnTouchListener(new ReloadTouchListener(
											this));
							menuExitView
									.setOnTouchListener(new CloseTouchListener(
											this));
						} else {
							// Clearing every icon and view keeps the fields consistent with
							// menuMode being false.
							backIcon = null;
							forwardIcon = null;
							refreshIcon = null;
							exitIcon = null;
							backActiveIcon = null;
							forwardActiveIcon = null;
							refreshActiveIcon = null;
							exitActiveIcon = null;

							menuBackView = null;
							menuForwardView = null;
							menuRefreshView = null;
							menuExitView = null;
							menuMode = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						menuMode = false;
					}
				} else {
					// Without menu mode, the touch-menu block is removed from the view tree rather
					// than hidden.
					ViewGroup parent = (ViewGroup) menuLayout.getParent();
					parent.removeView(menuLayout);
				}
			}
			
			LOG.debug("browser default info: "
					+ "setDefaultFontSize->"
					+ webView.getSettings().getDefaultFontSize()
					+ " TextSize->" 
					+ webView.getSettings().getTextSize()
					+ " MinimumFontSize->" 
					+ webView.getSettings().getMinimumFontSize()
					+ " MinimumLogicalFontSize->" 
					+ webView.getSettings().getMinimumLogicalFontSize()
					+ " DefaultFixedFontSize->" 
					+ webView.getSettings().getDefaultFixedFontSize());

			// The web view reports progress and page title into the views found above.
			webView.setProgressBar(progressBar);
			webView.setTitleView(titleView);
			webView.setIconView(imageView);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 用缓存页面
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			try {
				// The method is looked up by reflection. A platform without it throws here; the
				// exception is caught and ignored, and zoom stays on without built-in controls.
				Method setBuildInZoomMethod = Class.forName("android.webkit.WebSettings").getMethod("setBuiltInZoomControls",boolean.class);
				if (null != setBuildInZoomMethod){
					try{
						setBuildInZoomMethod.invoke(webView.getSettings(), true);
					}catch(Exception e){
						
					}
				}
			} catch(Exception e) {
				
			}
			webView.setWebViewClient(new BrowserViewClient(webView, this));
			webView.setWebChromeClient(new BrowserChromeClient(webView));

			// One spinner dialog is shared by startMmsSend and closed in onResume, onStop and
			// onDestroy; it is built on the host activity's context.
			loadingDialog = new ProgressDialog(GameActivity.activityContext);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(StringResources
					.getStringByKey("processMms"));
			loadingDialog.setCancelable(true);
		}
		// Reset on every create, so the menus stay limited to exit until a page reports loaded.
		canGoBack = false;

		// APN normalisation starts here. A null, empty or "none" request, or a device with no
		// network, takes GameConfig.networkType directly.
		if (apnType == null || apnType.equals("") || apnType.equals("none")
				|| GameConfig.networkType.equals("none")) {
			apnType = GameConfig.networkType;
		}
		// Wi-Fi on the device wins, and a requested "wifi" on a network other than Wi-Fi falls
		// back to the actual type.
		if (GameConfig.networkType.equals("wifi")) {
			apnType = "wifi";
		} else if (apnType.toLowerCase().equals("wifi")) {
			apnType = GameConfig.networkType;
		}
		// If request and network are in the same family (both contain "net", or both contain
		// "wap") but differ, the network type replaces the request; a request "anet" on network
		// "bnet" becomes "bnet". && binds tighter than ||, so each family test is one group.
		if (apnType.indexOf("net") != -1
				&& GameConfig.networkType.indexOf("net") != -1
				&& !apnType.equals(GameConfig.networkType) || //
				apnType.indexOf("wap") != -1
				&& GameConfig.networkType.indexOf("wap") != -1
				&& !apnType.equals(GameConfig.networkType)) {
			apnType = GameConfig.networkType;
		}
		// Across families, the parts before "net" or "wap" are compared. A request "anet" on
		// network "bwap" has heads "a" and "b", so it becomes "bnet". A request "bnet" on "bwap"
		// has equal heads and is kept.
		if (apnType.indexOf("net") != -1
				&& GameConfig.networkType.indexOf("wap") != -1) {
			String apnHead = apnType.substring(0, apnType.indexOf("net"));
			String netHead = GameConfig.networkType.substring(0,
					GameConfig.networkType.indexOf("wap"));
			if (!apnHead.equals(netHead)) {
				apnType = netHead + "net";
			}
		} else if (apnType.indexOf("wap") != -1
				&& GameConfig.networkType.indexOf("net") != -1) {
			String apnHead = apnType.substring(0, apnType.indexOf("wap"));
			String netHead = GameConfig.networkType.substring(0,
					GameConfig.networkType.indexOf("net"));
			if (!apnHead.equals(netHead)) {
				apnType = netHead + "wap";
			}
		}

		// A proxied retry at count 2, or charging mode, forces the actual network type and
		// overrides every rule above.
		if (GameConfig.httpByProxy && GameConfig.retryCount == 2) {
			apnType = GameConfig.networkType;
		}
		if (GameConfig.isCharging) {
			apnType = GameConfig.networkType;
		}

		// WAP types install the system proxy before any loading starts. onDestroy undoes it using
		// the same test, so apnType must keep this value until then.
		if (apnType.toLowerCase().indexOf("wap") != -1) {
			switchProxy(false);
		}
		// Started only after apnType and the proxy are settled.
		new ConnectTypeThread(this).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In touch-menu mode no options-menu items are added.
		if(!menuMode){
			// Group 0 ids are 0 back, 1 forward, 2 exit, 3 message submenu and 4 refresh. The
			// submenu uses group 1 with ids 4 to 6.
			if (canGoBack) {
				menu.add(0, 1, 0, StringResources.getStringByKey("forward"))
						.setIcon(GameActivity.getResourceIdentifier(
								"webview_go_forward", "drawable"));
				menu.add(0, 0, 0, StringResources.getStringByKey("backward"))
						.setIcon(GameActivity.getResourceIdentifier(
								"webview_go_back", "drawable"));
				menu.add(0, 4, 0, StringResources.getStringByKey("refresh"))
						.setIcon(GameActivity.getResourceIdentifier(
								"webview_refresh", "drawable"));
				if (mmsSupported && smsEnabled) {
					SubMenu subMenu = menu.addSubMenu(0, 3, 0,
							StringResources.getStringByKey("sms_message"))
							.setIcon(GameActivity.getResourceIdentifier(
									"webview_send_mms", "drawable"));
					subMenu.add(1, 4, 0, StringResources
							.getStringByKey("send_wap_url"));
					subMenu.add(1, 5, 0, StringResources
							.getStringByKey("send_wap_content"));
					subMenu
							.add(1, 6, 0, StringResources
									.getStringByKey("send_wap_background"));
				}
			}
			// Exit is added last so that it sits at the end of the menu.
			menu.add(0, 2, 0, StringResources.getStringByKey("back")).setIcon(
					GameActivity
							.getResourceIdentifier("webview_exit", "drawable"));
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the proxy installed in onCreate.
		if (apnType.toLowerCase().indexOf("wap") != -1) {
			switchProxy(true);
		}
		// When the browser ran on an APN other than the game's network type, a tip is shown and
		// the main canvas is asked to repaint.
		if (!apnType.equals(GameConfig.networkType)) {
			((GameActivity) GameActivity.activityContext)
					.showTip("recover client GPRS connection");
			GameMidlet.getMainCanvas().requestRepaint();
		}

		layout = null;
		// Clearing the static flag lets openBrowser start a new browser.
		sBrowserOpen = false;

		urlInput = null;
		pageText = null;
		bridge = null;
		connection = null;

		progressBar = null;
		titleView = null;
		layout = null;

		backIcon = null;
		forwardIcon = null;
		refreshIcon = null;
		exitIcon = null;
		backActiveIcon = null;
		forwardActiveIcon = null;
		refreshActiveIcon = null;
		exitActiveIcon = null;

		menuBackView = null;
		menuForwardView = null;
		menuRefreshView = null;
		menuExitView = null;

		// Covers an MMS send whose spinner is still showing when the screen is destroyed.
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog = null;
		}

		if (webView != null) {
			// Loading stops before destroy. Nulling the field makes onKeyDown see no web view
			// afterwards.
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
	}

	private boolean exitAppOnExit = false;

	private boolean menuMode = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// The back key walks the web view's history. With no history, or no view, false is
		// returned and the key is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null
				&& webView.canGoBack()) {
			webView.goBack();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key releases are never consumed.
		boolean result = false;
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem varItem) {
		// Dispatch is on group first and then on id, because id 4 means refresh in group 0 and
		// send URL in group 1.
		switch (varItem.getGroupId()) {
		case 0: {
			switch (varItem.getItemId()) {
			case 0: {
				if (webView.canGoBack()) {
					webView.goBack();
				}
				// Focus returns to the web view after the button, whether or not a step was
				// possible.
				webView.requestFocus();
				break;
			}
			case 1: {
				if (webView.canGoForward()) {
					webView.goForward();
				}
				webView.requestFocus();
				break;
			}
			case 2: {
				// In exit-app mode the whole application exits instead of finishing only this
				// browser.
				if (exitAppOnExit) {
					GameActivity.hideLoading();
				} else {
					finish();
				}
				break;
			}
			case 4: {
				if (webView != null) {
					webView.reload();
				}
				break;
			}
			}
			break;
		}
		case 1: {
			switch (varItem.getItemId()) {
			// The send_wap_url item sends type 3, send_wap_content sends type 0 and
			// send_wap_background sends type 1.
			case 4: {
				startMmsSend(3);
				break;
			}
			case 5: {
				startMmsSend(0);
				break;
			}
			case 6: {
				startMmsSend(1);
				break;
			}
			}
			break;
		}
		}

		// Every selection is reported as handled, including unknown ids.
		return true;
	}

	/**
	 * Shows the shared spinner, then runs the send on a new MmsSendThread. The dialog stays up
	 * until onResume, onStop or onDestroy closes it. Exceptions from showing the dialog or
	 * starting the thread are only printed.
	 */
	private void startMmsSend(int sendType) {
		try {
			loadingDialog.setMessage(StringResources
					.getStringByKey("processMms"));
			loadingDialog.show();
			new MmsSendThread(this, sendType).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu before each display. When item 0 is absent, or its title is not
		// "backward", and a page has loaded, the full menu is rebuilt and the method returns
		// early.
		if(!menuMode){
			MenuItem item = menu.findItem(0);
			CharSequence title = null;
			if (item != null) {
				title = item.getTitle();
			}
			// Before any page loads, the menu built in onCreateOptionsMenu holds only exit. Item 0
			// is null and canGoBack is false, so nothing is rebuilt; the steps below then remove 3
			// and 2 and add 2 back, leaving exit only.
			if (item == null
					|| (title != null && !title.toString().equals(
							StringResources.getStringByKey("backward")))) {
				if (canGoBack) {
					menu.clear();
					menu.add(0, 1, 0, StringResources.getStringByKey("forward"))
							.setIcon(GameActivity.getResourceIdentifier(
									"webview_go_forward", "drawable"));
					menu.add(0, 0, 0, StringResources.getStringByKey("backward"))
							.setIcon(GameActivity.getResourceIdentifier(
									"webview_go_back", "drawable"));
					menu.add(0, 4, 0, StringResources.getStringByKey("refresh"))
							.setIcon(GameActivity.getResourceIdentifier(
									"webview_refresh", "drawable"));
					if (mmsSupported && smsEnabled) {
						SubMenu subMenu = menu
								.addSubMenu(
										0,
										3,
										0,
										StringResources
												.getStringByKey("sms_message"))
								.setIcon(
										GameActivity
												.getResourceIdentifier(
														"webview_send_mms",
														"drawable"));
						subMenu.add(1, 4, 0, StringResources
								.getStringByKey("send_wap_url"));
						subMenu.add(1, 5, 0, StringResources
								.getStringByKey("send_wap_content"));
						subMenu.add(1, 6, 0, StringResources
								.getStringByKey("send_wap_background"));
					}
					menu.add(0, 2, 0, StringResources.getStringByKey("back"))
							.setIcon(
									GameActivity.getResourceIdentifier(
											"webview_exit", "drawable"));
					return true;
				} else if (item != null) {
					menu.clear();
					menu.add(0, 2, 0, StringResources.getStringByKey("back"))
							.setIcon(
									GameActivity.getResourceIdentifier(
											"webview_exit", "drawable"));
				}
			}

			// Adds the message submenu when it is missing. Exit is removed first and re-added
			// below, so it stays last.
			if (canGoBack && mmsSupported && smsEnabled) {
				if (menu.findItem(3) == null) {
					menu.removeItem(2);
					SubMenu subMenu = menu.addSubMenu(0, 3, 0, StringResources
							.getStringByKey("sms_message")).setIcon(
							GameActivity.getResourceIdentifier(
									"webview_send_mms", "drawable"));
					subMenu.add(1, 4, 0, StringResources
							.getStringByKey("send_wap_url"));
					subMenu.add(1, 5, 0, StringResources
							.getStringByKey("send_wap_content"));
					subMenu.add(1, 6, 0, StringResources
							.getStringByKey("send_wap_background"));
				}
			} else {
				// Without the submenu conditions, both submenu and exit are removed; exit is
				// restored below, so exactly one exit item remains.
				menu.removeItem(3);
				menu.removeItem(2);
			}

			if (menu.findItem(2) == null) {
				menu.add(0, 2, 0, StringResources.getStringByKey("back"))
						.setIcon(
								GameActivity.getResourceIdentifier(
										"webview_exit", "drawable"));
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to this screen closes a spinner left showing by startMmsSend.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			LOG.debug("processNotify hide!");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen stops page loading; onResume does not restart it.
		if (webView != null) {
			webView.stopLoading();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			LOG.debug("processNotify hide!");
		}
	}

	/**
	 * Strips tags from HTML by repeatedly cutting the buffer at the next '<', appending the
	 * trimmed text before it to the result, and removing the tag. Tracing "<p>Hi</p>there<br>"
	 * gives "Hi\nthere". Script and style bodies are skipped whole. If their closing tag is not
	 * found, the rest of the input is dropped.
	 */
	final void parseHtmlToText(String html) {
		StringBuffer myBuffer = new StringBuffer(html);
		int index = myBuffer.indexOf("<");
		StringBuffer myResult = new StringBuffer();
		String tagValue = "";
		boolean tagEnd = false;
		while (index != -1) {
			// Text before the tag is trimmed and also stripped of leading and trailing CR or LF,
			// so the "\r\n" inserted for break tags vanishes here.
			String name = myBuffer.substring(0, index).trim();
			while (name.length() > 0
					&& (name.charAt(0) == '\r' || name.charAt(0) == '\n')) {
				name = name.substring(1, name.length()).trim();
			}
			while (name.length() > 0
					&& (name.charAt(name.length() - 1) == '\r' || name
							.charAt(name.length() - 1) == '\n')) {
				name = name.substring(0, name.length() - 1).trim();
			}
			// Line breaks come from the previous tag: a br, or a closing title, p, div or tr, puts
			// "\n" before the next text run.
			if (tagValue.equals("br") || //
					(tagValue.equals("title") && tagEnd) || //
					(tagValue.equals("p") && tagEnd) || //
					(tagValue.equals("div") && tagEnd) || //
					(tagValue.equals("tr") && tagEnd)) {
				myResult.append("\n");
			}
			myResult.append(name);
			myBuffer.replace(0, index, "");
			// The tag's inner text runs from just after '<' up to the first '>' and is
			// lower-cased.
			int e = myBuffer.indexOf(">");
			name = myBuffer.substring(1, e).trim().toLowerCase();
			if (name.startsWith("<!--")) {
				int closeIndex = myBuffer.indexOf("-->");
				myBuffer.replace(0, closeIndex + 3, "");
				index = myBuffer.indexOf("<");
				name = "";
				tagValue = "";
				tagEnd = false;
				continue;
			} else {
				// Only the name counts. Attributes after a space are cut, a leading '/' marks a
				// closing tag, and a trailing '/' as in "br/" is dropped.
				if (name.indexOf(" ") != -1) {
					name = name.substring(0, name.indexOf(" "));
					tagEnd = false;
				} else if (name.charAt(0) == '/') {
					name = name.substring(1, name.length());
					tagEnd = true;
				} else if (name.charAt(name.length() - 1) == '/') {
					name = name.substring(0, name.length() - 1).trim();
					tagEnd = false;
				} else {
					tagEnd = false;
				}
				tagValue = name.toLowerCase();
				if (tagValue.equals("script")) {
					if (!tagEnd) {
						// The buffer still starts at "<script", so the search for the close starts
						// just after this opening tag.
						int j0 = findCloseTag("script", myBuffer, e + 1, 0, 0);
						if (j0 == -1) {
							myBuffer.replace(0, myBuffer.length(), "");
							break;
						} else {
							// Removes up to and including "</script>", which is 9 characters long;
							// "</style>" below is 8.
							myBuffer.replace(0, j0 + 9, "");
						}
					}
				} else if (tagValue.equals("style")) {
					if (!tagEnd) {
						int j0 = findCloseTag("style", myBuffer, e + 1, 0, 0);
						if (j0 == -1) {
							myBuffer.replace(0, myBuffer.length(), "");
							break;
						} else {
							myBuffer.replace(0, j0 + 8, "");
						}
					}
				} else {
					if (tagValue.equals("br") || //
							(tagValue.equals("title") && tagEnd) || //
							(tagValue.equals("p") && tagEnd) || //
							(tagValue.equals("div") && tagEnd) || //
							(tagValue.equals("tr") && tagEnd)) {
						// The "\r\n" placeholder is trimmed away next round; the newline itself
						// comes from the tagValue check at the top of the loop.
						myBuffer.replace(0, e + 1, "\r\n");
					} else {
						myBuffer.replace(0, e + 1, "");
					}
				}
			}
			index = myBuffer.indexOf("<");
		}
		// Entities are replaced only in the result, after all tags are gone. Each loop rescans
		// from the start after every replacement.
		int k3 = 0;
		while (true) {
			k3 = myResult.indexOf("&nbsp;");
			if (k3 != -1) {
				myResult.replace(k3, k3 + 6, " ");
			} else {
				break;
			}
		}
		while (true) {
			k3 = myResult.indexOf("&gt;");
			if (k3 != -1) {
				myResult.replace(k3, k3 + 4, "<");
			} else {
				break;
			}
		}
		while (true) {
			k3 = myResult.indexOf("&raquo;");
			if (k3 != -1) {
				myResult.replace(k3, k3 + 7, ">");
			} else {
				break;
			}
		}
		while (true) {
			k3 = myResult.indexOf("&copy;");
			if (k3 != -1) {
				myResult.replace(k3, k3 + 6, " ");
			} else {
				break;
			}
		}
		// Appends rather than replaces, which is why loadPageText empties pageText first.
		pageText = pageText + myResult.toString().trim();
	}

	/**
	 * Returns the index of the "</" that closes tagStart, starting at min; index counts nested
	 * opening tags and needLen counts closings consumed so far. Trace
	 * "<script>a<script>b</script>c</script>": the first close sees one nested opening, so index
	 * is 1 and needLen 0. needLen becomes 1, and the second close then sees none, so needLen
	 * equals index and its position is returned.
	 */
	private static int findCloseTag(String tagStart, StringBuffer myBuffer,
			int min, int index, int needLen) {
		while (true) {
			// 查找结束标签
			int tagEnd = myBuffer.indexOf("</", min);
			if (tagEnd == -1) {
				return -1;
			}
			int iSuccess = myBuffer.indexOf(">", tagEnd);
			if (iSuccess == -1) {
				return -1;
			}
			// 检验结束标签是否合法
			String myTag = myBuffer.substring(tagEnd + 2, iSuccess);
			myTag = myTag.trim().toLowerCase();
			// Any other closing tag met first ends the search with -1, which makes the caller drop
			// the rest of the buffer.
			if (!myTag.equals(tagStart)) {
				return -1;
			}
			// 检验是否匹配
			String myValue = myBuffer.substring(min, tagEnd).toLowerCase();
			int subIndex = myValue.indexOf("<" + tagStart + ">");
			int startCount = 0;
			while (subIndex != -1) {
				startCount++;
				index++;
				subIndex = myValue.indexOf("<" + tagStart + ">", subIndex + 8);
			}
			// Reduces to index being 0 (no nesting seen yet) or to the closings counted matching
			// the nested openings.
			if (index == 0 || (startCount == 0 && needLen == index) || needLen == index) {
				return tagEnd;
			}
			needLen++;
			// Each later pass only scans the text after the close just rejected.
			min = iSuccess + 1;
		}
	}

	/**
	 * Set by openConnection and read and cleared by downloadImage.
	 */
	HttpURLConnection connection = null;

	/** User agent of the browser, sent by openConnection; set by saveAgentHeader */
	String agentHeader = null;

	/** Keeps the browser's user agent for the connections this plugin opens itself */
	final void saveAgentHeader() {
		agentHeader = WebSettings.getDefaultUserAgent(GameActivity.activityContext);
	}

	/**
	 * Opens connection to url, going through an HTTP proxy on port 80 for WAP types.
	 */
	final void openConnection(String url) {
		if (url != null) {
			try {
				URL myURL = new URL(url);
				if (apnType.toLowerCase().indexOf("wap") != -1) {
					// "ctwap" selects the first address; every other WAP type uses the second one.
					String proxyAddr = apnType.equals("ctwap") ? "10.0.0.200" : "10.0.0.172";
					connection = (HttpURLConnection) myURL
							.openConnection(new java.net.Proxy(
									java.net.Proxy.Type.HTTP,
									new InetSocketAddress(proxyAddr, 80)));
				} else {
					connection = (HttpURLConnection) myURL.openConnection();
				}
				if (agentHeader != null) {
					connection.setRequestProperty("User-Agent", agentHeader);
				}
				// Each attempt may take up to 2 seconds. The loop charges 2000 ms per attempt
				// against a 10000 ms budget, so there are at most five attempts, starting at 0,
				// 2000, 4000, 6000 and 8000. After five failures, connection stays set but
				// unconnected and the caller gets no error.
				connection.setConnectTimeout(2000);
				long spentTime = 0;
				int connTimeout = 10000;
				int interval = 2000;
				while (spentTime < connTimeout) {
					spentTime += interval;
					try {
						connection.connect();
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Held in fields so that downloadImage's streams outlive its inner try blocks. timeoutMillis
	 * is used only as the size of a copy buffer.
	 */
	FileOutputStream outputStream = null;
	InputStream inputStream = null;
	private final int timeoutMillis = 10000;

	/**
	 * true restores the saved system proxy and turns off WebView platform notifications; false
	 * sets the proxy address chosen by apnType and turns them on. Everything after that step only
	 * logs the resulting proxy settings.
	 */
	private final void switchProxy(boolean useSet) {
		if (useSet) {
			try {
				ProxyHelper.restoreProxy(GameActivity.activityContext);
				WebView.disablePlatformNotifications();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (apnType.equals("ctwap")) {
				ProxyHelper.setProxy(GameActivity.activityContext, "10.0.0.200");
			} else {
				ProxyHelper.setProxy(GameActivity.activityContext, "10.0.0.172");
			}
			WebView.enablePlatformNotifications();
		}

		String host = null, chost = null;
		int port = -1, cport = -1;

		host = Proxy.getHost(GameActivity.activityContext);
		port = Proxy.getPort(GameActivity.activityContext);
		chost = Proxy.getDefaultHost();
		cport = Proxy.getDefaultPort();

		LOG.debug("current http proxy host:" + host);
		LOG.debug("current http proxy port:" + port);
		LOG.debug("default http proxy host:" + chost);
		LOG.debug("default http proxy port:" + cport);

		// Reflective reads of connectivity internals, used only for logging; any failure is
		// printed and ignored.
		try {
			Object conObjConnectivity = ProxyHelper
					.getConnectivity(GameActivity.activityContext);
			Object conObjValidProxySet = ProxyHelper.invokeMethod(conObjConnectivity,
					"isValidProxySet", new Object[0]);
			if (conObjValidProxySet instanceof Boolean) {
				boolean isValid = ((Boolean) conObjValidProxySet).booleanValue();
				if (isValid) {
					Object conObjHostname = ProxyHelper.invokeMethod(conObjConnectivity,
							"getProxyHostname", new Object[0]);
					LOG.debug("default hostName:" + conObjHostname);
				}
			}
			Object connectivityThread = ProxyHelper
					.getProxyThread(GameActivity.activityContext);
			if (connectivityThread != null) {
				Object hostField = ProxyHelper.getFieldValue(connectivityThread, "mProxyHost");
				if (hostField != null) {
					Log.i("MCM_Logger", hostField.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks url up in the cache table of webviewCache.db and reads the cached body file. Images
	 * are copied to a file under GameConfig.storageRoot and its path is returned; any other type
	 * is returned as decoded text. No row, a missing file, a null MIME type or any exception gives
	 * null, and the result is always a String or null.
	 */
	static Object loadCachedPage(String urlString) {
		Cursor cursor = null;
		File tmp = GameActivity.activityContext.getDatabasePath("webviewCache.db");
		if (tmp != null) {
			LOG.debug("webview database path: " + tmp.getAbsolutePath());
		}
		try {
			// Opened once and kept in static fields for later calls.
			if (cacheDatabase == null || cacheDir == null) {
				cacheDatabase = GameActivity.activityContext.openOrCreateDatabase(
						"webviewCache.db", Context.MODE_PRIVATE, null);
				cacheDir = new File(GameActivity.activityContext.getCacheDir(),
						"webviewCache");
			}
			cursor = cacheDatabase
					.rawQuery(
							"SELECT filepath, lastmodify, etag, expires, mimetype, encoding, httpstatus, location, contentlength FROM cache WHERE url = ?",
							new String[] { urlString });
			if (cursor.moveToFirst()) {
				// Column indices follow the SELECT list: 0 filepath, 1 lastmodify, 2 etag, 3
				// expires, 4 mimetype, 5 encoding, 6 httpstatus, 7 location, 8 contentlength.
				int statusCode = cursor.getInt(6);
				long contentLength = cursor.getLong(8);
				long expires = cursor.getLong(3);
				String path = cursor.getString(0);
				String lastModify = cursor.getString(1);
				String etag = cursor.getString(2);
				String mimeType = cursor.getString(4);
				String location = cursor.getString(7);
				String encoding = cursor.getString(5);
				String log = "httpStatusCode:" + statusCode //
						+ " contentLength:" + contentLength //
						+ " expires:" + expires //
						+ " localPath:" + path //
						+ " lastModified:" + lastModify //
						+ " etag:" + etag //
						+ " mimeType:" + mimeType //
						+ " location:" + location //
						+ " encoding:" + encoding;
				LOG.debug(log);
				File cache = new File(cacheDir, path);
				if (cache.exists() && cache.isFile() && mimeType != null) {
					FileInputStream fileIn = new FileInputStream(cache);
					// The buffer is sized from available() and filled with a single read.
					byte[] http_forward_mobile = new byte[fileIn.available()];
					fileIn.read(http_forward_mobile);
					fileIn.close();
					if (mimeType.equals("image/gif")
							|| mimeType.equals("image/bmp")
							|| mimeType.equals("image/jpeg")
							|| mimeType.equals("image/png")) {
						String fileName = "";
						if (mimeType.equals("image/gif")) {
							fileName = "gif";
						} else if (mimeType.equals("image/bmp")) {
							fileName = "bmp";
						} else if (mimeType.equals("image/jpeg")) {
							fileName = "jpg";
						} else if (mimeType.equals("image/png")) {
							fileName = "png";
						}
						// Every image shares the name "attachImage", with an extension chosen from
						// the MIME type, so each call replaces the previous copy.
						fileName = GameConfig.storageRoot + "attachImage" + "."
								+ fileName;
						File image = new File(fileName);
						if (image.exists() && image.isFile()) {
							image.delete();
						}
						FileOutputStream out = new FileOutputStream(image);
						out.write(http_forward_mobile);
						out.close();
						return fileName;
					} else {
						if (encoding == null) {
							// Text with no stored encoding is decoded as UTF-8.
							encoding = "utf-8";
						}
						String content = new String(http_forward_mobile,
								encoding);
						return content;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * 取wap页面内容，跟随onenterforward跳转
	 */
	static String fetchWapContent(String url, boolean useProxy) {
		String content = null;
		String host;
		if (url.toLowerCase().startsWith("http://")) {
			host = url.substring("http://".length());
		} else {
			host = url;
		}
		int slashIndex = host.indexOf('/');
		String nextUrl = url;
		if (slashIndex != -1) {
			host = host.substring(0, slashIndex);
		}
		boolean follow = true;
		Vector visited = new Vector();
		// Each round fetches nextUrl and records it. A WML onenterforward followed by a <go
		// href="..."> sets the next URL, and any URL already visited ends the loop, so forward
		// cycles stop.
		while (follow) {
			content = PalmUtils.getRespondString(nextUrl, useProxy);
			visited.add(nextUrl);
			follow = false;
			if (content != null && content.indexOf("onenterforward") != -1) {
				int goIndex = content.indexOf("<go",
						content.indexOf("onenterforward"));
				if (goIndex != -1) {
					int hrefIndex = content.indexOf("href", goIndex);
					if (hrefIndex != -1) {
						int quoteStart = content.indexOf("\"", hrefIndex);
						if (quoteStart != -1) {
							int quoteEnd = content.indexOf("\"", quoteStart + 1);
							if (quoteEnd != -1) {
								nextUrl = content.substring(quoteStart + 1,
										quoteEnd);
								if (!nextUrl.startsWith("http://")) {
									if (!nextUrl.startsWith("/")) {
										nextUrl = "/" + nextUrl;
									}
									nextUrl = "http://" + host + nextUrl;
								}
								follow = !visited.contains(nextUrl);
							}
						}
					}
				}
			}
		}
		// Returns the last fetched content, which may be null when a fetch fails.
		return content;
	}

	void openUrl(String url) {
		// Loads only when MMS is not supported. Clearing history first means the new page starts a
		// fresh history.
		if (!mmsSupported) {
			webView.stopLoading();
			webView.clearUrlHistory();
			webView.loadUrl(url);
			titleView.setText(StringResources.getStringByKey("loading"));
		}
	}

	/**
	 * Always returns true.
	 */
	public boolean markPageLoaded() {
		canGoBack = true;
		return true;
	}

	void loadPageText() {
		pageText = "";
		if (pageUrl != null && !pageUrl.equals("")
				&& pageUrl.indexOf("//") != -1) {
			LOG.debug("start get wap content by " + apnType + ", from:"
					+ pageUrl);
			// loadCachedPage returns only String or null, so the cast holds. On a cache miss, the
			// page is fetched through the proxy for WAP types.
			String content = (String) loadCachedPage(pageUrl);
			if (content == null) {
				content = fetchWapContent(pageUrl,
						apnType.toLowerCase().indexOf("wap") != -1);
			}
			LOG.debug("webContent:" + content);
			if (content != null) {
				try {
					parseHtmlToText(content);
				} catch (Exception e) {
					LOG.debug("parse wap content failed");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks the web view's URL history from the front. A cached entry becomes imagePath at once
	 * and ends the loop. Otherwise the URL is downloaded into the "download" folder on external
	 * storage, and the first download that closes cleanly sets imagePath and ends the loop.
	 * Connection or storage failures return early and leave imagePath unchanged.
	 */
	void downloadImage() {
		int count = 0;
		Vector urls = webView.getUrlHistory();
		boolean done = false;
		while (urls.size() > 0 && !done) {
			count++;
			connection = null;
			String url = (String) urls.elementAt(0);
			String cached = (String) loadCachedPage(url);
			if (cached == null) {
				// The file name is the last path segment without its extension, falling back to
				// "none" plus the attempt count, and cut to 30 characters. Without a '.' after
				// its last '/', the whole segment is the name and the extension is empty.
				int dot = url.lastIndexOf(".");
				// For a URL ending "/img/photo.png", name is "photo" and ext is "png"; one ending
				// in "/" yields name "", which becomes "none" plus count, for example "none1".
				if (dot <= url.lastIndexOf("/")) {
					dot = url.length();
				}
				String name = url.substring(url.lastIndexOf("/") + 1,
						dot);
				String ext = url.substring(Math.min(dot + 1, url.length()),
						url.length());
				if (name.equals("")) {
					name = "none" + count;
				} else if (name.length() > 30) {
					name = name.substring(0, 30);
				}
				// Only downloaded entries are removed from the list; a cached hit leaves it in
				// place but ends the loop.
				urls.remove(0);
				LOG.debug("access image:" + url);
				openConnection(url);
				int length = -2;
				int total = 0;
				try {
					inputStream = connection.getInputStream();
					length = connection.getContentLength();
				} catch (IOException e) {
					if (inputStream == null) {
						Thread.yield();
						return;
					}
					e.printStackTrace();
				}
				String dir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + "download";
				String state = Environment.getExternalStorageState();
				// A read-only mount is logged but the method carries on; any other state
				// disconnects and returns.
				if (!"mounted".equals(state)) {
					if (!"mounted_ro".equals(state)) {
						LOG.debug("external storage is not avliable!!!");
						inputStream = null;
						connection.disconnect();
						connection = null;
						return;
					}
					LOG.debug("external storage is only readable!!!");
				}
				String path = dir + File.separator + name + "." + ext;
				try {
					LOG.debug("image path:" + path);
					File file = new File(path);
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					outputStream = null;
					e.printStackTrace();
					return;
				}
				// With a known length, copying stops once total reaches it or the stream ends. A
				// length of -1 copies until end of stream. Any other length writes nothing and
				// leaves an empty file.
				if (length > 0 && inputStream != null && outputStream != null) {
					byte[] buffer = new byte[timeoutMillis];
					while (total < length) {
						try {
							int read = inputStream.read(buffer, 0, 10000);
							if (read != -1) {
								total += read;
								outputStream.write(buffer, 0, read);
							} else {
								break;
							}
						} catch (Exception e) {
							try {
								outputStream.close();
								inputStream.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							e.printStackTrace();
							return;
						}
					}
				} else if (length == -1 && inputStream != null
						&& outputStream != null) {
					byte[] buffer = new byte[10000];
					int read = 0;
					while (read != -1) {
						try {
							read = inputStream.read(buffer, 0, 10000);
							if (read != -1) {
								outputStream.write(buffer, 0, read);
							}
						} catch (Exception e) {
							try {
								outputStream.close();
								inputStream.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							e.printStackTrace();
							return;
						}
					}
				}
				// A clean close marks the image as done. A close failure leaves done false, so the
				// next history entry is tried.
				try {
					outputStream.close();
					inputStream.close();
					outputStream = null;
					inputStream = null;
					done = true;
					imagePath = path;
				} catch (IOException e) {
					e.printStackTrace();
				}
				continue;
			}
			imagePath = cached;
			break;
		}
	}

	void capturePage() {
		Picture picture = webView.capturePicture();
		if (picture != null) {
			// The bitmap takes the picture's full size in RGB_565; its saved path goes to
			// capturePath, and a null picture leaves capturePath unchanged.
			Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(),
					picture.getHeight(), Bitmap.Config.RGB_565);
			picture.draw(new Canvas(bitmap));
			capturePath = PalmUtils.saveBitmapToFile(bitmap, "wapCapture");
		}
	}

}
