/*
 * Main-thread handler that, on message 1, loads the location SDK's login and location-info classes
 * by name into the service and calls the start method with the activity context. The OMS channel
 * loads the same two class names from a different package. Any failure is printed and swallowed;
 * LocationThread later reports a null class field as a location error.
 */
package com.evnenex.mtk.control.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;

final class LocationHandler extends Handler {
    final LocationService2 service;

    LocationHandler(LocationService2 service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;

        try {
            if(what == 1) {
                if(GameConfig.channelCode.equals("OMS")) {
                    this.service.securityLoginClass = Class.forName("com.ophone.neusoft.Login.SecurityLogin");
                    this.service.locationInfoClass = Class.forName("com.ophone.neusoft.Login.LocationInfo");
                } else {
                    this.service.securityLoginClass = Class.forName("com.android.neusoft.Login.SecurityLogin");
                    this.service.locationInfoClass = Class.forName("com.android.neusoft.Login.LocationInfo");
                }

                if(this.service.securityLoginClass != null) {
                    Method startMethod = this.service.securityLoginClass.getMethod("start", new Class[]{Context.class});
                    startMethod.invoke(this.service.securityLoginClass, new Object[]{GameActivity.activityContext});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
