/*
 * Holds one request's URL, method, headers, body and proxy settings for AsyncHttpClient. The
 * constructor copies the proxy defaults from GameConfig, and setUrl normalizes the URL and splits
 * it into host and path.
 */
package com.evnenex.net;

import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;

import java.util.Hashtable;

public final class HttpRequest {
    private String url = null;
    /**
     * 1 means POST; AsyncHttpClient sends a GET for any other value.
     */
    public int method = 1;
    public Hashtable headers = null;
    public byte[] body = null;
    public boolean useProxy = false;
    String proxyHost = null;
    int proxyPort = 80;
    private String host = null;
    private String path = null;

    public HttpRequest() {
        this.useProxy = GameConfig.httpByProxy;
        setProxyAddress(GameConfig.proxyAddress);
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setProxyAddress(String addr) {
        // Splits at the first ':' (58); "proxy:8080" gives host "proxy" and port 8080. An
        // unparsable port keeps the host and falls back to 80, and null leaves both fields
        // unchanged.
        if (addr != null) {
            int index = addr.indexOf(58);
            if (index != -1) {
                this.proxyHost = addr.substring(0, index);
                try {
                    this.proxyPort = Integer.parseInt(addr.substring(index + 1));
                    return;
                } catch (Exception e) {
                    this.proxyPort = 80;
                    return;
                }
            }
            this.proxyHost = addr;
            this.proxyPort = 80;
        }
    }

    public final void setUrl(String value) {
        this.url = value.trim();
        this.url = PalmUtils.replaceAll(this.url, "&amp;", "&");
        this.url = PalmUtils.replaceAll(this.url, " ", "%20");
        if (!this.url.toLowerCase().startsWith("http://")) {
            this.url = "http://" + this.url;
        }
        String urlTrim = this.url;
        if (urlTrim.toLowerCase().startsWith("http://")) {
            urlTrim = urlTrim.substring("http://".length());
        }
        int index = urlTrim.indexOf(47);
        if (index > 0) {
            this.path = urlTrim.substring(index);
            urlTrim = urlTrim.substring(0, index);
        } else {
            this.path = null;
        }
        this.host = urlTrim;
    }
}
