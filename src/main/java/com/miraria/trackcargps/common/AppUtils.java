/*
 * Static Android helpers: an SDK version check, opening this app's system settings page, a shared
 * centred toast, a device UUID built from telephony and system ids, a readable device name and
 * keyboard hiding. The only shared state is one Toast reused by every showToast call, so quick
 * messages replace each other's text instead of queueing.
 */
package com.miraria.trackcargps.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.UUID;

public class AppUtils {

    private static Toast toast;

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // Opens the settings page as a new task that keeps no history and does not appear in
        // recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    public static void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        // The toast is created with the first context passed and kept in the static field; later
        // calls reuse it and change only its text.
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
        final int xOffset = 0;
        final int yOffset = 0;
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        toast.setText(msg);
        toast.show();
    }

    public static String getDeviceUuid(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Appending to "" turns a null id into the text "null", so hashCode below can run.
        String tmDevice = "" + telephonyManager.getDeviceId();
        String tmSerial = "" + telephonyManager.getSimSerialNumber();
        String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The high 64 bits come from the Android id hash; the low 64 bits combine the device id
        // hash shifted left 32 with the SIM serial hash.
        UUID deviceUuid = new UUID(androidid.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());


        return deviceUuid.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer "abc" with model "abc one" gives "Abc One"; with model "one" it gives "Abc
        // one", since only the manufacturer is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace, leaving other characters
     * as they are: "ab cd" gives "Ab Cd", and "1ab" gives "1Ab" because the flag waits for a
     * letter.
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Falls back to the decor view when nothing has focus, since hiding needs a window token; any
     * exception is caught and printed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Window window = activity.getWindow();
            if (window == null) return;
            View view = window.getCurrentFocus();
            if (view == null) {
                view = window.getDecorView();
            }
            if (view == null) return;
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null || !imm.isActive()) return;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * BaseActivity calls this on every resume, so the keyboard starts hidden each time an activity
     * comes back.
     */
    public static void applySoftInputMode(@NonNull Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
