/*
 * On creation, checkPermissions opens TrackingMapActivity at once when every permission from
 * PermissionHelper is already granted, otherwise it asks for them under request code 12.
 * onRequestPermissionsResult moves on to the map only when every result is granted; after any
 * denial the activity stays open and makes no new request. Pressing back opens LoginActivity.
 */
package com.miraria.trackcargps.ui.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.miraria.trackcargps.ui.home.TrackingMapActivity;
import com.miraria.trackcargps.ui.login.LoginActivity;

/**
 * Requests the required runtime permissions, then opens the tracking map.
 */
public class PermissionSplashScreenActivity extends AppCompatActivity {

    /**
     * The clear-top and single-top flags reuse an existing instance at the top instead of stacking
     * a second one.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PermissionSplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 12 is the request code passed in checkPermissions; results for other codes are
            // ignored.
            case 12:
                // If request is cancelled, the result arrays are empty, which grants nothing.
                boolean gotAll = grantResults.length > 0;
                // One denial, for example results of granted, denied, granted, leaves gotAll false
                // and the map is not opened.
                for (int i = 0; i < grantResults.length; i++)
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        gotAll = false;
                    }

                if (gotAll) {
                    TrackingMapActivity.start(this);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The login screen is started before super.onBackPressed() finishes this activity.
        LoginActivity.start(this);
        super.onBackPressed();
    }

    private void checkPermissions() {
        if (!PermissionHelper.hasAllPermissions(this)) {
            ActivityCompat.requestPermissions(this, PermissionHelper.getRequiredPermissions(),
                    12);
        } else {
            TrackingMapActivity.start(this);
            finish();
        }
    }

}
