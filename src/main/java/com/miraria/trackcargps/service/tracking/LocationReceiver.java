/*
 * Receives the local broadcasts sent by LocationBroadcaster and passes each one to an empty
 * protected hook that subclasses override. register must be called before any event arrives and
 * unregister when the owner goes away; both swallow every exception, so a failed call passes
 * silently. LocalBroadcastManager delivers on the main thread, so the hooks run there. Actions
 * other than the six constants fall through every branch and are ignored.
 */
package com.miraria.trackcargps.service.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;

import java.util.ArrayList;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch compares from the constant, so a null action matches none and does nothing.
        String action = intent.getAction();
        if (LocationBroadcaster.ACTION_UPDATE_LOCATION_EVENT.equals(action)) {
            // Read under the same keys the broadcaster uses; a missing extra reaches the hook as
            // null.
            RawLocation loc = intent.getParcelableExtra(LocationBroadcaster.EXTRA_LOC);
            ArrayList<LocationDetail> locs = intent.getParcelableArrayListExtra(LocationBroadcaster.EXTRA_RESULT);
            onLocationEvent(context, loc, locs);
        } else if (LocationBroadcaster.ACTION_UPDATE_CURRENT_LOCATION_EVENT.equals(action)) {
            Location loc = intent.getParcelableExtra(LocationBroadcaster.EXTRA_LOC);
            onLocationUpdated(context, loc);
        } else if (LocationBroadcaster.ACTION_MAP_MATCHING_RESULT.equals(action)) {
            LocationSession loc = intent.getParcelableExtra(LocationBroadcaster.EXTRA_RESULT);
            onMapMatchingResult(context, loc);
        } else if (LocationBroadcaster.ACTION_REQUIRE_ENABLE_GPS.equals(action)) {
            onGpsEnableRequired(context);
        } else if (LocationBroadcaster.ACTION_SHOW_DIALOG_MOCK_LOCATION.equals(action)) {
            Location loc = intent.getParcelableExtra(LocationBroadcaster.EXTRA_LOC);
            // Unlike the other location hooks, this one gets no Context.
            onMockLocationDialog(loc);
        } else if (LocationBroadcaster.ACTION_STATE_GET_GPS.equals(action)) {
            // Defaults to true, so a broadcast without the extra is treated as GPS on.
            boolean state = intent.getBooleanExtra(LocationBroadcaster.EXTRA_RESULT, true);
            onGpsStateChanged(state);
        }
    }

    /**
     * All six actions are added, so each broadcaster method reaches a hook of this receiver.
     */
    public void register(Context ctx) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationBroadcaster.ACTION_UPDATE_LOCATION_EVENT);
            filter.addAction(LocationBroadcaster.ACTION_UPDATE_CURRENT_LOCATION_EVENT);
            filter.addAction(LocationBroadcaster.ACTION_MAP_MATCHING_RESULT);
            filter.addAction(LocationBroadcaster.ACTION_REQUIRE_ENABLE_GPS);
            filter.addAction(LocationBroadcaster.ACTION_SHOW_DIALOG_MOCK_LOCATION);
            filter.addAction(LocationBroadcaster.ACTION_STATE_GET_GPS);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);
        } catch (Exception ex) {
        }
    }

    public void unregister(Context ctx) {
        try {
            // Any exception is dropped, so calling this twice or before register is harmless to
            // the caller.
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
        } catch (Exception ex) {
        }
    }

    /* CALLBACKS FOR SUBCLASSES */
    protected void onLocationUpdated(Context ctx, Location raw) {

    }

    /**
     * The hooks do nothing by default; a subclass overrides only the events it needs.
     */
    protected void onMapMatchingResult(Context ctx, LocationSession session) {

    }

    protected void onLocationEvent(Context ctx, RawLocation raw, ArrayList<LocationDetail> detail) {

    }

    protected void onMockLocationDialog(Location loc) {

    }

    protected void onGpsStateChanged(boolean isOn) {

    }

    protected void onGpsEnableRequired(Context ctx) {

    }
}
