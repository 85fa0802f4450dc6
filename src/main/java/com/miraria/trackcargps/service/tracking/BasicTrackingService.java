/*
 * Runs as an abstract Android service that takes GPS fixes, screens them through a
 * subclass-supplied filter, stores the accepted ones under the current session, and later hands
 * batches of stored raw points to the subclass for map matching on a background handler thread.
 * Intents reaching onStartCommand choose the start, stop, pause, restart, reload or reset action,
 * and a missing intent or action resumes tracking when the saved state is 1. Accelerometer samples
 * are reduced to a movement level from 0 to 3 that reaches the service through MoveStatusHandler,
 * and level 0 lets onRawLocation drop fixes. Subclasses supply the filter, the start gate,
 * provider reporting and the matching, and they receive results through onResultReady and
 * onLastPoint.
 */
package com.miraria.trackcargps.service.tracking;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.tracking.motion.MotionDetector;
import com.miraria.trackcargps.service.tracking.motion.SensorMath;
import com.miraria.trackcargps.service.tracking.filter.LocationFilter;
import com.miraria.trackcargps.service.tracking.math.LocationSmoother;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationPrefs;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.LocationStorage;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;
import com.miraria.trackcargps.service.tracking.storage.RawLocationRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This service detect new location provider event, new raw location and matched location instance
 * Goals :
 * - handle new provider event
 * - inject new raw location instance
 * - handle matched raw location instance
 * - provider low-level apply filter function
 */
public abstract class BasicTrackingService extends Service implements SensorEventListener, MotionDetector.MotionListener {



    /**
     * Looping match task from postContinueTask; a new one replaces and cancels the old, so only
     * one loop chain is ever queued.
     */
    protected MapMatchTask continueTask;
    /**
     * One-shot match task from postSendTask; each new post cancels the queued one, so at most one
     * is pending.
     */
    private MapMatchTask pendingTask;

    /**
     * Passed to ensureLocationReady; the subclass answers true to let startTracking register
     * updates, sensors and the notification.
     */
    public interface StartCallback {
        void onStartAllowed(boolean allowed);
    }

    /**
     * Called by the subclass from matchPoints with the batch it was given and the matched session,
     * which may be null.
     */
    public interface MatchCallback {
        void onMatched(List<RawLocation> rawPoints, LocationSession result);
    }

    /**
     * Actions compared exactly in handleCommand; any other action string is ignored.
     */
    private static final String ACTION_START_TRACK_GPS = "ACTION_START_TRACK_GPS";
    private static final String ACTION_STOP_TRACK_GPS = "ACTION_STOP_TRACK_GPS";
    private static final String ACTION_RESET_STATE_PROVIDER = "ACTION_RESET_STATE_PROVIDER";
    private static final String ACTION_RELOAD_SERVICE = "ACTION_RELOAD_SERVICE";
    private static final String ACTION_RESTART_GET_GPS = "ACTION_RESTART_GET_GPS";
    private static final String ACTION_PAUSE_GET_GPS = "ACTION_PAUSE_GET_GPS";

    /**
     * Provider states: -1 unknown, 0 disabled, 1 enabled, written by the location listener and
     * cleared to -1 in onCreate and by the reset action.
     */
    protected int networkStatus;
    protected int gpsStatus;
    protected LocationManager locationManager;
    /**
     * Non-null only while held; acquireWakeLock does nothing if it is already set.
     */
    protected PowerManager.WakeLock wakeLock;

    /**
     * Elapsed-realtime milliseconds when tracking began, 0 when stopped or paused; it is passed to
     * the filter with each fix.
     */
    private long startTime;
    protected HandlerThread handlerThread;
    protected Handler workHandler;

