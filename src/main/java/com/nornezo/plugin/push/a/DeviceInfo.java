/*
 * Static fields shared across the whole process; each reads null until assigned, so readers must
 * allow for null.
 */
package com.nornezo.plugin.push.a;

/**
 * Device and channel values sent with each push request; PushRequestTask fills them on its first request.
 */
public final class DeviceInfo {
    public static String model = null;
    public static String channelSpread = null;
    public static String channelGateway = null;
    public static String sdkVersion = null;
    public static String osVersion = null;
    public static String clientVersion = null;
}
