/*
 * Tests the screen that picks a country and downloads its street-map graph. The static helpers
 * find the download fragment by its tag, wait for its country list, tap the only country and then
 * Next, and finally wait until GraphStore reports the current graph locked. The cases cover a
 * finished download followed by a restart, results that arrive while the activity is stopped,
 * cancelling mid-download, and refused server sessions for both the config list and the download.
 */
package com.miraria.trackcargps.ui.home;

import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.tracking.GraphStore;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountryRepository;
import com.miraria.trackcargps.stub.GroupwareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest extends ServerTest {

    static Fragment downloadScreen(TrackingMapActivity map) {
        // A null result means the download screen is not showing.
        return map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_DOWNLOADING");
    }

    static void awaitCountryList(TrackingMapActivity map) {
        // Waits until the screen exists and its RecyclerView has at least one child, since the
        // rows load asynchronously and a tap needs a bound view.
        AppDriver.await("the download screen", () -> downloadScreen(map) != null
                && ((RecyclerView) downloadScreen(map).getView().findViewById(R.id.recycle_view)).getChildCount() > 0);
    }

    /**
     * Waits for the download screen, taps the first country and Next.
     */
    static View pickCountryAndNext(TrackingMapActivity map) {
        awaitCountryList(map);
        View screen = downloadScreen(map).getView();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // The stub server offers exactly one country, so the first row is the one picked.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Vietnam", ((TextView) list.getChildAt(0).findViewById(R.id.tv_lang)).getText().toString());
        list.getChildAt(0).performClick();
        // Next starts the download of the selected country; while the download runs, the same
        // button reads Cancel.
        screen.findViewById(R.id.bt_next).performClick();
        return screen;
    }

    /**
     * Signs in, picks the country on the download screen and waits until its graph is ready.
     */
    public static void downloadMap(TrackingMapActivity map) {
        pickCountryAndNext(map);
        // Both conditions are needed: the graph must be locked on disk and the download screen
        // must be gone.
        AppDriver.await("the graph", () -> GraphStore.getInstance().isCurrentGraphLocked(map) && downloadScreen(map) == null);
    }

    @Test
    public void theChosenCountrysGraphIsDownloadedExtractedAndLocked() {
        TrackingMapActivity map = signIn().get();
        downloadMap(map);

        assertEquals("The street map is ready.", ShadowToast.getTextOfLatestToast());
        // The extracted country saved in preferences is the server's graph name. Its directory
        // holds a nodes file, and a lock marker file sits beside it.
        assertEquals(GroupwareServer.GRAPH, AppPreferences.getCountryExtracted());
        File graphDir = new File(GraphStore.getInstance().getGraphDir(map), GroupwareServer.GRAPH);
        assertTrue(new File(graphDir, "nodes").isFile());
        assertTrue(new File(GraphStore.getInstance().getGraphDir(map), "vietnam-latest.osm_abcxyz_devuser.locked").isFile());

        // A restart with the graph present does not ask again, and keeps one row per country.
        ActivityController<TrackingMapActivity> again = Robolectric.buildActivity(TrackingMapActivity.class).setup();
        // The booking dialog appearing shows that start-up went past the point where the download
        // screen would have opened.
        AppDriver.await("the booking list", () -> again.get().getSupportFragmentManager().findFragmentByTag("TAG_DLG_CAR_BOOKING") != null);
        assertNull(downloadScreen(again.get()));
        assertEquals(1, ConfigCountryRepository.getInstance().getAllCountries(map).size());
    }

    /**
     * Leaves the app on the download screen.
     */
    private static TrackingMapActivity leaveOnTheDownloadScreen(ActivityController<TrackingMapActivity> controller) {
        awaitCountryList(controller.get());
        // Pausing and stopping the activity leaves the download screen in its fragment manager, so
        // the result arrives while the app is away.
        controller.pause().stop();
        return controller.get();
    }

    @Test
    public void aGraphReadyWhileTheAppIsAwayClosesTheDownloadScreenOnReturn() {
        ActivityController<TrackingMapActivity> controller = signIn();
        TrackingMapActivity map = leaveOnTheDownloadScreen(controller);
        pickCountryAndNext(map);
        // The graph is ready before the activity returns; restarting and resuming must then close
        // the download screen.
        AppDriver.await("the graph", () -> "The street map is ready.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(GraphStore.getInstance().isCurrentGraphLocked(map));

        controller.restart().resume();
        AppDriver.await("the map", () -> downloadScreen(map) == null);
    }

    @Test
    public void aFailedDownloadWhileTheAppIsAwayClosesTheApp() {
        TrackingMapActivity map = leaveOnTheDownloadScreen(signIn());
        // With the server's sessions expired the download fails, and because the activity is
        // stopped the failure finishes it.
        server.expireSessions();
        pickCountryAndNext(map);
        AppDriver.await("the error", () -> "The street map could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.isFinishing());
    }

    @Test
    public void nextWhileDownloadingAsksAndYesCancels() {
        // The map download is slowed so that it is still running when the button, now reading
        // Cancel, is tapped.
        server.throttleMap(2000);
        TrackingMapActivity map = signIn().get();
        View screen = pickCountryAndNext(map);
        Button next = screen.findViewById(R.id.bt_next);
        assertEquals("Cancel", next.getText().toString());

        next.performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to cancel the download?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming and idling the looper, the button reads Next again, the download group
        // is gone and no graph is locked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Next", next.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.vg_download).getVisibility());
        assertTrue(!GraphStore.getInstance().isCurrentGraphLocked(map));
    }

    @Test
    public void aRefusedConfigOnAFirstStartOpensTheEmptyDownloadScreen() {
        // Waits for login to finish, then expires the sessions before the map is built from the
        // intent login started, so the first config request is refused.
        AppDriver.await("the map screen", typeLogin("driver", "secret")::isFinishing);
        server.expireSessions();
        TrackingMapActivity map = Robolectric.buildActivity(TrackingMapActivity.class, shadowOf(driver.app).getNextStartedActivity()).setup().get();

        AppDriver.await("the error", () -> "The booking list could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!map.isFinishing());
        // The map stays open and shows the download screen with an empty country list.
        assertEquals(0, ((RecyclerView) downloadScreen(map).getView().findViewById(R.id.recycle_view)).getAdapter().getItemCount());
    }

    @Test
    public void aServerErrorShowsTheErrorToast() {
        TrackingMapActivity map = signIn().get();
        server.expireSessions();
        pickCountryAndNext(map);

        AppDriver.await("the error", () -> "The street map could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        // With the activity in front, the failed download only shows the error and locks no graph.
        assertTrue(!GraphStore.getInstance().isCurrentGraphLocked(map));
    }
}