    // for accelerometer detection
    private static long moveIntervalMs = 10000;
    /**
     * Copied because the platform recycles SensorEvent objects and their value arrays.
     */
    private float[] accelValues;
    protected MoveStatusHandler moveStatusHandler;
    /**
     * Wall-clock time when the level last became 0; any non-zero level resets it to 0.
     */
    private long moveStatusTime;
    /**
     * Written only by MoveStatusHandler.
     */
    private int moveStatus;           // 0: still, 1..3: increasing movement

    /**
     * Magnitudes of the last two acceleration vectors and a decaying sum of their differences.
     */
    private double currentMagnitude, previousMagnitude, smoothedDelta;
    protected SensorManager motionSensorManager;
    protected SensorManager accelSensorManager;
    private Sensor accelerometer;
    /**
     * Set after the first stored match; until then short batches are never discarded.
     */
    private boolean hasStoredResult = false;
    /**
     * The counter and sum cover one reporting window of accelerometer samples.
     */
    private int sampleCount = 0;
    private double sumDelta = 0;
    private double averageDelta = 0;
    protected LocationSmoother locationSmoother;
    /**
     * Keeps repeated start commands from registering the accelerometer twice; stopTracking clears
     * it.
     */
    private boolean sensorsRegistered = false;
    /**
     * Wall-clock time of the last immediate send post; 0 until the first post.
     */
    private long lastTaskTime = 0;
    protected MotionDetector motionDetector;

    @Override
    public void onCreate() {
        // Provider states start unknown, and the worker thread must exist before any task can be
        // posted.
        super.onCreate();
        networkStatus = -1;
        gpsStatus = -1;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startHandlerThread();
        // The saved location must be restored before it is read back to seed the smoother.
        LocationPrefs.restoreLastLocation(this);

        locationSmoother = new LocationSmoother(MotionDetector.Settings.getProcessNoise(), MotionDetector.Settings.getMeasurementNoise());
        locationSmoother.setInitialLocation(LocationPrefs.getLastLocation(this));
        // Created with no looper, so it runs on the thread that called onCreate, the main thread.
        moveStatusHandler = new MoveStatusHandler(this);
    }

