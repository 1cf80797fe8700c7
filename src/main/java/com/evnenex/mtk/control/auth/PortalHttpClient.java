/*
 * Fetches portal pages with HttpURLConnection, following redirects itself so every hop goes
 * through open's proxy and HTTPS setup. All public calls funnel into send, which loops over open,
 * an optional form write and a status check until a page is read or the call fails. The call
 * returns only success. The page and final host are kept in fields that each call clears and
 * overwrites, so results must be read before the next request.
 */
package com.evnenex.mtk.control.auth;

import com.evnenex.core.GameConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTP client of the CMCC portal login. Each call keeps the page it read (getResponse) and the
 * host it ended on after redirects (getLastUrl), which tells the verification site from the
 * portal's guide page. Like the rest of the app's HTTP, requests go through the configured proxy
 * (httpByProxy / httpGateWay) when it is on. https is checked by the platform's default trust
 * managers and HostMatchVerifier.
 */
final class PortalHttpClient {
	/**
	 * Milliseconds, applied to connect and to read on every hop, so a redirected request can take
	 * several times this long.
	 */
	private static final int TIMEOUT = 20000;

	/** redirects followed per request, also from http to https. */
	private static final int MAX_REDIRECTS = 5;

	/** portal pages are gb2312 unless the reply names its charset. */
	private static final String CHARSET = "gb2312";

	private String response = null;
	private String lastUrl = null;

	/** GET of a portal interface, e.g. the dynamic password request. */
	public final boolean request(String url) {
		return get(url);
	}

	public final boolean get(String url) {
		return send(url, null);
	}

	/**
	 * POSTs form data; https tells whether url is an https address (the connection follows url).
	 */
	public final boolean post(boolean https, String url, String body) {
		return send(url, body);
	}

	public final String getResponse() {
		return response;
	}

	/** host of the last request after redirects, null when it failed. */
	public final String getLastUrl() {
		return lastUrl;
	}

	/** true when a page was read; a status of 400 or above counts as a failure. */
	private boolean send(String url, String body) {
		response = null;
		lastUrl = null;
		HttpURLConnection con = null;
		try {
			URL target = new URL(url);
			for (int i = 0; ; i++) {
				con = open(target);
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				con.setInstanceFollowRedirects(false);
				if (body != null) {
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = con.getOutputStream();
					os.write(body.getBytes(CHARSET));
					os.close();
				}
				int code = con.getResponseCode();
				String location = con.getHeaderField("Location");
				// After MAX_REDIRECTS hops, or for a 3xx with no Location, the reply falls through
				// and its own body is read as the page and counted a success.
				if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
					con.disconnect();
					// Location is resolved against the current URL, so a relative /next keeps the
					// current scheme and host.
					target = new URL(target, location);
					// a redirected POST goes on as a GET, as browsers do
					body = null;
					continue;
				}
				if (code >= 400) {
					PortalUtil.writeLog("http " + code + " from " + target);
					return false;
				}
				response = read(con);
				// Only the host of the final hop is kept, without scheme or path.
				lastUrl = target.getHost();
				return true;
			}
		} catch (Exception e) {
			PortalUtil.writeLog("http request failed: " + url + ", " + e);
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private HttpURLConnection open(URL url) throws IOException, GeneralSecurityException {
		HttpURLConnection con;
		if (GameConfig.httpByProxy && GameConfig.proxyAddress != null) {
			String host = GameConfig.proxyAddress;
			int port = 80;
			int index = host.indexOf(':');
			if (index != -1) {
				// 'proxy:8080' gives host 'proxy' and port 8080; without a colon port 80 is used,
				// and a non-numeric port throws so the request fails.
				port = Integer.parseInt(host.substring(index + 1).trim());
				host = host.substring(0, index);
			}
			con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		} else {
			con = (HttpURLConnection) url.openConnection();
		}
		if (con instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make the context use the
			// platform defaults.
			context.init(null, null, null);
			((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) con).setHostnameVerifier(new HostMatchVerifier(this, url.getHost()));
		}
		return con;
	}

	private static String read(HttpURLConnection con) throws IOException {
		String charset = CHARSET;
		String type = con.getContentType();
		int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (index != -1) {
			// A Content-Type of text/html; charset="UTF-8" yields UTF-8; without a charset
			// parameter the page is decoded as gb2312.
			charset = type.substring(index + "charset=".length()).replace("\"", "").trim();
		}
		InputStream is = con.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return new String(bos.toByteArray(), charset);
	}
}
