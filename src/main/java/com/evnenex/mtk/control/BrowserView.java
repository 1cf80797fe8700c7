/*
 * Hosts an Android web view inside the game UI as a UiComponent. The first layout pass queues a
 * script event that calls openUrl with the url field. openUrl, loadScript and loadData all post
 * loadUrl to the UI thread, which builds the container, page area, web view and progress bar on
 * first use and then loads the address. The navigation methods forward to the web view and do
 * nothing before it exists. Building the view can apply a proxy under one config setting, and
 * release restores it before the views are torn down on the UI thread.
 */
package com.evnenex.mtk.control;

import android.net.Proxy;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.image.host.HostBase;
import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.browser.ProxyHelper;
import com.evnenex.core2.ScriptEvent;
import com.dalretra.android.GameActivity;
import com.dalretra.android.browser.BrowserChromeClient;
import com.dalretra.android.browser.BrowserViewClient;
import com.dalretra.android.browser.GameWebView;

import java.lang.reflect.Method;

/**
 * BrowserView — embeds a web browser (WebKit-based GameWebView) as an
 * in-game view component. Supports loading URLs, data, and scripts,
 * navigation controls (back/forward/reload/stop), and proxy configuration.
 */
public final class BrowserView extends UiComponent {
    private Logger log;
    /**
     * Address that the script event registered on the first layout pass passes to openUrl.
     */
    public String url;
    public boolean proxyReady;
    public String pendingUrl;
    /**
     * Frame added to the host root layout that holds the white page area and the web view; it is
     * created together with webView on the first load and emptied in release.
     */
    private FrameLayout container;
    /**
     * Created on the UI thread by the first loadUrl with an address; null before that and after
     * release.
     */
    private GameWebView webView;

    public BrowserView(String name) {
        super(name);
        log = Logger.forClass(getClass());
        url = null;
        proxyReady = false;
        pendingUrl = null;
        container = null;
        webView = null;
    }

