/*
 * Tracks ambient light from the device's light sensor using static state. start resets the
 * statistics and registers a listener. Each sensor event updates the latest, minimum, maximum and
 * current values and a recorded history under a fair lock, then passes the raw reading to
 * luxCallback. stop unregisters the listener and clears the callback, and the getters take the
 * same lock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.zoom.ZoomListener;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LightSensorUtils {

    private static final String TAG = "LightUtils";

    private static SensorManager sensorManager;

    private static LuxListener luxListener;

    /**
     * Controls both whether start re-enters and whether events are handled, so events that arrive
     * after stop are ignored.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    private static final ReentrantLock lock = new ReentrantLock(true);

    private static float currentLux = 0;
    private static float minLux = 0;
    private static float maxLux = 0;
    /**
     * -1 means no reading has arrived since the last start.
     */
    private static float latestLux = -1;
    /**
     * Holds readings that changed the minimum, maximum or current value, capped at 10000 entries,
     * with the oldest dropped first.
     */
    private static final LinkedList<Float> luxList = new LinkedList<>();

    /**
     * Receives every raw reading through onZoomChanged. stop sets it to null, so it must be set
     * again for each session.
     */
    public static ZoomListener luxCallback;

    private static class LuxListener implements SensorEventListener {
        private float lastLux;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if ((event.sensor.getType() == Sensor.TYPE_LIGHT) && running.get()) {
                // 单位lux
                lastLux = event.values[0];
                lock.lock();
                boolean needRecord = false;
                latestLux = lastLux;
                // The int casts compare whole lux only, and 0 counts as unset. For example,
                // readings of 0 and then 50 leave the minimum at 50.
                if ((int) lastLux < (int) minLux || minLux == 0) {
                    minLux = lastLux;
                    needRecord = true;
                    Logger2.debug(TAG, "min lux value:" + minLux);
                }

                // Because of the casts, a reading of 100.9 against a maximum of 100.3 compares as
                // 100 against 100 and does not update.
                if ((int) lastLux > (int) maxLux || maxLux == 0) {
                    maxLux = lastLux;
                    needRecord = true;
                    Logger2.debug(TAG, "max lux value:" + maxLux);
                }

                // The current value only moves on a change of at least 30. From 100, a reading of
                // 125 keeps 100 and a reading of 130 replaces it.
                if (Math.abs(lastLux - currentLux) >= 30 || currentLux == 0) {
                    currentLux = lastLux;
                    needRecord = true;
                }

                // The history, and so the average, only grows on notable readings, not on every
                // event.
                if (needRecord) {
                    luxList.add(lastLux);
                    if (luxList.size() > 10000) {
                        luxList.poll();
                    }
                    Logger2.info(TAG, "current lux:" + currentLux + " min lux:" + minLux + " max lux:" + maxLux + " listSize:" + luxList.size());
                }
                // The lock is released before the callback, so the callback runs without holding
                // it.
                lock.unlock();
                if (luxCallback != null) {
                    luxCallback.onZoomChanged(lastLux);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    public static void start(Context context) {
        // A second start while running returns here and keeps the existing statistics.
        if (running.get()) {
            return;
        }
        Logger2.info(TAG, "start");
        running.set(true);
        lock.lock();
        minLux = 0;
        maxLux = 0;
        currentLux = 0;
        latestLux = -1;
        luxList.clear();
        lock.unlock();
        sensorManager = ((SensorManager) SensitiveApiGuard.getSystemService(context.getApplicationContext(), Context.SENSOR_SERVICE));
        SensorManager sensorManager = LightSensorUtils.sensorManager;
        Sensor sensor = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_LIGHT);
        // Without a light sensor no listener is registered, but running stays true, so the getters
        // keep the reset values (latest -1).
        if (sensor != null) {
            Logger2.info(TAG, "has sensor");
            luxListener = new LuxListener();
            SensitiveApiGuard.registerSensorListener(sensorManager, luxListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Logger2.error(TAG, "has no sensor");
        }
    }

    /**
     * The statistics are not reset here, so the getters still return the last session's values
     * after stop.
     */
    public static void stop() {
        Logger2.info(TAG, "stop");
        Logger2.info(TAG, "current  min lux:" + minLux + " max lux:" + maxLux);
        running.set(false);
        if (sensorManager != null) {
            sensorManager.unregisterListener(luxListener);
            sensorManager = null;
        }
        luxListener = null;
        luxCallback = null;
    }

    public static float getMaxLux() {
        lock.lock();
        float tmp = maxLux;
        lock.unlock();
        return tmp;
    }

    public static float getMinLux() {
        lock.lock();
        float tmp = minLux;
        lock.unlock();
        return tmp;
    }

    public static float getLatestLux() {
        lock.lock();
        float tmp = latestLux;
        lock.unlock();
        return tmp;
    }

    /**
     * Returns the mean of the recorded history, or 0 when it is empty. For example, [100, 130, 40]
     * gives 90.
     */
    public static float getAverageLux() {
        float sum = 0f;
        lock.lock();
        if (luxList.size() > 0) {
            for (Float aFloat : luxList) {
                sum += aFloat;
            }
            sum = sum / luxList.size();
        }
        lock.unlock();
        return sum;
    }

}
