/*
 * X509 trust manager that forwards every check to the platform's default trust manager. It gets
 * that manager once at construction. It rethrows any CertificateException from it as an unchecked
 * SecurityException with the same message and cause.
 */
package com.evnenex.mtk.control.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates implements X509TrustManager {
    final PortalHttpClient owner;

    private final X509TrustManager platformTrust;

    TrustAllCertificates(PortalHttpClient pnetwork) {
        this(pnetwork, (byte) 0);
    }

    private TrustAllCertificates(PortalHttpClient pnetwork, byte ignored) {
        owner = pnetwork;
        platformTrust = defaultTrustManager();
    }

    /**
     * A null KeyStore makes the factory use the system's trusted CAs, and the first
     * X509TrustManager it offers is returned. A security failure, or a factory with no X509
     * manager, becomes IllegalStateException, so construction fails instead of keeping a null
     * delegate.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public final void checkClientTrusted(X509Certificate certificates[], String authType) {
        try {
            platformTrust.checkClientTrusted(certificates, authType);
        } catch (CertificateException e) {
            // The overriding signatures declare no checked exceptions, so the failure is rethrown
            // unchecked, with the original kept as its cause.
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate certificates[], String authType) {
        try {
            platformTrust.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return platformTrust.getAcceptedIssuers();
    }
}
