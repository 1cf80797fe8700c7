/*
 * Singleton that lets page JavaScript push the static pendingUrl into a MapControl's caption and
 * pendingTitle into its tag.
 */
package com.evnenex.mtk.control.browser;

import android.webkit.JavascriptInterface;

public final class ControlRegistry {
    public static String pendingUrl = "";
    public static String pendingTitle = "";

    private static ControlRegistry instance = new ControlRegistry();
    private MapControl control = null;

    private ControlRegistry() {
    }

    public static ControlRegistry getInstance() {
        return instance;
    }

    public final void setControl(MapControl c) {
        control = c;
    }

    /**
     * Exposed to WebView script. setControl must have been called first, because control starts as
     * null.
     */
    @JavascriptInterface
    public final void applyToControl() {
        control.caption = pendingUrl;
        control.setTag(pendingTitle);
    }
}