    @Override
    public void onDestroy() {
        // Stopping with false keeps the notification and the saved tracking state, so a sticky
        // restart can resume; quitting the thread then nulls workHandler so later posts are
        // skipped.
        super.onDestroy();
        AppLog.logInfo("SERVICE DESTROY", "NHANNT_LOG_DEBUG.txt");
        stopTracking(false);
        stopHandlerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system recreate the service with a null intent, which
        // handleCommand treats as a resume request.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Motion detector sensors when enabled, otherwise accelerometer movement level
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // isMotionEnabled returns false, so events take the accelerometer branch below.
        if (isMotionEnabled()) {
            motionDetector.handleSensorEvent(sensorEvent);
            return;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = sensorEvent.values.clone();

            double ax = accelValues[0];
            double ay = accelValues[1];
            double az = accelValues[2];

            // At rest the magnitude stays near gravity, about 9.81, so each delta is near 0.
            previousMagnitude = currentMagnitude;
            currentMagnitude = Math.sqrt(ax * ax + ay * ay + az * az);
            double deltaMagnitude = currentMagnitude - previousMagnitude;
            final double alpha = 0.9f;
            // Each delta is added to 0.9 of the previous value, e.g. 2.0 becomes 2.8 after a delta
            // of 1.0.
            smoothedDelta = alpha * smoothedDelta + deltaMagnitude;

            // Samples are added while the counter runs 0 to 10, eleven in all; the next sample
            // divides that sum by 10 and reports instead of being added, e.g. a sum of 33 gives
            // 3.3.
            if (sampleCount > 10) {
                averageDelta = sumDelta / 10.0;
                // send moveStatus
                Message msg = Message.obtain();
                // Thresholds map the average to a level: 5.0 or more gives 3, 3.0 gives 2, 1.5
                // gives 1, lower gives 0, so 3.3 gives 2.
                if (averageDelta >= 5.0) {
                    msg.arg1 = 3;
                } else if (averageDelta >= 3.0) {
                    msg.arg1 = 2;
                } else if (averageDelta >= 1.5) {
                    msg.arg1 = 1;
                } else {
                    msg.arg1 = 0;
                }
                // The level is applied later on the handler's thread, not inside this callback.
                moveStatusHandler.sendMessage(msg);
                sampleCount = 0; // reset
                sumDelta = 0;
                averageDelta = 0;
            } else {
                sampleCount++;
                sumDelta += Math.abs(smoothedDelta);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onLocationUpdate(Location location) {
        onBestLocation(location);
    }

    /**
     * A partial wake lock keeps the CPU running while tracking; it is acquired with no timeout and
     * held until releaseWakeLock.
     */
    protected void acquireWakeLock() {
        if (wakeLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                TAG);
        wakeLock.acquire();
    }

    protected void releaseWakeLock() {
        // Clearing the field lets the next acquireWakeLock create a fresh lock.
        if (null != wakeLock) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * Starts the looping chain at once; each run then reschedules itself after
     * AppPreferences.getInterval().
     */
    protected final void scheduleTask() {
        scheduleContinue(0);
    }

    /**
     * A null intent or a missing action resumes from the saved state, and unknown actions do
     * nothing.
     */
    protected void handleCommand(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_START_TRACK_GPS)) {
                    // handle start tracking
                    AppLog.logInfo("START TRACK", "NHANNT_LOG_DEBUG.txt");
                    startTracking();
                } else if (action.equals(ACTION_STOP_TRACK_GPS)) {
                    // handle stop tracking
                    AppLog.logInfo("STOP TRACK", "NHANNT_LOG_DEBUG.txt");
                    stopTracking(true);
                } else if (action.equals(ACTION_RESET_STATE_PROVIDER)) {
                    // Marking both providers unknown makes the next enable or disable callback
                    // always report a change.
                    networkStatus = -1;
                    gpsStatus = -1;
                } else if (action.equals(ACTION_RELOAD_SERVICE)) {
                    AppLog.logInfo("RELOAD SERVICE", "NHANNT_LOG_DEBUG.txt");
                    // Posts an immediate one-shot match with sendNow, so onLastPoint is called as
                    // well as onResultReady.
                    scheduleSend(true);
                } else if (action.equals(ACTION_RESTART_GET_GPS)) {
                    restartGps();
                } else if (action.equals(ACTION_PAUSE_GET_GPS)) {
                    pauseGps();
                }
            } else {
                // restore last tracking state
                restoreTrackingIfEnabled();
            }
        } else {
            // restore last tracking state
            restoreTrackingIfEnabled();
        }
    }

    /**
     * Every MapMatchTask runs on this thread's looper, off the main thread.
     */
    private void startHandlerThread() {
        handlerThread = new HandlerThread("LocationTrackingServiceHandler");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized with the post methods, which skip posting once workHandler is null.
     */
    private synchronized void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        workHandler = null;
    }

