/*
 * Robolectric tests of car tracking against the stub server that ServerTest runs. track() signs in
 * and starts a booking through ServerTest helpers, then hands the service intents the app sent to
 * one SimpleLocationTrackingGPSService, which is built on first use and kept in a field. It
 * returns once that service's own listener is registered for GPS. move() feeds accelerometer
 * readings and drive() feeds GPS fixes, both advancing the main looper so the app's timed work
 * runs. The tests then check matching, storage, drawing and upload through AppPreferences,
 * LocationStorage, RawLocationRepository and the routes the server recorded. Pause and play
 * intents reach the same service instance because every deliverIntents call reuses the field.
 */
package com.miraria.trackcargps.ui.home;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.component.map.MyMapGSMView;
import com.miraria.trackcargps.service.tracking.BasicTrackingService;
import com.miraria.trackcargps.service.tracking.GraphStore;
import com.miraria.trackcargps.service.tracking.SimpleLocationTrackingGPSService;
import com.miraria.trackcargps.service.tracking.TrackingParams;
import com.miraria.trackcargps.service.tracking.storage.LocationStorage;
import com.miraria.trackcargps.service.tracking.storage.RawLocationRepository;
import com.miraria.trackcargps.stub.GroupwareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends ServerTest {
    /**
     * Null until the first deliverIntents call creates the service; JUnit makes a new test
     * instance per test, so no service carries over from one test to the next.
     */
    private ServiceController<SimpleLocationTrackingGPSService> service;

    private LocationManager locationManager() {
        return (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands the intents the app sent to the service, as the system would. */
    private void deliverIntents() {
        if (service == null) {
            service = Robolectric.buildService(SimpleLocationTrackingGPSService.class).create();
        }
        // Each getNextStartedService call takes one intent off the queue, so the loop drains it
        // and stops at null. Robolectric doesn't run services on its own, so onStartCommand is
        // called here with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /** Whether the service (not the map's one-shot request) gets GPS updates. */
    private boolean gpsListening() {
        try {
            // The listener is a private field declared on BasicTrackingService, read by
            // reflection. Checking for that exact object among the GPS listeners keeps the map's
            // own one-shot request from counting. A renamed field fails the test through the
            // AssertionError below.
            Field listener = BasicTrackingService.class.getDeclaredField("locationListener");
            listener.setAccessible(true);
            return shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
                    .contains(listener.get(service.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in, downloads the map, starts a booking and the service it asks for. */
    private TrackingMapActivity track() {
        SensorManager sensors = (SensorManager) driver.app.getSystemService(Context.SENSOR_SERVICE);
        // move() later fetches this sensor with getDefaultSensor, which finds nothing unless it is
        // added; adding it before the booking starts means it exists from the moment the service
        // is created.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TrackingMapActivity map = startFirstBooking();
        deliverIntents();
        // Polls until the service's listener is registered, so callers can send fixes at once.
        AppDriver.await("GPS updates", this::gpsListening);
        return map;
    }

    /** A shaking phone in a moving car. */
    private void move() {
        SensorManager sensors = (SensorManager) driver.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Twelve readings alternate z between 9.8 and 16 m/s², six of each, so the phone appears
        // to shake. The second test shows that fixes sent before any such readings aren't stored.
        for (int i = 0; i < 12; i++) {
            float z = i % 2 == 0 ? 9.8f : 16f;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, z}).build());
        }
        // Runs the main-looper work that the sensor listeners queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives east along Street 3 (latitude 10.7390), one fix every 6 s at 11 m/s. */
    private void drive(int fixes) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < fixes; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(10.7390);
            // Each fix is 0.0005° of longitude further east. At latitude 10.739° one degree of
            // longitude is about 111.32 km × cos(10.739°) ≈ 109.4 km, so a step is about 55 m. Six
            // fixes make five steps, about 273 m, which is the 275 m the first test expects.
            fix.setLongitude(106.7086 + 0.0005 * i);
            fix.setAccuracy(8);
            fix.setSpeed(11);
            // Fix times are 6000 ms apart from the wall-clock start. The elapsed time is read from
            // SystemClock at each fix, after the previous idleFor has run.
            fix.setTime(start + 6000L * i);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager()).simulateLocation(fix);
            // Lets six seconds of the app's timers run between fixes, matching the spacing of the
            // fix times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
    }

    /**
     * Returns the first polyline overlay that has at least two points, so a single-point line
     * doesn't count as a route. It returns null when there is none, which lets the awaits below
     * poll with != null.
     */
    private static Polyline route(MyMapGSMView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Polyline && ((Polyline) overlay).getActualPoints().size() > 1) {
                return (Polyline) overlay;
            }
        }
        return null;
    }

    @Test
    public void fixesWhileMovingAreMatchedStoredDrawnAndUploaded() {
        TrackingMapActivity map = track();
        move();
        drive(6);
        String session = TrackingParams.getSessionId();

        // The fixes are matched ten seconds after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Both conditions are needed: the matched distance must be recorded and the route drawn on
        // the map.
        AppDriver.await("the matched route", () -> AppPreferences.getDistanceVirtualRoad() > 0 && route(map.findViewById(R.id.mapView)) != null);
        assertTrue(LocationStorage.getInstance().loadSession(map, session).getDetails().size() > 1);
        // About 275 m driven along the street.
        assertEquals(275, AppPreferences.getDistanceVirtualRoad(), 60);
        TextView status = map.findViewById(R.id.tv_tracking);
        // The status line must end in a number of metres. The next assertion rules out that number
        // being 0.
        assertTrue(status.getText().toString(), status.getText().toString().matches("Hyundai Accent 51A-123.45 is being tracked: \\d+ m"));
        assertNotEquals("Hyundai Accent 51A-123.45 is being tracked: 0 m", status.getText().toString());

        // The loop uploads the pending session and marks it sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppPreferences.getInterval()));
        // The upload is done only when the server holds routes for this session and no session is
        // pending locally any more.
        AppDriver.await("the upload", () -> !server.routes(session).isEmpty()
                && LocationStorage.getInstance().loadPendingSessions(map).isEmpty());
        assertTrue(server.routes(session).get(0).getAsJsonArray("route").size() > 1);
        // A route point carries only the position it was given.
        assertEquals(Set.of("lat", "lng"), server.routes(session).get(0).getAsJsonArray("route").get(0).getAsJsonObject().keySet());
    }

    @Test
    public void standingFixesAreDroppedAndAFailedUploadStaysPending() {
        TrackingMapActivity map = track();
        drive(3);
        String session = TrackingParams.getSessionId();
        // No accelerometer readings have been sent yet, so none of the three fixes is kept as a
        // raw location (0 is the offset passed to the repository).
        assertTrue(RawLocationRepository.getInstance().getLocationsBySession(map, session, 0).isEmpty());

        move();
        drive(4);
        // Once the phone is shaking, each of the four fixes is kept.
        assertEquals(4, RawLocationRepository.getInstance().getLocationsBySession(map, session, 0).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Waits until matching has produced a session waiting for upload.
        AppDriver.await("the matched route", () -> !LocationStorage.getInstance().loadPendingSessions(map).isEmpty());

        // Clearing the server's cookies makes the next upload fail with 401, which the server
        // counts in refusedCalls.
        server.expireSessions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppPreferences.getInterval()));
        AppDriver.await("the refused upload", () -> server.refusedCalls() > 0);
        // The refused upload leaves the session pending so it can be sent again later.
        assertFalse(LocationStorage.getInstance().loadPendingSessions(map).isEmpty());
    }

    @Test
    public void pauseStopsGpsAndPlayResumesIt() {
        TrackingMapActivity map = track();
        ImageView button = map.findViewById(R.id.btn_play_pause_location);

        // The click only sends an intent. deliverIntents passes it to the same service instance,
        // and idle runs what that service queued.
        button.performClick();
        deliverIntents();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gpsListening());
        // While paused, the button shows the play icon. After the second click below it shows
        // pause again.
        assertEquals(R.drawable.ic_play_get_location, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        deliverIntents();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gpsListening());
        assertEquals(R.drawable.ic_pause_get_location, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSampleMatchingIsDrawnOnTheMap() {
        TrackingMapActivity map = track();
        // The sample matching runs once track() has brought GPS up; the test passes once a route
        // of at least two points is on the map.
        shadowOf(map).clickMenuItem(R.id.menu_matching);
        deliverIntents();
        AppDriver.await("the sample track", () -> route(map.findViewById(R.id.mapView)) != null);
    }

    @Test
    public void aSampleMatchingAskedWhileTheGraphLoadsWaitsForIt() {
        TrackingMapActivity map = readyMap();
        // Two clicks in a row, both before any intent is delivered; the test then requires the
        // track to be drawn and the failure toast never to appear.
        shadowOf(map).clickMenuItem(R.id.menu_matching);
        shadowOf(map).clickMenuItem(R.id.menu_matching);
        deliverIntents();
        AppDriver.await("the sample track", () -> route(map.findViewById(R.id.mapView)) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("Cannot map matching current point list"));
    }

    @Test
    public void sampleMatchingWithoutAGraphReportsTheFailure() {
        TrackingMapActivity map = readyMap();
        // Every file of the downloaded graph folder is deleted, and each deletion must succeed. If
        // the folder doesn't exist, listFiles returns null and the loop throws.
        File graph = new File(GraphStore.getInstance().getGraphDir(map), GroupwareServer.GRAPH);
        for (File file : graph.listFiles()) {
            assertTrue(file.delete());
        }
        shadowOf(map).clickMenuItem(R.id.menu_matching);
        deliverIntents();
        // Waits until the latest toast carries the matching failure message.
        AppDriver.await("the failure", () -> "Cannot map matching current point list".equals(ShadowToast.getTextOfLatestToast()));
    }
}
