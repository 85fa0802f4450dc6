/*
 * Gates location fixes on motion. handleSensorEvent sets a moving flag from the magnitude of each
 * linear-acceleration event. handleLocation forwards a fix to the listener only while the detector
 * is running and moving. Nothing passes before start. stop clears both flags, so after a restart
 * no fix gets through until a new sensor event shows motion.
 */
package com.miraria.trackcargps.service.tracking.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;

/**
 * Sensor-based alternative to the accelerometer level in BasicTrackingService: while running, it
 * passes fixes on only when linear acceleration shows the device moving.
 */
public class MotionDetector {

    public interface MotionListener {
        void onLocationUpdate(Location location);
    }

    public static class Settings {
        private static final float PROCESS_NOISE = 3.0f;
        private static final float MEASUREMENT_NOISE = 10.0f;
        /**
         * This is the threshold on the acceleration magnitude in m/s². For example, x=0.3, y=0.4,
         * z=0 gives a magnitude of 0.5, which counts as moving.
         */
        private static final float MOVING_ACCELERATION = 0.5f;

        /**
         * SensorMath.toSensorDelay(10) turns this default into a 100000 microsecond period.
         */
        private int sensorFrequency = 10;

        public static float getProcessNoise() {
            return PROCESS_NOISE;
        }

        public static float getMeasurementNoise() {
            return MEASUREMENT_NOISE;
        }

        /**
         * Sensor events per second.
         */
        public int getSensorFrequency() {
            return sensorFrequency;
        }
    }

    private final Settings settings = new Settings();
    private MotionListener listener;
    private boolean running;
    private boolean moving;

    public Settings getSettings() {
        return settings;
    }

    public void setListener(MotionListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        moving = false;
    }

    public void handleSensorEvent(SensorEvent event) {
        // Events from other sensors, and all events while stopped, leave moving at its last value.
        if (running && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // Each event replaces the flag. A single sample below 0.5 blocks fixes until a later
            // event reaches the threshold again.
            moving = Math.sqrt(x * x + y * y + z * z) >= Settings.MOVING_ACCELERATION;
        }
    }

    public void handleLocation(Location location) {
        // Without a listener, fixes are dropped rather than queued.
        if (running && moving && listener != null) {
            listener.onLocationUpdate(location);
        }
    }
}
