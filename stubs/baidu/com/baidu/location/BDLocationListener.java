/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu location SDK (not rebuilt here):
 * what a LocationClient calls back, on the main thread, with each answer.
 */
package com.baidu.location;

public interface BDLocationListener {
  void onReceiveLocation(BDLocation location);

  /** Never called by the stand-in LocationClient (it looks up no points of interest). */
  void onReceivePoi(BDLocation location);
}
