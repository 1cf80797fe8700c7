/*
 * LocationListener that passes every new fix to the MapControl held by the LocationSetupHandler
 * that created it; provider and status callbacks do nothing.
 */
package com.evnenex.mtk.control.browser;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationForwarder implements LocationListener {
    final LocationSetupHandler handler;

    LocationForwarder(LocationSetupHandler parentHandler) {
        handler = parentHandler;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Reaches the control through the handler so this listener needs no reference of its own.
        handler.control.updateLocation(location);
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
