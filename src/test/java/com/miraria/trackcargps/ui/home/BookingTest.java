/*
 * Tests the booking dialog on the map screen, and the tracking session that is started and ended
 * from it, against the stub server from ServerTest. After each action the tests read the server's
 * booking records, TrackingParams and AppPreferences to see what was stored, and they check the
 * dialog rows and map controls. Refreshes run by calling the swipe layout's listener directly.
 * Every asynchronous step is awaited before its result is asserted.
 */
package com.miraria.trackcargps.ui.home;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.tracking.TrackingParams;
import com.miraria.trackcargps.service.tracking.storage.LocationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends ServerTest {

    /**
     * Returns the resource id the row's status image was created from, so a row can be compared
     * with R.drawable constants instead of with pixels.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_status_car)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads SwipeRefreshLayout's private mListener field by reflection and calls onRefresh on it.
     * This runs the same refresh path as a pull gesture without simulating touch, but it depends
     * on that field name staying in the support library.
     */
    private static void pullToRefresh(TrackingMapActivity map) throws Exception {
        SwipeRefreshLayout swipe = bookingDialog(map).getView().findViewById(R.id.swipe_lv_booking);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void theDialogListsTheBookingsRefreshesAndCloses() throws Exception {
        TrackingMapActivity map = readyMap();
        ListView list = bookingList(map);
        // Three bookings on the server give three rows. The first can be started, the second spans
        // several days so its time shows a date range, and the third has ended and shows the
        // stopped icon.
        assertEquals(3, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("Hyundai Accent 51A-123.45", AppDriver.text(first, R.id.tv_name_car));
        assertEquals("2026-12-16(08:00~18:00)", AppDriver.text(first, R.id.tv_time_car));
        assertEquals(R.drawable.ic_car_new, icon(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_item_booking_start).getVisibility());
        assertEquals("2026-12-16~2026-12-18(09:00~17:00)", AppDriver.text(list.getChildAt(1), R.id.tv_time_car));
        assertEquals(R.drawable.ic_car_stopped, icon(list.getChildAt(2)));
        // A tap on the ended booking selects nothing, so the next tap is not refused as busy.
        tapAction(map, 2);
        tapAction(map, 2);
        assertFalse(ShadowToast.showedToast(map.getString(R.string.booking_item_processing)));

        // After booking 302 is removed and the list is refreshed, two rows remain; the count is
        // awaited because the reload is asynchronous.
        server.removeBooking("302");
        pullToRefresh(map);
        AppDriver.await("the refreshed list", () -> bookingList(map).getCount() == 2);
        // The ended booking now stands in the row that showed Start, and shows neither button.
        View ended = bookingList(map).getChildAt(1);
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.btn_item_booking_start).getVisibility());
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.btn_item_booking_end).getVisibility());

        // Cancel closes the dialog; the test waits until it can no longer be found.
        bookingDialog(map).getView().findViewById(R.id.btn_cancel).performClick();
        AppDriver.await("the dialog to close", () -> bookingDialog(map) == null);
    }

    @Test
    public void anEmptyListClosesTheDialog() throws Exception {
        TrackingMapActivity map = readyMap();
        // Removing all three bookings and refreshing leaves no rows, which closes the dialog
        // rather than showing an empty list.
        for (String booking : new String[]{"301", "302", "303"}) {
            server.removeBooking(booking);
        }
        pullToRefresh(map);
        AppDriver.await("the dialog to close", () -> bookingDialog(map) == null);
    }

    @Test
    public void startStoresTheSessionStartsTheServiceAndShowsTheControls() {
        TrackingMapActivity map = startFirstBooking();

        // Start sets the booking's status to 1 on the server, and the server's eh_idx for that
        // booking becomes the local session id.
        assertEquals(1, server.booking("301").get("status_int").getAsInt());
        assertEquals(server.booking("301").get("eh_idx").getAsString(), TrackingParams.getSessionId());
        assertEquals("Hyundai Accent 51A-123.45", TrackingParams.getEquipName());
        assertEquals("1001_7", TrackingParams.getUserId());
        assertEquals("EQ-11", TrackingParams.getEquipId());
        assertEquals("301", TrackingParams.getEsIdx());
        // The starting km is kept as the string "12000", and the tracking start date is the
        // booking's date.
        assertEquals("12000", TrackingParams.getCurrentKm());
        assertEquals("2026-12-16", AppPreferences.getTrackingStartDate());
        assertTrue(serviceSent("ACTION_START_TRACK_GPS"));
        TextView status = map.findViewById(R.id.tv_tracking);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The status line shows the car's name and the distance tracked so far, which is 0 m right
        // after the start.
        assertEquals("Hyundai Accent 51A-123.45 is being tracked: 0 m", status.getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_end_tracking).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_play_pause_location).getVisibility());
        assertNull(bookingDialog(map));

        // The reload menu item shows the list while tracking; a second start is refused locally.
        shadowOf(map).clickMenuItem(R.id.menu_reload_list_booking);
        AppDriver.await("the booking list", () -> bookingDialog(map) != null);
        // Tapping the second booking while a car is tracked is refused locally, so booking 302
        // keeps status 0 on the server.
        tapAction(map, 1);
        assertEquals("A car is already being tracked.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.booking("302").get("status_int").getAsInt());
    }

    @Test
    public void endAsksForTheKmAndEndsTheSessionOnTheServer() {
        TrackingMapActivity map = startFirstBooking();
        // With 2600 m travelled, the end dialog proposes 12003: the starting 12000 plus 2.6 km,
        // brought up to a whole km.
        AppPreferences.setDistanceVirtualRoad(2600);

        map.findViewById(R.id.btn_end_tracking).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText km = dialog.findViewById(R.id.edt_miles_end);
        assertEquals("12003", km.getText().toString());
        // An ending km equal to the starting km is refused, and the booking stays at status 1 on
        // the server.
        km.setText("12000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await("the refusal", () -> "The ending km must be greater than the starting km.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.booking("301").get("status_int").getAsInt());

        map.findViewById(R.id.btn_end_tracking).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the proposed 12003 ends the session: the server stores it as current_km, the
        // list reopens with the booking shown stopped, and tracking is off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await("the list after the end", () -> bookingDialog(map) != null && bookingDialog(map).getView() != null);
        assertEquals("Tracking ended.", ShadowToast.getTextOfLatestToast());
        assertEquals("12003", server.booking("301").get("current_km").getAsString());
        assertEquals(R.drawable.ic_car_stopped, icon(bookingList(map).getChildAt(0)));
        assertFalse(TrackingParams.isTracking());
    }

    @Test
    public void aSessionEndedOnTheServerStopsTheLocalOne() {
        TrackingMapActivity map = startFirstBooking();
        // A stored last location is saved first, so the test can check that the remote stop clears
        // it.
        LocationPrefs.saveLocation(map, AppDriver.fix(10.7392, 106.7099));
        server.returnCar("301");

        // Reloading the list finds the booking ended on the server and stops the local session.
        // The service gets the stop action, the last location is cleared, and the tracking status
        // and End button are hidden.
        shadowOf(map).clickMenuItem(R.id.menu_reload_list_booking);
        AppDriver.await("the remote stop", () -> !TrackingParams.hasSession());

        assertTrue(serviceSent("ACTION_STOP_TRACK_GPS"));
        assertNull(LocationPrefs.getLastLocation(map));
        assertEquals(View.GONE, map.findViewById(R.id.tv_tracking).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.btn_end_tracking).getVisibility());
    }
}
