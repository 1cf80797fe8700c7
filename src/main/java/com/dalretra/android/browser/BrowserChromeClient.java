/*
 * Forwards the WebView's progress, favicon and title callbacks to the GameWebView given at
 * construction, which updates its progress bar, icon view and title view. Each callback first runs
 * the default WebChromeClient handling and skips the forwarding when no GameWebView was supplied.
 */
package com.dalretra.android.browser;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class BrowserChromeClient extends WebChromeClient{
	private GameWebView webView = null;

	public BrowserChromeClient(GameWebView webView) {
		this.webView = webView;
	}

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (webView != null) {
			webView.setProgress(newProgress);
		}
	}

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
    	super.onReceivedIcon(view, icon);
    	if (webView != null) {
    		webView.setIcon(icon);
    	}
    }

    @Override
	public final void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		if (webView != null) {
			webView.setTitle(title);
		}
	}
}
