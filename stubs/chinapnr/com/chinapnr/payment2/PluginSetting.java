/*
 * Stand-in for com.chinapnr.payment2.PluginSetting of the chinapnr billing SDK (not rebuilt
 * here): the order handed to the Payment activity. The page address and the service number are
 * settings; by default the page is looked for on this machine (loopback).
 */
package com.chinapnr.payment2;

import android.net.Uri;

import java.io.Serializable;

public class PluginSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Payment page the order is sent to (system property chinapnr.url). */
  public static String payUrl = System.getProperty("chinapnr.url", "http://127.0.0.1/chinapnr/pay");
  /** Service telephone number offered by the toolbar (system property chinapnr.tel). */
  public static String serviceTel = System.getProperty("chinapnr.tel", "");

  private final String uid;
  private final String orderId;

  public PluginSetting(String uid, String orderId) {
    this.uid = uid;
    this.orderId = orderId;
  }

  public String getUrl() {
    return payUrl + "?uid=" + Uri.encode(uid) + "&orderId=" + Uri.encode(orderId);
  }

  public String getServiceTel() {
    return serviceTel;
  }
}
