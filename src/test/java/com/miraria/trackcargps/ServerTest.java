package com.miraria.trackcargps;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;

import com.miraria.trackcargps.service.tracking.TrackingParams;
import com.miraria.trackcargps.stub.GroupwareServer;
import com.miraria.trackcargps.ui.home.ChooseCarDialog;
import com.miraria.trackcargps.ui.home.MapDownloadTest;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in groupware server.
 */
public abstract class ServerTest {
    protected GroupwareServer server;
    protected AppDriver driver;

    @Before
    public void startServer() throws Exception {
        // getDomain supplies the address that typeLogin types into the login screen.
        server = new GroupwareServer(0);
        // A new AppDriver for each test clears the static singletons left over from the previous
        // test.
        driver = new AppDriver().device(true, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Launches the app, types the server's domain and a user into the login screen and taps Login.
     */
    protected Activity typeLogin(String userId, String password) {
        Activity login = driver.launch();
        ((EditText) login.findViewById(R.id.ed_domain)).setText(server.getDomain());
        ((EditText) login.findViewById(R.id.ed_userid)).setText(userId);
        ((EditText) login.findViewById(R.id.ed_pass)).setText(password);
        // typeLogin does not wait for the reply; signIn polls until the login screen finishes.
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    /**
     * Signs in and returns the map screen it opens.
     */
    protected ActivityController<TrackingMapActivity> signIn() {
        Activity login = typeLogin("driver", "secret");
        AppDriver.await("the map screen", login::isFinishing);
        // The map screen is built from the intent the login screen started, so it gets that
        // intent's extras. getNextStartedActivity also removes the intent from the queue.
        return Robolectric.buildActivity(TrackingMapActivity.class, shadowOf(driver.app).getNextStartedActivity()).setup();
    }

    /**
     * Signs in, downloads the map and waits for the booking list that follows.
     */
    protected TrackingMapActivity readyMap() {
        TrackingMapActivity map = signIn().get();
        // The download comes first because the booking dialog is awaited only after it.
        MapDownloadTest.downloadMap(map);
        AppDriver.await("the booking list", () -> bookingDialog(map) != null);
        return map;
    }

    protected static ChooseCarDialog bookingDialog(TrackingMapActivity map) {
        // Returns null until the map screen shows the dialog under this tag, which readyMap waits
        // for.
        return (ChooseCarDialog) map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_CAR_BOOKING");
    }

    protected static ListView bookingList(TrackingMapActivity map) {
        ListView list = bookingDialog(map).getView().findViewById(R.id.lv_car_booking_new);
        // Robolectric lays out no list rows by itself; populateItems creates the child views so
        // that getChildAt can find them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps Start (or End) on a row of the booking list. */
    protected static void tapAction(TrackingMapActivity map, int row) {
        // row is a child index, counted among the views that populateItems created.
        bookingList(map).getChildAt(row).findViewById(R.id.vg_item_booking_action).performClick();
    }

    protected TrackingMapActivity startFirstBooking() {
        TrackingMapActivity map = readyMap();
        tapAction(map, 0);
        // isTracking is static state, so the wait ends once the start call has gone through.
        AppDriver.await("tracking", TrackingParams::isTracking);
        return map;
    }

    protected boolean serviceSent(String action) {
        // Each call pops intents off the started-service queue. Intents before the match, and the
        // match itself, are gone for any later call.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
