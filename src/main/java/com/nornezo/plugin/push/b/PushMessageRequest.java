/*
 * Serializable bean of string fields describing a device, its subscriber, its client build, its
 * distribution channels and its position. Each field has a plain getter and setter that store and
 * return the value as given, with no checks. toString prints every field in declaration order and
 * uses snake_case labels for the multi-word names.
 */
package com.nornezo.plugin.push.b;

import java.io.Serializable;

public final class PushMessageRequest implements Serializable {
    /**
     * Every field starts null and stays null until its setter runs; nothing here validates, trims
     * or normalises values.
     */
    private String mobile;
    private String imei;
    private String imsi;
    private String sname;
    private String cname;
    private String model;
    /**
     * The two channel fields appear in toString as channel_spread and channel_gateway, not under
     * their Java names.
     */
    private String channelSpread;
    private String channelGateway;
    private String service;
    private String carrier;
    private String os;
    private String clientVersion;
    /**
     * Coordinates are kept as text, so no numeric range or format is enforced; whatever string is
     * set is printed unchanged.
     */
    private String longitude;
    private String latitude;

    public final String getMobile() {
        return this.mobile;
    }

    public final void setMobile(String value) {
        this.mobile = value;
    }

    public final String getImei() {
        return this.imei;
    }

    public final void setImei(String value) {
        this.imei = value;
    }

    public final String getImsi() {
        return this.imsi;
    }

    public final void setImsi(String value) {
        this.imsi = value;
    }

    public final String getSname() {
        return this.sname;
    }

    public final void setSname(String value) {
        this.sname = value;
    }

    public final String getCname() {
        return this.cname;
    }

    public final void setCname(String value) {
        this.cname = value;
    }

    public final String getModel() {
        return this.model;
    }

    public final void setModel(String value) {
        this.model = value;
    }

    public final String getChannelSpread() {
        return this.channelSpread;
    }

    public final void setChannelSpread(String value) {
        this.channelSpread = value;
    }

    public final String getChannelGateway() {
        return this.channelGateway;
    }

    public final void setChannelGateway(String value) {
        this.channelGateway = value;
    }

    public final String getService() {
        return this.service;
    }

    public final void setService(String value) {
        this.service = value;
    }

    public final String getCarrier() {
        return this.carrier;
    }

    public final void setCarrier(String value) {
        this.carrier = value;
    }

    public final String getOs() {
        return this.os;
    }

    public final void setOs(String value) {
        this.os = value;
    }

    public final String getClientVersion() {
        return this.clientVersion;
    }

    public final void setClientVersion(String value) {
        this.clientVersion = value;
    }

    public final String getLongitude() {
        return this.longitude;
    }

    public final void setLongitude(String value) {
        this.longitude = value;
    }

    public final String getLatitude() {
        return this.latitude;
    }

    public final void setLatitude(String value) {
        this.latitude = value;
    }

    /**
     * A null field prints as the word null inside the quotes, for example an unset imei gives
     * imei='null', so this output cannot tell a null field from the literal text "null".
     */
    public final String toString() {
        return "PushMessageRequest{mobile='" + this.mobile + '\'' + ", imei='" + this.imei + '\'' + ", imsi='" + this.imsi + '\'' + ", sname='" + this.sname + '\'' + ", cname='" + this.cname + '\'' + ", model='" + this.model + '\'' + ", channel_spread='" + this.channelSpread + '\'' + ", channel_gateway='" + this.channelGateway + '\'' + ", service='" + this.service + '\'' + ", carrier='" + this.carrier + '\'' + ", os='" + this.os + '\'' + ", client_version='" + this.clientVersion + '\'' + ", longitude='" + this.longitude + '\'' + ", latitude='" + this.latitude + '\'' + '}';
    }
}
