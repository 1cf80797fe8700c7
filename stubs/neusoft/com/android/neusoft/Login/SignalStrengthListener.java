/*
 * Stand-in for com.android.neusoft.Login.SignalStrengthListener of the Neusoft location SDK (not
 * rebuilt here): keeps the GSM signal strength the phone last reported, in dBm (0 until a
 * reading arrives), for LocationUtil. The first getInstance() starts listening through the
 * application's context on the main thread; getStart() tells whether listening has started.
 */
package com.android.neusoft.Login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalretra.android.GameActivity;

public class SignalStrengthListener {
  private static SignalStrengthListener instance = null;
  private static volatile boolean started = false;

  private volatile int signalStrength = 0;
  private PhoneStateListener listener = null;

  private SignalStrengthListener() {
  }

  public static synchronized SignalStrengthListener getInstance() {
    if (instance == null) {
      instance = new SignalStrengthListener();
      final Context context = GameActivity.activityContext;
      if (context != null) {
        // A PhoneStateListener delivers on the looper it is made on, so it is made on the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            instance.listen(context);
          }
        });
      }
    }
    return instance;
  }

  public static boolean getStart() {
    return started;
  }

  public int getSignalStrength() {
    return signalStrength;
  }

  private void listen(Context context) {
    listener = new PhoneStateListener() {
      @Override
      public void onSignalStrengthsChanged(SignalStrength strength) {
        int asu = strength.getGsmSignalStrength();
        // 99 is the platform's "unknown"; otherwise dBm = -113 + 2 * asu.
        if (asu != 99) {
          signalStrength = -113 + 2 * asu;
        }
      }
    };
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    started = true;
  }
}
