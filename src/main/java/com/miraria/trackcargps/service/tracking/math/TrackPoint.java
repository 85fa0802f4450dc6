/*
 * Holds one timestamped position sample, with its speed, heading, altitude and motion fields, and
 * orders samples by a numeric sort key so that collections of them can be sorted. The constructor
 * rotates the given velocity components by an angle before storing them, and the angle itself is
 * not kept. There is a getter for every field except heading.
 */
package com.miraria.trackcargps.service.tracking.math;

import android.support.annotation.NonNull;

public class TrackPoint implements Comparable{

    double sortKey;
    double lat;
    double lon;
    double altitude;
    double bearing;
    double distance;
    double course;
    double speed;
    // velocities in x and y
    double vx, vy;
    double heading;
    long time;

    @Override
    public int compareTo(@NonNull Object o) {
        // Casts without a type check, so comparing against an object that is not a TrackPoint
        // throws ClassCastException.
        return compareByKey((TrackPoint) o);
    }

    public TrackPoint(double sortKey, double lat, double lon, double speed, double vx, double vy, double heading, double altitude, double bearing, double distance, double course, double rotation, long time){
        this.sortKey = sortKey;
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
        this.vx = vx;
        this.vy = vy;
        this.heading = heading;
        this.altitude = altitude;
        this.bearing = bearing;
        this.distance = distance;
        this.course = course;
        this.time = time;

        // The rotation reads the parameters rather than the fields set above, so the two lines can
        // stay in either order; for example vx 1, vy 0 and rotation π/2 radians store vx ≈ 0 and
        // vy = -1.
        this.vx = vx * Math.cos(rotation) + vy * Math.sin(rotation);
        this.vy = vy * Math.cos(rotation) - vx * Math.sin(rotation);
    }

    public double getSortKey()
    {
        return sortKey;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getSpeed()
    {
        return speed;
    }

    public double getVx()
    {
        return vx;
    }

    public double getVy() {
        return vy;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getBearing() {
        return bearing;
    }

    public double getDistance() {
        return distance;
    }

    public double getCourse() {
        return course;
    }

    public long getTime() {
        return time;
    }

    public int compareByKey(@NonNull TrackPoint comparedPoint)
    {
        // Compares the whole keys, so 2.0 sorts before 2.9.
        return Double.compare(this.sortKey, comparedPoint.sortKey);
    }
}
