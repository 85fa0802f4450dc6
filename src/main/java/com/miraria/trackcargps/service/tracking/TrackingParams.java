/*
 * Reads the current tracking session's fields from AppPreferences, builds a display label from its
 * dates, and clears or reports the session.
 */
package com.miraria.trackcargps.service.tracking;

import android.text.TextUtils;

import com.miraria.trackcargps.common.AppPreferences;

import java.util.Locale;

public class TrackingParams {

    public static String getSessionId() {
         return AppPreferences.getTrackingStartId();
    }

    public static String getEquipName() {
        return AppPreferences.getTrackingCarName();
    }

    public static String getUserId() {
        return AppPreferences.getTrackingCnIdEc();
    }

    public static String getEquipId() {
        return AppPreferences.getTrackingEquipId();
    }

    public static String getEsIdx() {
        return AppPreferences.getTrackingEsIdx();
    }

    /**
     * Equal dates, ignoring case, give "S(T)"; otherwise "S~E(T)", with T the tracking time.
     */
    public static String getTrackLabel() {
        if(AppPreferences.getTrackingStartDate().equalsIgnoreCase(AppPreferences.getTrackingEndDate())) {
            return String.format(Locale.ENGLISH, "%s(%s)",
                    AppPreferences.getTrackingEndDate(),
                    AppPreferences.getTrackingTime());
        } else {
            return String.format(Locale.ENGLISH, "%s~%s(%s)",
                    AppPreferences.getTrackingStartDate(),
                    AppPreferences.getTrackingEndDate(),
                    AppPreferences.getTrackingTime());
        }
    }

    public static String getCurrentKm() {
        return AppPreferences.getTrackingCurrentKm();
    }

    public static boolean hasSession() {
        // A null or empty session id both count as no session.
        return !TextUtils.isEmpty(getSessionId());
    }

    // tracking gps moi can gps params
    public static boolean isTracking() {
        // Also requires a non-empty user id.
        return hasSession() && !TextUtils.isEmpty(getUserId());
    }

    public static void reset(){
        AppPreferences.setTrackingState("","","","","","0");
        AppPreferences.setTrackingPeriod("","","");
        AppPreferences.resetDistances();
        // Turns the GPS preference back on, the same flag pauseGps turns off.
        AppPreferences.setEnableGetGps(true);
    }


    public static String getDebugInfo() {
        return String.format("StartID: %s, CNIDEC: %s, IDEquip: %s, ESidx: %s",
                getSessionId(),
                getUserId(),
                getEquipId(),
                getEsIdx()
        );
    }
}
