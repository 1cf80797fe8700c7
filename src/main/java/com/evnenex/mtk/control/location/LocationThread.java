/*
 * Background thread that runs one location query through the SDK by reflection and reports the
 * outcome as an event on the service. It stores a fresh SDK object and location object on the
 * service, calls LocCapability with the service's settings, and on code 200 copies the filled
 * location fields before posting onLocationSuccess; any other code or an exception posts
 * onLocationError.
 */
package com.evnenex.mtk.control.location;

import android.content.Context;

import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;

final class LocationThread extends Thread {
    final LocationService2 service;

    LocationThread(LocationService2 service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            // Runs off the UI thread. If the SDK classes were never loaded, it posts the error event.
            if(this.service.locationInfoClass != null && this.service.securityLoginClass != null) {
                // Both objects are built with their no-argument constructors each run, replacing
                // any from an earlier query.
                this.service.locationInfo = this.service.locationInfoClass.newInstance();
                this.service.securityLogin = this.service.securityLoginClass.newInstance();
                Method locCapability = this.service.securityLoginClass.getMethod("LocCapability", new Class[]{String.class, String.class, String.class, String.class, this.service.locationInfoClass, Context.class});
                // The ints are passed as strings by concatenation, so accessType 3 becomes "3";
                // the returned Integer is kept on the service as resultCode.
                this.service.resultCode = ((Integer)locCapability.invoke(this.service.securityLogin, new Object[]{this.service.productType + "", this.service.appKey, this.service.accessType + "", this.service.accessParam, this.service.locationInfo, GameActivity.activityContext})).intValue();
                if(this.service.resultCode == 200) {
                    this.service.readLocationFields(this.service.locationInfoClass, this.service.locationInfo);
                    this.service.postEvent("onLocationSuccess");
                } else {
                    this.service.postEvent("onLocationError");
                }
            } else {
                this.service.postEvent("onLocationError");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A thrown exception leaves resultCode at 711 rather than an SDK result.
            this.service.resultCode = 711;
            this.service.postEvent("onLocationError");
        }

    }
}
