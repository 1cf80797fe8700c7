/*
 * Hostname check for HTTPS connections that passes only when the peer host equals the one given at
 * construction and the platform's default verifier also accepts the session.
 */
package com.evnenex.mtk.control.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class HostMatchVerifier implements HostnameVerifier {
    final PortalHttpClient owner;

    private String expectedHost;

    public HostMatchVerifier(PortalHttpClient pnetwork, String host) {
        owner = pnetwork;
        expectedHost = host;
    }

    @Override
    public final boolean verify(String host, SSLSession sslsession) {
        return expectedHost.equals(host)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsession);
    }
}
