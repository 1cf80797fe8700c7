/*
 * WebViewClient that, after a page finishes loading, centers the map on the address once and then
 * sets the shared GameConfig.inputVisible flag. Later loads skip centering until that flag is
 * cleared.
 */
package com.evnenex.mtk.control.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnenex.core.GameConfig;

final class PageFinishedClient extends WebViewClient {
    final MapControl control;

    PageFinishedClient(MapControl mapControl) {
        control = mapControl;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (!GameConfig.inputVisible) {
            control.centerOnAddress();
            GameConfig.inputVisible = true;
        }
    }
}
