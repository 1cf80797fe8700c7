/*
 * Shared constants for the location client: protocol and service-type tags, APN result codes,
 * network type names, text separators and readable messages for numeric status codes. Each message
 * is named ERROR_ plus the same number that LoginStatus uses for that status, so REQ_Failed (601)
 * pairs with ERROR_601, and REQ_GPSPowerOff (701) pairs with ERROR_701.
 */
package com.android.neusoft.Login;

public interface Constants
{
  /**
   * The platform line break is read once when the class loads. LogUtil appends it after each
   * entry. SEPARATOR, by contrast, is CRLF on every platform.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
  public static final String rawKey = "YOUR_RAW_KEY";
  
  public static final String activeID = "YOUR_ACTIVE_ID";

  public static final String protocolVersion = "1.0";

  public static final String X_SERVICE_Type = "1111/1.0";

  public static final String SERVICETYPE_LBMP = "1";

  public static final String SERVICETYPE_GPS = "0";

  public static final String SERVICETYPE_FPP = "2";

  /**
   * These three values are the only results NetworkTools.queryCurrentAPN returns.
   */
  public static final int APN_CMNET = 1;

  public static final int APN_CMWAP = 2;

  public static final int APN_ERROR = -1;

  /**
   * NetworkTools.isConnect returns one of these two names. It matches WIFI without regard to case
   * and reports every other type as GSM.
   */
  public static final String NETWORK_WIFI = "WIFI";

  public static final String NETWORK_GSM = "GSM";

  public static final String LOCTYPE_POI = "4";

  public static final String SEPARATOR = "\r\n";

  public static final String SEPARATORA = "|";

  public static final String SEPARATORB = "=";

  public static final String LEFT_PARENTHESIS = "[";

  public static final String RIGHT_PARENTHESIS = "]";

  public static final String ERROR_609 = "Parameter Input Error";

  public static final String ERROR_608 = "Protocol Parse";

  public static final String ERROR_601 = "Failed";

  public static final String ERROR_604 = "Bad Gateway";

  public static final String ERROR_603 = "Forbidden";

  public static final String ERROR_606 = "NO MSISDN";

  public static final String ERROR_602 = "Payment Required";

  public static final String ERROR_605 = "Overflow";

  public static final String ERROR_702 = "Invalid cellInfo";

  public static final String ERROR_607 = "Location Mode";

  public static final String ERROR_611 = "NoResult";

  public static final String ERROR_701 = "GPS Power is Off";

  public static final String ERROR_708 = "Http Connection is time out";

  public static final String ERROR_707 = "Http Connection disconnect Exception";

  public static final String ERROR_706 = "Http Connection Exception";

  public static final String ERROR_705 = "apn is not cmwap";

  public static final String ERROR_704 = "NetWork is unavailable";

  public static final String ERROR_703 = "Encrypt Exception";

  public static final String ERROR_710 = "APN Error";

  public static final String ERROR_610 = "Location Service Power is Off";
}
