/*
 * Stand-in for com.ophone.neusoft.Login.LocationInfo of the Neusoft location SDK (not rebuilt
 * here): what SecurityLogin.LocCapability fills. Its public string fields (x, y, z, Code,
 * CountrySubdivision, Municipality, MunicipalitySubdivision, Street, IntersectingStreet, POI, ...)
 * are those of the app's com.android.neusoft.Login.LocationInfo.
 */
package com.ophone.neusoft.Login;

public class LocationInfo extends com.android.neusoft.Login.LocationInfo {
}
