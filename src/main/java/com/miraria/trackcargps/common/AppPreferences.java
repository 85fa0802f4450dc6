/*
 * Wraps the app's default SharedPreferences in static getters and setters for the server URL,
 * credentials, session cookie, tracking state, vehicle settings, distances and tracking country.
 * init must run first, because every accessor reads the static prefs field it sets, and init also
 * stores the app URL from TrackCarApp. Setters write with commit, so each call blocks until its
 * values are saved. Grouped setters put all their keys in one commit. resetAll restores the
 * defaults a new session starts from and leaves the URL, credentials, notification token,
 * simple-map flag and last version code as they are.
 */
package com.miraria.trackcargps.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miraria.trackcargps.TrackCarApp;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountry;

public final class AppPreferences {
    /**
     * Set by init and null until then, so any accessor called earlier throws.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each init overwrites the stored URL with TrackCarApp's value, so a URL saved by setUrl
        // lasts only until the next init.
        loadFromContext(context);
    }

    private static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private static float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setLastVersionCode(int versionCode) {
        prefs.edit().putInt("pref_app_last_version_code", versionCode).commit();
    }

    public static void setUrl(String url) {
        prefs.edit().putString("pref_app_url", url).commit();
    }

    public static String getUrl() {
        return getString("pref_app_url", "");
    }

    /**
     * The user id and password are written together in a single commit.
     */
    public static void setCredentials(String userId, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_app_url_user_id", userId);
        editor.putString("pref_app_url_password", password);
        editor.commit();
    }

    public static String getUserId() {
        return getString("pref_app_url_user_id", "");
    }

    public static String getPassword() {
        return getString("pref_app_url_password", "");
    }

    public static void setCurrentStreetCountry(String code) {
        prefs.edit().putString("pref_app_current_street_country", code).commit();
    }

    public static void setTrackingPeriod(String startDate, String endDate, String time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_app_tracking_start_date", startDate);
        editor.putString("pref_app_tracking_end_date", endDate);
        editor.putString("pref_app_tracking_time", time);
        editor.commit();
    }

    public static String getTrackingStartDate() {
        return getString("pref_app_tracking_start_date", "");
    }

    public static String getTrackingEndDate() {
        return getString("pref_app_tracking_end_date", "");
    }

    public static String getTrackingTime() {
        return getString("pref_app_tracking_time", "");
    }

    public static void setCnided(String cnided) {
        prefs.edit().putString("pref_app_url_cnided", cnided).commit();
    }

