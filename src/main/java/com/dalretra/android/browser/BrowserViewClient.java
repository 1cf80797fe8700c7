package com.dalretra.android.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.control.browser.BrowserActivity;
import com.dalretra.android.GameActivity;

public final class BrowserViewClient extends WebViewClient{
	private GameWebView webView = null;
	/**
	 * Typed as Object so that either kind of host can be passed in; every use branches on its
	 * runtime class.
	 */
	private Object host = null;
	/**
	 * Set by onReceivedError and read by the next onPageFinished, so a load that failed does not
	 * mark the host as finished.
	 */
	private boolean errorReceived = false;
	public BrowserViewClient(GameWebView view, Object browser) {
		webView = view;
		host = browser;
	}

    @Override
    public final void onLoadResource(WebView view, String url) {
    	// The suffix test runs on a lowercased copy, so "A.PNG" matches, but the URL is stored as
    	// it arrived.
    	String url_c = url.toLowerCase();
    	if ( 		url_c.endsWith(".png")
    			|| 	url_c.endsWith(".gif") 
    			|| 	url_c.endsWith(".jpg") 
    			|| 	url_c.endsWith(".jpeg") 
    			|| 	url_c.endsWith(".bmp")) {
    		webView.addImageUrl(url);
    	}
        super.onLoadResource(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Only a load without a reported error flags the host: pageFinished for EmbedBrowser,
		// mmsSupported and markPageLoaded for BrowserActivity.
		if ( ! errorReceived ) {
			if ( host instanceof EmbedBrowser ) {
        		((EmbedBrowser)host).pageFinished = true;
        	} else if ( host instanceof BrowserActivity ) {
        		((BrowserActivity)host).mmsSupported = true;
        		((BrowserActivity)host).markPageLoaded();
        	}
        }
		// Cleared on every finish so that an error affects only the load it occurred in.
		errorReceived = false;
		if (webView != null) {
			// Shows the WebView's current favicon right away, then asks the icon database for the
			// page's icon, which arrives later through GameWebView.onReceivedIcon.
			webView.setIcon(webView.getFavicon());
			webView.hideProgress();
			webView.requestIcon(url);
			webView.showIcon();
		}
	}

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (webView != null) {
			// Drops image URLs gathered from the previous page, so getUrlHistory holds only
			// resources seen since this page started.
			webView.clearUrlHistory();
	        if ( host instanceof EmbedBrowser ) {
	           ((EmbedBrowser)host).setCurrentUrl(url);
	           ((EmbedBrowser)host).pageFinished = false;
	        } else if ( host instanceof BrowserActivity ) {
	           ((BrowserActivity)host).setPageUrl(url);
	           ((BrowserActivity)host).mmsSupported = false;
	        }
			// The icon is hidden while loading and shown again in onPageFinished.
			webView.setUrlText(url);
			webView.showProgress();
			webView.hideIcon();
		}
	}

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        errorReceived = true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the WebView not to load the URL itself. Every path that throws ends
		// in the catch and returns false, which lets the WebView try the URL.
		boolean result = false;
		try {
			if (url.toLowerCase().startsWith("rtsp:")) {
				// 交给视频播放器处理
				Class playerClass = Class.forName("com.dalretra.tivc.TMBPlayer");
				Intent intent = new Intent(GameActivity.activityContext,playerClass);
				Bundle bundle = new Bundle();
				bundle.putString("playUrl", url);
				bundle.putBoolean("isLive", true);
				bundle.putBoolean("isNeedVerify", false);
				bundle.putBoolean("isDebug", false);
				bundle.putString("playTitle", "");
				bundle.putString("channelID", "");
				bundle.putString("timestamp", "");
				bundle.putString("sid", "");
				bundle.putString("progid", "");
				bundle.putString("mdspid", "");
				bundle.putString("spid", "");
				// Apart from the URL and the flags, apnType is the only extra that carries a
				// value, taken from GameConfig.networkType; the rest are empty strings.
				bundle.putString("apnType", GameConfig.networkType);
				bundle.putString("authcode", "");
				bundle.putString("msisdn", "");
				bundle.putString("icp_user", "");
				bundle.putString("icp_pwd", "");
				bundle.putString("phoneModel", "");
				intent.putExtras(bundle);
				
				try {
					GameActivity.activityContext.startActivity(intent);
					result = true;
				}catch(ActivityNotFoundException ignored) {
		            result = false;
				}
			} else if (url.toLowerCase().startsWith("tel:")) {
				StringBuffer buffer = new StringBuffer(url);
				if (url.indexOf("//") == -1) {
					buffer.insert(url.indexOf(":") + 1, "//");
				}
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(buffer.toString()));
				// An EmbedBrowser host starts the dialer itself; a BrowserActivity host starts it
				// through the shared GameActivity context. Any other host starts nothing, but the
				// link is still reported as handled.
				if ( host instanceof EmbedBrowser ) {
					((EmbedBrowser)host).startActivity(intent);
				} else if ( host instanceof BrowserActivity ) {
					((GameActivity)GameActivity.activityContext).startActivity(intent);
				}
				result = true;
			} else if (url.trim().toLowerCase().startsWith("wtai://wp/mc;")) {
				String phoneNumber = "tel://"
						+ url.trim().substring("wtai://wp/mc;".length(),
								url.length());
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
				if ( host instanceof EmbedBrowser ) {
					((EmbedBrowser)host).startActivity(intent);
				} else if ( host instanceof BrowserActivity ) {
					((GameActivity)GameActivity.activityContext).startActivity(intent);
				}
				result = true;
			}else if (url.trim().toLowerCase().startsWith("sms:")) {
				// The whole URL is lowercased before parsing, so both number and body come out
				// lowercase. Example: "sms:5551234?body=Hi" gives the number "5551234" and the
				// body "hi", the text after the first "=".
				String smsStr =url.trim().toLowerCase();
				String subStr = "?body=";
				if(smsStr.indexOf(subStr)!=-1)
				{
					String number = smsStr.substring("sms:".length(), smsStr.indexOf(subStr));
					String contain = smsStr.substring(smsStr.indexOf("=")+1);
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
					intent.putExtra("sms_body", contain);
					if ( host instanceof EmbedBrowser ) {
						((EmbedBrowser)host).startActivity(intent);
					} else if ( host instanceof BrowserActivity ) {
						((GameActivity)GameActivity.activityContext).startActivity(intent);
					}
				}
				// Set even when there is no "?body=" part, in which case the link is consumed
				// without starting anything.
				result = true;
			}else {
				// For ordinary links, an EmbedBrowser host records the target URL, and the default
				// WebViewClient decides whether the WebView loads it.
				if ( host instanceof EmbedBrowser ) {
		        	((EmbedBrowser)host).setCurrentUrl(url);
		        } 
				result = super.shouldOverrideUrlLoading(view,url);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			result = false;
		}

		return result;
	}
}
