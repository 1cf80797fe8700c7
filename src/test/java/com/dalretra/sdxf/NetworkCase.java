/*
 * Static helpers put Robolectric's connectivity, Wi-Fi and telephony services into a chosen
 * network state and announce it as broadcasts the program receives. wifi, mobile and none set the
 * state; connectivityChange, also run by boot, then broadcasts it, recording each intent in STICKY
 * and the current data APN in dataApn. Because dataApn persists, the next call reports the data
 * connection only when its APN changes. PhoneWifi turns a scan into a broadcast sent one second
 * later. waitUntil and afterConfig let a test poll the running program or override config values
 * during start. All state is static; boot clears it.
 */
package com.dalretra.sdxf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The network a test's phone is on, set through Robolectric's connectivity, Wi-Fi and telephony
 * shadows before Host.start, and the settings of raw/config a test changes for one run.
 */
final class NetworkCase {
    /** The last sticky broadcast of each action. */
    static final Map<String, Intent> STICKY = new HashMap<>();
    /** The APN the phone's data connection is up through, or null. */
    private static String dataApn;

    /**
     * No instances: every member is static.
     */
    private NetworkCase() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Detailed state and state always agree, both CONNECTED or both DISCONNECTED; the subtype is 0
     * and the info counts as available even when disconnected.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Connected to the Wi-Fi access point ssid. */
    static void wifi(String ssid) {
        // One CONNECTED info serves as both the active network and the TYPE_WIFI entry, so both
        // lookups agree.
        NetworkInfo info = info(ConnectivityManager.TYPE_WIFI, true);
        shadowOf(connectivity()).setActiveNetworkInfo(info);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(connection);
        wifi().setWifiEnabled(true);
    }

    /** Wi-Fi off, on China Mobile's data network through the APN apn. */
    static void mobile(String apn) {
        NetworkInfo info = info(ConnectivityManager.TYPE_MOBILE, true);
        // The APN is kept in the extra info; connectivityChange reads it back from there to choose
        // the data-state broadcasts.
        shadowOf(info).setExtraInfo(apn);
        shadowOf(connectivity()).setActiveNetworkInfo(info);
        // The TYPE_WIFI entry becomes a disconnected one, so a later connectivityChange reports
        // Wi-Fi down even if wifi(ssid) ran earlier.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        wifi().setWifiEnabled(false);
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow is set alongside connectivity, so the SIM state, phone type and
        // operator match a mobile data connection.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setNetworkOperator("46000");
    }

    /**
     * The Wi-Fi network ssid is in range at signal level dBm (given again, its level changes): Wi-Fi's
     * scan results list it, and a scan the program starts ends with SCAN_RESULTS_AVAILABLE_ACTION.
     */
    static void inRange(String ssid, int level) {
        // getScanResults may be null before any results are set, hence the fallback to an empty
        // list; the copy into an ArrayList allows the removeIf and add below.
        List<ScanResult> found = new ArrayList<>(
                Objects.requireNonNullElse(wifi().getScanResults(), List.<ScanResult>of()));
        // Dropping an entry with the same SSID first makes a repeated call update its level
        // instead of listing the network twice.
        found.removeIf(network -> network.SSID.equals(ssid));
        // The BSSID's last byte is the number of networks kept: with one other network listed it
        // ends in 01. Capabilities [ESS] and frequency 2412 are fixed.
        found.add(ShadowScanResult.newInstance(ssid, String.format("02:00:00:00:00:%02x", found.size()),
                "[ESS]", level, 2412));
        shadowOf(wifi()).setScanResults(found);
    }

    /**
     * The phone's Wi-Fi, Robolectric's, whose scan takes a second, as a phone's does, and then reports
     * SCAN_RESULTS_AVAILABLE_ACTION (also when nothing is in range); Robolectric's reports at once.
     */
    @Implements(WifiManager.class)
    public static final class PhoneWifi extends ShadowWifiManager {
        /**
         * Returns true at once, as for a started scan, and posts the broadcast on the main looper
         * after 1000 ms; it arrives only once the test lets the looper run, for example through
         * host.waitFor.
         */
        @Implementation
        protected boolean startScan() {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)), 1000);
            return true;
        }
    }

    /** No network at all: Wi-Fi off, no data connection. */
    static void none() {
        // A null active network is how ConnectivityManager reports no connection; the Wi-Fi and
        // mobile entries are also set disconnected.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        wifi().setWifiEnabled(false);
    }

    /** The phone starts: its sticky broadcasts tell the network it is on. */
    static void boot() {
        // With STICKY and dataApn cleared, connectivityChange treats any current data APN as newly
        // up and broadcasts CONNECTED for it.
        STICKY.clear();
        dataApn = null;
        connectivityChange();
    }

    /**
     * Broadcasts CONNECTIVITY_ACTION with the Wi-Fi's state, as Android does on each change, and
     * ANY_DATA_STATE when the data connection goes down or comes up through an APN; both are
     * sticky (the host replays the last one to each new receiver).
     */
    static void connectivityChange() {
        NetworkInfo wifi = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Robolectric's NetworkInfo has no type name; Android's says "WIFI"
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Always carries the Wi-Fi entry, not the active network, even while mobile data is
        // active.
        sticky(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        NetworkInfo active = connectivity().getActiveNetworkInfo();
        // Only an active mobile network yields an APN; Wi-Fi or no network gives null.
        String apn = active != null && active.getType() == ConnectivityManager.TYPE_MOBILE
                ? active.getExtraInfo() : null;
        // The old APN's DISCONNECTED goes out before the new APN's CONNECTED. Example: dataApn
        // cmwap, active network Wi-Fi: apn is null, so only DISCONNECTED cmwap is sent.
        if (dataApn != null && !dataApn.equals(apn)) {
            dataState("DISCONNECTED", dataApn);
        }
        // An unchanged APN sends nothing, so a repeat call only resends CONNECTIVITY_ACTION.
        // Example: dataApn null, after mobile("cmwap"): only CONNECTED cmwap is sent.
        if (apn != null && !apn.equals(dataApn)) {
            dataState("CONNECTED", apn);
        }
        // Stored last, so both comparisons above see the previous APN.
        dataApn = apn;
    }

    private static void dataState(String state, String apn) {
        // apnType is always "default"; only state and apn vary.
        sticky(new Intent("android.intent.action.ANY_DATA_STATE").putExtra("state", state).putExtra("apn", apn)
                .putExtra("apnType", "default"));
    }

    private static void sticky(Intent intent) {
        // Keeps one intent per action, so when one call sends DISCONNECTED then CONNECTED, the map
        // ends up holding CONNECTED.
        STICKY.put(intent.getAction(), intent);
        app().sendBroadcast(intent);
    }

    /** Lets the program run until condition holds, at most 20 s; tells whether it does. */
    static boolean waitUntil(Host host, BooleanSupplier condition) throws InterruptedException {
        // t counts waited time in 100 ms steps, at most 200 waits; the condition is checked again
        // after the loop, so a state reached during the last wait still counts.
        for (int t = 0; t < 20000 && !condition.getAsBoolean(); t += 100) {
            host.waitFor(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs settings once the program has read raw/config (after the activity's onCreate). */
    static void afterConfig(final Runnable settings) {
        // Only onActivityPostCreated acts. The callback is never unregistered, so settings runs
        // again for every later activity created in this application.
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // Runs after onCreate returns and before the activity starts, so values assigned
                // here replace those loaded during onCreate.
                settings.run();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
