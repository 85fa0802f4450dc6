/*
 * Reads and writes country configuration rows through ConfigCountryProvider's content URI,
 * choosing each operation by adding a flag query parameter such as INSERT_CONFIG_COUNTRY and,
 * where one row is meant, EXTRA_CONFIG_ID. Writes convert ConfigCountry objects with
 * toContentValues, and reads turn each cursor row back into one through readCountry, so both
 * directions depend on the same column names. One shared instance comes from getInstance, and each
 * call uses the ContentResolver of the Context passed in.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ConfigCountryRepository {
    private static ConfigCountryRepository instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ConfigCountryRepository getInstance() {
        if (instance == null) {
            instance = new ConfigCountryRepository();
        }
        return instance;
    }

    private ConfigCountryRepository() {

    }

    /**
     * Deletes every stored country through the provider's delete-all flag.
     */
    public void clearAll(Context context) {
        Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon().appendQueryParameter("DELETE_ALL_COUNTRY", "true").build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * configId goes into EXTRA_CONFIG_ID; which rows it matches is decided by the provider.
     */
    public void deleteCountry(Context context, String configId) {
        Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("DELETE_COUNTRY_BY_KEY", "true")
                .appendQueryParameter("EXTRA_CONFIG_ID", configId).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Returns 0 without touching the resolver for an empty list; otherwise returns the count
     * bulkInsert reports. Each passed object is changed in place, with compare set to 1 before its
     * values are built.
     */
    public int insertCountries(Context context, List<ConfigCountry> configCountries) {
        if (configCountries.size() == 0) {
            return 0;
        }
        ContentValues[] values = new ContentValues[configCountries.size()];
        for (int i = 0; i < values.length; i++) {
            ConfigCountry configCountry = configCountries.get(i);
            configCountry.setCompare(1);

            values[i] = configCountry.toContentValues();
        }

        Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon().appendQueryParameter("INSERT_CONFIG_COUNTRY", "true").build();
        return context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Posts to the bare content URI with no flag, unlike insertCountries, and stores compare as it
     * currently is on the object.
     */
    public void insertCountry(Context context, ConfigCountry configCountry) {
        ContentValues values = configCountry.toContentValues();

        context.getContentResolver().insert(ConfigCountryProvider.CONTENT_URI, values);
    }

    /**
     * Sends no values; the provider works out the update from the flag and the id alone.
     */
    public void markLatestCompare(Context context, String configId) {
        Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon().appendQueryParameter("UPDATE_COMPARE_COUNTRY_LASTEST", "true")
                .appendQueryParameter("EXTRA_CONFIG_ID", configId)
                .build();

        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * When several rows come back, each one overwrites the previous result, so the last row wins;
     * null means no row or no cursor.
     */
    public ConfigCountry getCountry(Context context, String id) {
        ConfigCountry country = null;
        Cursor cursor = null;
        try {
            Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon().appendQueryParameter("GET_CONFIG_COUNTRY_BY_ID", "true")
                    .appendQueryParameter("EXTRA_CONFIG_ID", id).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    country = readCountry(cursor);
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return country;
    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows, so callers
     * must check for null.
     */
    public List<ConfigCountry> getAllCountries(Context context) {
        List<ConfigCountry> countries = null;
        Cursor cursor = null;
        try {
            Uri uri = ConfigCountryProvider.CONTENT_URI.buildUpon().appendQueryParameter("GET_ALL_CONFIG_COUNTRY", "true").build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                countries = new ArrayList<>();
                do {
                    countries.add(readCountry(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countries;
    }

    /**
     * Looks each column up by name on every call; getColumnIndex returns -1 when a column is
     * absent from the cursor.
     */
    private static ConfigCountry readCountry(Cursor cursor) {
        ConfigCountry country = new ConfigCountry();
        country.setId(cursor.getInt(cursor.getColumnIndex("config_country_id")));
        country.setKey(cursor.getString(cursor.getColumnIndex("config_country_key")));
        country.setCountry(cursor.getString(cursor.getColumnIndex("config_country_name")));
        country.setMapUrl(cursor.getString(cursor.getColumnIndex("config_country_map")));
        country.setHash(cursor.getString(cursor.getColumnIndex("config_country_hash")));
        country.setVersion(cursor.getString(cursor.getColumnIndex("config_country_verson")));
        country.setExtracted(cursor.getString(cursor.getColumnIndex("config_country_extracted")));
        country.setCompare(cursor.getInt(cursor.getColumnIndex("config_country_compare")));
        return country;
    }
}
