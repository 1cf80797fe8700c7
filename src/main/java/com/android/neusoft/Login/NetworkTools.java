/*
 * Classifies the phone's data connection. queryCurrentAPN reads the preferred APN row from the
 * telephony provider and maps it to one of the Constants APN codes. isConnect checks whether
 * mobile network info is available and names its type.
 */
package com.android.neusoft.Login;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public class NetworkTools
{
  private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

  public static int queryCurrentAPN(Context context)
  {
    ContentResolver resolver = context.getContentResolver();

    Cursor c = null;
    try {
      c = resolver.query(PREFERRED_APN_URI, null, null, null, null);
      // Only the first row is read. A null cursor or an empty result falls through to -1.
      if ((c != null) && (c.moveToFirst())) {
        String apn = c.getString(c.getColumnIndex("apn"));

        // "cmnet" gives 1 (APN_CMNET). "cmwap" gives 2 (APN_CMWAP) only when the proxy column
        // holds the expected host and the port column is "80". Any other name or proxy setting
        // gives -1 (APN_ERROR).
        if (apn.equals("cmnet"))
          return 1;
        if(!apn.equals("cmwap")){return -1;}
        String proxy = c.getString(c.getColumnIndex("proxy"));
        String port = c.getString(c.getColumnIndex("port"));
        if (!("10.0.0.172".equals(proxy))){return -1;}
        if("80".equals(port))
          return 2;
        else
        	return -1;
      }
    } catch (SQLException e) {
      Log.e("APNSetting", "queryCurrentAPN exception:" + e.getMessage());
    } finally {
      // The finally block closes the cursor on every path, including the early returns inside the
      // try.
      if (c != null)
        c.close();
    }

    return -1;
  }

  public static String isConnect(Context context)
  {
    String network = null;

    ConnectivityManager connectivity = (ConnectivityManager)context
      .getSystemService("connectivity");
    // Type 0 is ConnectivityManager.TYPE_MOBILE.
    NetworkInfo info = connectivity.getNetworkInfo(0);
    if ((info != null) && (info.isAvailable())) {
      String currentAPN = info.getExtraInfo();
      String typeName = info.getTypeName();
      // Missing extra info or a missing type name gives null, the same result as when no network
      // is available.
      if ((currentAPN == null) || (typeName == null)) {
        return network;
      }
      if (typeName.toLowerCase().equals(
        Constants.NETWORK_WIFI.toLowerCase()))
        network = Constants.NETWORK_WIFI;
      else {
        network = Constants.NETWORK_GSM;
      }
    }

    return network;
  }
}
