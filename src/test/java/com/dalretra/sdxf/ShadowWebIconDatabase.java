/*
 * Shadow that makes the static WebIconDatabase.getInstance() return null under Robolectric, so
 * callers get null instead of an exception.
 */
package com.dalretra.sdxf;

import android.webkit.WebIconDatabase;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so WebIconDatabase.getInstance() throws there; a device
 * gives the provider's database. Here there is none (GameWebView allows null).
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    @Implementation
    protected static WebIconDatabase getInstance() {
        return null;
    }
}