    private void startTracking() {
        // start read GPS location & show notification
        onTrackingEnabledChanged(AppPreferences.isEnableGetGps());
        // Location updates, sensors, the wake lock, saved state and the notification are set up
        // only when the subclass allows it and fine location is granted.
        ensureLocationReady(new StartCallback() {
            @Override
            public void onStartAllowed(boolean allowed) {
                if (allowed) {
                    if (ActivityCompat.checkSelfPermission(BasicTrackingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        acquireWakeLock();
                        // Kept if already set, so a repeated start keeps the original start time.
                        if (startTime == 0) {
                            startTime = SystemClock.elapsedRealtimeNanos() / 1000000;
                        }
                        if (AppPreferences.isEnableGetGps()) {
                            // Updates come at least 5000 ms and 10 m apart; this is skipped while
                            // the GPS preference is off after pauseGps.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10.0F, locationListener);
                        }

                        if(!sensorsRegistered) {
                            // Register accelerator listeners
                            accelSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                            accelerometer = accelSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                            smoothedDelta = 0;
                            // Seeding both magnitudes with gravity keeps the first delta near 0
                            // instead of a 9.8 jump.
                            currentMagnitude = SensorManager.GRAVITY_EARTH;
                            previousMagnitude = SensorManager.GRAVITY_EARTH;
                            accelSensorManager.registerListener(BasicTrackingService.this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                            sensorsRegistered = true;
                        }

                        registerMotionSensors();

                        // State 1 is what restoreTrackingIfEnabled looks for after a restart.
                        LocationPrefs.saveTrackingState(BasicTrackingService.this, 1);
                        TrackingNotification.showForegroundNotification(BasicTrackingService.this);                      
                    }
                }
            }
        });
    }

    /**
     * With false, as from onDestroy, the notification and saved state are left alone; state 2 is
     * written only when removing the notification with fine location granted.
     */
    private void stopTracking(boolean removeNotification) {
        // stop read GPS location & remove notification
         startTime = 0;
        onTrackingEnabledChanged(AppPreferences.isEnableGetGps());
        releaseWakeLock();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
            unregisterMotionSensors();
            if (removeNotification) {
                TrackingNotification.hideForegroundNotification(BasicTrackingService.this);
                LocationPrefs.saveTrackingState(BasicTrackingService.this, 2);
            }
        }
        // Unregistered accelerator
        if (accelSensorManager != null) {
            // Unregistering by listener alone removes this service from every sensor it was
            // registered for.
            accelSensorManager.unregisterListener(this);
            accelSensorManager = null;
            sensorsRegistered = false;
        }

        // The filter is reset on every stop; pauseGps does the same.
        getLocationFilter().reset();
        }
    /**
     * Resumes GPS updates only; sensors, wake lock and notification are untouched. The preference
     * is set true so later starts request GPS too.
     */
    private void restartGps() {
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtimeNanos() / 1000000;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10.0F, locationListener);

        }
        AppPreferences.setEnableGetGps(true);
        onTrackingEnabledChanged(AppPreferences.isEnableGetGps());
    }

    /**
     * Stops GPS updates only, leaving sensors and the wake lock running, and turns the preference
     * off so startTracking skips the GPS request.
     */
    private void pauseGps() {
        startTime = 0;

        locationManager.removeUpdates(locationListener);
        AppPreferences.setEnableGetGps(false);
        onTrackingEnabledChanged(AppPreferences.isEnableGetGps());

        getLocationFilter().reset();
    }

    private void restoreTrackingIfEnabled() {
        final int trackingState = LocationPrefs.getTrackingState(this);
        // Only state 1 resumes; state 2 or anything else leaves tracking off.
        if (trackingState == 1) {
            startTracking();
        }
    }

    private void registerMotionSensors() {
        if (isMotionEnabled()) {
            motionDetector.setListener(this);

            Sensor accel = motionSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            Sensor rotation = motionSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // First unregister any sensors
            motionSensorManager.unregisterListener(this, accel);
            motionSensorManager.unregisterListener(this, rotation);

            motionSensorManager.registerListener(this, accel, SensorMath.toSensorDelay(motionDetector.getSettings().getSensorFrequency()));
            motionSensorManager.registerListener(this, rotation, SensorMath.toSensorDelay(motionDetector.getSettings().getSensorFrequency()));

            motionDetector.start();

        }
    }

    private void unregisterMotionSensors() {
        if (isMotionEnabled()) {
            Sensor accel = motionSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            Sensor rotation = motionSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            motionSensorManager.unregisterListener(this, accel);
            motionSensorManager.unregisterListener(this, rotation);
            motionDetector.stop();
        }
    }


    /**
     * Log tag, also used as the wake lock tag.
     */
    private final static String TAG = "BasicTrackingGPSService";
    /**
     *  locationListener
     */
    private final LocationListener locationListener = new LocationListener() {
        // Only status transitions are logged; a repeated status is ignored.
        private int lastStatus = -1;

        @Override
        public void onLocationChanged(Location location) {
            onRawLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (lastStatus != status) {
                lastStatus = status;
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        AppLog.logInfo("Network location out of service", "NHANNT_LOG_DEBUG.txt");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        AppLog.logInfo("Network location temporarily unavailable", "NHANNT_LOG_DEBUG.txt");
                        break;
                    case LocationProvider.AVAILABLE:
                        AppLog.logInfo("Network location available again", "NHANNT_LOG_DEBUG.txt");
                        break;
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLog.logWarning(TAG, "providerEnabledChanged " + provider);
            AppLog.logInfo("GPS PROVIDER ENABLED", "NHANNT_LOG_DEBUG.txt");
            // New values are computed first so onProviderStateChanged fires only on a real change,
            // e.g. gps -1 then enabled reports (false, true), and a second enable is silent; other
            // providers change nothing.
            int newGpsStatus = gpsStatus;
            int newNetworkStatus = networkStatus;
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                newGpsStatus = 1;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                newNetworkStatus = 1;
            }
            if (newNetworkStatus != networkStatus || newGpsStatus != gpsStatus) {
                gpsStatus = newGpsStatus;
                networkStatus = newNetworkStatus;
                onProviderStateChanged(networkStatus == 1, gpsStatus == 1);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            AppLog.logWarning(TAG, "onProviderDisabled " + provider);
            AppLog.logInfo("GPS PROVIDER DISABLED", "NHANNT_LOG_DEBUG.txt");
            // Same comparison as onProviderEnabled, moving the matching provider to 0.
            int newGpsStatus = gpsStatus;
            int newNetworkStatus = networkStatus;
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                newGpsStatus = 0;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                newNetworkStatus = 0;
            }
            if (newNetworkStatus != networkStatus || newGpsStatus != gpsStatus) {
                gpsStatus = newGpsStatus;
                networkStatus = newNetworkStatus;
                onProviderStateChanged(networkStatus == 1, gpsStatus == 1);
            }
        }
    };

    /**
     * Gates every motion-detector path; returning false routes sensor events to the accelerometer
     * branch and fixes to the filter.
     */
    private boolean isMotionEnabled() {
        return false;
    }


    /**
     * A null filter drops the fix; a mock fix goes to onRawLocationFiltered; otherwise the filter
     * weighs it against the last saved location and startTime.
     */
    private void onRawLocation(Location location) {
        AppLog.logWarning(TAG, "get new raw location " + location.toString() + " speed = " + location.getSpeed());
        AppLog.logInfo("LOCATION: " + location.toString(), "NHANNT_LOG_DEBUG.txt");
        final LocationFilter locationFilter = getLocationFilter();
        if (locationFilter != null) {
            // check mock location
            if (locationFilter.isMockLocation(this, location)) {
                onRawLocationFiltered(location);
                // ignore this location
            } else {
                if (isMotionEnabled()) {
                    motionDetector.handleLocation(location);
                } else {
                    Location bestLocation = locationFilter.filter(LocationPrefs.getLastLocation(this), location, startTime);

                    if (bestLocation != null) {
                        // skip points while still for more than 10 seconds
                        if (moveStatus == 0 && bestLocation.getTime() > (moveStatusTime + 10000)) {
                            return;
                        } else {
                            onBestLocation(bestLocation);
                        }
                    } else {
                        // A rejected fix still replaces a saved network location when it comes
                        // from GPS, but it is not added to the session.
                        Location oldLocation = LocationPrefs.getLastLocation(this);
                        if (oldLocation != null && oldLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER) && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                            LocationPrefs.saveLocation(this, location);
                        }
                        // With nothing saved yet, the rejected fix becomes a temporary location
                        // and is reported through onTrackedLocation.
                        if (oldLocation == null) {
                            LocationPrefs.saveTempLocation(this, location);
                            onTrackedLocation(location);
                        }
                    }
                }
            }
        }
    }

    private void onBestLocation(Location bestLocation) {
        AppLog.logWarning(TAG, "Used new raw location " + bestLocation.toString());
        AppLog.logInfo("BEST LOCATION: " + bestLocation.toString(), "NHANNT_LOG_DEBUG.txt");
        // Every accepted fix becomes the last location, even without a session.
        LocationPrefs.saveLocation(this, bestLocation);
        if (TrackingParams.hasSession()) {
            // match point
            RawLocationRepository.getInstance().insertLocation(this, TrackingParams.getSessionId(), bestLocation);
            onMatchedLocation(bestLocation);
            postSendTask(false, false);
        }
    }

    /**
     * Holds the service weakly so a queued task does not keep a destroyed service alive. sendNow
     * adds an onLastPoint call, loop reschedules after the interval, and rawOnly returns the
     * details without storing anything.
     */
    private static class MapMatchTask implements Runnable {
        private WeakReference<BasicTrackingService> serviceRef;
        private boolean sendNow;
        private boolean loop;
        private boolean rawOnly;

        MapMatchTask(BasicTrackingService service, boolean sendNow, boolean loop, boolean rawOnly) {
            this.serviceRef = new WeakReference<>(service);
            this.sendNow = sendNow;
            this.loop = loop;
            this.rawOnly = rawOnly;
        }

        @Override
        public void run() {
            final BasicTrackingService service = serviceRef.get();
            // If the service is gone the task ends silently and does not reschedule.
            if (service != null) {
                AppLog.logWarning(TAG, "Start task with parametters loop = " + loop + " sendnow = " + sendNow +
                        " thread name = " + Thread.currentThread().getName());

                AppLog.logInfo("SEND LOCATION TO SERVER", "NHANNT_LOG_DEBUG.txt");
                final String startId = TrackingParams.getSessionId();
                if (!TextUtils.isEmpty(startId)) {
                    // fetch all points from DB
                    List<RawLocation> pendingPoints = RawLocationRepository.getInstance().getLocationsBySession(service, startId, 0L);
                    // Matching needs at least two stored points; fewer reports no change.
                    if (pendingPoints.size() >= 2) {
                        try {
                            final RawLocation first = pendingPoints.get(0);
                            final RawLocation last = pendingPoints.get(pendingPoints.size() - 1);
                            // The catch covers exceptions thrown while matchPoints runs on this
                            // thread, including from the callback when it is called inline.
                            service.matchPoints(pendingPoints, new MatchCallback() {
                                @Override
                                public void onMatched(List<RawLocation> rawPoints, LocationSession result) {
                                    boolean changed = false;
                                    ArrayList<LocationDetail> details = null;
                                    if (result != null) {
                                        if (rawOnly) {
                                            details = (ArrayList<LocationDetail>) result.getDetails();
                                        } else {
                                            // isBack holds when getDistance() is at most twice
                                            // getInputLength(), e.g. 90 against 50 (limit 100). A
                                            // batch spanning under 60 s is discarded only once a result
                                            // was already stored and isBack is false; the first
                                            // point is then reinserted so the next batch starts
                                            // from it.
                                            boolean isBack = result.getDistance() <= result.getInputLength() * 2;
                                            AppLog.logWarning(TAG, "Map Matching completed . " +
                                                    "total raw time = " + result.getInputMillis() +
                                                    " total real time = " + result.getMatchMillis() +
                                                    " total matching len =" + result.getDistance() +
                                                    " total input len = " + result.getInputLength());
                                            // check neu diem > 1 phut k vao
                                            if (service.hasStoredResult
                                                    && !isBack
                                                    && (last.getTime() - first.getTime()) < 60000) {//khong lon hon 60s
                                                AppLog.logWarning(TAG, "Ignore that point");
                                                // remove pending points
                                                RawLocationRepository.getInstance().deleteBefore(service, rawPoints);
                                                // insert lai vao cai diem dau de khai thac
                                                RawLocationRepository.getInstance().insertRecord(service, first);
                                            } else {
                                                // The result is saved, the batch's raw points are
                                                // deleted, and the result's last location is
                                                // reinserted so the next batch continues from it.
                                                service.hasStoredResult = true;
                                                AppLog.logWarning(TAG, "Storing result to database");
                                                LocationStorage.getInstance().saveSession(service, result);
                                                // remove pending points
                                                RawLocationRepository.getInstance().deleteBefore(service, rawPoints);
                                                // insert lai vao cai diem cuoi ho
                                                RawLocation lastPoint = result.getLastLocation();
                                                if (lastPoint != null) {
                                                    RawLocationRepository.getInstance().insertRecord(service, lastPoint);
                                                }
                                                AppLog.logWarning(TAG, "Storing result to database completed");
                                                changed = true;
                                                // increment distance
                                                AppPreferences.setDistanceVirtualRoad((float) (AppPreferences.getDistanceVirtualRoad() + result.getDistance()));
                                                AppLog.logInfo("Distance Mapching: " + AppPreferences.getDistanceVirtualRoad(), "NHANNT_LOG_DEBUG.txt");
                                                AppLog.logDebug("Distance mapching", "" + AppPreferences.getDistanceVirtualRoad());
                                            }
                                        }
                                    }
                                    // The last point passed is always null here; changed is true
                                    // only when a result was stored.
                                    notifyResult(service, changed, null, details);
                                    if (loop) {
                                        service.scheduleContinue(AppPreferences.getInterval());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            AppLog.logWarning(TAG, "Map Matching failed . " + e.getMessage());
                            notifyResult( service, false, null, null);
                            if (loop) {
                                service.scheduleContinue(AppPreferences.getInterval());
                            }
                        }
                    } else {
                        notifyResult( service, false, null, null);
                        if (loop) {
                            service.scheduleContinue(AppPreferences.getInterval());
                        }
                    }
                } else {
                    notifyResult( service, false, null, null);
                    if (loop) {
                        service.scheduleContinue(AppPreferences.getInterval());
                    }
                }
            }
        }
        /**
         * sendNow tasks call onLastPoint first; onResultReady is called for every task.
         */
        private void notifyResult(BasicTrackingService service, boolean changed, RawLocation last, ArrayList<LocationDetail> details) {
            // call collect
            if (sendNow) {
                service.onLastPoint(last, details);
            }
            // call normal
            service.onResultReady(changed, last, details);
        }
    }


    /**
     * Immediate one-shot send that bypasses the 10 s throttle.
     */
    private synchronized void scheduleSend(final boolean sendNow) {
        postSendTask(sendNow, true);
    }
    /**
     * Throttles one-shot matching. The first call sets lastTaskTime, so a non-asap post within 10
     * s of the last immediate one waits 10 s, e.g. fixes at t0, t0+3 s and t0+6 s leave one run at
     * t0+16 s, while one at t0+12 s runs at once and moves lastTaskTime.
     */
    private synchronized void postSendTask(final boolean sendNow, boolean asap) {
        if (workHandler != null) {
            if (pendingTask != null) {
                workHandler.removeCallbacks(pendingTask);
                pendingTask = null;
            }
            long t = System.currentTimeMillis();
            if (lastTaskTime == 0) {
                lastTaskTime = t;
            }
            if (t <= lastTaskTime + DateUtils.SECOND_IN_MILLIS * 10 && !asap) {
                Log.d(TAG, "asap delay task");
                pendingTask = new MapMatchTask(this, sendNow, false, false);
                workHandler.postDelayed(pendingTask, DateUtils.SECOND_IN_MILLIS * 10);
            } else {
                Log.d(TAG, "asap task");
                pendingTask = new MapMatchTask(this, sendNow, false, false);
                workHandler.post(pendingTask);
                lastTaskTime = t;
            }
        }
    }
    /**
     * The delay is in milliseconds; each looping task sends now and schedules the next.
     */
    private synchronized void scheduleContinue(long delay) {
        postContinueTask(delay, true, true);
    }
    private synchronized void postContinueTask(long delay, boolean sendNow, boolean loop) {
        if (workHandler != null) {
            Log.d(TAG, "continue task");
            if (continueTask != null) {
                workHandler.removeCallbacks(continueTask);
                continueTask = null;
            }
            continueTask = new MapMatchTask(this, sendNow, loop, false);
            workHandler.postDelayed(continueTask, delay);
        }
    }
    /**
     * Applies movement levels from onSensorChanged. The static interval is set to 10000, 5000 or 0
     * ms for levels 3, 2 and 1, and level 0 leaves it.
     */
    private static class MoveStatusHandler extends Handler {
        WeakReference<BasicTrackingService> serviceRef;

        public MoveStatusHandler(BasicTrackingService service) {
            serviceRef = new WeakReference<BasicTrackingService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BasicTrackingService service = serviceRef.get();
            if (service != null) {
                // The timestamp changes only when the level changes, so a run of 0 reports keeps
                // the time the device first went still.
                if (service.moveStatus != msg.arg1) {
                    service.moveStatusTime = System.currentTimeMillis();
                    service.moveStatus = msg.arg1;
                    if (service.moveStatus == 3) {
                        moveIntervalMs = 10000;
                    } else if (service.moveStatus == 2) {
                        moveIntervalMs = 5000;
                    } else if (service.moveStatus == 1) {
                        moveIntervalMs = 0;
                    }
                    AppLog.logInfo("service.moveStatus = " + service.moveStatus, "NHANNT_LOG_DEBUG.txt");
                }
                // Runs on every message, so the timestamp survives only while the level is 0.
                if (service.moveStatus != 0) {
                    service.moveStatusTime = 0;
                }
            }
        }
    }

    /**
     * onRawLocation tolerates null, but stopTracking and pauseGps call reset() on the result
     * directly.
     */
    abstract protected LocationFilter getLocationFilter();
    /**
     * Called after a fix is stored under the current session.
     */
    protected void onMatchedLocation(Location bestLocation) {
    }
    /**
     * Called for fixes the filter marks as mock; they go no further.
     */
    protected void onRawLocationFiltered(Location location) {
    }
    /**
     * Called for a fix the filter rejected when no last location was saved.
     */
    protected void onTrackedLocation(Location location) {
    }
    /**
     * Called with the current GPS preference on start, stop, restart and pause.
     */
    protected void onTrackingEnabledChanged(boolean enabled) {
    }
    /**
     * Nothing is started until the subclass calls onStartAllowed(true); with false, or no call,
     * tracking stays off.
     */
    abstract protected void ensureLocationReady(StartCallback callback);

    // Callback required by service
    abstract protected void onProviderStateChanged(boolean isNetworkEnabled, boolean isGpsEnabled);
    /**
     * isUpdate is true only when a match was stored; details are non-null only for rawOnly tasks;
     * the raw location passed is always null.
     */
    abstract protected void onResultReady(boolean isUpdate, RawLocation rawLocation, ArrayList<LocationDetail> details);
    /**
     * Called only by sendNow tasks, that is the reload action and the looping chain.
     */
    abstract protected void onLastPoint(RawLocation rawLocation, ArrayList<LocationDetail> details);
    /**
     * Must call the callback with the same list, since its points are deleted afterwards; if it
     * never calls back, a looping task is not rescheduled.
     */
    abstract protected void matchPoints(List<RawLocation> rawPoints, MatchCallback callback);
}
