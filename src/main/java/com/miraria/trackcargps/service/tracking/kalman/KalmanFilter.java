package com.miraria.trackcargps.service.tracking.kalman;

/**
 * One-state Kalman filter over latitude and longitude. The fix accuracy (metres) is the measurement
 * error, and the uncertainty grows with elapsed time at q metres per second between fixes.
 */
public class KalmanFilter {
    private static final float MIN_ACCURACY = 1;

    /**
     * Rejected fixes in a row; KalmanLocationFilter resets the filter when it grows too large.
     */
    public int consecutiveOutliers;

    private float qMetresPerSecond;
    private long timeStampMillis;
    private double latitude;
    private double longitude;
    /**
     * Negative while the filter holds no fix.
     */
    private float variance;

    public KalmanFilter(float qMetresPerSecond) {
        reset(qMetresPerSecond);
    }

    public void reset(float qMetresPerSecond) {
        this.qMetresPerSecond = qMetresPerSecond;
        variance = -1;
        consecutiveOutliers = 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Takes one fix; timeMillis only has to grow from fix to fix.
     */
    public void process(double latMeasurement, double lngMeasurement, float accuracy, long timeMillis,
                        float qMetresPerSecond) {
        this.qMetresPerSecond = qMetresPerSecond;
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }
        if (variance < 0) {
            timeStampMillis = timeMillis;
            latitude = latMeasurement;
            longitude = lngMeasurement;
            variance = accuracy * accuracy;
            return;
        }
        long duration = timeMillis - timeStampMillis;
        if (duration > 0) {
            variance += duration * this.qMetresPerSecond * this.qMetresPerSecond / 1000;
            timeStampMillis = timeMillis;
        }
        float gain = variance / (variance + accuracy * accuracy);
        latitude += gain * (latMeasurement - latitude);
        longitude += gain * (lngMeasurement - longitude);
        variance = (1 - gain) * variance;
    }
}
