/*
 * Two static helpers: one decodes a bitmap from the tivcplayer assets folder, the other fetches a
 * URL over HTTP and returns the body as a String. When the ApnManager reports a proxy, the fetch
 * sends the request to the proxy and names the real host in an X-Online-Host header. A WML gateway
 * page makes the fetch call itself again, and the static redirectCount caps those nested calls; a
 * non-200 response, a failure or the cap being hit yields null.
 */
package com.dalretra.tivc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dalretra.network.ApnManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MediaUtils {

	/**
	 * Counts the attempts in the current chain of nested fetches: each call increments it, and the
	 * finally block resets it to 0 on every exit. It is static, so concurrent fetches share one
	 * counter.
	 */
	private static int redirectCount = 0;

	/**
	 * Opens tivcplayer/<bitmapName> from the app assets and decodes it. Any exception, such as a
	 * missing asset, is logged and returns null, and null is also what BitmapFactory gives for
	 * undecodable data.
	 */
	public static Bitmap loadAssetBitmap(final Context activity, final String bitmapName) {
	    Bitmap bitmap;
	    try {
	            InputStream bitmapStream = activity.getAssets().open("tivcplayer" + File.separator + bitmapName);
	            if (bitmapStream == null) {
	                    Logger.logError("file: " + bitmapName + " is not present in /assets/tivcplayer directory!");
	                    bitmap = null;
	            } else {
	                    bitmap = BitmapFactory.decodeStream(bitmapStream);
	            }
	    } catch (final Exception ex) {
	            Logger.logError(ex.toString());
	            bitmap = null;
	    }
	    return bitmap;
	}
	
	public static String fetchRedirectedContent(String redirectURL, ApnManager apnManager) {
		HttpURLConnection redirectConnection = null;
		InputStream redirectUrlStream = null;
		byte[] data = null;
		long fetchedSize = 0L;
		boolean isProxy = apnManager.hasProxy();
		Logger.log("redirectURL: " + redirectURL);
		redirectCount++;
		// Sent as the Dalretra request header; the resolution field is left empty.
		String getUserInfo = "msisdn=" + PlayerConfig.defaultMsisdn + "&phoneModel="
		+ Build.MODEL + "&resolution=";
		
		Logger.log("getUserInfo: " + getUserInfo);
		try {
			String tempURL = redirectURL;
			String tempHost = "";
			int tempPort = 0;
			if (isProxy) {
				URL url = new URL(redirectURL);
				tempHost = url.getHost();
				// If the URL has no explicit port, getPort() is -1, so the scheme's default port
				// is used in the header.
				tempPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
				String path = url.getPath();
				String file = url.getFile();
				Logger.log("host:" + tempHost);
				Logger.log("port:" + tempPort);
				Logger.log("path:" + path);
				Logger.log("file:" + file);
				// getFile() is empty for a bare host URL, so the path becomes "/".
				if (!file.startsWith("/"))
					file = "/" + file;
				tempURL = "http://" + apnManager.getProxy() + ":" + apnManager.getPort() + file;
				Logger.log("tempURL:" + tempURL);
			}
			URL url = new URL(tempURL);
			redirectConnection = (HttpURLConnection) url.openConnection();
			if (isProxy) {
				Logger.log("X-Online-Host:" + tempHost + ":" + tempPort);
				redirectConnection.setRequestProperty("X-Online-Host", tempHost + ":" + tempPort);
				redirectConnection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
			}

			redirectConnection.setDoOutput(true);
			redirectConnection.setDoInput(true);
			redirectConnection.setUseCaches(false);
			redirectConnection.setConnectTimeout(5000);

			redirectConnection.setRequestProperty("Accept", "*/*");
			redirectConnection.setRequestProperty("Content-Type", "application/octet-stream");
			redirectConnection.setRequestProperty("Content-Language", "en-US");
			redirectConnection.setRequestProperty("Connection", "Keep-Alive");
			redirectConnection.setRequestProperty("Connection", "close");
			redirectConnection.setRequestProperty("Dalretra", getUserInfo);
			
			int responseCode = redirectConnection.getResponseCode();
			String contentType = redirectConnection.getHeaderField("Content-Type");

			// a WAP gateway page: retry the request, at most three times in a row
			if (responseCode == HttpURLConnection.HTTP_OK && contentType != null && contentType.indexOf("text/vnd.wap.wml") != -1) {
				// The first call raises the count to 1, so the third nested call reaches 3 and
				// gives up; a chain makes at most three requests.
				if (redirectCount >= 3) {
					redirectCount = 0;
					return null;
				}
				Logger.log("contentType: " + contentType);
				return fetchRedirectedContent(redirectURL, apnManager);
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				redirectUrlStream = redirectConnection.getInputStream();
				long contentLength = redirectConnection.getContentLength();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				fetchedSize = 0L;
				// A negative length (unknown) reads until end of stream; otherwise reading stops
				// at the declared length, so 2500 bytes arrive as 1024, 1024 and 452.
				while (contentLength < 0 || fetchedSize < contentLength) {
					int toRead = contentLength < 0 ? chunk.length : (int) Math.min(chunk.length, contentLength - fetchedSize);
					int bytes = redirectUrlStream.read(chunk, 0, toRead);
					if (bytes <= 0)
						break;
					buffer.write(chunk, 0, bytes);
					fetchedSize += bytes;
				}
				data = buffer.toByteArray();

				// Decoded with the platform default charset.
				String receive = new String(data);
				Logger.log("Receive:" + receive);
				redirectCount = 0;
				return receive;

			}
		} catch (Exception ex) {
			Logger.logError(ex.toString());
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (redirectConnection != null)
					redirectConnection.disconnect();
				if (redirectUrlStream != null)
					redirectUrlStream.close();
			} catch (Exception ex) {
				Logger.logError(ex.toString());
				ex.printStackTrace();
			}
			// This runs on every exit, including after a nested call returns, so the next
			// top-level fetch starts from zero.
			redirectCount = 0;
		}
		// Reached for any response code other than 200.
		return null;
	}
}
