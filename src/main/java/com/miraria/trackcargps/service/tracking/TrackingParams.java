package com.miraria.trackcargps.service.tracking;

import android.text.TextUtils;

import com.miraria.trackcargps.common.AppPreferences;

import java.util.Locale;

public class TrackingParams {

    public static String getStartId() {
         return AppPreferences.getTrackingStartId();
    }

    public static String getUserKey() {
        return AppPreferences.getTrackingCarName();
    }

    public static String getCnidec() {
        return AppPreferences.getTrackingCnIdEc();
    }

    public static String getIdEquip() {
        return AppPreferences.getTrackingEquipId();
    }

    public static String getEsIdx() {
        return AppPreferences.getTrackingEsIdx();
    }

    public static String getTrackLabel() {
        // Equal dates, ignoring case, give "end(time)"; otherwise "start~end(time)", e.g.
        // "A~B(T)".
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

    public static String getEsLabel() {
        return AppPreferences.getTrackingCurrentKm();
    }

    /**
     * Null and empty ids both count as no session.
     */
    public static boolean hasStartId() {
        return !TextUtils.isEmpty(getStartId());
    }

    // tracking gps moi can gps params
    public static boolean hasCnidec() {
        // Needs both a start id and CNIDEC; a missing start id fails first.
        return hasStartId() && !TextUtils.isEmpty(getCnidec());
    }

    /**
     * Clears the tracking fields and distances, and turns GPS fetching back on for the next run.
     */
    public static void resetTrackingParams(){
        AppPreferences.setTrackingState("","","","","","0");
        AppPreferences.setTrackingPeriod("","","");
        AppPreferences.resetDistances();
        AppPreferences.setEnableGetGps(true);
    }


    public static String describe() {
        return String.format("StartID: %s, CNIDEC: %s, IDEquip: %s, ESidx: %s",
                getStartId(),
                getCnidec(),
                getIdEquip(),
                getEsIdx()
        );
    }
}
