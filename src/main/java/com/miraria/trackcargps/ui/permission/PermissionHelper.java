/*
 * Holds the lists of runtime permissions and checks whether the required ones are granted.
 * hasAllPermissions checks each required permission on Android M and later and returns false at
 * the first one not granted; below M it returns true without checking. The audio and camera arrays
 * are public constants that this check does not use.
 */
package com.miraria.trackcargps.ui.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.miraria.trackcargps.common.AppUtils;

public final class PermissionHelper {

    private static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String[] audioCallPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    public static final String[] cameraCallPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    /**
     * Returns the shared array itself, so a caller that changes its entries changes the list for
     * every later check and request.
     */
    public static final String[] getRequiredPermissions() {
        return requiredPermissions;
    }

    public static boolean hasAllPermissions(Context context) {
        // Below Android M permissions are granted at install time, so the loop is skipped and the
        // result is true.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            String[] permissions = PermissionHelper.getRequiredPermissions();
            for (String permission : permissions)
                if (PermissionChecker.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
        }
        return true;
    }


}
