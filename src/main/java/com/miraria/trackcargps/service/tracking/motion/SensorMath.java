package com.miraria.trackcargps.service.tracking.motion;

public final class SensorMath {

    private SensorMath() {
    }

    /**
     * Converts events per second into the sampling period in microseconds that
     * SensorManager.registerListener takes.
     */
    public static int toSensorDelay(int frequency) {
        return 1000000 / Math.max(frequency, 1);
    }
}
