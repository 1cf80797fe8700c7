/*
 * Reads length-prefixed binary packs, one per call, from an Apache HttpClient response stream.
 * sendAndReceive drives the flow. When not connected, it runs sendRequest, repeating while
 * sendRequest asks for a resend, and then calls receivePack. receivePack finds the pack marker and
 * reads a 13-byte header, an optional extension and the body. After each pack, the client either
 * advances the stream to the next marker and stays connected, or closes. connected, bytesRead and
 * contentLength are shared state that decide whether a later call reads another pack from the same
 * response; totalLength, remaining and packType expose the progress of the pack being read.
 */
package com.evnenex.net;

import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.LookupTables;
import com.evnenex.core2.GmlCodec;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AsyncHttpClient {
    /**
     * The in-flight request; it is aborted before a new one replaces it and again in close.
     */
    HttpRequestBase request;
    private int statusCode;
    private Logger log = Logger.forClass(getClass());
    private boolean connected = false;
    /**
     * -1 until a response reports a length; sendAndReceive compares it with bytesRead to decide
     * whether more packs may follow.
     */
    private long contentLength = -1L;
    private HttpClient httpClient = null;
    private HttpResponse response = null;
    private InputStream inputStream = null;
    /**
     * Bytes of the current pack still unread, counted down by readFully; getRemaining clamps it at
     * zero.
     */
    private int remaining = 0;
    private int totalLength = 0;
    /**
     * -1 means no pack is in progress; otherwise it holds header byte 4 of the current pack.
     */
    private byte packType = (byte) -1;
    /**
     * Every byte consumed from the current response, including bytes skipped while searching for
     * the marker; close resets it.
     */
    private int bytesRead = 0;
    private NetHandler timer = null;
    /**
     * Lowercased headers of the last 200 response, minus transport headers; sendRequest adds them
     * to every later request.
     */
    private Hashtable responseHeaders = new Hashtable();

    public AsyncHttpClient(NetHandler ti) {
        this.timer = ti;
    }

    /**
     * Fills data completely, but stops early without error if another call to close clears
     * connected; a read returning -1 throws instead.
     */
    private void readFully(InputStream in, byte[] data) throws Exception {
        long iTime = System.currentTimeMillis();
        int step = 0;
        while (step < data.length && this.connected) {
            // Logs progress at most once per second, and only once a pack length is known;
            // totalLength 1000 with remaining 250 logs 75%.
            if (System.currentTimeMillis() - iTime > 1000 && this.totalLength > 0) {
                iTime = System.currentTimeMillis();
                GameMidlet.getMainCanvas().logRunningTime();
                this.log.debug("received : " + (((this.totalLength - this.remaining) * 100) / this.totalLength) + "%");
            }
            int len = in.read(data, step, data.length - step);
            if (len == -1) {
                throw new Exception("NET_ABNORMITY");
            }
            step += len;
            this.bytesRead += len;
            // remaining is only decremented while positive, so reads outside a pack leave it at
            // zero.
            if (this.remaining > 0) {
                this.remaining -= len;
            }
        }
    }

    // Reads byte by byte, sliding a window over the stream until it matches the pack header marker.
    private boolean seekPackHead(InputStream in) {
        // A closed client never searches and reports no marker found.
        if (!this.connected) {
            return false;
        }
        // An empty marker needs no search, so the stream is taken to be at a pack start already.
        if (LookupTables.charMap.length == 0) {
            return true;
        }
        // b is a sliding window holding the last marker-length bytes read.
        byte[] b = new byte[LookupTables.charMap.length];
        int count = 0;
        while (true) {
            try {
                byte[] c = new byte[1];
                int readv = in.read(c);
                if (readv == -1) {
                    break;
                } else if (readv <= 0) {
                    continue;
                } else {
                    count++;
                    // Shifts the window left by one and appends the new byte; with a 4-byte
                    // marker, after bytes x1..x5 the window holds x2..x5.
                    System.arraycopy(b, 1, b, 0, LookupTables.charMap.length - 1);
                    b[b.length - 1] = c[0];
                    boolean isMatched = true;
                    for (int playerNumCount = 0; playerNumCount < LookupTables.charMap.length; playerNumCount++) {
                        if (b[playerNumCount] != LookupTables.charMap[playerNumCount]) {
                            isMatched = false;
                            break;
                        }
                    }
                    if (isMatched) {
                        // count includes the marker bytes themselves, so bytesRead covers
                        // everything consumed, and the stream now sits just past the marker.
                        this.bytesRead += count;
                        this.log.debug("HTTP SeekPackHead over len: " + count + " , current read content size: " + this.bytesRead);
                        return true;
                    }
                }
            } catch (Exception e) {
                // A read error counts as not found, while the bytes consumed before it are still
                // counted.
                this.bytesRead += count;
                this.log.debug("HTTP SeekPackHead over len: " + count + " , current read content size: " + this.bytesRead);
                return false;
            } catch (Throwable th) {
                this.bytesRead += count;
                this.log.debug("HTTP SeekPackHead over len: " + count + " , current read content size: " + this.bytesRead);
                throw th;
            }
        }
        // End of stream reached without a match.
        this.bytesRead += count;
        this.log.debug("HTTP SeekPackHead over len: " + count + " , current read content size: " + this.bytesRead);
        return false;
    }

    private byte[] receivePack(boolean isFirstPack) throws Exception {
        try {
            boolean ok;
            // Only the first pack of a response needs a marker search here; after each pack,
            // sendAndReceive already consumes the next marker before returning.
            if (isFirstPack) {
                ok = seekPackHead(this.inputStream);
            } else {
                ok = true;
            }
            if (ok) {
                // Header layout as used here: the pack size comes from offset 0, byte 4 is the
                // pack type and byte 12 is the extension length.
                byte[] hbuf = new byte[13];
                readFully(this.inputStream, hbuf);
                int packageSize = PalmUtils.readBigEndianInt(hbuf, 0);
                this.log.debug("HttpClient verifyDataPack->package size = " + packageSize);
                // Packs larger than 100000 bytes show a tip, but only when GameConfig.skipIntro is
                // set.
                if (packageSize > 100000 && GameConfig.skipIntro) {
                    GameMidlet.mainCanvas.showLargePackageTip();
                }
                int paClen = packageSize;
                ((GameActivity) GameActivity.activityContext).showTip("获得第" + GameConfig.packetCount++ + "个包");
                // The size must cover the header plus the extension: size 20 with extension 5
                // passes, because 20 >= 18, while size 15 with extension 5 fails.
                ok = paClen >= hbuf[12] + 13 && paClen >= hbuf.length;
                if (ok) {
                    // Counts bytes after the header: size 20 gives remaining 7, of which the
                    // extension takes 5 and leaves 2 body bytes.
                    this.totalLength = packageSize;
                    this.remaining = this.totalLength - hbuf.length;
                    this.packType = hbuf[4];
                    // Pack type 4 also dispatches key code 1 to the main canvas.
                    if (this.packType == (byte) 4) {
                        GameMidlet.getMainCanvas().dispatchKey((byte) 1);
                    }
                    // The NetHandler timer restarts from the moment a valid header arrives.
                    this.timer.resetTimer(System.currentTimeMillis());
                } else {
                    // On an invalid size, progress is cleared and null is returned, but the
                    // connection stays open.
                    this.totalLength = 0;
                    this.remaining = 0;
                }
                if (ok) {
                    // The returned array holds header, extension and body, in stream order.
                    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                    bufferStream.write(hbuf, 0, hbuf.length);
                    // hbuf[12] is a signed byte, so zero or any value above 127 skips the
                    // extension read.
                    int extendSize = hbuf[12];
                    if (extendSize > 0) {
                        byte[] extbuf = new byte[extendSize];
                        readFully(this.inputStream, extbuf);
                        bufferStream.write(extbuf, 0, extbuf.length);
                        byte hbuf2 = this.packType;
                        GmlCodec.init();
                    }
                    // The body is read in chunks of at most 8192 bytes: 20000 bytes left gives
                    // reads of 8192, 8192 and 3616.
                    int dataLeft = Math.max(0, this.remaining);
                    while (dataLeft > 0) {
                        byte[] datbuf = new byte[Math.min(dataLeft, 8192)];
                        readFully(this.inputStream, datbuf);
                        bufferStream.write(datbuf, 0, datbuf.length);
                        dataLeft -= datbuf.length;
                    }
                    return bufferStream.toByteArray();
                }
            } else {
                // No marker found: the connection is closed and null is returned.
                close();
            }
        } catch (Exception e) {
            // A failure is rethrown only while still connected; if close already ran, it is
            // swallowed and null is returned.
            if (this.connected) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Returns true when the response must be discarded and the request sent again, and false
     * otherwise.
     */
    private boolean sendRequest(HttpRequest request) throws Exception {
        try {
            Enumeration keys;
            String requestUrl = request.getUrl();
            this.log.debug("HttpClient sendReuest->requestUrl: " + requestUrl);
            // Connect and socket timeouts are set 5 seconds below the handler timeout, so 30000
            // becomes 25000.
            int tcptimeout = this.timer.getTimeout() - 5000;
            // A new request is built only when the main canvas has a net handler; otherwise the
            // stored response is read again below.
            if (GameMidlet.getMainCanvas().getNetHandler() != null) {
                // Closing first also resets connected, bytesRead and contentLength.
                if (this.httpClient != null) {
                    close();
                }
                this.log.debug("HttpClient sendReuest->http timeout: " + tcptimeout);
                this.httpClient = new DefaultHttpClient();
                this.httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                // With Expect: 100-continue disabled, a POST body is sent at once instead of
                // waiting for an interim reply.
                this.httpClient.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);
                HttpParams httpParams = this.httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, tcptimeout);
                HttpConnectionParams.setSoTimeout(httpParams, tcptimeout);
                HttpConnectionParams.setTcpNoDelay(httpParams, true);
                if (request.useProxy && request.proxyHost != null) {
                    HttpHost proxy = new HttpHost(request.proxyHost, request.proxyPort);
                    this.httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                    this.log.debug("HttpClient sendReuest->http proxy: " + request.proxyHost + ":" + request.proxyPort);
                }
                if (this.request != null) {
                    this.request.abort();
                }
                // Method 1 sends a POST; any other value sends a GET.
                if (request.method == 1) {
                    this.request = new HttpPost(requestUrl);
                } else {
                    this.request = new HttpGet(requestUrl);
                }
                // Cached headers go in first and the request's own headers after them; addHeader
                // appends, so a key present in both is sent twice.
                if (!(this.responseHeaders == null || this.responseHeaders.size() <= 0 || this.responseHeaders == null)) {
                    keys = this.responseHeaders.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) this.responseHeaders.get(key);
                        this.request.addHeader(key, value);
                    }
                }
                if (!(request.headers == null || request.headers.size() <= 0 || request.headers == null)) {
                    keys = request.headers.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) request.headers.get(key);
                        this.request.addHeader(key, value);
                        if (key.equals("_sys_req_id")) {
                            this.log.debug("HttpClient sendReuest->Request id: " + value);
                        }
                    }
                }
                // The session token is sent as Cookie, and GameConfig.uploadUrl, learned from an
                // earlier response, is sent as Host.
                if (GameConfig.sessionToken != null) {
                    this.request.addHeader("Cookie", GameConfig.sessionToken);
                }
                if (GameConfig.uploadUrl != null) {
                    this.request.addHeader("Host", GameConfig.uploadUrl);
                }
                if (request.method == 1 && request.body != null) {
                    this.log.debug("HttpClient sendReuest->send data len: " + request.body.length);
                    // The body is cloned, so later changes to request.body do not alter the entity
                    // being sent.
                    ByteArrayEntity entity = new ByteArrayEntity((byte[]) request.body.clone());
                    ((HttpPost) this.request).setEntity(entity);
                }
                try {
                    long start = System.currentTimeMillis();
                    this.response = this.httpClient.execute(this.request);
                    this.statusCode = this.response.getStatusLine().getStatusCode();
                    this.log.debug("HttpClient sendReuest->responseCode: " + this.statusCode + ", use time: " + (System.currentTimeMillis() - start));
                    // Only status 200 refreshes the cached headers; other statuses still go on to
                    // read the body.
                    if (this.statusCode == 200) {
                        cacheResponseHeaders();
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            // Apache reports a negative content length when it is unknown, which sendAndReceive
            // treats as more data possibly following.
            this.contentLength = this.response.getEntity().getContentLength();
            // _sys_session is stored in GameConfig.lastUrl, and a Host header is stored in
            // GameConfig.uploadUrl for the next request.
            Header knowBoundHeader = this.response.getFirstHeader("_sys_session");
            if (knowBoundHeader != null) {
                GameConfig.lastUrl = knowBoundHeader.getValue();
            }
            knowBoundHeader = this.response.getFirstHeader("Host");
            if (knowBoundHeader != null) {
                GameConfig.uploadUrl = knowBoundHeader.getValue();
            }
            knowBoundHeader = this.response.getFirstHeader("Content-Type");
            if (knowBoundHeader != null) {
                String contentType = knowBoundHeader.getValue();
                // The match is case-insensitive; closing and returning true makes the loop in
                // sendAndReceive send the request again.
                if (contentType != null && contentType.toLowerCase().indexOf("application/vnd.wap") != -1) {
                    this.log.debug("HttpClient sendRequest-> wrong Content-Type : " + contentType);
                    this.log.debug("Resend Request");
                    close();
                    return true;
                }
            }
            this.inputStream = this.response.getEntity().getContent();
            // connected turns true only after the content stream has been obtained.
            this.connected = true;
        } catch (Exception e2) {
            this.log.debug("HttpClient sendReuest->Exception: " + e2.toString());
            // Failures propagate only if a client was created; otherwise false is returned and
            // connected stays false.
            if (this.httpClient != null) {
                throw e2;
            }
        }
        return false;
    }

    /**
     * Clears the cache before refilling it, so a response without headers empties it;
     * content-type, content-length, server, transfer-encoding, date and connection are never
     * cached.
     */
    private void cacheResponseHeaders() {
        if (this.response != null) {
            Header[] headers = this.response.getAllHeaders();
            this.responseHeaders.clear();
            if (headers != null && headers.length > 0) {
                for (int i = 0; i < headers.length; i++) {
                    String key = headers[i].getName();
                    String value = headers[i].getValue();
                    this.log.debug("Head Info--> key:" + key + ",value:" + value);
                    if (key != null) {
                        key = key.toLowerCase();
                        if (!(key.equals("content-type") || key.equals("content-length") || key.equals("server") || key.equals("transfer-encoding") || key.equals("date") || key.equals("connection"))) {
                            this.responseHeaders.put(key, value);
                        }
                    }
                }
            }
        }
    }

    public final void setLogTag(String tag) {
        // Uses the tag's last character as a logger suffix, so "conn2" gives "AsynHttpClient2";
        // tags of length 0 or 1 leave the logger unchanged.
        if (tag.length() > 1) {
            this.log = Logger.forTag("AsynHttpClient" + tag.substring(tag.length() - 1));
        }
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * When connected, or when request is null, it reads the next pack from the open response
     * without a marker search; otherwise it connects first.
     */
    public final byte[] sendAndReceive(HttpRequest request) throws Exception {
        byte[] retbuf;
        if (this.connected || request == null) {
            this.log.debug("HttpClient read extra data");
            retbuf = receivePack(false);
        } else {
            do {
            } while (sendRequest(request));
            retbuf = receivePack(true);
        }
        // A pack returned successfully clears progress, so the getters report that no pack is in
        // progress.
        if (retbuf != null) {
            this.totalLength = 0;
            this.remaining = 0;
            this.packType = (byte) -1;
        }
        // If the length is unknown or bytes remain, the next marker is consumed now and the
        // connection kept; when all bytes are read, for example bytesRead 500 of contentLength
        // 500, it closes.
        if (this.contentLength < 0 || ((long) this.bytesRead) < this.contentLength) {
            if (!seekPackHead(this.inputStream)) {
                this.log.debug("HttpClient close http connection");
                close();
            }
        } else {
            this.log.debug("HttpClient close http connection");
            close();
        }
        return retbuf;
    }

    public final void close() {
        // State is reset before the I/O teardown, so a readFully loop running elsewhere stops at
        // its next check; totalLength, remaining, packType and the cached headers are kept.
        this.connected = false;
        this.contentLength = -1L;
        this.bytesRead = 0;
        try {
            this.log.debug("httpclient closing!!!");
            if (this.request != null) {
                this.request.abort();
                this.request = null;
            }
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.httpClient != null) {
                this.httpClient.getConnectionManager().shutdown();
                this.httpClient = null;
                this.response = null;
                this.log.debug("httpclient close end!!!");
            }
        } catch (Exception e) {
            // Teardown failures are printed, not thrown, so close can always be called.
            e.printStackTrace();
        }
    }

    public final int getTotalLength() {
        return this.totalLength;
    }

    public final int getRemaining() {
        // Never negative, even when no pack is in progress.
        return Math.max(0, this.remaining);
    }

    public final int getPackType() {
        // The byte is sign-extended, so type values above 127 come back negative.
        return this.packType;
    }
}
