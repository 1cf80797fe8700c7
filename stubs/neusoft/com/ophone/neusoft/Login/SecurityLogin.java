/*
 * Stand-in for com.ophone.neusoft.Login.SecurityLogin of the Neusoft location SDK (not rebuilt
 * here), which the LBS component (com.evnenex.mtk.control.location) loads by name. start keeps
 * Android's GPS provider fixing (a listener on it, every second), stop ends that.
 * LocCapability answers from the device: the GPS access type (Constants.SERVICETYPE_GPS) with the
 * GPS fix, the network types (SERVICETYPE_LBMP, SERVICETYPE_FPP) with the network provider's last
 * fix, any other type (the component asks for "3") with the GPS fix, else the network one. On a fix
 * it fills info (x longitude, y latitude, z altitude in degrees and metres, the address fields from
 * Android's Geocoder, empty where it knows none) and returns LoginStatus.REQ_OK; otherwise
 * REQ_GPSPowerOff (the GPS type with GPS off, or every provider asked for off),
 * REQ_ServiceOffOrNoService (a network type with the network provider off) or REQ_NoResult (no fix).
 */
package com.ophone.neusoft.Login;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.android.neusoft.Login.Constants;
import com.android.neusoft.Login.LoginStatus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SecurityLogin {
  /** Listens from start to stop, so that the GPS provider keeps fixing; its last fix is read back. */
  private static final LocationListener GPS_ON = new LocationListener() {
    public void onLocationChanged(Location location) {
    }
  };

  public static void start(Context context) {
    manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F, GPS_ON);
  }

  public static void stop(Context context) {
    manager(context).removeUpdates(GPS_ON);
  }

  private static LocationManager manager(Context context) {
    return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public int LocCapability(String productType, String appKey, String accessType,
      String accessParam, LocationInfo info, Context context) {
    boolean gps = !Constants.SERVICETYPE_LBMP.equals(accessType)
        && !Constants.SERVICETYPE_FPP.equals(accessType);
    boolean network = !Constants.SERVICETYPE_GPS.equals(accessType);
    boolean on = false;
    Location fix = null;
    LocationManager manager = manager(context);
    if (gps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      on = true;
      fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
    if (fix == null && network && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      on = true;
      fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
    if (!on) {
      return gps ? LoginStatus.REQ_GPSPowerOff : LoginStatus.REQ_ServiceOffOrNoService;
    }
    if (fix == null) {
      return LoginStatus.REQ_NoResult;
    }
    info.x = String.valueOf(fix.getLongitude());
    info.y = String.valueOf(fix.getLatitude());
    info.z = String.valueOf(fix.getAltitude());
    Address address = new Address(Locale.getDefault());
    try {
      List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(),
          fix.getLongitude(), 1);
      if (found != null && !found.isEmpty()) {
        address = found.get(0);
      }
    } catch (IOException e) {
      // no geocoding service: the address fields stay empty
    }
    info.Code = text(address.getCountryCode());
    info.CountrySubdivision = text(address.getAdminArea());
    info.Municipality = text(address.getLocality());
    info.MunicipalitySubdivision = text(address.getSubLocality());
    info.Street = text(address.getThoroughfare());
    info.IntersectingStreet = "";
    info.POI = text(address.getFeatureName());
    return LoginStatus.REQ_OK;
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
