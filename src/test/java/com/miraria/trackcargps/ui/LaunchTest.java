/*
 * Drives app start-up under Robolectric through AppDriver. With no stored session the launcher
 * lands on the login form. With Play Services missing, the splash shows an error dialog and starts
 * nothing. The second test also checks that the error is shown again after recreation, and that
 * dismissing it finishes the splash once the main looper has run.
 */
package com.miraria.trackcargps.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutSessionTheLauncherEndsOnLogin() {
        // launch returns whichever activity the start-up flow ends on; the first device flag is
        // the one the next test turns off.
        Activity screen = new AppDriver().device(true, true).launch();

        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen.findViewById(R.id.ed_domain) instanceof EditText);
        assertTrue(screen.findViewById(R.id.ed_userid) instanceof EditText);
        assertTrue(screen.findViewById(R.id.ed_pass) instanceof EditText);
        assertEquals("Login", ((Button) screen.findViewById(R.id.bt_login)).getText().toString());
    }

    @Test
    public void withoutPlayServicesTheSplashShowsTheErrorAndClosesWhenItIsDismissed() {
        AppDriver driver = new AppDriver().device(false, true);
        // setup() takes the splash through create, start and resume, which is where the error
        // dialog has to appear.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity splash = controller.get();

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertFalse(splash.isFinishing());
        // No activity was started: the splash stays on the error instead of moving on.
        assertNull(shadowOf(driver.app).getNextStartedActivity());

        // A rotation rebuilds the splash, which shows the error again.
        splash = controller.recreate().get();
        error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());

        error.dismiss();
        // The finish is checked only after the main looper is idled, so that work queued by the
        // dismissal has already run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
