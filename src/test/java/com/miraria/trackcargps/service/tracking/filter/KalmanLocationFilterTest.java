/*
 * Exercises KalmanLocationFilter.filter on fixes from AppDriver.fix and moves Robolectric's clock
 * so that fix age counts. The first test shows that fixes which are too old, standing still or too
 * inaccurate give null. The second shows that a fix far from the filtered track is dropped. After
 * the fourth such drop in a row the filter restarts, and the next fix then passes unchanged.
 */
package com.miraria.trackcargps.service.tracking.filter;

import android.location.Location;
import android.os.SystemClock;

import com.miraria.trackcargps.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowSystemClock.advanceBy;

@RunWith(RobolectricTestRunner.class)
public class KalmanLocationFilterTest {
    private final KalmanLocationFilter filter = new KalmanLocationFilter();

    private static Location moving(double latitude, double longitude) {
        Location fix = AppDriver.fix(latitude, longitude);
        // A speed of 10 keeps these fixes above the standing-still limit, which the 0.3 fix falls
        // under.
        fix.setSpeed(10);
        return fix;
    }

    private Location next(Location fix) {
        // Five seconds pass between fixes. Stamping the fix with the new elapsed time keeps its
        // age at zero.
        advanceBy(Duration.ofSeconds(5));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return filter.filter(null, fix, 0);
    }

    @Test
    public void oldStandingAndInaccurateFixesAreDropped() {
        Location old = moving(10.739, 106.709);
        // The fix keeps its old timestamp, so it is six seconds old when filtered and is rejected.
        advanceBy(Duration.ofSeconds(6));
        assertNull(filter.filter(null, old, 0));

        Location standing = AppDriver.fix(10.739, 106.709);
        standing.setSpeed(0.3f);
        assertNull(filter.filter(null, standing, 0));

        Location inaccurate = moving(10.739, 106.709);
        inaccurate.setAccuracy(51);
        assertNull(filter.filter(null, inaccurate, 0));
        // Accuracy 0 is rejected as well, so an accuracy of zero is not treated as perfect.
        inaccurate.setAccuracy(0);
        assertNull(filter.filter(null, inaccurate, 0));
    }

    @Test
    public void aFixFarFromTheTrackIsDroppedAndTheFourthInARowRestartsTheFilter() {
        // These two fixes, 0.0005 degrees of longitude apart (about 55 m at this latitude), build
        // the track.
        assertNotNull(filter.filter(null, moving(10.7390, 106.7090), 0));
        assertNotNull(next(moving(10.7390, 106.7095)));

        // Each fix jumps another 3 km: the filtered position stays far behind it.
        for (int i = 1; i <= 4; i++) {
            assertNull(next(moving(10.7390 + 0.027 * i, 106.7095)));
        }
        // After the restart the next fix is taken as it is.
        Location restarted = next(moving(10.8740, 106.7095));
        assertNotNull(restarted);
        // 10.8740 is 10.7390 + 0.027 × 5, the next step of the jumps. It comes back unsmoothed
        // because the reset filter holds no earlier fix.
        assertEquals(10.8740, restarted.getLatitude(), 1e-9);
    }
}
