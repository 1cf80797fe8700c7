/*
 * Handler that runs map setup steps on the looper it is given. It can lazily create the shared
 * WebView, show the map, or start location tracking. Tracking seeds the control with the last
 * known fix from the best enabled provider, then replaces any earlier LocationForwarder with a new
 * one registered on the GPS and network providers.
 */
package com.evnenex.mtk.control.browser;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

final class LocationSetupHandler extends Handler {
    final MapControl control;

    LocationSetupHandler(MapControl mapControl, Looper looper) {
        super(looper);
        control = mapControl;
    }

    @Override
    public final void handleMessage(Message message) {
        // Message codes: -1 creates the shared WebView once, -2 shows the map, 0 starts location
        // updates; any other code is ignored.
        if (message.what == -1) {
            if (GameConfig.webView == null)
                GameConfig.webView = new WebView(GameActivity.activityContext);
        } else if (message.what == -2)
            control.showMap();
        else if (message.what == 0) {
            // The "location" string is Context.LOCATION_SERVICE.
            control.locationManager = (LocationManager) GameActivity.activityContext.getSystemService("location");
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // enabledOnly=true means only an enabled provider is returned; the result is null when
            // none matches, which is why the next line guards it.
            String provider = control.locationManager.getBestProvider(criteria, true);
            Location lastLocation = provider == null ? null : control.locationManager.getLastKnownLocation(provider);
            // Gives the map a position at once instead of waiting for the first live update.
            if (lastLocation != null)
                control.updateLocation(lastLocation);
            // Unregistering the old listener stops repeated code-0 messages from piling up
            // duplicate listeners.
            if (control.locationListener != null)
                control.locationManager.removeUpdates(control.locationListener);
            control.locationListener = new LocationForwarder(this);
            // Passive and any other providers are skipped, so at most two registrations are made.
            for (String p : control.locationManager.getProviders(true)) {
                if (!LocationManager.GPS_PROVIDER.equals(p) && !LocationManager.NETWORK_PROVIDER.equals(p))
                    continue;
                // A minTime of 0 and minDistance of 0 request every update. Callbacks arrive on
                // this handler's looper thread, since that thread is the caller.
                control.locationManager.requestLocationUpdates(p, 0, 0, control.locationListener);
            }
        }
    }
}
