/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK (not rebuilt here). Each
 * request is answered from Android's LocationManager: the last known fix of the GPS provider (only
 * when the option opens GPS) and of the network provider, in the order the option's priority asks,
 * from the first enabled provider that has one. Without any fix the answer is
 * BDLocation.TypeCriteriaException. Answers reach the registered listeners on the main thread, after
 * the call that asked; with a scan span of 1000 ms or more a request keeps answering at that
 * interval until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocationClient {
  private final Context context;
  private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocationClientOption option = new LocationClientOption();
  private boolean started = false;
  /** Time of the last fix answered, to tell a repeated fix (TypeCacheLocation). */
  private long lastFixTime = -1;

  private final Runnable answer = new Runnable() {
    public void run() {
      if (!started) {
        return;
      }
      BDLocation location = locate();
      for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
        listener.onReceiveLocation(location);
      }
      if (started && option.scanSpan >= 1000) {
        handler.postDelayed(this, option.scanSpan);
      }
    }
  };

  public LocationClient(Context context) {
    this.context = context;
  }

  public void registerLocationListener(BDLocationListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void unRegisterLocationListener(BDLocationListener listener) {
    listeners.remove(listener);
  }

  public void setLocOption(LocationClientOption option) {
    if (option != null) {
      this.option = option;
    }
  }

  public void start() {
    started = true;
  }

  public void stop() {
    started = false;
    handler.removeCallbacks(answer);
  }

  /** Asks for an answer; does nothing before start(). */
  public void requestLocation() {
    if (started) {
      handler.removeCallbacks(answer);
      handler.post(answer);
    }
  }

  private BDLocation locate() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    String[] providers = option.priority == LocationClientOption.GpsFirst
        ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
        : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
    for (String provider : providers) {
      boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
      if (manager == null || (gps && !option.openGps)) {
        continue;
      }
      try {
        if (manager.isProviderEnabled(provider)) {
          Location fix = manager.getLastKnownLocation(provider);
          if (fix != null) {
            int type = fix.getTime() == lastFixTime ? BDLocation.TypeCacheLocation
                : gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            lastFixTime = fix.getTime();
            return new BDLocation(type, fix);
          }
        }
      } catch (SecurityException e) {
        // without the location permission this provider gives nothing
      }
    }
    return new BDLocation(BDLocation.TypeCriteriaException, null);
  }
}
