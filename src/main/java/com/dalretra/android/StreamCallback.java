/*
 * Receives a loaded stream or an error, both tagged with a key.
 */
package com.dalretra.android;

import java.io.InputStream;

public interface StreamCallback {
    public void onStream(InputStream inputStream, Object key);
    public void onError(Object key);
}
