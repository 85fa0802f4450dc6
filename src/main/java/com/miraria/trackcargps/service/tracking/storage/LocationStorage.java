/*
 * Singleton gateway between tracking sessions and a content provider that holds session rows and
 * their detail rows. Each insert, bulkInsert, update, delete or query picks its provider behavior
 * through query parameters on the provider's location URIs. saveSession writes one session row and
 * then its points, and loadSession rebuilds a LocationSession from a joined query.
 * loadPendingSessions turns each pending session into a request plus the row ids it came from, and
 * a caller can later pass those ids to markTrackingCompleted. Cursors are closed in finally
 * blocks.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miraria.trackcargps.models.LocationObject;
import com.miraria.trackcargps.models.LocationRequestObject;

import java.util.List;
import java.util.Vector;

public class LocationStorage {
    private static LocationStorage instance;

    public static LocationStorage getInstance() {
        if (instance == null) {
            instance = new LocationStorage();
        }
        return instance;
    }

    private LocationStorage() {

    }

    /**
     * The flag parameter, not a selection, picks the provider's delete-all path.
     */
    public void deleteAllLocations(Context context) {
        Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                .appendQueryParameter("DELETE_ALL_LOCATION", "true")
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Both parameters go to the provider, which decides which rows count as sent.
     */
    public void deleteSentLocationsExceptSession(Context context, String sessionId) {
        Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                .appendQueryParameter("DELETE_ALL_LOCATION_SENT_EXCEPTION_SESSION_ID", "true")
                .appendQueryParameter("EXTRA_LOC_SESSION_ID", sessionId)
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    // Inserts the session row, then its detail rows with the new row id as parent.
    public int saveSession(Context context, LocationSession session) {
        ContentValues contentValues = session.toContentValues();
        Uri sessionUri = context.getContentResolver()
                .insert(LocationTrackingProvider.locationUri, contentValues);
        // The value stays -1 when insert returns null, so a failed insert returns 0 before any
        // detail is written.
        long id = -1;
        if (sessionUri != null) {
            // The new row id is the last path segment of the returned URI. A non-numeric segment
            // makes parseLong throw NumberFormatException out of this method.
            id = Long.parseLong(sessionUri.getLastPathSegment());
        }
        if (id < 0) {
            return 0;
        }
        List<LocationDetail> details = session.getDetails();

        ContentValues[] detailValues = new ContentValues[details.size()];
        for (int i = 0; i < detailValues.length; i++) {
            LocationDetail detail = details.get(i);
            // Changes the caller's detail objects so that each one carries the new session row id
            // as its parent.
            detail.setParentId(id);
            detailValues[i] = detail.toContentValues();
        }
        sessionUri = LocationTrackingProvider.locationDetailUri.buildUpon()
                .appendQueryParameter("INSERT_MULTIPLE_LOCATION_DETAIL", "true")
                .build();
        // Returns the provider's bulkInsert count, so a session with no details also yields 0 even
        // though its row was inserted.
        return context.getContentResolver().bulkInsert(sessionUri, detailValues);
    }

    // Ids are sent as a comma-separated selection, in batches.
    public void markTrackingCompleted(Context context, Vector<Long> ids) {
        // Each batch of up to 100 ids becomes one update whose selection string is the ids joined
        // by commas. For example, 250 ids give updates of 100, 100 and 50 ids, and an empty vector
        // sends no update.
        final int MAX_UPDATE_ITEM_COUNT = 100;
        Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                .appendQueryParameter("UPDATE_ALL_STATUS_TRACKING_COMPLETED", "true")
                .build();
        int nCount = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            Long id = ids.get(i);
            sb.append(id);
            sb.append(",");
            nCount++;
            if (nCount >= MAX_UPDATE_ITEM_COUNT) {
                nCount = 0;
                if (sb.length() > 0) {
                    // Drops the trailing comma left by the loop, so "1,2,3," becomes "1,2,3".
                    sb.delete(sb.length() - 1, sb.length());
                    context.getContentResolver().update(uri, null, sb.toString(), null);
                    sb = new StringBuilder();
                }
            }
        }
        // Sends the last partial batch. After an exact multiple of 100 the builder is empty and
        // nothing more is sent.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
            context.getContentResolver().update(uri, null, sb.toString(), null);
        }
    }

    /**
     * Runs one extra query per pending session id and keeps the id order of the first query.
     */
    public Vector<SessionBundle> loadPendingSessions(Context context) {
        Vector<SessionBundle> sessions = new Vector<>();
        Vector<String> pendingIds = queryPendingSessionIds(context);
        for (String id : pendingIds) {
            SessionBundle session = loadPendingSession(context, id);
            sessions.add(session);
        }
        return sessions;
    }

    private Vector<String> queryPendingSessionIds(Context context) {
        Vector<String> sessionIds = new Vector<String>();
        Cursor cursor = null;
        try {
            Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                    .appendQueryParameter("GET_ALL_SESSION_ID_PENDING_ONLY", "true")
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // moveToFirst is false for an empty result, which leaves the vector empty.
            if (cursor != null && cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndex("tl_session_id");
                do {
                    String id = cursor.getString(idCol);
                    sessionIds.add(id);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sessionIds;
    }

    /**
     * Each cursor row adds one route point. start comes from the first row's raw start columns,
     * while end is rewritten on every row, so the last row's raw end columns win. With no rows,
     * start stays null and end is a fresh LocationObject with nothing set.
     */
    private SessionBundle loadPendingSession(Context context, String sessionId) {
        Vector<Long> ids = new Vector<Long>();

        LocationRequestObject request = new LocationRequestObject();
        request.setEh_idx(sessionId);
        LocationObject start = null;
        LocationObject end = new LocationObject();

        Cursor cursor = null;
        try {
            Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                    .appendQueryParameter("GET_ALL_TRACKING_LOCATION_BY_SESSION_ID_PENDING_ONLY", "true")
                    .appendQueryParameter("EXTRA_LOC_SESSION_ID", sessionId)
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int startLatCol = cursor.getColumnIndex("tl_raw_s_loc_lat");
                int startLonCol = cursor.getColumnIndex("tl_raw_s_loc_lon");
                int startTimeCol = cursor.getColumnIndex("tl_raw_s_loc_time");

                int endLatCol = cursor.getColumnIndex("tl_raw_e_loc_lat");
                int endLonCol = cursor.getColumnIndex("tl_raw_e_loc_lon");
                int endTimeCol = cursor.getColumnIndex("tl_raw_e_loc_time");

                int latCol = cursor.getColumnIndex("loc_lat");
                int lonCol = cursor.getColumnIndex("loc_lon");
                // The same tl_id can appear on several rows; the contains check keeps each id
                // once, so ids 7, 7, 8 become [7, 8].
                int idCol = cursor.getColumnIndex("tl_id");

                do {
                    if (start == null) {
                        //first item. save start location
                        start = new LocationObject();
                        start.setLat(cursor.getDouble(startLatCol));
                        start.setLng(cursor.getDouble(startLonCol));
                        start.setTime(cursor.getLong(startTimeCol));
                    }

                    end.setLat(cursor.getDouble(endLatCol));
                    end.setLng(cursor.getDouble(endLonCol));
                    end.setTime(cursor.getLong(endTimeCol));

                    LocationObject location = new LocationObject();
                    location.setLat(cursor.getDouble(latCol));
                    location.setLng(cursor.getDouble(lonCol));
                    // Only coordinates go into the route; point times are not read.
                    request.getRoute().add(location);

                    Long id = cursor.getLong(idCol);
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        request.setStart(start);
        request.setEnd(end);
        return new SessionBundle(request, ids);
    }

    /**
     * Walks the rows the same way as loadPendingSession, but builds RawLocation start and end
     * values with accuracy and session id, plus one LocationDetail per row. When the query returns
     * no rows, start stays null and end keeps default values.
     */
    public LocationSession loadSession(Context context, String sessionId) {
        LocationSession session = new LocationSession(sessionId);
        RawLocation start = null;
        RawLocation end = new RawLocation();

        Cursor cursor = null;
        try {
            Uri uri = LocationTrackingProvider.locationUri.buildUpon()
                    .appendQueryParameter("GET_ALL_TRACKING_LOCATION_BY_SESSION_ID", "true")
                    .appendQueryParameter("EXTRA_LOC_SESSION_ID", sessionId)
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int startLatCol = cursor.getColumnIndex("tl_raw_s_loc_lat");
                int startLonCol = cursor.getColumnIndex("tl_raw_s_loc_lon");
                int startAccuracyCol = cursor.getColumnIndex("tl_raw_s_accuracy");
                int startTimeCol = cursor.getColumnIndex("tl_raw_s_loc_time");

                int endLatCol = cursor.getColumnIndex("tl_raw_e_loc_lat");
                int endLonCol = cursor.getColumnIndex("tl_raw_e_loc_lon");
                int endAccuracyCol = cursor.getColumnIndex("tl_raw_e_accuracy");
                int endTimeCol = cursor.getColumnIndex("tl_raw_e_loc_time");

                do {
                    if (start == null) {
                        start = new RawLocation();
                        start.setLatitude(cursor.getDouble(startLatCol));
                        start.setLongitude(cursor.getDouble(startLonCol));
                        start.setAccuracy(cursor.getFloat(startAccuracyCol));
                        start.setTime(cursor.getLong(startTimeCol));
                        start.setSessionId(sessionId);
                    }

                    end.setLatitude(cursor.getDouble(endLatCol));
                    end.setLongitude(cursor.getDouble(endLonCol));
                    end.setAccuracy(cursor.getFloat(endAccuracyCol));
                    end.setTime(cursor.getLong(endTimeCol));
                    end.setSessionId(sessionId);

                    // The detail constructor reads the loc_ columns of the current row, so it must
                    // run before moveToNext.
                    LocationDetail detail = new LocationDetail(cursor);
                    session.getDetails().add(detail);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        session.setStart(start);
        session.setEnd(end);
        return session;
    }

    /**
     * Pairs a built request with the tracking row ids it came from; the private constructor means
     * only LocationStorage creates it.
     */
    public static class SessionBundle {
        private LocationRequestObject request;
        private Vector<Long> rowIds;

        private SessionBundle(LocationRequestObject request, Vector<Long> rowIds) {
            this.request = request;
            this.rowIds = rowIds;
        }

        public LocationRequestObject getRequest() {
            return request;
        }

        public Vector<Long> getRowIds() {
            return rowIds;
        }
    }
}
