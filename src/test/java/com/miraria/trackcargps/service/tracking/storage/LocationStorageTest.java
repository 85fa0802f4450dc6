/*
 * Exercises LocationStorage through the whole life of stored tracking points. Sessions are saved
 * as pending rows, loaded grouped per session id, marked completed by row id, and then sent rows
 * of every session but the current one are deleted. The test saves 150 times into an "old" session
 * and twice into a "current" one, and checks the counts after each step, so the steps must run in
 * this order. The last part calls the provider's update URI directly to check the count it
 * returns.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationStorage storage = LocationStorage.getInstance();

    /**
     * Each save adds one row id and two route points to the session's pending bundle, so 150 saves
     * later load as 150 row ids and 300 route points.
     */
    private void save(String sessionId, long time) {
        RawLocation fix = new RawLocation(10.739, 106.709, time, 8, sessionId);
        LocationSession session = new LocationSession(sessionId, fix, fix);
        session.setDetails(Arrays.asList(new LocationDetail(10.739, 106.709), new LocationDetail(10.739, 106.7095)));
        // The session's two points are stored and counted.
        assertEquals(2, storage.saveSession(context, session));
    }

    @Test
    public void completedRowsLeavePendingAndOnlyOtherSessionsSentRowsAreDeleted() {
        // The fix time changes on every save, so the 150 fixes are distinct while sharing one
        // session id.
        for (int i = 0; i < 150; i++) {
            save("old", i);
        }
        save("current", 1000);
        save("current", 2000);

        Vector<LocationStorage.SessionBundle> pending = storage.loadPendingSessions(context);
        assertEquals(2, pending.size());
        // The test does not rely on the order of the bundles and picks the old one by its session
        // id.
        LocationStorage.SessionBundle old = pending.get(0).getRequest().getEh_idx().equals("old") ? pending.get(0) : pending.get(1);
        assertEquals(150, old.getRowIds().size());
        assertEquals(300, old.getRequest().getRoute().size());

        // 150 ids go out in two updates.
        storage.markTrackingCompleted(context, old.getRowIds());
        // Once all of the old session's rows are completed, only the current session is pending,
        // so index 0 is that session.
        LocationStorage.SessionBundle current = storage.loadPendingSessions(context).get(0);
        assertEquals(1, storage.loadPendingSessions(context).size());
        // Completes only the first of the current session's two rows, which leaves one row
        // pending.
        storage.markTrackingCompleted(context, new Vector<>(current.getRowIds().subList(0, 1)));

        // Deletes completed rows of every session except "current". The old session loses all its
        // points, while the current one keeps both rows (4 details) even though one row is
        // completed. Its pending bundle still carries 2 route points.
        storage.deleteSentLocationsExceptSession(context, "current");
        assertTrue(storage.loadSession(context, "old").getDetails().isEmpty());
        assertEquals(4, storage.loadSession(context, "current").getDetails().size());
        assertEquals(2, storage.loadPendingSessions(context).get(0).getRequest().getRoute().size());

        // An update reports the rows it marked completed.
        Uri completed = LocationTrackingProvider.locationUri.buildUpon()
                .appendQueryParameter("UPDATE_ALL_STATUS_TRACKING_COMPLETED", "true").build();
        // The id of the one row still pending is passed as the selection; the update returns 1,
        // the number of rows it changed.
        String last = String.valueOf(storage.loadPendingSessions(context).get(0).getRowIds().get(0));
        assertEquals(1, context.getContentResolver().update(completed, null, last, null));
    }
}