    public static void setCookieAndHmailKey(String cookie, String hmailKey) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_app_url_cookie", cookie);
        editor.putString("pref_app_url_hmail_key", hmailKey);
        editor.commit();
    }

    public static String getCookie() {
        return getString("pref_app_url_cookie", "");
    }

    public static String getHmailKey() {
        return getString("pref_app_url_hmail_key", "");
    }

    /**
     * A session exists only when the cookie and the key are both non-empty; resetAll clears both
     * to empty strings, which ends it.
     */
    public static boolean hasSession() {
        return !TextUtils.isEmpty(getCookie()) && !TextUtils.isEmpty(getHmailKey());
    }

    /**
     * Stores the six values describing the car being tracked in one commit; resetAll writes six
     * empty strings here.
     */
    public static void setTrackingState(String trackingStartId, String trackingCarName, String cnIdEc,
                                        String idEquip, String esIdx, String currentKm) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_app_tracking_start_id", trackingStartId);
        editor.putString("pref_app_tracking_car_name", trackingCarName);
        editor.putString("pref_app_tracking_cn_id_ec", cnIdEc);
        editor.putString("pref_app_tracking_idEquip", idEquip);
        editor.putString("pref_app_tracking_es_idx", esIdx);
        editor.putString("pref_app_tracking_current_km", currentKm);
        editor.commit();
    }

    public static String getTrackingStartId() {
        return getString("pref_app_tracking_start_id", "");
    }

    public static String getTrackingCarName() {
        return getString("pref_app_tracking_car_name", "");
    }

    public static String getTrackingCnIdEc() {
        return getString("pref_app_tracking_cn_id_ec", "");
    }

    public static String getTrackingEquipId() {
        return getString("pref_app_tracking_idEquip", "");
    }

    public static String getTrackingEsIdx() {
        return getString("pref_app_tracking_es_idx", "");
    }

    /**
     * Unlike the other tracking keys, this one defaults to "0", so a caller parsing it as a number
     * gets zero instead of an empty string.
     */
    public static String getTrackingCurrentKm() {
        return getString("pref_app_tracking_current_km", "0");
    }

    /**
     * Writes all three settings in one commit; setInterval below changes only the interval key.
     */
    public static void setVehicleSettings(int vehicle, int interval, int accuracy) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_app_setting_vehicle", vehicle);
        editor.putInt("pref_app_setting_interval", interval);
        editor.putInt("pref_app_setting_accuracy", accuracy);
        editor.commit();
    }

    public static void setInterval(int interval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_app_setting_interval", interval);
        editor.commit();
    }

    public static void setSimpleMap(boolean isSimple) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_app_setting_simple_map", isSimple);
        editor.commit();
    }

    public static boolean isSimpleMap() {
        return getBoolean("pref_app_setting_simple_map", false);
    }

    public static int getVehicle() {
        return getInt("pref_app_setting_vehicle", 0);
    }

    /**
     * These defaults (vehicle 0, interval 300000, accuracy 50) match the values resetAll writes,
     * so a reset and a fresh install read the same.
     */
    public static int getInterval() {
        return getInt("pref_app_setting_interval", 300000);
    }

    public static int getAccuracy() {
        return getInt("pref_app_setting_accuracy", 50);
    }

    public static void loadFromContext(Context context) {
        setUrl(TrackCarApp.getAppUrl(context));
    }


    /**
     * Each step commits separately, eighteen commits in all, so an interrupted reset leaves the
     * earlier keys cleared and the later ones unchanged.
     */
    public static void resetAll() {
        setCookieAndHmailKey("", "");
        setInterval(300000);
        setVehicleSettings(0, 300000, 50);
        setCnided("");
        setTrackingState("", "", "", "", "", "");
        setTrackingPeriod("", "", "");
        resetDistances();
        setEnableGetGps(true);
        setCurrentStreetCountry("");
        setTrackingCountry(null);
    }

    /**
     * Distances are stored as floats, and resetDistances zeroes them together.
     */
    public static void setDistanceRawGps(float distanceRawGps) {
        prefs.edit().putFloat("pref_app_distance_raw_gps", distanceRawGps).commit();
    }

    public static void setDistanceVirtualRoad(float distanceVirtualRoad) {
        prefs.edit().putFloat("pref_app_distance_virtual_road", distanceVirtualRoad).commit();
    }

    public static float getDistanceVirtualRoad() {
        return getFloat("pref_app_distance_virtual_road", 0);
    }

    public static void setDistanceAverage(float distanceAverage) {
        prefs.edit().putFloat("pref_app_distance_average", distanceAverage).commit();
    }

    public static void setDistanceAverageOld(float totalDistance) {
        prefs.edit().putFloat("pref_app_distance_average_old", totalDistance).commit();
    }

    public static String getTokenNotification() {
        return getString("pref_app_token_notification", "");
    }

    public static void setTokenNotification(String token) {
        prefs.edit().putString("pref_app_token_notification", token).commit();
    }

    public static void setEnableGetGps(boolean isEnable) {
        prefs.edit().putBoolean("pref_app_enable_get_gps", isEnable).commit();
    }

    public static boolean isEnableGetGps() {
        // Defaults to true, the same value resetAll writes.
        return getBoolean("pref_app_enable_get_gps", true);
    }

    public static void setMapLib(String mapLib) {
        prefs.edit().putString("pref_app_config_map_lib", mapLib).commit();
    }

    public static void setCountryKey(String country) {
        prefs.edit().putString("pref_app_config_country_key", country).commit();
    }

    public static String getCountryKey() {
        return getString("pref_app_config_country_key", "");
    }

    public static void setCountryName(String countryName) {
        prefs.edit().putString("pref_app_config_country_name", countryName).commit();
    }

    public static String getCountryName() {
        return getString("pref_app_config_country_name", "");
    }

    public static void setCountryMap(String countryMap) {
        prefs.edit().putString("pref_app_config_country_map", countryMap).commit();
    }

    public static String getCountryMap() {
        return getString("pref_app_config_country_map", "");
    }

    public static void setCountryVersion(String countryVerson) {
        prefs.edit().putString("pref_app_config_country_version", countryVerson).commit();
    }

    public static String getCountryVersion() {
        return getString("pref_app_config_country_version", "");
    }

    public static void setCountryHash(String countryHash) {
        prefs.edit().putString("pref_app_config_country_hash", countryHash).commit();
    }

    public static String getCountryHash() {
        return getString("pref_app_config_country_hash", "");
    }

    public static void setCountryExtracted(String countryExtracted) {
        prefs.edit().putString("pref_app_config_country_extracted", countryExtracted).commit();
    }

    public static String getCountryExtracted() {
        return getString("pref_app_config_country_extracted", "");
    }

    /**
     * A non-null country is spread over six string keys, one per field. null writes empty strings
     * to all six, which getTrackingCountry reads back as a country whose fields are all empty.
     */
    public static void setTrackingCountry(ConfigCountry trackingCountry) {
        if (trackingCountry != null) {
            setCountryKey(trackingCountry.getKey());
            setCountryName(trackingCountry.getCountry());
            setCountryMap(trackingCountry.getMapUrl());
            setCountryHash(trackingCountry.getHash());
            setCountryVersion(trackingCountry.getVersion());
            setCountryExtracted(trackingCountry.getExtracted());
        } else {
            setCountryKey("");
            setCountryName("");
            setCountryMap("");
            setCountryHash("");
            setCountryVersion("");
            setCountryExtracted("");
        }
    }

    /**
     * Always returns a new ConfigCountry and never null, even after a clear; an unset country
     * shows up only as empty fields, such as getCountryKey returning an empty string.
     */
    public static ConfigCountry getTrackingCountry() {
        ConfigCountry trackingCountry = new ConfigCountry();
        trackingCountry.setKey(getCountryKey());
        trackingCountry.setCountry(getCountryName());
        trackingCountry.setMapUrl(getCountryMap());
        trackingCountry.setHash(getCountryHash());
        trackingCountry.setVersion(getCountryVersion());
        trackingCountry.setExtracted(getCountryExtracted());

        return trackingCountry;
    }

    /**
     * Zeroes all four distance keys, with one commit each.
     */
    public static void resetDistances() {
        setDistanceRawGps(0);
        setDistanceVirtualRoad(0);
        setDistanceAverage(0);
        setDistanceAverageOld(0);
    }
}
