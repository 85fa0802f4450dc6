package com.miraria.trackcargps;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.service.api.ApiManager;
import com.miraria.trackcargps.service.tracking.storage.LocationPrefs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as the device would: Play services installed, permissions
 * granted, and each started activity followed from the launcher on.
 */
public class AppDriver {
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app keeps singletons in statics, which outlive one test's application.
     */
    public AppDriver() {
        setStatic(ApiManager.class, "instance", null);
        setStatic(LocationPrefs.class, "prefs", null);
        setStatic(LocationPrefs.class, "lastLocation", null);
        setStatic(AppUtils.class, "toast", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9be0d3");
    }

    public AppDriver device(boolean playServices, boolean permissions) {
        if (playServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        if (permissions) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return this;
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher activity and follows the activities it starts, as long as each one
     * finishes; returns the one that stays.
     */
    public Activity launch() {
        return follow(start(Robolectric.buildActivity(launcherClass()))).get();
    }

    /**
     * Brings an activity up as the system does: one that finishes while it is created or
     * started is not resumed.
     */
    public static <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start();
        }
        if (!controller.get().isFinishing()) {
            controller.postCreate(null).resume().visible();
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> launcherClass() {
        try {
            Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            return (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Follows started activities while the current one finishes.
     */
    @SuppressWarnings("unchecked")
    public ActivityController<?> follow(ActivityController<?> controller) {
        while (controller.get().isFinishing()) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                return controller;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                controller = start(Robolectric.buildActivity(cls, next));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return controller;
    }

    /**
     * A GPS fix taken now.
     */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs what is due on the main looper.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of a TextView inside view.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, while network and background work go on.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The texts a screen shows, hints of empty fields included, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