    /** Clear the WAP proxy when true, apply it when false, then log the proxy settings */
    private void configureProxy(boolean enable) {
        // A true argument, which release passes, restores the proxy through ProxyHelper and turns
        // platform notifications off; any failure is only printed.
        if (enable) {
            try {
                ProxyHelper.restoreProxy(GameActivity.activityContext);
                WebView.disablePlatformNotifications();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A false argument, which loadUrl passes, points the proxy at one of two fixed hosts
            // picked by GameConfig.networkType, then turns platform notifications back on.
            if (GameConfig.networkType.equals("ctwap")) {
                ProxyHelper.setProxy(GameActivity.activityContext, "10.0.0.200");
            }
            else {
                ProxyHelper.setProxy(GameActivity.activityContext, "10.0.0.172");
            }
            WebView.enablePlatformNotifications();
        }
        // From here on the method only logs: the current and default proxy host and port, then
        // values read by reflection through ProxyHelper; nothing below changes the settings.
        String proxyHost = Proxy.getHost(GameActivity.activityContext);
        int proxyPort = Proxy.getPort(GameActivity.activityContext);
        String defaultHost = Proxy.getDefaultHost();
        int defaultPort = Proxy.getDefaultPort();
        log.debug("current http proxy host:"+proxyHost);
        log.debug("current http proxy port:"+proxyPort);
        log.debug("default http proxy host:"+defaultHost);
        log.debug("default http proxy port:"+defaultPort);
        // Any exception from the reflective lookups is printed and swallowed, so the logging never
        // stops the caller.
        try {
            Object networkInfo = ProxyHelper.getConnectivity(GameActivity.activityContext);
            Object proxyValid = ProxyHelper.invokeMethod(networkInfo, "isValidProxySet", new Object[0]);
            if (proxyValid instanceof Boolean) {
                if (((Boolean) proxyValid).booleanValue()) {
                    Object proxyName = ProxyHelper.invokeMethod(networkInfo, "getProxyHostname", new Object[0]);
                    log.debug("default hostName:"+proxyName);
                }
            }
            Object network = ProxyHelper.getProxyThread(GameActivity.activityContext);
            if (network != null) {
                Object proxyAddr = ProxyHelper.getFieldValue(network, "mProxyHost");
                if (proxyAddr != null) log.debug("browser network proxy: "+proxyAddr.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Go back in the WebView history when possible, otherwise pass the key on */
    @Override
    protected final byte handleKey(byte keyCode, int action) {
        byte handled;
        // Only action 262144 with history to go back to is consumed here, returning 1; every other
        // key, or an empty history, goes to UiComponent's handling.
        if (action == 262144 && webView != null && webView.canGoBack()) {
            webView.goBack();
            handled = 1;
        } else {
            handled = super.handleKey(keyCode, action);
        }
        return handled;
    }

    /** Initialize layout and register the script that opens the URL */
    @Override
    public final void updateLayout(boolean performLayout) {
        // laidOut is read before the super call, so the script event is registered only on the
        // first layout pass and not on later relayouts.
        boolean flag = laidOut;
        super.updateLayout(performLayout);
        if (!flag) {
            // The event runs this.openUrl with the url field spliced into the script text and is
            // bound to this view, so the page is opened through the game canvas's event queue and
            // not during layout.
            ScriptEvent scriptEvent = new ScriptEvent("openBrowser");
            scriptEvent.setScriptText("this.openUrl(\"" + url + "\");");
            scriptEvent.binding = this;
            GameMidlet.getMainCanvas().gameCanvas.registerEvent(scriptEvent);
        }
    }

    /** Navigate back in the WebView history */
    public final void getText() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /** Navigate forward in the WebView history */
    public final void goForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    /** Reload the current page */
    public final void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /** Stop loading the current page */
    public final void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /** Load a URL from a script: the web view is built and loaded on the UI thread */
    public final void openUrl(final String targetUrl) {
        ((GameActivity) GameActivity.activityContext).runOnUiThread(new Runnable() {
            // Android requires WebView calls on the UI thread, so openUrl posts loadUrl there;
            // loadScript and loadData also reach the web view through this path.
            public void run() {
                loadUrl(targetUrl);
            }
        });
    }

    /** Load a URL into the WebView, creating the WebView on first use */
    public final void loadUrl(String targetUrl) {
        // A null address is ignored, and the view is not built.
        if (targetUrl != null) {
            // The view tree is built only once; later calls reuse webView and only load the new
            // address.
            if (webView == null) {
                if (container == null || webView == null) {
                    // The full-size frame sits on the host root layout, padded by the view's x and
                    // y; inside it a white RelativeLayout of the view's width and height, with its
                    // paddings, holds the web view and the progress bar.
                    FrameLayout layout = HostBase.getHost().getRootLayout();
                    container = new FrameLayout(GameActivity.activityContext);
                    container.setPadding(x, y, 0, 0);
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
                    layout.addView(container, frameParams);
                    RelativeLayout relativeLayout = new RelativeLayout(GameActivity.activityContext);
                    relativeLayout.setBackgroundColor(-1);
                    relativeLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
                    container.addView(relativeLayout, containerParams);
                    webView = new BrowserWebView(this, GameActivity.activityContext);
                    webView.setBackgroundColor(-1);
                    // -1 is WebSettings.LOAD_DEFAULT.
                    webView.getSettings().setCacheMode(-1);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setSupportZoom(true);
                    try {
                        // setBuiltInZoomControls is looked up by reflection; any failure is
                        // ignored and the view is still built without it.
                        Method zoomMethod = Class.forName("android.webkit.WebSettings").getMethod("setBuiltInZoomControls", Boolean.TYPE);
                        if (zoomMethod != null) {
                            Object[] args = new Object[1];
                            args[0] = Boolean.valueOf(true);
                            zoomMethod.invoke(webView.getSettings(), args);
                        }
                    } catch (Exception e2) {
                    }
                    // The view client receives this BrowserView as well as the web view, while the
                    // chrome client only gets the web view.
                    webView.setWebViewClient(new BrowserViewClient(webView, this));
                    webView.setWebChromeClient(new BrowserChromeClient(webView));
                    RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(-1, -1);
                    relativeLayout.addView(webView, webParams);
                    // The progress bar is 8 pixels tall, pinned to the top of the page area,
                    // starts invisible and is passed to the web view through setProgressBar.
                    ProgressBar progressBar = new ProgressBar(GameActivity.activityContext, null, 16842872);
                    progressBar.setVisibility(4);
                    progressBar.setBackgroundColor(0);
                    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(-1, 8);
                    progressParams.addRule(10, -1);
                    relativeLayout.addView(progressBar, progressParams);
                    webView.setProgressBar(progressBar);
                    // The proxy is applied only when GameConfig.httpByProxy is set and retryCount
                    // is exactly 2; release restores it later.
                    if (GameConfig.httpByProxy) {
                        if (GameConfig.retryCount == 2) {
                            configureProxy(false);
                        }
                    }
                }
            }
            // Any load in progress is stopped and the progress display started before the new
            // address is loaded.
            webView.stopLoading();
            webView.showProgress();
            webView.loadUrl(targetUrl);
        }
    }

    /** Run JavaScript in the page through a javascript: URL */
    public final void loadScript(String scriptText) {
        if (scriptText != null) {
            // Script tags are stripped only when both the opening and the closing tag are present,
            // e.g. <script>f()</script> becomes f() and then javascript:f().
            if (scriptText.startsWith("<script>")) {
                if (scriptText.endsWith("</script>")) {
                    scriptText = scriptText.substring("<script>".length(), scriptText.length() - "</script>".length());
                }
            }
            // Text that already starts with javascript: is passed on unchanged.
            if (!scriptText.startsWith("javascript:")) {
                scriptText = "javascript:" + scriptText;
            }
            openUrl(scriptText);
        }
    }

    /** Load a data: URL as the page content */
    public final void loadData(String data) {
        if (data != null) {
            // The data: prefix is added only when missing, e.g. text/html,hi becomes
            // data:text/html,hi.
            if (!data.startsWith("data:")) {
                data = "data:" + data;
            }
            openUrl(data);
        }
    }

    /** Release all WebView resources and clear the container */
    @Override
    public final void release() {
        // The proxy is restored on the calling thread before the view teardown is posted.
        super.release();
        configureProxy(true);
        // The web view is taken down on the UI thread, as it was built there.
        ((GameActivity) GameActivity.activityContext).runOnUiThread(new Runnable() {
            // webView and container are read and cleared inside this runnable on the UI thread;
            // only the logger and the address fields are cleared directly below.
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
                if (container != null) {
                    container.removeAllViews();
                }
                container = null;
            }
        });
        log = null;
        url = null;
        pendingUrl = null;
    }
}
