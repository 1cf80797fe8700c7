/*
 * UI component that fetches the device location through an SDK reached only by reflection. The
 * first layout sends message 1 to a main-thread LocationHandler, which loads the SDK classes and
 * starts it; getText then spawns a LocationThread that queries the SDK, copies the result fields
 * here and posts onLocationSuccess or onLocationError. The getters return those copies, null
 * before a successful query, and release stops the SDK.
 */
package com.evnenex.mtk.control.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;

public final class LocationService2 extends UiComponent {
    private String poi;
    private String street;
    private String xCoord;
    private String intersectingStreet;
    private String municipality;
    private String countrySubdivision;
    /**
     * Bound to the main looper, so SDK loading and start run on the UI thread whichever thread
     * triggers layout.
     */
    Handler handler;
    public int productType;
    public String appKey;
    public int accessType;
    public String accessParam;
    /**
     * Set by LocationThread: the SDK's return code, 200 on success, or 711 when the query throws.
     */
    int resultCode;
    /**
     * Loaded by LocationHandler; both class fields must be non-null before LocationThread will
     * query.
     */
    Class securityLoginClass;
    Object securityLogin;
    Class locationInfoClass;
    /**
     * Replaced with a fresh instance on every query and passed to the SDK to fill.
     */
    Object locationInfo;
    private String municipalitySubdivision;
    private String code;
    private String zCoord;
    private String yCoord;

    public LocationService2(String name) {
        super(name);
        // These four values go with each query; the two ints are sent as decimal strings, so
        // productType 2 becomes "2".
        this.productType = 2;
        this.appKey = "APP_KEY_PLACEHOLDER";
        this.accessType = 3;
        this.accessParam = "";
        this.handler = new LocationHandler(this, Looper.getMainLooper());
    }

    /**
     * Copies ten public fields of the SDK's location object into strings by name; a missing field
     * or a null value throws, is printed, and leaves the remaining fields unchanged, so a partial
     * update is possible.
     */
    public final void readLocationFields(Class infoClass, Object info) {
        try {
            this.xCoord = infoClass.getField("x").get(info).toString();
            this.yCoord = infoClass.getField("y").get(info).toString();
            this.zCoord = infoClass.getField("z").get(info).toString();
            this.code = infoClass.getField("Code").get(info).toString();
            this.countrySubdivision = infoClass.getField("CountrySubdivision").get(info).toString();
            this.municipality = infoClass.getField("Municipality").get(info).toString();
            this.municipalitySubdivision = infoClass.getField("MunicipalitySubdivision").get(info).toString();
            this.street = infoClass.getField("Street").get(info).toString();
            this.intersectingStreet = infoClass.getField("IntersectingStreet").get(info).toString();
            this.poi = infoClass.getField("POI").get(info).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateLayout(boolean flag) {
        // Captured before super.updateLayout so the check sees the state from before this layout
        // pass.
        boolean wasLaidOut = this.laidOut;
        super.updateLayout(flag);
        // start the location SDK once, on the first layout
        if(!wasLaidOut) {
            this.handler.sendMessage(Message.obtain(this.handler, 1));
        }

    }

    /**
     * Returns at once; the query runs on a new thread and results arrive through posted events and
     * the getters. Each call starts another thread.
     */
    public final void getText() {
        (new LocationThread(this)).start();
    }

    public final String getXCoord() {
        return this.xCoord;
    }

    public final String getYCoord() {
        return this.yCoord;
    }

    public final String getZCoord() {
        return this.zCoord;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getCountrySubdivision() {
        return this.countrySubdivision;
    }

    public final String getMunicipality() {
        return this.municipality;
    }

    public final String getMunicipalitySubdivision() {
        return this.municipalitySubdivision;
    }

    public final String getStreet() {
        return this.street;
    }

    public final String getIntersectingStreet() {
        return this.intersectingStreet;
    }

    public final String getPoi() {
        return this.poi;
    }

    @Override
    public final void release() {
        // The superclass release runs first; stop is skipped if the SDK classes never loaded, and
        // errors are only printed.
        super.release();

        try {
            if(this.securityLoginClass != null) {
                Method stopMethod = this.securityLoginClass.getMethod("stop", new Class[]{Context.class});
                stopMethod.invoke(this.securityLoginClass, new Object[]{GameActivity.activityContext});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
