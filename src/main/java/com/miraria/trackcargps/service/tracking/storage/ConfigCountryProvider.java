/*
 * Exposes one SQLite table, tb_config_country in config_country.db, through the ContentProvider
 * interface. Apart from insert and getType, which use the URI matcher, each operation is chosen by
 * a non-empty query parameter on the URI, and its key comes from EXTRA_CONFIG_ID. Each private
 * operation runs inside the begin, mark and end transaction helpers, which issue raw SQL before
 * Honeycomb and use the SQLiteDatabase transaction API from Honeycomb on. Delete, update and
 * single inserts notify observers of the calling URI, and returned cursors watch CONTENT_URI.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentProvider;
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

import java.util.HashMap;

public class ConfigCountryProvider extends ContentProvider {

    /**
     * Base URI for the row URIs that insert returns and for the notification URI set on query
     * cursors.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.miraria.trackcargps.configcountry/tb_config_country");
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Identity projection map: each of the eight column names maps to itself.
     */
    private static HashMap<String, String> COLUMN_MAP;
    static {
        // Code 1 matches the table path and code 2 matches one extra path segment; only getType
        // and insert consult these codes.
        URI_MATCHER.addURI("com.miraria.trackcargps.configcountry", "tb_config_country", 1);
        URI_MATCHER.addURI("com.miraria.trackcargps.configcountry", "tb_config_country/*", 2);
        COLUMN_MAP = new HashMap<String, String>();
        COLUMN_MAP.put("config_country_id", "config_country_id");
        COLUMN_MAP.put("config_country_key", "config_country_key");
        COLUMN_MAP.put("config_country_name", "config_country_name");
        COLUMN_MAP.put("config_country_map", "config_country_map");
        COLUMN_MAP.put("config_country_hash", "config_country_hash");
        COLUMN_MAP.put("config_country_verson", "config_country_verson");
        COLUMN_MAP.put("config_country_extracted", "config_country_extracted");
        COLUMN_MAP.put("config_country_compare", "config_country_compare");
    }

    /**
     * Created in onCreate; every operation calls getWritableDatabase on it, so the provider must
     * have been created first.
     */
    private ConfigDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new ConfigDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.miraria.trackcargps.tb_config_country";
            case 2:
                return "vnd.android.cursor.item/com.miraria.trackcargps.tb_config_country";
            default:
                // A URI matching neither code throws here rather than returning null.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Only the presence of a non-empty flag counts, not its value, and the by-id flag is
        // checked first, so it wins when both are set. The projection, selection and sort order
        // are ignored, and with no flag the result is null.
        if(!TextUtils.isEmpty(uri.getQueryParameter("GET_CONFIG_COUNTRY_BY_ID")))
        {
            return queryById(uri.getQueryParameter("EXTRA_CONFIG_ID"));
        }
        else if(!TextUtils.isEmpty(uri.getQueryParameter("GET_ALL_CONFIG_COUNTRY")))
        {
            return queryAll();
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // Validate the requested uri
                try {
                    // insertOrThrow raises SQLException on a constraint failure, for example
                    // values without config_country_key, which is NOT NULL; the catch turns that
                    // into rowId -1.
                    rowId = db.insertOrThrow("tb_config_country", null, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                    rowId = -1;
                }
                // Observers are notified only of a stored row; a failed insert returns null. URIs
                // other than code 1 return null without inserting anything.
                if (rowId >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // For example, rowId 5 yields CONTENT_URI with /5 appended.
                    return ContentUris.withAppendedId(CONTENT_URI, rowId);
                }
                return null;
        }
        return null;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Without the INSERT_CONFIG_COUNTRY flag this falls back to the framework default, which
        // calls insert once for each value.
        if(!TextUtils.isEmpty(uri.getQueryParameter("INSERT_CONFIG_COUNTRY")))
        {
            return bulkInsertRows(values);
        }
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // The delete-all flag is tested first, so it wins if both flags are present. The delete by
        // key matches EXTRA_CONFIG_ID against config_country_key, not the id column, and the
        // selection arguments are ignored.
        if(!TextUtils.isEmpty(uri.getQueryParameter("DELETE_ALL_COUNTRY")))
        {
            return deleteAllCountries(uri);
        }
        else if(!TextUtils.isEmpty(uri.getQueryParameter("DELETE_COUNTRY_BY_KEY")))
        {
            return deleteCountryByKey(uri, uri.getQueryParameter("EXTRA_CONFIG_ID"));
        }

        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        if(!TextUtils.isEmpty(uri.getQueryParameter("UPDATE_COMPARE_COUNTRY_LASTEST")))
        {
            // The values and selection are ignored. markCompareLatest returns the number of rows
            // changed.
            return markCompareLatest(uri, uri.getQueryParameter("EXTRA_CONFIG_ID"));
        }
        return 0;
    }

    private void beginTransaction(SQLiteDatabase db)
    {
        // Each call must be paired with endTransaction in a finally block; before Honeycomb, where
        // beginTransactionNonExclusive is unavailable, the transaction is opened with a raw BEGIN
        // IMMEDIATE.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            db.execSQL("BEGIN IMMEDIATE");
        }else {
            db.beginTransactionNonExclusive();
        }
    }

    private boolean markTransactionSuccessful(SQLiteDatabase db)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // Before Honeycomb nothing is recorded here; the true result becomes the flag that
            // endTransaction later uses to pick COMMIT. Callers set their flag only when the work
            // before this call finished without an exception.
            return true;
        }else {
            db.setTransactionSuccessful();
            return true;
        }
    }

    private void endTransaction(SQLiteDatabase db, boolean isSuccess)
    {
        // Before Honeycomb the flag selects COMMIT or ROLLBACK. From Honeycomb on the flag is not
        // read, and the outcome depends on whether setTransactionSuccessful ran.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            String sql = "COMMIT";
            if(!isSuccess)
                sql = "ROLLBACK";
            db.execSQL(sql);
        }else {
            db.endTransaction();
        }
    }

    private int bulkInsertRows(ContentValues[] values)
    {
        // Counts the rows stored; a row that insert could not store (-1) is not counted.
        int rowCount = 0;

        SQLiteDatabase db=dbHelper.getWritableDatabase();

        beginTransaction(db);
        // This stays false if an insert throws, so the finally block rolls back the whole batch.
        boolean isSucessTrans = false;
        try {
            for (ContentValues value : values) {
                // db.insert returns -1 instead of throwing, so one bad row does not undo the rest;
                // for example, three values with one lacking config_country_key return 2, and two
                // rows are committed. No change notification is sent for a bulk insert.
                if (db.insert("tb_config_country", null, value) != -1) {
                    rowCount++;
                }
            }
            isSucessTrans = markTransactionSuccessful(db);
        }
        finally {
            endTransaction(db,isSucessTrans);
        }
        return rowCount;
    }

    private Cursor queryById(String configId)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        Cursor result;
        beginTransaction(db);
        boolean mTransactionIsSuccessful = false;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("*");
        sql.append(" FROM ");
        sql.append("tb_config_country");
        sql.append(" WHERE ");
        sql.append("config_country_key");
        sql.append(" = ?");

        try {
            // The concatenation turns a null id into the string "null", which matches only a row
            // whose key is that text.
            String[] sqlArg = {"" + configId};
            result = db.rawQuery(sql.toString(), sqlArg);

            mTransactionIsSuccessful = markTransactionSuccessful(db);
        }finally {
            endTransaction(db,mTransactionIsSuccessful);
        }
        if (result != null) {
            // The cursor is registered on the base CONTENT_URI, not on the calling URI.
            result.setNotificationUri(getContext().getContentResolver(),
                    CONTENT_URI);
        }

        return result;
    }

    /**
     * Same transaction wrapping as queryById, but with no WHERE clause, so every row is returned.
     */
    private Cursor queryAll()
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        Cursor result;
        beginTransaction(db);
        boolean mTransactionIsSuccessful = false;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("*");
        sql.append(" FROM ");
        sql.append("tb_config_country");

        try {
            result = db.rawQuery(sql.toString(), null);

            mTransactionIsSuccessful = markTransactionSuccessful(db);
        }finally {
            endTransaction(db,mTransactionIsSuccessful);
        }
        if (result != null) {
            result.setNotificationUri(getContext().getContentResolver(),
                    CONTENT_URI);
        }

        return result;
    }

    private int markCompareLatest(Uri uri, String countryId)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();

        int rowCount = 0;
        beginTransaction(db);
        boolean isSucessTrans = false;
        try {

            // Sets the compare column to 1 only on rows whose key matches; other rows keep their
            // value.
            String sql = "UPDATE tb_config_country SET config_country_compare=1 WHERE config_country_key=?";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, "" + countryId);
            // Returns the number of changed rows, which is 0 when no key matches; observers are
            // still notified below in that case.
            rowCount = statement.executeUpdateDelete();
            statement.close();

            isSucessTrans = markTransactionSuccessful(db);
        }
        finally {
            endTransaction(db,isSucessTrans);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }

    private int deleteAllCountries(Uri uri)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int rowCount = 0;
        beginTransaction(db);
        boolean isSucessTrans = false;
        try {
            // A null where clause deletes every row, and the call returns how many rows were
            // removed.
            rowCount = db.delete("tb_config_country", null, null);
            isSucessTrans = markTransactionSuccessful(db);
        }
        finally {
            endTransaction(db,isSucessTrans);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }

    private int deleteCountryByKey(Uri uri, String countryKey)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int rowCount = 0;
        beginTransaction(db);
        boolean isSucessTrans = false;
        try {
            // Matches on config_country_key; a null key becomes the string "null", as in
            // queryById.
            rowCount = db.delete("tb_config_country", "config_country_key=?", new String[]{"" + countryKey});
            isSucessTrans = markTransactionSuccessful(db);
        }
        finally {
            endTransaction(db,isSucessTrans);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }

    /**
     * Creates and versions the database file and keeps a second read-write handle, opened in
     * onOpen, that getReadableDatabase prefers.
     */
    private static class ConfigDbHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private SQLiteDatabase openDb;
        private boolean tableCreated;

        private Context context;
        protected  ConfigDbHelper(Context context){

            // Version 1 is stored with the file; onUpgrade runs only when this number differs from
            // the stored one.
            super(context, "config_country.db", null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Index 0 drops the table and index 1 creates it. onCreate runs only index 1 on a new
         * file, while onUpgrade runs both in order, which discards existing rows.
         */
        private static final String[] CREATE_SCRIPTS = {
                "DROP TABLE IF EXISTS tb_config_country",
                "CREATE TABLE tb_config_country (" +
                        "config_country_id INTEGER PRIMARY KEY," +
                        "config_country_key VARCHAR NOT NULL," +
                        "config_country_name VARCHAR," +
                        "config_country_map VARCHAR," +
                        "config_country_hash VARCHAR," +
                        "config_country_verson VARCHAR," +
                        "config_country_extracted VARCHAR," +
                        "config_country_compare INTEGER);"
        };

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(CREATE_SCRIPTS[1]);
            tableCreated = true;
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            if (oldVersion != newVersion) {
                for (String script : CREATE_SCRIPTS) {
                    db.execSQL(script);
                }
                tableCreated = true;
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db){
            // Opens a separate read-write handle on the same file path every time the helper opens
            // the database.
            openDb = SQLiteDatabase.openDatabase(context.getDatabasePath("config_country.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public  SQLiteDatabase getReadableDatabase() {

            // Once onOpen has run, readers get that separate handle; before that, the superclass
            // call opens the database, which itself triggers onOpen.
            if(openDb != null){
                return openDb;
            }

            return super.getReadableDatabase();
        }

        @Override
        public synchronized void close() {

            try{
                // Exceptions are swallowed, including the NullPointerException raised when onOpen
                // never ran, so the helper's own database is still closed afterwards.
                openDb.close();
            }catch(Exception ignored){}

            openDb = null;
            super.close();
        }
    }
}
