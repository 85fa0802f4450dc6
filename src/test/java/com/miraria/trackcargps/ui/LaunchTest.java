package com.miraria.trackcargps.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutSessionTheLauncherEndsOnLogin() {
        Activity screen = new AppDriver().device(true, true).launch();

        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen.findViewById(R.id.ed_domain) instanceof EditText);
        assertTrue(screen.findViewById(R.id.ed_userid) instanceof EditText);
        assertTrue(screen.findViewById(R.id.ed_pass) instanceof EditText);
        assertEquals("Login", ((Button) screen.findViewById(R.id.bt_login)).getText().toString());
    }
}
