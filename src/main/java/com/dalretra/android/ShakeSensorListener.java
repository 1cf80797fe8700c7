/*
 * Detects shakes from accelerometer samples and calls the main canvas onShake. Each sample is
 * compared with the previous one, which is kept in fields on the activity. The change on each
 * axis, and in the sum of all three axes, is divided by the elapsed milliseconds, multiplied by
 * 10000 and checked against 1500. startTime and endTime on the activity carry the timing state
 * between calls.
 */
package com.dalretra.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.evnenex.GameMidlet;

/**
 * Shake event monitor based on phone accelerometer
 */
final class ShakeSensorListener implements SensorEventListener {
    final GameActivity activity;

    ShakeSensorListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float touchZ;
        float shakeThreshold = 1500;

        long currentTime = System.currentTimeMillis();
        // ignore events within 600 ms of the last detected shake
        if ((currentTime - activity.endTime) < 600) {
            return;
        }

        // sample at most every 100 ms
        long touchDelayMilliSeconds = 100;

        // startTime holds the time of the last sample that was used, not the time of a shake.
        if ((currentTime - activity.startTime) <= touchDelayMilliSeconds) {
            return;
        }

        // The interval is always above 100 here, so the divisions below never divide by zero.
        long timeInterval = currentTime - activity.startTime;
        activity.startTime = currentTime;

        // calculate current acceleration
        activity.scaleX = event.values[0];
        activity.scaleY = event.values[1];
        activity.offsetX = event.values[2];
        // For example, a change in the sum of 0.3 over 200 ms gives 0.3/200*10000 = 15, far below
        // 1500, while a change of 40 over 200 ms gives 2000.
        touchZ = Math
            .abs(activity.scaleX + activity.scaleY + activity.offsetX
                 - activity.offsetY - activity.touchX - activity.touchY)
            / timeInterval * 10000;

        // check for absolute acceleration values
        float speedx = Math.abs(activity.scaleX - activity.offsetY)
            / timeInterval * 10000;
        float speedy = Math.abs(activity.scaleY - activity.touchX)
            / timeInterval * 10000;
        float speedz = Math.abs(activity.offsetX - activity.touchY)
            / timeInterval * 10000;

        // A crossing on any axis starts the 600 ms quiet period, but only the combined value
        // triggers onShake below.
        if (touchZ > shakeThreshold || speedx > shakeThreshold ||
                speedy > shakeThreshold || speedz > shakeThreshold) {
            Log.i("speed", "speed=" + touchZ + ",speedx=" + speedx + ",speedy=" + speedy + ",speedz=" + speedz);
            activity.endTime = System.currentTimeMillis();
        }

        if (touchZ > shakeThreshold) {
            GameMidlet.getMainCanvas().onShake();
        }

        // update values
        activity.offsetY = activity.scaleX;
        // Together with the lines around it, this saves the current x, y and z readings into
        // offsetY, touchX and touchY as the previous sample.
        activity.touchX = activity.scaleY;
        activity.touchY = activity.offsetX;
    }
}
