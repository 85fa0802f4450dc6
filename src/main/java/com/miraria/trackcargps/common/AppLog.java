/*
 * Static logging entry points with empty bodies: every call, the toast variant included, returns
 * without producing output, so callers can log freely and nothing appears.
 */
package com.miraria.trackcargps.common;

import android.content.Context;

/**
 * Logging hooks; all output is disabled.
 */
public final class AppLog {

    public static void logMessage(String message) {
    }

    public static void logInfo(String tag, String info) {
    }

    public static void logException(String tag, String message, Throwable e) {
    }

    public static void logWarning(String tag, String info) {
    }

    public static void logError(String tag, String info) {
    }

    public static void logToast(Context context, String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

}
