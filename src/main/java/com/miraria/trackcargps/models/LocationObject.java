/*
 * Holds one upload point that Gson writes under the keys lat, lng and time.
 */
package com.miraria.trackcargps.models;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a location upload.
 */
public class LocationObject {
    /**
     * The boxed types leave a field null until its setter runs, and Gson leaves null fields out
     * when it serializes by default.
     */
    @SerializedName("lat")
    private Double lat;
    @SerializedName("lng")
    private Double lng;
    @SerializedName("time")
    private Long time;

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
