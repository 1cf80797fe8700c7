/*
 * Keeps a cached GPS fix in one process-wide instance. init looks up the location service and, if
 * it is present, registers two things: a GPS listener that gets updates at most once a second or
 * every five metres, and a receiver for fix-change broadcasts. Both of them set or clear the
 * shared loc field. getLocation returns that cached fix, or the provider's last known fix when no
 * fix is held. init must run before getLocation, because manager is set only in init.
 * removeListener unregisters both and drops the fix.
 */
package com.android.neusoft.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class GpsDataPlucker
{
  /**
   * The first getInstance call creates this object. Later calls ignore their Context argument and
   * return this same object.
   */
  private static GpsDataPlucker me = null;

  private Context c = null;

  private Location loc = null;

  private LocationManager manager = null;

  private MyLocationListener mListener = null;

  private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context contx, Intent intent)
    {
      // A fix-change broadcast with enabled false means the fix was lost, so the cached location
      // is dropped. The next getLocation call then falls back to the provider's last known fix.
      if (intent.getAction().equals("android.location.GPS_FIX_CHANGE"))
      {
        boolean bGPSStatus = intent.getBooleanExtra("enabled", false);
        if (!bGPSStatus)
          GpsDataPlucker.this.loc = null;
      }
    }
  };

  private GpsDataPlucker(Context c)
  {
    this.c = c;
  }

  public static GpsDataPlucker getInstance(Context c)
  {
    if (me == null)
    {
      me = new GpsDataPlucker(c);
    }
    return me;
  }

  public void init()
  {
    manager = (LocationManager)this.c.getSystemService("location");
    if (manager != null)
      registListener();
  }

  public boolean getGPSPowerStatus()
  {
        // True only when init found the location service and the GPS provider is switched on.
        // Before init it is always false.
        return ((manager != null) && (manager.isProviderEnabled("gps")));
    }

  private void registListener()
  {
    Log.d("init", "Regist Location Listener Start!");
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.location.GPS_FIX_CHANGE");
    this.c.registerReceiver(this.mIntentReceiver, filter);

    this.mListener = new MyLocationListener();
    // Updates arrive no more often than every 1000 ms and only after a move of at least 5 m.
    this.manager.requestLocationUpdates("gps", 1000L, 5.0F, 
      this.mListener);

    Log.d("init", "Regist Location Listener OK!");
  }

  public Location getLocation()
  {
    // Null means no update has arrived since registration or since the fix was cleared. The
    // fallback can itself return null.
    if (this.loc == null)
    {
      this.loc = this.manager.getLastKnownLocation("gps");
    }
    return this.loc;
  }

  public void removeListener()
  {
    if ((this.manager != null) && (this.mListener != null))
    {
      this.manager.removeUpdates(this.mListener);
      this.mListener = null;
    }
    if (this.mIntentReceiver != null)
    {
      this.c.unregisterReceiver(this.mIntentReceiver);
      // Nulling the field after unregistering means a second removeListener call does not
      // unregister the same receiver again.
      this.mIntentReceiver = null;
    }
    this.loc = null;
  }

  class MyLocationListener
    implements LocationListener
  {
    MyLocationListener()
    {
    }

    public void onLocationChanged(Location location)
    {
      GpsDataPlucker.this.loc = location;
      Log.d("MyLocationListener.onLocationChanged", "On Location Changed!");
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
      Log.d("MyLocationListener.onStatusChanged", "On StatusChanged : " + 
        status);
    }

    public void onProviderEnabled(String provider)
    {
      Log.d("MyLocationListener.onProviderEnabled", 
        "On Provider Enabled : " + provider);
      // When GPS is switched back on, the old listener and receiver are dropped and new ones are
      // registered. removeListener clears the cached fix before updates resume.
      GpsDataPlucker.this.removeListener();
      GpsDataPlucker.this.registListener();
    }

    public void onProviderDisabled(String provider)
    {
      Log.d("MyLocationListener.onProviderDisabled", 
        "On Provider Disabled : " + provider);
      GpsDataPlucker.this.loc = null;
    }
  }
}
