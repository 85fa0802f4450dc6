package com.miraria.trackcargps.models;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a location upload.
 */
public class LocationObject {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;
    @SerializedName("time")
    private long time;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
