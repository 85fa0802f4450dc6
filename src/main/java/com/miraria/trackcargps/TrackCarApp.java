package com.miraria.trackcargps;

import android.app.Application;
import android.content.Context;

import com.miraria.trackcargps.common.AppPreferences;

public class TrackCarApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }

    /**
     * The company server address (host and port, without scheme) that the app starts with.
     */
    public static String getAppUrl(Context context) {
        return context.getString(R.string.app_url);
    }
}
