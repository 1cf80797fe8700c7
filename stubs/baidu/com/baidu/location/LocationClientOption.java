/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (not rebuilt
 * here): the settings the stand-in LocationClient reads. The coordinate type and product name are
 * kept but change nothing: coordinates are the provider's own.
 */
package com.baidu.location;

public class LocationClientOption {
  /** Priority: ask the GPS provider before the network provider (otherwise network first). */
  public static final int GpsFirst = 1;

  boolean openGps = false;
  String coorType = null;
  int scanSpan = 0;
  int priority = 0;
  String prodName = null;

  /** false: the GPS provider is not asked. */
  public void setOpenGps(boolean openGps) {
    this.openGps = openGps;
  }

  public void setCoorType(String coorType) {
    this.coorType = coorType;
  }

  /** Milliseconds between answers after a request; below 1000 each request answers once. */
  public void setScanSpan(int scanSpan) {
    this.scanSpan = scanSpan;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void setProdName(String prodName) {
    this.prodName = prodName;
  }
}
