/*
 * Gives the tracking code one shared access point for stored raw fixes, turning each call into a
 * ContentResolver request on RawLocationProvider.rawLocationUri. Reads and time-based deletes are
 * chosen by flag parameters that the provider checks before URI matching. getLocationsBySession
 * and deleteBefore work as a pair: a batch read in ascending time order can later be removed by
 * passing that same list back.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RawLocationRepository {
    private static RawLocationRepository instance;

    public static RawLocationRepository getInstance() {
        if (instance == null) {
            instance = new RawLocationRepository();
        }
        return instance;
    }

    private RawLocationRepository() {

    }

    public void clearAll(Context context) {
        // A time of 0 makes the provider delete every row instead of comparing times.
        Uri uri = RawLocationProvider.rawLocationUri.buildUpon().appendQueryParameter("DELETE_ALL_RAW_LOCATION_WITH_TIME", "true")
                .appendQueryParameter("EXTRA_LOC_TIME", "" + 0)
                .build();

        context.getContentResolver().delete(uri, null, null);
    }

    public void deleteBefore(Context context, List<RawLocation> locations) {
        // An empty list deletes nothing.
        if (locations.size() <= 0) {
            return;
        }
        // The last element's time is the cutoff, which is the newest only when the list is in
        // ascending time order, as getLocationsBySession returns it; every stored row at or before
        // that time goes, including rows not in the list.
        long t = locations.get(locations.size()  -  1).getTime();
        Uri uri = RawLocationProvider.rawLocationUri.buildUpon().appendQueryParameter("DELETE_ALL_RAW_LOCATION_WITH_TIME", "true")
                .appendQueryParameter("EXTRA_LOC_TIME", "" + t)
                .build();

        context.getContentResolver().delete(uri, null, null);
    }

    public void insertLocation(Context context, String sessionId, Location location) {
        RawLocation r = new RawLocation(sessionId, location);

        insertRecord(context, r);

    }

    public void insertRecord(Context context, RawLocation r) {
        ContentValues values = r.toContentValues();
        // The provider logs and swallows insert failures, and the returned URI is ignored, so a
        // failed insert goes unnoticed here.
        context.getContentResolver().insert(RawLocationProvider.rawLocationUri, values);

    }

    /**
     * timeFrom is exclusive, so a fix stored at exactly that time is not returned; an empty list,
     * not null, means no match.
     */
    public List<RawLocation> getLocationsBySession(Context context, String sessionId, long timeFrom) {
        List<RawLocation> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri uri = RawLocationProvider.rawLocationUri.buildUpon()
                    .appendQueryParameter("GET_RAW_LOCATION_LIS_BY_SESSION_ID", "true")
                    .appendQueryParameter("EXTRA_LOC_SESSION_ID", sessionId)
                    .appendQueryParameter("EXTRA_LOC_TIME", timeFrom + "")
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    RawLocation r = new RawLocation(cursor);
                    list.add(r);
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }
}
