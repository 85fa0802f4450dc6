/*
 * Keeps a confirmed last location, a separate temporary location and an int tracking state in one
 * private SharedPreferences file. A static cache, lastLocation, is set by saveLocation,
 * clearLocation and restoreLastLocation, and loadLocation fills it lazily. Coordinates are stored
 * as strings and parsed back with Double.valueOf; a parse failure makes the read return null or do
 * nothing. A stored location with either coordinate exactly 0 is treated as absent.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class LocationPrefs {

    private static final String LOCATION_SERVICE_PREF = "location_service_pref";
    private static final String LOC_PROVIDER = "loc_provider";
    private static final String LOC_ACCURACY = "loc_accuracy";
    private static final String LOC_LATITUDE = "loc_lat";
    private static final String LOC_LONGITUDE = "loc_lon";
    private static final String LOC_TIME = "loc_time";

    private static final String TMP_LOC_PROVIDER = "tmp_loc_provider";
    private static final String TMP_LOC_ACCURACY = "tmp_loc_accuracy";
    private static final String TMP_LOC_LATITUDE = "tmp_loc_lat";
    private static final String TMP_LOC_LONGITUDE = "tmp_loc_lon";
    private static final String TMP_LOC_TIME = "tmp_loc_time";

    private static final String TRACKING_STATE = "tracking_state";

    /**
     * Bound to the first context passed in; later calls reuse it and ignore their context
     * argument.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(LOCATION_SERVICE_PREF, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void saveLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(LOC_PROVIDER, location.getProvider());
        editor.putString(LOC_LATITUDE, "" + location.getLatitude());
        editor.putString(LOC_LONGITUDE, "" + location.getLongitude());
        editor.putFloat(LOC_ACCURACY, location.getAccuracy());
        editor.putLong(LOC_TIME, location.getTime());
        // commit writes synchronously before returning, so a read right after this sees the new
        // values.
        editor.commit();
        // Updating the cache here lets getLastLocation return this same object without reading
        // preferences again.
        lastLocation = location;
    }

    public static void clearLocation(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Writing "0" coordinates makes later reads hit the zero check and report no confirmed
        // location.
        editor.putString(LOC_PROVIDER, "");
        editor.putString(LOC_LATITUDE, "0");
        editor.putString(LOC_LONGITUDE, "0");
        editor.putFloat(LOC_ACCURACY, 0);
        editor.putLong(LOC_TIME, 0);
        editor.commit();
        lastLocation = null;
    }

    /**
     * The temporary location is never cached in memory and is read only through the fallback in
     * loadLocation.
     */
    public static void saveTempLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(TMP_LOC_PROVIDER, location.getProvider());
        editor.putString(TMP_LOC_LATITUDE, "" + location.getLatitude());
        editor.putString(TMP_LOC_LONGITUDE, "" + location.getLongitude());
        editor.putFloat(TMP_LOC_ACCURACY, location.getAccuracy());
        editor.putLong(TMP_LOC_TIME, location.getTime());
        editor.commit();
    }

    /**
     * Shared by every static method here; once non-null, loadLocation returns it without touching
     * preferences.
     */
    private static Location lastLocation;

    public static Location getLastLocation(Context context) {
        // Passes skipTemp as true, so the temporary location is never used as a fallback on this
        // path.
        return loadLocation(context, true);
    }

    /**
     * Returns the cached location when it is set, whatever skipTemp says. Otherwise it reads the
     * confirmed location. If either coordinate is 0, for example when nothing was saved or after
     * clearLocation, it returns the temporary location when skipTemp is false, or null when it is
     * true. A valid read fills the cache, and any exception, such as an unparsable coordinate
     * string, yields null.
     */
    public static Location loadLocation(Context context, boolean skipTemp) {
        try {
            if (lastLocation == null) {
                String provider = getPrefs(context).getString(LOC_PROVIDER, "");
                double lat = Double.valueOf(getPrefs(context).getString(LOC_LATITUDE, "0"));
                double lon = Double.valueOf(getPrefs(context).getString(LOC_LONGITUDE, "0"));
                float accuracy = getPrefs(context).getFloat(LOC_ACCURACY, 0f);
                long time = getPrefs(context).getLong(LOC_TIME, 0L);
                if (lat == 0 || lon == 0) {
                    if (!skipTemp) {
                        return loadTempLocation(context);
                    } else {
                        return null;
                    }
                }
                lastLocation = new Location(provider);
                lastLocation.setLatitude(lat);
                lastLocation.setLongitude(lon);
                lastLocation.setAccuracy(accuracy);
                lastLocation.setTime(time);
            }
            return lastLocation;
        } catch (Exception e) {
            return null;
        }
    }

    private static Location loadTempLocation(Context context) {
        try {
            String provider = getPrefs(context).getString(TMP_LOC_PROVIDER, "");
            double lat = Double.valueOf(getPrefs(context).getString(TMP_LOC_LATITUDE, "0"));
            double lon = Double.valueOf(getPrefs(context).getString(TMP_LOC_LONGITUDE, "0"));
            float accuracy = getPrefs(context).getFloat(TMP_LOC_ACCURACY, 0f);
            long time = getPrefs(context).getLong(TMP_LOC_TIME, 0L);
            if (lat == 0 || lon == 0) {
                return null;
            }
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(accuracy);
            location.setTime(time);
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the cache from stored values even when a cached location already exists, replacing
     * it. A zero coordinate or any exception leaves the cache as it was.
     */
    public static void restoreLastLocation(Context context) {

        try {
            String provider = getPrefs(context).getString(LOC_PROVIDER, "");
            double lat = Double.valueOf(getPrefs(context).getString(LOC_LATITUDE, "0"));
            double lon = Double.valueOf(getPrefs(context).getString(LOC_LONGITUDE, "0"));
            float accuracy = getPrefs(context).getFloat(LOC_ACCURACY, 0f);
            long time = getPrefs(context).getLong(LOC_TIME, 0L);
            if (lat == 0 || lon == 0) {
                return;
            }
            lastLocation = new Location(provider);
            lastLocation.setLatitude(lat);
            lastLocation.setLongitude(lon);
            lastLocation.setAccuracy(accuracy);
            lastLocation.setTime(time);
        }catch(Exception e){
        }

    }

    public static void saveTrackingState(final Context context, final int state) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(TRACKING_STATE, state);
        editor.commit();
    }

    public static int getTrackingState(final Context context) {
        // Returns 2 when no state has ever been saved.
        return getPrefs(context).getInt(TRACKING_STATE, 2);
    }
}
