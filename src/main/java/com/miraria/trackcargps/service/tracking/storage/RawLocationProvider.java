/*
 * Serves raw GPS fixes from a local SQLite database as a content provider, with one table for
 * locations and one debug table that holds only a session id. Plain URIs are resolved through
 * uriMatcher, but query and delete first look for flag query parameters and, when present, hand
 * off to queryBySessionId or deleteBeforeTime, which run inside transactions built by the three
 * helper methods. The nested RawLocationDbHelper owns the schema and keeps a second open
 * connection that plain queries read through, while inserts, deletes and the flagged paths use the
 * writable database. Successful changes notify observers on the request URI.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public class RawLocationProvider extends ContentProvider {
    /**
     * Both URIs share one authority and differ only in table name; rawLocationUri is also the base
     * that RawLocationRepository adds its flag parameters to.
     */
    public static final Uri rawLocationUri = Uri.parse("content://com.miraria.trackcargps.rawlocation/" + RawLocationDbHelper.RAW_LOCATION_TABLE);
    public static final Uri debugLocationUri = Uri.parse("content://com.miraria.trackcargps.rawlocation/" + RawLocationDbHelper.RAW_DEBUG_LOCATION_TABLE);

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int RAW_LOCATION = 1;
    private static final int RAW_LOCATION_ID = 2;
    private static final int RAW_LOCATION_DEBUG = 3;


    // Uri Matching
    static {
        // The table path maps to RAW_LOCATION, the table path plus any one segment to
        // RAW_LOCATION_ID, and the debug table path to RAW_LOCATION_DEBUG; anything else yields
        // NO_MATCH.
        uriMatcher.addURI("com.miraria.trackcargps.rawlocation", RawLocationDbHelper.RAW_LOCATION_TABLE, RAW_LOCATION);
        uriMatcher.addURI("com.miraria.trackcargps.rawlocation", RawLocationDbHelper.RAW_LOCATION_TABLE + "/*", RAW_LOCATION_ID);
        uriMatcher.addURI("com.miraria.trackcargps.rawlocation", RawLocationDbHelper.RAW_DEBUG_LOCATION_TABLE, RAW_LOCATION_DEBUG);
    }

    private static HashMap<String, String> projectionMap;

    static {
        // Maps each column name to itself; with a null projection a RAW_LOCATION query selects
        // exactly these six columns.
        projectionMap = new HashMap<>();
        projectionMap.put(RawLocationDbHelper.RAW_LOC_ID, RawLocationDbHelper.RAW_LOC_ID);
        projectionMap.put(RawLocationDbHelper.RAW_LOC_LAT, RawLocationDbHelper.RAW_LOC_LAT);
        projectionMap.put(RawLocationDbHelper.RAW_LOC_LON, RawLocationDbHelper.RAW_LOC_LON);
        projectionMap.put(RawLocationDbHelper.RAW_LOC_TIME, RawLocationDbHelper.RAW_LOC_TIME);
        projectionMap.put(RawLocationDbHelper.RAW_LOC_ACCURACY, RawLocationDbHelper.RAW_LOC_ACCURACY);
        projectionMap.put(RawLocationDbHelper.RAW_LOC_SESSION_ID, RawLocationDbHelper.RAW_LOC_SESSION_ID);
    }

    private RawLocationDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened the first time a get...Database call
        // is made.
        dbHelper = new RawLocationDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The item type applies to one row addressed by the trailing path segment; the debug table
        // has only a directory type.
        switch (uriMatcher.match(uri)) {
            case RAW_LOCATION:
                return "vnd.android.cursor.dir/com.miraria.trackcargps."
                        + RawLocationDbHelper.RAW_LOCATION_TABLE;
            case RAW_LOCATION_ID:
                return "vnd.android.cursor.item/com.miraria.trackcargps."
                        + RawLocationDbHelper.RAW_LOCATION_TABLE;
            case RAW_LOCATION_DEBUG:
                return "vnd.android.cursor.dir/com.miraria.trackcargps."
                        + RawLocationDbHelper.RAW_DEBUG_LOCATION_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " +uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        // A non-empty GET_RAW_LOCATION_LIS_BY_SESSION_ID flag skips URI matching, projection,
        // selection and sort order entirely; EXTRA_LOC_TIME must then hold a decimal number,
        // because Long.parseLong throws on null or other text.
        if (!TextUtils.isEmpty(uri.getQueryParameter("GET_RAW_LOCATION_LIS_BY_SESSION_ID"))) {
            return queryBySessionId(
                    uri.getQueryParameter("EXTRA_LOC_SESSION_ID"),
                    Long.parseLong(uri.getQueryParameter("EXTRA_LOC_TIME"))
            );
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Without the flag only the table URI can be queried; an id or debug URI throws here.
        switch (uriMatcher.match(uri)) {
            case RAW_LOCATION:
                queryBuilder.setTables(RawLocationDbHelper.RAW_LOCATION_TABLE);
                queryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " +uri);
        }

        // Uses the helper's overridden getReadableDatabase: the first call returns the helper's
        // own database and triggers onOpen, and later calls return the separate connection opened
        // there.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Stays -1 when insertOrThrow fails, so the id >= 0 checks below tell success from
        // failure.
        long id = -1;
        switch (uriMatcher.match(uri)) {
            case RAW_LOCATION:
                try {
                    // Insert failures arrive as SQLException and are logged here, so insert never
                    // passes them to the caller; it returns null and notifies nobody.
                    id = db.insertOrThrow(RawLocationDbHelper.RAW_LOCATION_TABLE, null, contentValues);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (id >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return ContentUris.withAppendedId(rawLocationUri, id);
                }
                break;
            // Debug rows get the same handling, but the returned URI is built on debugLocationUri.
            case RAW_LOCATION_DEBUG:
                try {
                    id = db.insertOrThrow(RawLocationDbHelper.RAW_DEBUG_LOCATION_TABLE, null, contentValues);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (id >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return ContentUris.withAppendedId(debugLocationUri, id);
                }
                break;
            // Unmatched URIs, item URIs included, fall through to return null without notifying
            // anyone.
            default:

                break;
        }

        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // The flag path ignores selection and the URI path; EXTRA_LOC_TIME must parse as a long,
        // and a value of 0 or less deletes every row.
        if (!TextUtils.isEmpty(uri.getQueryParameter("DELETE_ALL_RAW_LOCATION_WITH_TIME"))) {
            return deleteBeforeTime(uri, Long.parseLong(uri.getQueryParameter("EXTRA_LOC_TIME")));
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriMatcher.match(uri)) {
            case RAW_LOCATION:
                rowsDeleted = db.delete(RawLocationDbHelper.RAW_LOCATION_TABLE, selection, selectionArgs);
                break;
            case RAW_LOCATION_ID:
                // The trailing segment is quoted as an SQL string literal, so id 5 becomes
                // raw_loc_id = '5'; a caller selection is ANDed inside parentheses, so an OR in it
                // cannot widen the match beyond that id.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(RawLocationDbHelper.RAW_LOCATION_TABLE,
                            RawLocationDbHelper.RAW_LOC_ID + " = " + DatabaseUtils.sqlEscapeString(id),
                            selectionArgs);
                } else {
                    rowsDeleted = db.delete(RawLocationDbHelper.RAW_LOCATION_TABLE,
                            RawLocationDbHelper.RAW_LOC_ID + " = " + DatabaseUtils.sqlEscapeString(id)
                                    + " AND (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " +uri);
        }
        // Make sure that potential listeners are getting notified
        getContext().getContentResolver().notifyChange(uri, null);
        // The count may be 0; observers were notified above either way.
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Nothing is written and 0 rows are reported for every URI.
        return 0;
    }

    /**
     * Owns the schema of raw_location.db at version 2, plus a second connection, opened each time
     * the database opens, that serves reads.
     */
    private static class RawLocationDbHelper extends SQLiteOpenHelper {
        private static final String rawLocationDb = "raw_location.db";
        private static final int rawLocationDbVersion = 2;

        private static final String RAW_LOCATION_TABLE = "tb_raw_location";
        private static final String RAW_LOC_ID = "raw_loc_id";
        private static final String RAW_LOC_LAT = "raw_loc_lat";
        private static final String RAW_LOC_LON = "raw_loc_lon";
        private static final String RAW_LOC_TIME = "raw_loc_time";
        private static final String RAW_LOC_ACCURACY = "raw_loc_accuracy";
        private static final String RAW_LOC_SESSION_ID = "raw_loc_session_id";

        private static final String RAW_DEBUG_LOCATION_TABLE = "tb_raw_debug_location";
        private static final String RAW_DEBUG_LOC_SESSION_ID = RAW_LOC_SESSION_ID;

        /**
         * Run in order on upgrade: both tables are dropped first, so stored rows are lost, then
         * recreated with the same definitions onCreate uses; a column change must be made in both
         * places.
         */
        private static final String[] SCHEMA_SQL = new String[]{
                "DROP TABLE IF EXISTS " + RAW_LOCATION_TABLE,
                "DROP TABLE IF EXISTS " + RAW_DEBUG_LOCATION_TABLE,

                "CREATE TABLE " + RAW_LOCATION_TABLE + " ("
                        + RAW_LOC_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + RAW_LOC_TIME + " VARCHAR,"
                        + RAW_LOC_LAT + " VARCHAR,"
                        + RAW_LOC_LON + " VARCHAR,"
                        + RAW_LOC_ACCURACY + " REAL,"
                        + RAW_LOC_SESSION_ID + " VARCHAR"
                        + ")",

                    "CREATE TABLE " + RAW_DEBUG_LOCATION_TABLE + " ("
                        + RAW_LOC_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + RAW_DEBUG_LOC_SESSION_ID + " TEXT"
                        + ")"

        };

        private Context context;
        private SQLiteDatabase readDatabase;
        private boolean tablesCreated;


        protected RawLocationDbHelper(Context context) {
            super(context, rawLocationDb, null, rawLocationDbVersion);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE "+ RAW_LOCATION_TABLE +" ("
                    + RAW_LOC_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + RAW_LOC_TIME + " VARCHAR,"
                    + RAW_LOC_LAT + " VARCHAR,"
                    + RAW_LOC_LON + " VARCHAR,"
                    + RAW_LOC_ACCURACY + " REAL,"
                    + RAW_LOC_SESSION_ID + " VARCHAR"
                    + ")");

            sqLiteDatabase.execSQL("CREATE TABLE " + RAW_DEBUG_LOCATION_TABLE + " ("
                    + RAW_LOC_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + RAW_DEBUG_LOC_SESSION_ID + " TEXT"
                    + ")");

            tablesCreated = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Rebuilds both tables by running SCHEMA_SQL, which discards every stored fix.
            if (oldVersion != newVersion) {
                for(String sql: SCHEMA_SQL) {
                    sqLiteDatabase.execSQL(sql);
                }

                tablesCreated = true;
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // open read database
            File databasePath = context.getDatabasePath(rawLocationDb);
            // Opens its own read-write connection to the same file; getReadableDatabase hands this
            // one out once it exists.
            readDatabase = SQLiteDatabase.openDatabase(databasePath.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            return readDatabase != null
                    ? readDatabase
                    : super.getReadableDatabase();
        }

        @Override
        public synchronized void close() {
            // Closing the extra connection can throw, for example a NullPointerException when it
            // was never opened; the exception is ignored so the helper's own database still
            // closes.
            try {
                readDatabase.close();
            } catch (Exception ex) {

            }
            readDatabase = null;
            super.close();
        }
    }

    //+++++++++++++++++++++++++++++++++++ EXTRA ++++++++++++++++++++++++++++++++++++//

    private void beginTransaction(SQLiteDatabase db) {
        // API 11 and up uses the framework's non-exclusive transaction; older systems issue BEGIN
        // IMMEDIATE directly, which takes the write lock at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    /**
     * Older systems have no flag to set; the returned true alone makes endTransaction issue
     * COMMIT.
     */
    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }
        return true;
    }

    /**
     * successful only chooses COMMIT or ROLLBACK on the manual path. On API 11 and up, endTransaction
     * commits only if setTransactionSuccessful ran.
     */
    private void endTransaction(SQLiteDatabase db, boolean successful) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.endTransaction();
        } else {
            db.execSQL(successful ? "COMMIT" : "ROLLBACK");
        }
    }

    /**
     * Returns fixes for one session whose time is strictly after the given value, oldest first,
     * with ties broken by row id. The column and the bound value are both text, so SQLite compares
     * them as text. The cursor is created inside a transaction that ends before the cursor is
     * returned.
     */
    private Cursor queryBySessionId(String sessionId, long time) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean success = false;

        beginTransaction(db);
        StringBuilder query = new StringBuilder("SELECT * FROM ")
                .append(RawLocationDbHelper.RAW_LOCATION_TABLE)
                .append(" WHERE ").append(RawLocationDbHelper.RAW_LOC_SESSION_ID).append(" = ?")
                .append(" AND ")
                .append(RawLocationDbHelper.RAW_LOC_TIME).append(" > ? ")
                .append(" ORDER BY ").append(RawLocationDbHelper.RAW_LOC_TIME).append(" ASC ,")
                .append(RawLocationDbHelper.RAW_LOC_ID).append(" ASC");
        try {
            String[] selectionArgs = new String[]{
                sessionId
                , "" + time
            };

            cursor = db.rawQuery(query.toString(), selectionArgs);
            // Reached only when rawQuery did not throw; otherwise success stays false and the
            // finally block ends the transaction without committing.
            success = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, success);
        }
        if (cursor != null) {
            // Make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), rawLocationUri);
        }

        return cursor;
    }

    private int deleteBeforeTime(Uri uri, long time) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;

        boolean success = false;
        beginTransaction(db);
        try {
            // Example: clearAll sends 0, which takes this branch and empties the table;
            // deleteBefore sends its newest fix's time, say 300, so every row with a time up to
            // and including 300 is removed.
            if (time <= 0) {
                rowsDeleted = db.delete(RawLocationDbHelper.RAW_LOCATION_TABLE, null, null);
            } else {
                rowsDeleted = db.delete(RawLocationDbHelper.RAW_LOCATION_TABLE, RawLocationDbHelper.RAW_LOC_TIME + "<= ?", new String[]{"" + time});
            }
            success = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, success);
        }

        // Notifies on the request URI, which still carries the flag parameters.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

}
