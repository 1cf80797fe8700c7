/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK (not rebuilt here): one
 * answer of the stand-in LocationClient, made from an android.location.Location. getLocType() is one
 * of the Type* codes; a failure carries no coordinates (all 0).
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation {
  /** A fix from the GPS provider. */
  public static final int TypeGpsLocation = 1;
  /** A fix from the network provider. */
  public static final int TypeNetWorkLocation = 2;
  /** The same fix as the client's previous answer: the providers have nothing newer. */
  public static final int TypeCacheLocation = 3;
  /** The network could not be used (the stand-in uses no network of its own and never answers it). */
  public static final int TypeNetWorkException = 4;
  /** No usable provider or no fix: the conditions for locating are not met. */
  public static final int TypeCriteriaException = 5;

  private final int locType;
  private final double latitude;
  private final double longitude;
  private final double altitude;
  private final long time;

  BDLocation(int locType, Location fix) {
    this.locType = locType;
    this.latitude = fix == null ? 0 : fix.getLatitude();
    this.longitude = fix == null ? 0 : fix.getLongitude();
    this.altitude = fix == null ? 0 : fix.getAltitude();
    this.time = fix == null ? System.currentTimeMillis() : fix.getTime();
  }

  public int getLocType() {
    return locType;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  /** The fix's time (or the answer's, for a failure) as "yyyy-MM-dd HH:mm:ss". */
  public String getTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
  }
}
