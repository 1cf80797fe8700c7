/*
 * Stand-in for com.chinapnr.payment2.Test of the chinapnr billing SDK (not rebuilt here): the
 * "handler" JavaScript interface that receives each payment page's body. The stand-in only logs
 * it; it never decides that an order is paid.
 */
package com.chinapnr.payment2;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class Test {
  @JavascriptInterface
  public void show(String html) {
    Log.i("chinapnr", "page: " + html);
  }
}
