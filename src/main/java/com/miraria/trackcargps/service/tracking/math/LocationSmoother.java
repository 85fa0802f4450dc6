package com.miraria.trackcargps.service.tracking.math;

import android.location.Location;

/**
 * Smoothing state for the sensor path: the noise levels it was made with and the position it
 * starts from.
 */
public class LocationSmoother {
    private final double processNoise;
    private final double measurementNoise;
    private Location initialLocation;

    public LocationSmoother(double processNoise, double measurementNoise) {
        this.processNoise = processNoise;
        this.measurementNoise = measurementNoise;
    }

    /**
     * Null leaves the smoother without a start position.
     */
    public void setInitialLocation(Location location) {
        this.initialLocation = location;
    }
}
