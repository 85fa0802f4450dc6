/*
 * Stores vehicle tracking segments and their GPS points in two SQLite tables and exposes them
 * through a ContentProvider. Each segment row in tb_location holds a session id, a start and end
 * fix, and a status; the tb_location_detail rows hold points that point back to a segment through
 * loc_parent_id. query, bulkInsert, delete and update pick their action from named, non-empty
 * query parameters on the URI, not from the URI path. Every private operation takes the writable
 * database from the shared helper and wraps its SQL in beginTransaction, markSuccessful and
 * finishTransaction, in that order. Pending queries select tl_status 0, markCompleted sets 1, and
 * deleteSentLocations removes status-1 segments together with their points.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LocationTrackingProvider extends ContentProvider {

    /**
     * The authority must match the provider's manifest entry; the type strings and every content
     * URI below are built from it.
     */
    public static final String AUTHORITY = "com.miraria.trackcargps.locations";

    public static final String URI_PATH_LOCATION = "tb_location";
    public static final String URI_PATH_LOCATION_DETAIL = "tb_location_detail";

    /**
     * Base URI of the segment table. insert builds the returned row URI on it, and the query
     * cursors watch it for change notifications.
     */
    public static final Uri locationUri = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_LOCATION);
    public static final Uri locationDetailUri = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_LOCATION_DETAIL);

    /**
     * Match codes for UriMatcher. Only getType and insert read them; query, bulkInsert, delete and
     * update ignore the path.
     */
    private static final int CODE_LOCATION_LIST = 1;
    private static final int CODE_LOCATION_ITEM = 2;
    private static final int CODE_LOCATION_DETAIL_LIST = 3;
    private static final int CODE_LOCATION_DETAIL_ITEM = 4;

    private static final UriMatcher uriMatcher;

    static {
        // With NO_MATCH as the root code, any URI not registered below makes match() return -1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, URI_PATH_LOCATION, CODE_LOCATION_LIST);
        uriMatcher.addURI(AUTHORITY, URI_PATH_LOCATION + "/*", CODE_LOCATION_ITEM);
        uriMatcher.addURI(AUTHORITY, URI_PATH_LOCATION_DETAIL, CODE_LOCATION_DETAIL_LIST);
        uriMatcher.addURI(AUTHORITY, URI_PATH_LOCATION_DETAIL + "/*", CODE_LOCATION_DETAIL_ITEM);
    }

    /**
     * Created in onCreate and shared by every operation. Opening the database is deferred until a
     * method first asks for it.
     */
    private LocationDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new LocationDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Example: locationUri maps to
        // "vnd.android.cursor.dir/com.miraria.trackcargps.tb_location", and locationUri + "/5"
        // maps to the matching item type.
        switch (uriMatcher.match(uri)) {
            case CODE_LOCATION_LIST:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.miraria.trackcargps." + URI_PATH_LOCATION;
            case CODE_LOCATION_ITEM:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.miraria.trackcargps." + URI_PATH_LOCATION;
            case CODE_LOCATION_DETAIL_LIST:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.miraria.trackcargps." + URI_PATH_LOCATION_DETAIL;
            case CODE_LOCATION_DETAIL_ITEM:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.miraria.trackcargps." + URI_PATH_LOCATION_DETAIL;
        }
        // Reached only for URIs outside the four registered patterns.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The flags are tested in a fixed order, and the first non-empty one wins. projection,
        // selection, selectionArgs and sortOrder are not used.
        String isGetAll = uri.getQueryParameter("GET_ALL_TRACKING_LOCATION_BY_SESSION_ID");
        String sessionId;
        if (!TextUtils.isEmpty(isGetAll)) {
            sessionId = uri.getQueryParameter("EXTRA_LOC_SESSION_ID");
            // Returns every segment of the session, each joined with its points, whatever its
            // status.
            return queryLocations(sessionId, false);
        }
        isGetAll = uri.getQueryParameter("GET_ALL_TRACKING_LOCATION_BY_SESSION_ID_PENDING_ONLY");
        if (!TextUtils.isEmpty(isGetAll)) {
            sessionId = uri.getQueryParameter("EXTRA_LOC_SESSION_ID");
            return queryLocations(sessionId, true);
        }
        isGetAll = uri.getQueryParameter("GET_ALL_SESSION_ID_PENDING_ONLY");
        if (!TextUtils.isEmpty(isGetAll)) {
            // Lists the distinct session ids that still have pending segments. No session
            // parameter is read here.
            return querySessionIds(true);
        }
        // A URI without any of the flags gives a null cursor, not an empty one.
        return null;
    }

    /**
     * Only the list URI of tb_location accepts inserts. Any other URI, or a failed insert, returns
     * null and sends no change notification. The returned URI is always built on locationUri.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = -1;
        String table = null;
        switch (uriMatcher.match(uri)) {
            case CODE_LOCATION_LIST:
                try {
                    // insertOrThrow throws on a constraint error instead of returning -1. The
                    // empty catch leaves rowId at -1, so the check below turns it into a null
                    // result.
                    rowId = db.insertOrThrow(URI_PATH_LOCATION, null, values);
                } catch (SQLException e) {
                }
                table = URI_PATH_LOCATION;
                break;
        }
        if (table == null || rowId < 0) {
            return null;
        }
        // Observers are notified on the URI the caller passed in, while the returned row URI is
        // built on locationUri.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(locationUri, rowId);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // When the flag is set, the values always go into tb_location_detail, whatever the URI
        // path.
        String insertDetails = uri.getQueryParameter("INSERT_MULTIPLE_LOCATION_DETAIL");
        if (!TextUtils.isEmpty(insertDetails)) {
            // insertDetails returns the number of rows actually inserted, which can be less than
            // values.length. No change notification is sent on this path.
            return insertDetails(values);
        }
        // Falls back to the framework default, which calls insert for each value. insert accepts
        // only the tb_location list URI.
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Checked before the sent-locations flag, so a URI that carries both flags clears both
        // tables entirely.
        boolean forDeleteAll = !TextUtils.isEmpty(uri.getQueryParameter("DELETE_ALL_LOCATION"));
        if (forDeleteAll) {
            return deleteAllLocations(uri);
        }

        boolean forDeleteOldLocations = !TextUtils.isEmpty(uri.getQueryParameter("DELETE_ALL_LOCATION_SENT_EXCEPTION_SESSION_ID"));
        if (forDeleteOldLocations) {
            // A missing or empty session id removes the exclusion in getSentLocationIds, so sent
            // segments of every session are deleted.
            String currentSessionId = uri.getQueryParameter("EXTRA_LOC_SESSION_ID");
            return deleteSentLocations(uri, currentSessionId);
        }
        // selection and selectionArgs are not used; a URI without either flag deletes nothing.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        boolean isUpdateALLStatusTrackingCompleted = !TextUtils.isEmpty(uri.getQueryParameter("UPDATE_ALL_STATUS_TRACKING_COMPLETED"));
        if (isUpdateALLStatusTrackingCompleted) {
            // Here selection is not a SQL clause but a comma-separated list of tl_id values, such
            // as "3,7,12".
            return markCompleted(uri, selection);
        }
        boolean isUpdateAllSentLocationToPending = !TextUtils.isEmpty(uri.getQueryParameter("UPDATE_ALL_SEND_TO_PENDING"));
        if (isUpdateAllSentLocationToPending) {
            // values, selection and selectionArgs are ignored; every segment goes back to status
            // 0.
            return resetAllToPending(uri);
        }
        return 0;
    }

    /**
     * API 11 and above use a native transaction that does not block readers. Older devices issue
     * raw SQL, which finishTransaction must end with COMMIT or ROLLBACK.
     */
    private void beginTransaction(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            // IMMEDIATE takes the write lock at once, so a concurrent writer fails at BEGIN rather
            // than partway through the work.
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    /**
     * Thiết lập transaction mark là thành công nếu APP chạy trên phiên bản sdk
     * từ android 3.0 trở lên
     */
    private boolean markSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }
        return true;// sdk thấp hơn 3.0 thì mặc nhiên coi như transaction
        // chạy thành công
    }

    /**
     * Kết thúc transaction trên database
     */
    private void finishTransaction(SQLiteDatabase db, boolean isSuccessful) {

        // On API 11+, endTransaction commits only if setTransactionSuccessful ran; isSuccessful
        // matters only on the raw-SQL branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.endTransaction();
        } else {
            db.execSQL(isSuccessful ? "COMMIT" : "ROLLBACK");
        }
    }

    /**
     * Insert danh sách các điểm location mới cho location parent
     *
     * @param values mảng các điểm location mới
     */
    private int insertDetails(ContentValues[] values) {
        // Counts successful inserts. db.insert returns -1 on failure instead of throwing, so a bad
        // row is skipped and the rest still commit.
        int rowId = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        // A single transaction around the loop turns all the inserts into one commit.
        beginTransaction(db);
        try {

            for (ContentValues value : values) {
                if (db.insert(URI_PATH_LOCATION_DETAIL, null, value) != -1) {
                    rowId++;
                }
            }
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            // If an insert throws, isMarkTransactionSuccess stays false and the transaction rolls
            // back before the exception propagates.
            finishTransaction(db, isMarkTransactionSuccess);
        }
        return rowId;
    }

    /**
     * The writable connection is used even for this read, because beginTransaction needs it.
     */
    private Cursor querySessionIds(boolean gettingPendingOnly) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        Cursor cursor = null;
        beginTransaction(db);
        try {
            StringBuilder queryBuilder = new StringBuilder();
            // Builds "SELECT distinct(tl_session_id) FROM tb_location WHERE tl_status=0" when
            // gettingPendingOnly is true, and drops the WHERE clause otherwise.
            queryBuilder.append("SELECT distinct(");
            queryBuilder.append("tl_session_id");
            queryBuilder.append(") FROM ").append(URI_PATH_LOCATION);
            if (gettingPendingOnly) {
                queryBuilder.append(" WHERE ");
                queryBuilder.append("tl_status");
                queryBuilder.append("=").append(0);
            }
            cursor = db.rawQuery(queryBuilder.toString(), null);
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        // The notification URI lets a loader re-query when writes notify on locationUri.
        if (null != cursor) {
            cursor.setNotificationUri(getContext().getContentResolver(), locationUri);
        }
        return cursor;
    }

    /**
     * Returns one row per point: every segment column followed by every detail column, since the
     * SELECT * spans the inner join.
     */
    private Cursor queryLocations(String sessionId, boolean gettingPendingOnly) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        Cursor cursor = null;
        beginTransaction(db);
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT * FROM ");
            queryBuilder.append(URI_PATH_LOCATION).append(" main");
            // The inner join leaves out segments that have no detail rows.
            queryBuilder.append(" INNER JOIN ").append(URI_PATH_LOCATION_DETAIL).append(" detail");
            queryBuilder.append(" ON main.").append("tl_id");
            queryBuilder.append("=detail.").append("loc_parent_id");
            // The session id is bound as a parameter, not concatenated into the SQL.
            queryBuilder.append(" WHERE main.").append("tl_session_id").append("=?");
            if (gettingPendingOnly) {
                queryBuilder.append(" AND main.").append("tl_status");
                queryBuilder.append("=").append(0);
            }
            // Sorts by segment start time, then end time, then point time, then point id. The
            // times are VARCHAR, so they compare as text.
            queryBuilder.append(" ORDER BY ");
            queryBuilder.append("main.").append("tl_raw_s_loc_time").append(" ASC ,");
            queryBuilder.append("tl_raw_e_loc_time").append(" ASC ,");
            queryBuilder.append("loc_system_time").append(" ASC ,");
            queryBuilder.append("loc_id").append(" ASC");
            cursor = db.rawQuery(queryBuilder.toString(), new String[]{sessionId});
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        if (null != cursor) {
            cursor.setNotificationUri(getContext().getContentResolver(), locationUri);
        }
        return cursor;
    }

    /**
     * ids is the raw selection string from update. Example: "3, 7,,12" parses to [3, 7, 12], which
     * gives "... WHERE tl_id IN (?,?,?)" with 3, 7 and 12 bound in order.
     */
    private int markCompleted(Uri uri, String ids) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        boolean isMarkTransactionSuccess = false;
        beginTransaction(db);
        try {
            // Parsing runs inside the try. A non-numeric token throws NumberFormatException, which
            // skips markSuccessful, so the transaction is rolled back.
            List<Long> idValues = parseIds(ids);
            StringBuilder updateQueryBuilder = new StringBuilder();
            updateQueryBuilder.append("UPDATE ");
            updateQueryBuilder.append(" ").append(URI_PATH_LOCATION);
            updateQueryBuilder.append(" SET ");
            updateQueryBuilder.append("tl_status").append("=").append(1);
            updateQueryBuilder.append(" WHERE ").append("tl_id");
            updateQueryBuilder.append(" IN (");
            // One placeholder is added per id, so the number of binds in the next loop always
            // equals the number of placeholders.
            for (int i = 0; i < idValues.size(); i++) {
                updateQueryBuilder.append(i == 0 ? "?" : ",?");
            }
            updateQueryBuilder.append(")");
            // Bind indexes in SQLiteStatement start at 1, hence i + 1 below.
            SQLiteStatement statement = db.compileStatement(updateQueryBuilder.toString());
            for (int i = 0; i < idValues.size(); i++) {
                statement.bindLong(i + 1, idValues.get(i));
            }
            // executeUpdateDelete returns the number of rows changed, which becomes the return
            // value of update.
            count = statement.executeUpdateDelete();
            statement.close();
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * A null string yields an empty list. Spaces around tokens are trimmed and empty tokens, such
     * as from ",,", are dropped.
     */
    private static List<Long> parseIds(String ids) {
        List<Long> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (String token : ids.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                result.add(Long.parseLong(trimmed));
            }
        }
        return result;
    }

    private int resetAllToPending(Uri uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        beginTransaction(db);
        try {
            StringBuilder updateQueryBuilder = new StringBuilder();
            updateQueryBuilder.append("UPDATE ");
            updateQueryBuilder.append(" ").append(URI_PATH_LOCATION);
            updateQueryBuilder.append(" SET ");
            // No WHERE clause, so every segment row is set to status 0, sent or not.
            updateQueryBuilder.append("tl_status").append("=").append(0);
            db.execSQL(updateQueryBuilder.toString());
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Callers always get 0, whatever the number of rows that were reset.
        return 0;
    }

    private int deleteAllLocations(Uri uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        beginTransaction(db);
        int count = 0;
        try {
            // The returned count adds the rows deleted from both tables.
            count = db.delete(URI_PATH_LOCATION, null, null);
            count += db.delete(URI_PATH_LOCATION_DETAIL, null, null);
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Reads status-1 segment ids with the caller's db, so that the read runs inside the caller's
     * open transaction. Example: rows (5, session A, 1), (9, session B, 1), (11, session A, 0)
     * with exclusion "B" yield [5].
     */
    private Vector<Long> getSentLocationIds(SQLiteDatabase db, String excludeSessionId) {
        Vector<Long> parentLocationIds = new Vector<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT distinct(");
        queryBuilder.append("tl_id");
        queryBuilder.append(") FROM ").append(URI_PATH_LOCATION);
        queryBuilder.append(" WHERE ");
        queryBuilder.append("tl_status");
        queryBuilder.append("=").append(1);

        String[] queryParams = null;
        // An empty or null exclusion adds no session filter and no bind arguments.
        if (!TextUtils.isEmpty(excludeSessionId)) {
            queryBuilder.append(" AND ");
            queryBuilder.append("tl_session_id");
            queryBuilder.append("<> ?");
            queryParams = new String[]{excludeSessionId};
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryBuilder.toString(), queryParams);
            // moveToFirst returns false on an empty result, so an empty vector is returned.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    int idIndex = cursor.getColumnIndex("tl_id");
                    Long id = cursor.getLong(idIndex);
                    parentLocationIds.add(id);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return parentLocationIds;
    }

    /**
     * Each sent segment is deleted together with its points inside one transaction. The count
     * includes both segment and point rows, so one segment with 4 points adds 5.
     */
    private int deleteSentLocations(Uri uri, String excludeSessionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isMarkTransactionSuccess = false;
        beginTransaction(db);
        int count = 0;
        try {
            Vector<Long> ids = getSentLocationIds(db, excludeSessionId);
            for (Long parentId : ids) {
                // parentId comes from a numeric column, so building the clause by concatenation
                // yields a plain number comparison.
                count += db.delete(URI_PATH_LOCATION, "tl_id" + "=" + parentId, null);
                count += db.delete(URI_PATH_LOCATION_DETAIL, "loc_parent_id" + "=" + parentId, null);
            }
            isMarkTransactionSuccess = markSuccessful(db);
        } finally {
            finishTransaction(db, isMarkTransactionSuccess);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Owns the schema for both tables and keeps a second read-write connection, which it opens on
     * every onOpen callback.
     */
    private static class LocationDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "location_data.db";

        /**
         * Raising this number triggers onUpgrade, which drops both tables and so deletes all
         * stored tracking data.
         */
        private static final int DATABASE_VER = 3;

        /**
         * The drops come first in createStatements because the CREATE statements have no IF NOT
         * EXISTS and would fail on existing tables.
         */
        private static final String DROP_TABLE_IF_EXISTS_LOCATION = "DROP TABLE IF EXISTS " + URI_PATH_LOCATION;
        private static final String DROP_TABLE_IF_EXISTS_LOCATION_DETAIL = "DROP TABLE IF EXISTS " + URI_PATH_LOCATION_DETAIL;

        private static final String CREATE_TABLE_LOCATION = "CREATE TABLE " + URI_PATH_LOCATION + " ("
                + "tl_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "tl_session_id" + " VARCHAR,"
                //start location
                + "tl_raw_s_loc_time" + " VARCHAR,"
                + "tl_raw_s_accuracy" + " REAL,"
                + "tl_raw_s_loc_lat" + " VARCHAR,"
                + "tl_raw_s_loc_lon" + " VARCHAR,"
                //end location
                + "tl_raw_e_loc_time" + " VARCHAR,"
                + "tl_raw_e_accuracy" + " REAL,"
                + "tl_raw_e_loc_lat" + " VARCHAR,"
                + "tl_raw_e_loc_lon" + " VARCHAR,"

                + "tl_status" + " INTEGER"
                + ")";
        /**
         * loc_parent_id holds the tl_id of the owning segment. The link has no foreign-key
         * constraint, so the delete methods remove points by hand.
         */
        private static final String CREATE_TABLE_LOCATION_DETAIL = "CREATE TABLE " + URI_PATH_LOCATION_DETAIL + " ("
                + "loc_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "loc_system_time" + " VARCHAR,"
                + "loc_parent_id" + " INTEGER NOT NULL,"
                + "loc_lat" + " VARCHAR,"
                + "loc_lon" + " VARCHAR"
                + ")";

        /**
         * Run in this order by onUpgrade: both drops, then both creates.
         */
        private static final String[] createStatements = {
                DROP_TABLE_IF_EXISTS_LOCATION,
                DROP_TABLE_IF_EXISTS_LOCATION_DETAIL,
                CREATE_TABLE_LOCATION,
                CREATE_TABLE_LOCATION_DETAIL};

        /**
         * A separate connection to the same database file, returned by getReadableDatabase instead
         * of the helper's own connection.
         */
        private SQLiteDatabase readDatabase;

        private boolean schemaReady;

        private Context context;

        protected LocationDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VER);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; the tables are created without
            // the drops.
            db.execSQL(CREATE_TABLE_LOCATION);
            db.execSQL(CREATE_TABLE_LOCATION_DETAIL);
            schemaReady = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every schema change takes the same path: drop and recreate, with no migration of
            // rows.
            if (oldVersion == newVersion) {
                return;
            }
            for (String statement : createStatements) {
                db.execSQL(statement);
            }
            schemaReady = true;
        }


        @Override
        public void onOpen(SQLiteDatabase db) {
            // The path is resolved from the stored Context, so it points to the same file the
            // helper opened.
            String dbPath = context.getDatabasePath(DATABASE_NAME).getPath();
            readDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Once onOpen has run, this returns the extra connection; before that, the superclass
            // opens one.
            SQLiteDatabase db = readDatabase;
            if (db != null) {
                // Reuse the extra connection opened in onOpen
                return db;
            }
            return super.getReadableDatabase();
        }

        @Override
        public synchronized void close() {
            try {
                // Failures while closing are swallowed, including the case where readDatabase is
                // still null, so the base class close below always runs.
                readDatabase.close();
            } catch (Exception e) {
            }
            readDatabase = null;
            super.close();
        }
    }
}
