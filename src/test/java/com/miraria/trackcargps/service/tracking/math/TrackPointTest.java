/*
 * Checks that TrackPoint's natural ordering uses the whole double sort key, so points whose keys
 * share an integer part (2.0, 2.5, 2.9) still sort in ascending order.
 */
package com.miraria.trackcargps.service.tracking.math;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TrackPointTest {

    /**
     * Every argument except the sort key is fixed, so the key alone can decide the order.
     */
    private static TrackPoint keyed(double sortKey) {
        return new TrackPoint(sortKey, 10.739, 106.709, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
    }

    @Test
    public void pointsSortByTheirWholeKey() {
        List<TrackPoint> points = new ArrayList<>(Arrays.asList(keyed(2.9), keyed(2.0), keyed(2.5)));
        Collections.sort(points);

        assertEquals(2.0, points.get(0).getSortKey(), 0);
        assertEquals(2.5, points.get(1).getSortKey(), 0);
        assertEquals(2.9, points.get(2).getSortKey(), 0);
    }
}
