/*
 * Tests map-screen behaviour beyond the booking list. This covers moving to the device's location,
 * pushes that end a session, the GPS-off and mock-location alerts, the options menu with its
 * hidden debug actions, and Back. Fixes are fed through Robolectric's LocationManager shadow and
 * broadcasts through LocalBroadcastManager. The main looper is idled before the tests check the
 * map's overlays and centre, TrackingParams and the dialogs shown.
 */
package com.miraria.trackcargps.ui.home;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.TextView;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.component.map.MyMapGSMView;
import com.miraria.trackcargps.service.tracking.LocationBroadcaster;
import com.miraria.trackcargps.service.tracking.SimpleLocationTrackingGPSService;
import com.miraria.trackcargps.service.tracking.TrackingParams;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationPrefs;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.LocationStorage;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;
import com.miraria.trackcargps.service.tracking.storage.RawLocationRepository;
import com.miraria.trackcargps.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends ServerTest {

    /** Whether the map shows a marker at the fix. */
    private static boolean markerAt(MyMapGSMView mapView, Location fix) {
        // Scans every overlay for a Marker within 1e-6 degrees of the fix in both latitude and
        // longitude; markers without a position are skipped.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null
                    && Math.abs(((Marker) overlay).getPosition().getLatitude() - fix.getLatitude()) < 1e-6
                    && Math.abs(((Marker) overlay).getPosition().getLongitude() - fix.getLongitude()) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    private static long dialogsTitled(String title) {
        // Counts dialogs that are showing and whose appcompat title view holds exactly the given
        // text, so a test can tell one dialog from several stacked copies.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(android.support.v7.appcompat.R.id.alertTitle) != null
                && title.equals(((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())).count();
    }

    @Test
    public void moveToMyLocationUsesTheStoredFixOrAsksForOne() {
        TrackingMapActivity map = signIn().get();
        MyMapGSMView mapView = map.findViewById(R.id.mapView);

        // No stored fix: the first fix of the one-shot request centres the map.
        map.findViewById(R.id.btn_move_to_my_location).performClick();
        Location first = AppDriver.fix(10.7392, 106.7099);
        // The simulated fix answers the one-shot request, and idling lets its callback place the
        // marker and centre the map.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(first);
        AppDriver.idle();
        assertTrue(markerAt(mapView, first));
        assertEquals(10.7392, mapView.getMapCenter().getLatitude(), 1e-3);

        // A stored fix: the map moves to it at once.
        Location stored = AppDriver.fix(10.7401, 106.7111);
        LocationPrefs.saveLocation(map, stored);
        // The centre is moved to 0,0 first, so the check below passes only if the button moved the
        // map to the stored fix.
        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(0d, 0d));
        map.findViewById(R.id.btn_move_to_my_location).performClick();
        AppDriver.idle();
        assertEquals(10.7401, mapView.getMapCenter().getLatitude(), 1e-3);
    }

    @Test
    public void aCarReturnedPushForTheSessionEndsIt() {
        TrackingMapActivity map = startFirstBooking();
        Bundle push = new Bundle();
        push.putString("cn_id_ec", TrackingParams.getUserId());
        push.putString("es_idx", TrackingParams.getEsIdx());
        // A push for another eh_idx is ignored, so tracking goes on.
        push.putString("eh_idx", "9999");
        push.putString("equip_id", TrackingParams.getEquipId());
        push.putString("car_returned", "1");
        Intent intent = new Intent("ACTION_PUSH_NOTIFICATION").putExtra("bundle_key_notification", push);

        LocalBroadcastManager.getInstance(map).sendBroadcast(intent);
        AppDriver.idle();
        assertTrue(TrackingParams.isTracking());

        // The same push carrying the session's own id ends the session, sends the stop action to
        // the service and shows exactly one Alert dialog.
        push.putString("eh_idx", TrackingParams.getSessionId());
        LocalBroadcastManager.getInstance(map).sendBroadcast(intent.putExtra("bundle_key_notification", push));
        AppDriver.idle();
        assertFalse(TrackingParams.hasSession());
        assertTrue(serviceSent("ACTION_STOP_TRACK_GPS"));
        assertEquals(1, dialogsTitled("Alert"));
    }

    @Test
    public void gpsOffAndMockLocationsRaiseTheirDialogsOnce() {
        TrackingMapActivity map = readyMap();
        // Both the provider change and the broadcast reach the screen, yet only one "GPS is off"
        // dialog may be showing.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver.idle();
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent(LocationBroadcaster.ACTION_REQUIRE_ENABLE_GPS));
        AppDriver.idle();
        assertEquals(1, dialogsTitled("GPS is off"));

        // A real service instance is built so that LocationBroadcaster can send the mock-location
        // broadcast the map listens for.
        SimpleLocationTrackingGPSService service = Robolectric.buildService(SimpleLocationTrackingGPSService.class).create().get();
        new LocationBroadcaster(service).broadcastMockLocation(AppDriver.fix(10.7392, 106.7099));
        AppDriver.idle();
        // Takes the first platform AlertDialog that is not a ProgressDialog, which skips any
        // progress dialog the screen shows.
        android.app.AlertDialog mock = (android.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog)).findFirst().get();
        assertTrue(mock.isShowing());
        assertEquals("Mock location", shadowOf(mock).getTitle().toString());
    }

    @Test
    public void theMapMenuShowsTwoItemsAndTheHiddenActionsWork() {
        TrackingMapActivity map = startFirstBooking();
        Menu menu = shadowOf(map).getOptionsMenu();
        int visible = 0;
        // Counts the visible items: only reload and settings show, while manual mode and the
        // clearing actions stay hidden but still respond to clicks.
        for (int i = 0; i < menu.size(); i++) {
            visible += menu.getItem(i).isVisible() ? 1 : 0;
        }
        assertEquals(2, visible);
        assertTrue(menu.findItem(R.id.menu_reload_list_booking).isVisible());
        assertTrue(menu.findItem(R.id.menu_setting).isVisible());

        MyMapGSMView mapView = map.findViewById(R.id.mapView);
        shadowOf(map).clickMenuItem(R.id.menu_manual_mode);
        // Manual mode switches the map view into debug mode.
        assertTrue(mapView.isModeDebug());

        // Stores a session with two points, a raw fix and a last location, so the clearing actions
        // have something to remove.
        String session = TrackingParams.getSessionId();
        RawLocation start = new RawLocation(10.7390, 106.7086, 1000, 8, session);
        LocationSession stored = new LocationSession(session, start, start);
        stored.setDetails(Arrays.asList(new LocationDetail(10.7390, 106.7086), new LocationDetail(10.7390, 106.7091)));
        LocationStorage.getInstance().saveSession(map, stored);
        RawLocationRepository.getInstance().insertRecord(map, start);
        LocationPrefs.saveLocation(map, AppDriver.fix(10.7390, 106.7091));

        shadowOf(map).clickMenuItem(R.id.menu_clear);
        // menu_clear removes every overlay from the map, and menu_clear_cache_db then empties the
        // stored points, the raw fixes and the last location.
        assertTrue(mapView.getOverlays().isEmpty());

        shadowOf(map).clickMenuItem(R.id.menu_clear_cache_db);
        assertTrue(LocationStorage.getInstance().loadSession(map, session).getDetails().isEmpty());
        assertTrue(RawLocationRepository.getInstance().getLocationsBySession(map, session, 0).isEmpty());
        assertEquals(null, LocationPrefs.getLastLocation(map));
    }

    @Test
    public void backOnTheMapClosesTheApp() {
        ActivityController<TrackingMapActivity> map = signIn();
        // The fragment back stack is popped first, so Back reaches the activity itself.
        map.get().getSupportFragmentManager().popBackStackImmediate();
        map.get().onBackPressed();
        assertTrue(map.get().isFinishing());

        // Finishing the map starts LoginActivity, and that activity finishes as soon as it is
        // built from that intent.
        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.isFinishing());
    }
}
