/*
 * Robolectric tests of the permission splash screen that the app opens on launch. askingScreen
 * checks that the screen asked for AppDriver.PERMISSIONS with request code 12. The tests then pass
 * results straight to onRequestPermissionsResult instead of going through a system dialog. When
 * every permission is granted, the screen finishes and opens the tracking map. A cancelled request
 * or one denied permission keeps the screen open, and back then opens login.
 */
package com.miraria.trackcargps.ui.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;
import com.miraria.trackcargps.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * A new driver per test instance, so no app state is shared between the two tests.
     */
    private final AppDriver driver = new AppDriver().device(true, false);

    private Activity askingScreen() {
        Activity screen = driver.launch();
        assertTrue(screen instanceof PermissionSplashScreenActivity);
        // The shadow records the most recent requestPermissions call made by the screen.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertArrayEquals(AppDriver.PERMISSIONS, request.requestedPermissions);
        return screen;
    }

    /**
     * Marks every permission granted except the one at index denied. For example, results(4)
     * denies the fifth, while -1 matches no index and grants all.
     */
    private static int[] results(int denied) {
        int[] results = new int[AppDriver.PERMISSIONS.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = i == denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        return results;
    }

    @Test
    public void allGrantedOpensTheMap() {
        Activity screen = askingScreen();
        // The permissions are granted in the shadow application as well as in the results passed
        // below, so a check of the app's permission state also finds them granted.
        shadowOf(driver.app).grantPermissions(AppDriver.PERMISSIONS);
        screen.onRequestPermissionsResult(12, AppDriver.PERMISSIONS, results(-1));

        assertTrue(screen.isFinishing());
        assertEquals(TrackingMapActivity.class.getName(),
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneDeniedStaysAndBackGoesToLogin() {
        Activity screen = askingScreen();
        // A cancelled request returns empty results, which grant nothing.
        screen.onRequestPermissionsResult(12, new String[0], new int[0]);
        assertFalse(screen.isFinishing());
        // Only the permission at index 4 is denied. The screen must still stay open.
        screen.onRequestPermissionsResult(12, AppDriver.PERMISSIONS, results(4));
        assertFalse(screen.isFinishing());

        // Going back from the screen must start LoginActivity and finish the screen.
        screen.onBackPressed();
        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
