/*
 * A plain holder for one location result, all as strings: coordinates x, y and z, a service type,
 * a code and address parts. It has no behaviour and no checks.
 */
package com.android.neusoft.Login;

public class LocationInfo
{
  public String x;
  public String y;
  public String z;
  public String Dec;
  public String Reserve;
  public String serviceType;
  public String Code;
  public String CountrySubdivision;
  public String Municipality;
  public String MunicipalitySubdivision;
  public String Street;
  public String IntersectingStreet;
  public String POI;
}
