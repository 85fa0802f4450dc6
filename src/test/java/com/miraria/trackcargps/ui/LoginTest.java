/*
 * Checks sign-in through the login screen against the stub server from ServerTest. A success
 * stores the session in AppPreferences and opens the map. An empty password is refused with a
 * toast before anything is sent. A refusal from the server shows the server's own message. Results
 * arrive asynchronously, so each test waits with AppDriver.await before it asserts.
 */
package com.miraria.trackcargps.ui;

import android.app.Activity;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    @Test
    public void signInStoresTheSessionAndOpensTheMap() {
        Activity login = typeLogin("driver", "secret");
        // The login screen finishes only after a successful sign-in, so its finishing marks the
        // request as done.
        AppDriver.await("sign-in", login::isFinishing);

        assertEquals(TrackingMapActivity.class.getName(),
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.hasSession());
        // The stored URL must equal the stub server's domain, and the stored user id must be the
        // one that was typed.
        assertEquals(server.getDomain(), AppPreferences.getUrl());
        assertEquals("driver", AppPreferences.getUserId());
    }

    @Test
    public void anEmptyFieldIsReportedAndNothingIsSent() {
        Activity login = typeLogin("driver", "");
        // Waiting for any toast is enough here; the checks after it confirm the text, and that no
        // session and no next screen appeared.
        AppDriver.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(AppPreferences.hasSession());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        // Set before typing, so the refusal applies to this sign-in.
        server.refuseSignIn("This account is locked");
        Activity login = typeLogin("driver", "secret");
        AppDriver.await("the refusal", () -> "This account is locked".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertFalse(AppPreferences.hasSession());
    }
}
