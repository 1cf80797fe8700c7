/*
 * Static helpers that collect device and radio data for location requests: subscriber and device
 * identifiers, GSM cell id and area code, operator country and network codes, signal strength and
 * Wi-Fi scan data. Each method queries the system services again on every call, and the class
 * holds no state. When data is missing, most methods return a neutral value (an empty string,
 * zero, false or null) instead of throwing.
 */
package com.android.neusoft.Login;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationUtil
{
  public static boolean isEmpty(String str)
  {
    // Treats null and "" alike. A string of spaces counts as not empty.
    return (str == null) || ("".equals(str));
  }

  public static long getCurrentTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * Returns the milliseconds elapsed since startTime, usually a value from getCurrentTime. For
   * example, a start of 1000 and a current time of 1450 give 450.
   */
  public static long getCostTime(long startTime)
  {
    return System.currentTimeMillis() - startTime;
  }

  public static String getIMSI(Context act)
  {
    TelephonyManager tm = (TelephonyManager)act.getSystemService("phone");
    String str = tm.getSubscriberId();

    // A null or empty id becomes "", so callers can concatenate the result without a null check.
    if (isEmpty(str)) {
      str = "";
    }
    return str;
  }

  public static String getIMEI(Context act)
  {
    TelephonyManager tm = (TelephonyManager)act.getSystemService("phone");
    String str = tm.getDeviceId();

    if (isEmpty(str)) {
      str = "";
    }
    return str;
  }

  public static String getPhoneName()
  {
    // Joins brand and product with a slash, giving "brand/product".
    return new StringBuilder(String.valueOf(Build.BRAND)).append("/")
      .append(Build.PRODUCT).toString();
  }

  public static GsmCellLocation getCellInfo(Context act)
  {
    TelephonyManager tm = (TelephonyManager)act.getSystemService("phone");
    CellLocation cell = tm.getCellLocation();

    GsmCellLocation gsmCell = null;
    // A non-GSM cell location gives null here, and getCellId and getLac turn that null into 0.
    if ((cell instanceof GsmCellLocation))
      gsmCell = (GsmCellLocation)cell;

    return gsmCell;
  }

  public static int getCellId(Context act)
  {
    int ci = 0;
    GsmCellLocation gsmCell = getCellInfo(act);
    if (gsmCell != null) {
      ci = gsmCell.getCid();
    }
    return ci;
  }

  public static int getLac(Context act)
  {
    int lac = 0;
    GsmCellLocation gsmCell = getCellInfo(act);
    if (gsmCell != null) {
      lac = gsmCell.getLac();
    }
    return lac;
  }

  public static int getCellRelex1(Context act)
  {
    // Reads the value stored under signalStrength in a private preference file, or 0 if none was
    // stored. getCellRelex takes the live value from SignalStrengthListener instead.
    SharedPreferences userInfo = act.getSharedPreferences("sharedFileName", 0);
    int rss = userInfo.getInt("signalStrength", 0);
    Log.d("getCellRelex", 
      "!!!!!!!!!!!!!! RSS : " + rss);
    return rss;
  }

  public static int getCellRelex(Context act)
  {
    int rss = SignalStrengthListener.getInstance().getSignalStrength();
    Log.d("getCellRelex", 
      "!!!!!!!!!!!!!! RSS : " + rss);
    return rss;
  }

  public static String getMcc(Context act)
  {
    TelephonyManager tm = (TelephonyManager)act.getSystemService("phone");
    String mcc = tm.getNetworkOperator();
    // The operator string is the country code followed by the network code. This keeps all but the
    // last two characters, so "46000" gives "460". A null or empty string, or one shorter than two
    // characters, comes back unchanged.
    if (!isEmpty(mcc)) {
      int len = mcc.length();
      if (len >= 2) {
        mcc = mcc.substring(0, mcc.length() - 2);
      }
    }
    return mcc;
  }

  public static String getMnc(Context act)
  {
    TelephonyManager tm = (TelephonyManager)act.getSystemService("phone");
    String mnc = tm.getNetworkOperator();
    if (!isEmpty(mnc)) {
      int len = mnc.length();
      if (len >= 2) {
        // Keeps only the last two characters, so "46000" gives "00".
        mnc = mnc.substring(len - 2, len);
      }
    }
    return mnc;
  }

  public static boolean getWifiFlag(Context act)
  {
    boolean flag = false;

    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    if ((wm != null) && (wm.isWifiEnabled())) {
      // startScan only requests a scan. getScanResults returns whatever results the system already
      // holds.
      wm.startScan();
      List rlt = wm.getScanResults();
      if ((rlt != null) && (rlt.size() > 0)) {
        flag = true;
      }
    }
    return flag;
  }

  public static ArrayList<String> getWifiInfo(Context act)
  {
    ArrayList list = null;

    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    if ((wm != null) && (wm.isWifiEnabled())) {
      wm.startScan();

      list = null;
      StringBuffer mac = new StringBuffer();
      StringBuffer relex = new StringBuffer();
      List rlt = wm.getScanResults();
      if ((rlt != null) && (rlt.size() > 0)) {
        int count = rlt.size();
        // At most 20 access points are packed, in scan-list order.
        if (count > 20) {
          count = 20;
        }
        for (int i = 0; i < count; i++) {
          mac.append(((ScanResult)rlt.get(i)).BSSID);
          mac.append("+");
          relex.append(((ScanResult)rlt.get(i)).level);
          relex.append("+");
        }

        // Removes the trailing plus sign left by the loop. At least one result was appended, so
        // each buffer holds a plus sign.
        mac.deleteCharAt(mac.lastIndexOf("+"));
        relex.deleteCharAt(relex.lastIndexOf("+"));

        // Index 0 holds the BSSIDs joined by plus signs, and index 1 holds their levels in the
        // same order; two results give "b1+b2" and "-60+-72". The list is null when Wi-Fi is off
        // or the scan list is empty.
        list = new ArrayList();
        list.add(mac.toString());
        list.add(relex.toString());
      }
    }

    return list;
  }

  public static boolean getWifiPowerStatus(Context act)
  {
    boolean flag = false;

    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    if ((wm != null) && (wm.isWifiEnabled())) {
      flag = true;
    }
    return flag;
  }

  public static String getWifiMac(Context act)
  {
    String mac = "";

    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    if ((wm != null) && (wm.isWifiEnabled())) {
      WifiInfo wi = wm.getConnectionInfo();
      if (wi != null) {
        // Gives the BSSID of the connected access point, or "" when Wi-Fi is off or there is no
        // connection info.
        mac = wi.getBSSID();
      }
    }
    return mac;
  }

  public static int getWifiRelex(Context act)
  {
    int relex = 0;

    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    if ((wm != null) && (wm.isWifiEnabled())) {
      WifiInfo wi = wm.getConnectionInfo();
      if (wi != null) {
        // Gives the RSSI of the connected network, or 0 when Wi-Fi is off or there is no
        // connection info.
        relex = wi.getRssi();
      }
    }
    return relex;
  }

  public static Map<String, String> getAllWifiInfo(Context act)
  {
    WifiManager wm = (WifiManager)act.getSystemService("wifi");
    // Returns null when Wi-Fi is off.
    if (!wm.isWifiEnabled())
      return null;
    Map map = new HashMap();

    List list = wm.getScanResults();
    int size = list.size();
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        ScanResult sr = (ScanResult)list.get(i);
        if (sr != null) {
          // The map is keyed by BSSID, so a repeated BSSID keeps the level of its later entry.
          // Null entries are skipped, and an empty scan list gives null.
          map.put(sr.BSSID, String.valueOf(sr.level));
        }

      }

      return map;
    }
    return null;
  }

  public static boolean getServiceStatus()
  {
    boolean status = true;

    // The result simply mirrors whether SignalStrengthListener reports itself started.
    if (!SignalStrengthListener.getStart()) {
      status = false;
    }
    return status;
  }
}
