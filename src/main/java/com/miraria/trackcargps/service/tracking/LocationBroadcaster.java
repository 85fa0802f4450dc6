/*
 * Sends in-process broadcasts through LocalBroadcastManager, using the tracking service as the
 * context, so that LocationReceiver instances in the same process get tracking events. Each method
 * builds an Intent whose action is one of the constants below and puts its payload under EXTRA_LOC
 * or EXTRA_RESULT. LocationReceiver reads the same keys per action, so a change to a key or
 * payload type here needs the matching change there.
 */
package com.miraria.trackcargps.service.tracking;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;

import java.util.ArrayList;

public class LocationBroadcaster {
    /**
     * These strings are also the actions LocationReceiver registers in its filter and compares in
     * onReceive; they must match exactly.
     */
    public static final String ACTION_UPDATE_LOCATION_EVENT = "ACTION_UPDATE_LOCATION_EVENT";
    public static final String ACTION_UPDATE_CURRENT_LOCATION_EVENT = "ACTION_UPDATE_CURRENT_LOCATION_EVENT";
    public static final String ACTION_MAP_MATCHING_RESULT = "ACTION_MAP_MATCHING_RESULT";
    public static final String ACTION_SHOW_DIALOG_MOCK_LOCATION = "ACTION_SHOW_DIALOG_MOCK_LOCATION";
    public static final String ACTION_REQUIRE_ENABLE_GPS = "ACTION_REQUIRE_ENABLE_GPS";
    public static final String ACTION_STATE_GET_GPS = "ACTION_STATE_GET_GPS";

    /**
     * EXTRA_RESULT carries a different type per action: a LocationDetail list, a LocationSession
     * or a boolean.
     */
    public static final String EXTRA_LOC = "EXTRA_LOC";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    /**
     * Needed as the Context for LocalBroadcastManager in every broadcast method.
     */
    private BasicTrackingService service = null;
    public LocationBroadcaster(BasicTrackingService service) {
        this.service = service;
    }

    public void broadcastGpsRequired() {
        Intent intent = new Intent(ACTION_REQUIRE_ENABLE_GPS);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

    /**
     * The raw fix and its derived details travel together, so the receiver gets both in one
     * onLocationEvent call.
     */
    public void broadcastLocation(RawLocation loc, ArrayList<LocationDetail> details) {
        Intent intent = new Intent(ACTION_UPDATE_LOCATION_EVENT);
        intent.putExtra(EXTRA_LOC, loc);
        intent.putExtra(EXTRA_RESULT, details);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

    public void broadcastCurrentLocation(Location loc) {
        Intent intent = new Intent(ACTION_UPDATE_CURRENT_LOCATION_EVENT);
        intent.putExtra(EXTRA_LOC, loc);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

    public void broadcastMapMatchingResult(LocationSession loc) {
        Intent intent = new Intent(ACTION_MAP_MATCHING_RESULT);
        intent.putExtra(EXTRA_RESULT, loc);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

    public void broadcastMockLocation(Location loc) {
        Intent intent = new Intent(ACTION_SHOW_DIALOG_MOCK_LOCATION);
        intent.putExtra(EXTRA_LOC, loc);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

    /**
     * Stored as a boolean; the receiver falls back to true when the extra is missing.
     */
    public void broadcastGpsState(boolean enabled) {
        Intent intent = new Intent(ACTION_STATE_GET_GPS);
        intent.putExtra(EXTRA_RESULT, enabled);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }
}
