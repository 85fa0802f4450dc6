/*
 * A request body holding a start location, an end location, the route points between them and an
 * eh_idx string, with each key fixed by SerializedName. Every field starts non-null, so a fresh
 * instance serializes empty objects and an empty list instead of nulls.
 */
package com.miraria.trackcargps.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LocationRequestObject {
    @SerializedName("start")
    private LocationObject start = new LocationObject();
    @SerializedName("end")
    private LocationObject end = new LocationObject();
    /**
     * getRoute returns this list itself, so callers can append points in place without calling
     * setRoute.
     */
    @SerializedName("route")
    private ArrayList<LocationObject> route = new ArrayList<>();
    @SerializedName("eh_idx")
    private String eh_idx = "";

    public LocationObject getStart() {
        return start;
    }

    public void setStart(LocationObject start) {
        this.start = start;
    }

    public LocationObject getEnd() {
        return end;
    }

    public void setEnd(LocationObject end) {
        this.end = end;
    }

    public ArrayList<LocationObject> getRoute() {
        return route;
    }

    /**
     * Passing null here replaces the initial empty list, and later getRoute calls then return
     * null.
     */
    public void setRoute(ArrayList<LocationObject> route) {
        this.route = route;
    }

    public String getEh_idx() {
        return eh_idx;
    }

    public void setEh_idx(String eh_idx) {
        this.eh_idx = eh_idx;
    }
}
