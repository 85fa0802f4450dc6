/*
 * Runs the car-tracking map screen. On start it checks permissions and the login session, then
 * loads the country config. It makes sure a routing graph is downloaded through
 * SelectCountryFragment, and only then starts the tracking service and fetches bookings. Two
 * location sources feed the map: a one-shot LocationManager listener that centres the view, and
 * the trackingListener receiver that relays service events such as fixes, routes, map-matching
 * results and GPS state. Bookings are started from ChooseCarDialog and ended through a mileage
 * dialog, with each server reply refreshing the list. The fields mapCentered, firstFix,
 * downloadCancelled and popOnResume coordinate these async callbacks with the activity lifecycle.
 */
package com.miraria.trackcargps.ui.home;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.common.BaseActivity;
import com.miraria.trackcargps.component.country.SelectCountryFragment;
import com.miraria.trackcargps.component.map.MyMapGSMView;
import com.miraria.trackcargps.models.BookingModel;
import com.miraria.trackcargps.models.EndTrackingModel;
import com.miraria.trackcargps.models.StartTrackingModel;
import com.miraria.trackcargps.service.api.ApiManager;
import com.miraria.trackcargps.service.api.jsonobject.BookingListResponse;
import com.miraria.trackcargps.service.api.reserve.BookingListRequest;
import com.miraria.trackcargps.service.api.reserve.TrackingRequest;
import com.miraria.trackcargps.service.pushnotify.PushNotificationHelper;
import com.miraria.trackcargps.service.tracking.GraphStore;
import com.miraria.trackcargps.service.tracking.LocationReceiver;
import com.miraria.trackcargps.service.tracking.SimpleLocationTrackingGPSService;
import com.miraria.trackcargps.service.tracking.TrackingParams;
import com.miraria.trackcargps.service.tracking.filter.BestLocationFilter;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountry;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountryRepository;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationPrefs;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.LocationStorage;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;
import com.miraria.trackcargps.service.tracking.storage.RawLocationRepository;
import com.miraria.trackcargps.ui.login.LoginActivity;
import com.miraria.trackcargps.ui.permission.PermissionHelper;
import com.miraria.trackcargps.ui.permission.PermissionSplashScreenActivity;
import com.miraria.trackcargps.ui.settings.AboutFragment;
import com.miraria.trackcargps.ui.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class TrackingMapActivity extends BaseActivity
        implements SelectCountryFragment.OnCountrySelectedListener,
        SettingsFragment.SettingsListener, AboutFragment.AboutHost, ChooseCarDialog.ChooseCarDialogListener {

    private static final String TAG = "TrackingMapActivity";
    /**
     * Zoom applied whenever the map is centred on a new fix or by the move-to-location button,
     * unless the first service fix keeps the user's current zoom.
     */
    private static final double DEFAULT_ZOOM = 19.0d;
    /**
     * Serves as both the fragment tag and the back-stack name of the settings screen, so
     * refreshSettingDialog can find it by this tag.
     */
    private static final String TAG_SETTING_DIALOG = "TAG_DLG_SETTING";

    private MyMapGSMView mapView;

    private TextView statusText;
    private TextView mileText;
    private TextView mileTestText;

    private ImageView endTrackingButton;
    private ImageView moveToLocationButton;
    private ImageView playPauseButton;

    /**
     * Kept so showGpsRequiredDialog can tell whether its dialog is already on screen and avoid
     * stacking a second copy.
     */
    private Dialog gpsDialog;

    /**
     * Non-null means the one-shot listener was set up; startLocationUpdates and
     * stopLocationUpdates use it as their registered flag.
     */
    private LocationManager locationManager;
    /**
     * The only assignment after construction sets it to false, so just the first fix from the
     * service of this activity instance can recentre the map.
     */
    private boolean firstFix = true;

    private final BestLocationFilter locationFilter = new BestLocationFilter();

    private Toolbar toolbar;
    /**
     * Set once the map has been centred, so centerOnLastLocation does not recentre again and the
     * first service fix keeps the current zoom.
     */
    private boolean mapCentered;
    /**
     * Registered in onResume and unregistered in onPause, so push events are handled only while
     * the screen is in the foreground.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Stops setTrackingActive from registering trackingListener twice; it is cleared in onDestroy
     * after the listener is unregistered.
     */
    private boolean trackingListenerRegistered;
    /**
     * Set by onDownloadCancelled; the next download or unzip callback consumes it by resetting it
     * and dropping that one callback.
     */
    private boolean downloadCancelled;
    /**
     * Set when a download ends while the activity is stopped, where a pop would throw after the
     * saved state; onResume pops the download screen then.
     */
    private boolean popOnResume;

    /**
     * Handles a single fix: the first update from either provider unregisters the listener, a mock
     * fix only raises the warning dialog, and a real fix is stored and centres the map with
     * auto-move turned back on.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing updates first makes this a one-shot listener even though both the network
            // and GPS providers were registered.
            stopLocationUpdates();
            if (locationFilter.isMockLocation(TrackingMapActivity.this, location)) {
                locationFilter.showMockLocationDialog(TrackingMapActivity.this);
                return;
            }
            LocationPrefs.saveTempLocation(TrackingMapActivity.this, location);
            mapCentered = true;
            mapView.setNotAutoMove(false);
            mapView.updateMyLocation(location, DEFAULT_ZOOM, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only turning off the GPS provider prompts the user; disabling the network provider
            // is ignored.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                showGpsRequiredDialog();
            }
        }
    };

    /**
     * Synchronized with startLocationUpdates. Nulling the manager marks the listener as
     * unregistered, so the next start registers again.
     */
    private synchronized void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    /**
     * With no manager held, this registers the listener on both the network and GPS providers with
     * zero minimum time and distance, but only when fine-location permission is granted. With a
     * manager already held, it only checks that GPS is enabled and prompts if it is not.
     */
    private synchronized void startLocationUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0F, locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, locationListener);
            }
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsRequiredDialog();
        }
    }

    private void showCarReturnedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_alert));
        builder.setMessage(getString(R.string.common_title_car_returned));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.common_button_ok),
                (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Builds the status line from the equipment name, the tracking notice and the distance
     * travelled on the virtual road.
     */
    private void updateStatusText() {
        statusText.setText(String.format("%s %s %s", TrackingParams.getEquipName(),
                getString(R.string.tracking_notice_car_tracking), formatDistanceText()));
    }

    /**
     * Worked values: 0.4 gives "1 m", 0 gives "0 m", 523.7 is cast down to "523 m", and 12345 goes
     * through roundKilometers to "12.35 km".
     */
    private String formatDistanceText() {
        float meters = AppPreferences.getDistanceVirtualRoad();

        if (meters < 1 && meters > 0) {
            return "1 m";
        } else if (meters < 1000) {
            return (int) meters + " m";
        } else {
            return roundKilometers(meters) + " km";
        }
    }

    /**
     * Converts to tens of metres, rounds to a whole number, then divides by 100, which keeps two
     * decimals in kilometres: 12345 becomes 1234.5, rounds to 1235, and yields 12.35.
     */
    private float roundKilometers(float meters) {
        return (float) Math.round(meters / 10) / 100;
    }

    /**
     * Rounds to the nearest whole kilometre: 1499 m gives 1 and 1500 m gives 2, because Math.round
     * rounds 1.5 up.
     */
    private int metersToKilometers(float meters) {
        return Math.round(meters / 1000);
    }

    /**
     * Called after the country list is synced and also when loading the config fails. If the
     * current graph is locked, it is treated as downloaded and tracking starts. Otherwise the
     * download screen is reopened while resumed; when not resumed the activity finishes. The
     * cancel flag is cleared first so a stale cancel cannot swallow the first progress callback.
     */
    private void resumeDownloadOrExit() {
        boolean downloaded = GraphStore.getInstance().isCurrentGraphLocked(this);

        if (downloaded) {
            setTrackingActive(false);
        } else {
            downloadCancelled = false;
            if (resumed) {
                addFragment(SelectCountryFragment.newInstance(0, getString(R.string.common_downloading), true), "TAG_DLG_DOWNLOADING",
                        true, true);
            } else {
                finish();
            }
        }
    }

    /**
     * Centres on the saved location only if nothing has centred the map yet, and always redraws
     * the stored route.
     */
    private void centerOnLastLocation() {
        Location last = getLastKnownLocation();
        if (last != null && !mapCentered) {
            mapCentered = true;
            mapView.updateMyLocation(last, DEFAULT_ZOOM, true);
        }
        refreshTrackingMap(this);
    }

    /**
     * Both branches register trackingListener once. Passing true, used right after a graph becomes
     * usable, only asks the running service to reload its graph. Passing false reloads the
     * service, resumes any tracking already in TrackingParams, shows or hides the controls to
     * match, and fetches bookings quietly without forcing the dialog.
     */
    private void setTrackingActive(boolean active) {
        if (active) {
            if (!trackingListenerRegistered) {
                trackingListener.register(this);
                trackingListenerRegistered = true;
            }
            SimpleLocationTrackingGPSService.requestGraphReload(this);
        } else {
            if (!trackingListenerRegistered) {
                trackingListener.register(this);
                trackingListenerRegistered = true;
            }
            SimpleLocationTrackingGPSService.reloadService(this);
            if (!TrackingParams.isTracking()) {
                hideTrackingControls();
            } else {
                SimpleLocationTrackingGPSService.startTracking(this);
                showTrackingControls();
            }
            fetchBookingsAndReload(false, false);
        }
    }

    /**
     * Redraws the stored session with no live point and no path nodes.
     */
    private void refreshTrackingMap(Context context) {
        drawPointList(context, null, null);
    }

    /**
     * With no session nothing is drawn and the status text stays unchanged. Otherwise the stored
     * session for the current id is loaded and drawn; location and pathNodes may be null, as
     * passed by refreshTrackingMap.
     */
    private void drawPointList(Context context, RawLocation location, List<LocationDetail> pathNodes) {
        if (!TrackingParams.hasSession()) {
            return;
        }
        String sessionId = TrackingParams.getSessionId();
        LocationSession session = LocationStorage.getInstance().loadSession(context, sessionId);

        AppLog.logWarning(TAG, "point list on map size " + session.getDetails().size());

        mapView.drawRoute(session.getDetails(), location, pathNodes);
        updateStatusText();
    }

    /**
     * Receives the tracking service's events. It is registered in setTrackingActive and
     * unregistered only in onDestroy, so it stays active while the activity is paused or stopped.
     */
    private LocationReceiver trackingListener = new LocationReceiver() {
        @Override
        protected void onLocationUpdated(Context context, Location location) {
            // A fix from the service makes the one-shot listener redundant, so its updates are
            // removed.
            stopLocationUpdates();

            if (firstFix) {
                firstFix = false;
                // On the first fix, if the zoom is non-negative and the map was already centred,
                // the user's zoom is kept; otherwise the map centres at DEFAULT_ZOOM and is marked
                // as centred.
                if (!(mapView.getZoomLevelDouble() < 0) && mapCentered) {
                    mapView.updateMyLocation(location, mapView.getZoomLevelDouble(), true);
                } else {
                    mapCentered = true;
                    mapView.updateMyLocation(location, DEFAULT_ZOOM, true);
                }
            } else {
                // Later fixes only move the marker and leave the camera alone.
                mapView.setMyLocation(location);
            }
        }

        @Override
        protected void onLocationEvent(Context context, RawLocation location, ArrayList<LocationDetail> pathNodes) {
            // Manual mode suspends live drawing; switching back to automatic mode redraws from
            // storage through refreshTrackingMap.
            if (mapView.isModeDebug()) {
                return;
            }
            drawPointList(context, location, pathNodes);
        }

        @Override
        protected void onMapMatchingResult(Context context, LocationSession session) {
            // A null session means matching failed, and the user only gets a toast.
            if (session != null) {
                AppLog.logWarning(TAG, "Map Matching completed . total raw time = " + session.getInputMillis()
                        + " total real time = " + session.getMatchMillis());
                mapView.drawTrack(session.getDetails());
                updateStatusText();
            } else {
                Toast.makeText(context, "Cannot map matching current point list",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onGpsEnableRequired(Context context) {
            super.onGpsEnableRequired(context);
            showGpsRequiredDialog();
        }

        @Override
        protected void onGpsStateChanged(boolean enable) {
            // The play/pause click does not change the icon itself; the icon follows the GPS state
            // the service reports here.
            updatePlayPauseIcon(enable);
        }

        @Override
        protected void onMockLocationDialog(Location location) {
            locationFilter.showMockLocationDialog(TrackingMapActivity.this);
        }
    };

    private Location getLastKnownLocation() {
        return LocationPrefs.loadLocation(this, false);
    }

    /**
     * A fresh dialog is built on each call but shown only when none is already visible, so
     * repeated disable events do not stack dialogs. It cannot be cancelled by touching outside it,
     * and the positive button opens the system location settings.
     */
    private void showGpsRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_title_require_enable_gps));
        builder.setMessage(getString(R.string.common_require_enable_gps));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.common_button_settings), (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        builder.setNegativeButton(getString(R.string.common_button_cancel), (dialog, which) -> dialog.cancel());
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = builder.create();
            gpsDialog.show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_map);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = findViewById(R.id.toolbar);
        statusText = findViewById(R.id.tv_tracking);
        mileText = findViewById(R.id.tv_mile_tracking_test);
        mileTestText = findViewById(R.id.tv_mile_tracking_test_test);
        endTrackingButton = findViewById(R.id.btn_end_tracking);
        moveToLocationButton = findViewById(R.id.btn_move_to_my_location);
        playPauseButton = findViewById(R.id.btn_play_pause_location);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mapView = findViewById(R.id.mapView);

        // Without a session, setup stops after the views are bound, and onStart then sends the
        // user to login.
        if (!AppPreferences.hasSession()) {
            return;
        }
        // Starts the chain that runs from config to graph download to tracking start, with the
        // progress indicator shown.
        loadTrackingConfig(true);

        // Acts only while tracking. It builds a booking from the current TrackingParams and asks
        // for the end mileage before ending.
        endTrackingButton.setOnClickListener(v -> {
            if (TrackingParams.isTracking()) {
                BookingModel bookingModel = new BookingModel();
                bookingModel.setUserId(TrackingParams.getUserId());
                bookingModel.setEquipId(TrackingParams.getEquipId());
                bookingModel.setCurrent_km(TrackingParams.getCurrentKm());
                bookingModel.setEs_idx(TrackingParams.getEsIdx());
                bookingModel.setSessionId(TrackingParams.getSessionId());
                showEnterMilesDialog(bookingModel);
            }
        });

        // With no saved location it starts one-shot updates and lets the listener centre the map
        // later; otherwise it recentres now and re-enables auto-move.
        moveToLocationButton.setOnClickListener(v -> {
            if (getLastKnownLocation() == null) {
                startLocationUpdates();
            } else {
                mapView.setNotAutoMove(false);
                mapView.updateMyLocation(getLastKnownLocation(), DEFAULT_ZOOM, true);
            }
        });

        // Pauses or restarts GPS based on the stored preference. The icon changes later, when the
        // service reports through onGpsStateChanged.
        playPauseButton.setOnClickListener(v -> {
            if (AppPreferences.isEnableGetGps()) {
                SimpleLocationTrackingGPSService.pauseGps(this);
            } else {
                SimpleLocationTrackingGPSService.restartGps(this);
            }
        });

        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ACTION_PUSH_NOTIFICATION".equals(intent.getAction())) {
                    Bundle notification = intent.getBundleExtra("bundle_key_notification");
                    if (notification == null) return;
                    String cn_id_ec = notification.getString("cn_id_ec");
                    String es_idx = notification.getString("es_idx");
                    String eh_idx = notification.getString("eh_idx");
                    String equip_id = notification.getString("equip_id");
                    String title = notification.getString("title");
                    String carReturned = notification.getString("car_returned");
                    AppLog.logDebug("DKM", TrackingParams.getDebugInfo());
                    // All four ids must match the current tracking, ignoring case, so a push about
                    // another booking or session is ignored; only car_returned equal to 1 ends the
                    // session and shows the returned dialog.
                    if (TrackingParams.getEquipId().equalsIgnoreCase(equip_id)
                            && TrackingParams.getUserId().equalsIgnoreCase(cn_id_ec)
                            && TrackingParams.getEsIdx().equalsIgnoreCase(es_idx)
                            && TrackingParams.getSessionId().equalsIgnoreCase(eh_idx)) {
                        if (Integer.parseInt(carReturned) == 1) {
                            stopTrackingSession();
                            showCarReturnedDialog();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits push handling to the resumed state,
        // and cancelling notifications clears the ones this screen now covers.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("ACTION_PUSH_NOTIFICATION"));
        PushNotificationHelper.cancelAllNotifications(this.getApplicationContext());
        mapView.onResume();
        if (popOnResume) {
            popOnResume = false;
            // Performs the pop that popDownloadScreen deferred while the activity was stopped.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
        mapView.onPause();
    }

    /**
     * An empty back stack leaves to login. With a fragment open and the graph locked, back only
     * pops it. With the graph not ready, for example while on the download screen, back also
     * leaves to login, because the map cannot be used.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            LoginActivity.start(this);
            finish();
        } else if (GraphStore.getInstance().isCurrentGraphLocked(this)) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            LoginActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Missing permissions send the user to the permission screen, and a missing session sends
        // them to login with the task cleared; either way this activity finishes.
        if (!PermissionHelper.hasAllPermissions(this)) {
            PermissionSplashScreenActivity.start(this);
            finish();
            return;
        }

        if (!AppPreferences.hasSession()) {
            LoginActivity.startClearTask(this);
            finish();
            return;
        }
        // Runs on every start because onStop removes the one-shot listener.
        centerOnLastLocation();
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // trackingListener stays registered until here, so it is released only when the activity
        // is destroyed.
        trackingListener.unregister(this);
        trackingListenerRegistered = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Without a session there is no download, service state or request to clean up.
        if (!AppPreferences.hasSession()) return;
        // A locked graph means the service is set up, so only its provider state is reset;
        // otherwise a download may still be running and is cancelled.
        if (GraphStore.getInstance().isCurrentGraphLocked(this)) {
            SimpleLocationTrackingGPSService.resetProviderState(this);
        } else {
            GraphStore.getInstance().cancelDownload(this);
        }
        // Cancels every API call this screen can start so their callbacks do not run against a
        // destroyed activity.
        ApiManager.getInstance(this).getService(BookingListRequest.class).cancelBookingList();
        ApiManager.getInstance(this).getService(BookingListRequest.class).cancelCarAvailable();
        ApiManager.getInstance(this).getService(TrackingRequest.class).cancelStartTracking();
        ApiManager.getInstance(this).getService(TrackingRequest.class).cancelEndTracking();
        ApiManager.getInstance(this).cancelConfigRequest();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tracking_map, menu);
        // Items are hidden by position, indexes 1 to 4, so reordering the menu resource changes
        // which items are hidden.
        menu.getItem(1).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(3).setVisible(false);
        menu.getItem(4).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_reload_list_booking) {
            // A manual reload shows progress and forces the booking dialog even when
            // onBookingListReceived would not otherwise open it.
            fetchBookingsAndReload(true, true);
        } else if (id == R.id.menu_manual_mode) {
            mapView.setModeDebug(!mapView.isModeDebug());
            // The title names the mode the item switches to, not the current one.
            item.setTitle(mapView.isModeDebug() ? "Automatic Mode" : "Manual Mode");
            if (!mapView.isModeDebug()) {
                refreshTrackingMap(this);
            }
            invalidateOptionsMenu();
        } else if (id == R.id.menu_matching) {
            // Feeds a fixed set of sample points to the service's map matching; the result comes
            // back through onMapMatchingResult.
            ArrayList<RawLocation> test = new ArrayList<>();
            test.add(new RawLocation(10.7398257354221, 106.70985863763, 1527140264999L, 12, ""));
            test.add(new RawLocation(10.739259864989, 106.709943663402, 1527140264999L, 12, ""));
            test.add(new RawLocation(10.7392885396281, 106.709767715739, 1527140264999L, 12, ""));
            test.add(new RawLocation(10.7391130386955, 106.710063570655, 1527142506999L, 16, ""));
            SimpleLocationTrackingGPSService.startMapMatching(this, test);
        } else if (id == R.id.menu_clear) {
            invalidateOptionsMenu();
            mapView.clearOverlays();
        } else if (id == R.id.menu_clear_cache_db) {
            // Clears the raw fixes, the stored locations and the saved location, then redraws,
            // which leaves the map without a stored route.
            RawLocationRepository.getInstance().clearAll(this);
            LocationStorage.getInstance().deleteAllLocations(this);
            LocationPrefs.clearLocation(this);
            refreshTrackingMap(this);
        } else if (id == R.id.menu_setting) {
            showSettingDialog();
        }

        // Every item, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownloadCancelled() {
        // The flag makes the next download callback drop itself, since that callback may already
        // be queued on the UI thread.
        downloadCancelled = true;
        GraphStore.getInstance().cancelDownload(this);
        GraphStore.getInstance().isCurrentGraphLocked(this);
    }

    @Override
    public void onCountrySelected(SelectCountryFragment fragment, ConfigCountry country) {
        // An already-locked graph whose entry has compare 1 is used directly without downloading;
        // syncCountryList resets compare to 0 when the version changes, which forces this download
        // branch.
        if (GraphStore.getInstance().isLocked(this, country.getExtracted())
                && country.getCompare() == 1) {
            AppPreferences.setTrackingCountry(country);
            Toast.makeText(this, R.string.download_graph_success_msg, Toast.LENGTH_SHORT).show();
            getSupportFragmentManager().popBackStackImmediate();
            setTrackingActive(true);
            refreshSettingDialog();
        } else {
            GraphStore.getInstance().download(this, country.getMapUrl(), new GraphStore.ResultCallback() {
                @Override
                public void onDownloadProgress(int progress, String errorMessage, boolean canContinue) {
                    runOnUiThread(() -> {
                        // Only the first callback after a cancel is dropped, and it clears the
                        // flag so later downloads report normally.
                        if (downloadCancelled) {
                            downloadCancelled = false;
                            return;
                        }

                        // An empty error message means progress. Any error shows a toast,
                        // refreshes settings, leaves the download screen, and finishes the
                        // activity when canContinue is false.
                        if (TextUtils.isEmpty(errorMessage)) {
                            fragment.updateProgress(progress);
                            fragment.showMessage(getString(R.string.common_downloading));
                        } else {
                            if (downloadCancelled) {
                                return;
                            }
                            Toast.makeText(TrackingMapActivity.this, R.string.download_graph_error_msg,
                                    Toast.LENGTH_SHORT).show();
                            refreshSettingDialog();
                            popDownloadScreen();
                            if (!canContinue) {
                                finish();
                            }
                        }
                    });
                }

                @Override
                public void onUnzipResult(String errorMessage, boolean extractSuccessful, boolean canContinue) {
                    runOnUiThread(() -> {
                        if (downloadCancelled) {
                            downloadCancelled = false;
                            return;
                        }

                        // After an error, a successful extract saves the country as the tracking
                        // country, marks its entry as current, and leaves the download screen; if
                        // neither applies, extraction is still running.
                        if (!TextUtils.isEmpty(errorMessage) && !downloadCancelled) {
                            Toast.makeText(TrackingMapActivity.this, R.string.download_graph_error_msg, Toast.LENGTH_SHORT)
                                    .show();
                            refreshSettingDialog();
                            popDownloadScreen();
                            if (!canContinue) {
                                finish();
                            }
                        } else if (extractSuccessful) {
                            AppPreferences.setTrackingCountry(country);
                            ConfigCountryRepository.getInstance()
                                    .markLatestCompare(TrackingMapActivity.this, country.getKey());
                            Toast.makeText(TrackingMapActivity.this, R.string.download_graph_success_msg, Toast.LENGTH_SHORT)
                                    .show();
                            refreshSettingDialog();
                            popDownloadScreen();
                            // canContinue selects the setTrackingActive path: true only reloads
                            // the service's graph, while false runs the full service reload and
                            // booking fetch.
                            setTrackingActive(canContinue);
                        } else {
                            // Shows a full bar with the extracting message while the unzip is
                            // still under way.
                            fragment.updateProgress(100);
                            fragment.showMessage(getString(R.string.common_extracting));
                        }
                    });
                }
            });
        }
    }

    /**
     * After the saved state a pop would throw, so a stopped activity leaves it to onResume.
     */
    private void popDownloadScreen() {
        if (resumed) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            popOnResume = true;
        }
    }

    /**
     * Ends the session locally: it stops service tracking, clears raw fixes, the saved location
     * and TrackingParams, hides the controls and redraws.
     */
    private void stopTrackingSession() {
        SimpleLocationTrackingGPSService.stopTracking(this);
        RawLocationRepository.getInstance().clearAll(this);
        LocationPrefs.clearLocation(this);
        TrackingParams.reset();
        hideTrackingControls();
        refreshTrackingMap(this);
    }

    /**
     * Stops tracking before wiping preferences and the country table, then opens login with the
     * task cleared so back cannot return here.
     */
    private void logOut() {
        stopTrackingSession();
        AppPreferences.resetAll();
        ConfigCountryRepository.getInstance().clearAll(this);
        LoginActivity.startClearTask(this);
        finish();
    }

    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_alert));
        builder.setMessage(getString(R.string.common_log_out_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.common_button_ok), (dialog, which) -> logOut());
        builder.setNegativeButton(getString(R.string.common_button_cancel), (dialog, which) -> dialog.cancel()).show();
    }

    /**
     * Both outcomes end in resumeDownloadOrExit. Success gets there through syncCountryList, and
     * failure calls it directly so a graph already on disk can still be used.
     */
    private void loadTrackingConfig(boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        ApiManager.getInstance(this).fetchTrackingConfig(this, new ApiManager.TrackingConfigCallback() {
            @Override
            public void onCountries(List<ConfigCountry> countries) {
                runOnUiThread(() -> {
                    hideProgress();
                    syncCountryList(countries);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    resumeDownloadOrExit();
                    hideProgress();
                    AppUtils.showToast(TrackingMapActivity.this, getString(R.string.booking_get_list_car_fail));
                });
            }
        });
    }

    /**
     * A null list is ignored entirely and does not resume the download or tracking flow. On first
     * load every country is inserted. Later, an entry whose version changed is deleted and
     * reinserted with compare 0 so its graph is downloaded again; an unchanged entry keeps its row,
     * and a new one is inserted as received.
     */
    private void syncCountryList(List<ConfigCountry> countries) {
        if (countries == null) return;

        // A null result from the repository is treated as the first load, and the whole list is
        // inserted in one call.
        if (ConfigCountryRepository.getInstance().getAllCountries(this) == null) {
            AppLog.logDebug("INSERT COUNTRY:",
                    ConfigCountryRepository.getInstance().insertCountries(this, countries) + "");
        } else {
            for (ConfigCountry country : countries) {
                ConfigCountry existing = ConfigCountryRepository.getInstance().getCountry(this, country.getKey());
                if (existing != null && !existing.getVersion().equals(country.getVersion())) {
                    ConfigCountryRepository.getInstance().deleteCountry(this, existing.getKey());
                    country.setCompare(0);
                } else if (existing != null) {
                    continue;
                }
                // Reached for keys not yet stored and for entries just deleted because their
                // version changed.
                ConfigCountryRepository.getInstance().insertCountry(this, country);
            }
        }
        // Runs only for a non-null list, after the table matches the server, so the graph check
        // sees the updated compare values.
        resumeDownloadOrExit();
    }


    /**
     * manualTrigger becomes the force flag of onBookingListReceived. A tracking return_code of 1
     * ends the local session before the list is evaluated.
     */
    private void fetchBookingsAndReload(boolean showProgress, boolean manualTrigger) {
        if (showProgress) {
            showProgress();
        }
        ApiManager.getInstance(this).getService(BookingListRequest.class)
                .fetchBookingList(TrackingMapActivity.this, TrackingParams.getSessionId(), new BookingListRequest.BookingListCallback() {
                    @Override
                    public void onSuccess(BookingListResponse response) {
                        runOnUiThread(() -> {
                            if (response.getTracking().getReturn_code() == 1) {
                                stopTrackingSession();
                            }
                            onBookingListReceived(response.getRows(), manualTrigger, response);
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        runOnUiThread(() -> {
                            hideProgress();
                            AppUtils.showToast(TrackingMapActivity.this, getString(R.string.booking_get_list_car_fail));
                        });
                    }
                });
    }

    /**
     * Example: while tracking session "A", a list with no row for "A", or whose row is normal or
     * already ended, shows the remote-stop toast, ends the session and opens the dialog. When not
     * tracking, a non-empty list always opens it. With an empty list, tracking is stopped, or a
     * forced call shows the server's message.
     */
    private void onBookingListReceived(ArrayList<BookingModel> bookings, boolean force,
                                       BookingListResponse response) {
        hideProgress();
        boolean openDialog = false;
        if (bookings != null && bookings.size() > 0) {
            if (TrackingParams.isTracking()) {
                String sessionId = TrackingParams.getSessionId();
                BookingModel active = null;
                for (BookingModel model : bookings) {
                    if (sessionId.equals(model.getSessionId())) {
                        active = model;
                        break;
                    }
                }
                if (active == null || active.isNormal() || active.isAlreadyEnd()) {
                    // remote stop tracking
                    AppUtils.showToast(this, getString(R.string.info_current_tracking_stop_remote));
                    stopTrackingSession();
                    openDialog = true;
                }
            } else {
                openDialog = true;
            }
            if (openDialog || force) {
                showBookingDialog(bookings);
            }
        } else {
            if (TrackingParams.isTracking()) {
                // remote stop tracking
                AppUtils.showToast(this, getString(R.string.info_current_tracking_stop_remote));
                stopTrackingSession();
            } else if (force && response != null && response.getTracking() != null) {
                // show api msg
                Toast.makeText(this, response.getTracking().getReturn_msg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * When not resumed the dialog is skipped without retry, so that list is not shown.
     */
    private void showBookingDialog(ArrayList<BookingModel> list) {
        if (resumed) {
            ChooseCarDialog dialog = ChooseCarDialog.newInstance(list);
            dialog.show(getSupportFragmentManager(), "TAG_DLG_CAR_BOOKING");
        }
    }

    /**
     * When not resumed, dismissAllowingStateLoss is used, because a normal dismiss after the state
     * is saved would throw.
     */
    private void dismissBookingDialog() {
        ChooseCarDialog dialog = (ChooseCarDialog) getSupportFragmentManager().findFragmentByTag("TAG_DLG_CAR_BOOKING");
        if (dialog != null) {
            if (resumed) {
                dialog.dismiss();
            } else {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Refreshes the settings list only if that screen is currently attached.
     */
    private void refreshSettingDialog() {
        SettingsFragment dialog = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_SETTING_DIALOG);
        if (dialog != null) {
            dialog.refreshList();
        }
    }

    /**
     * The settings screen is shown only while resumed, and it replaces the content so back returns
     * to the map.
     */
    private void showSettingDialog() {
        SettingsFragment fragment = SettingsFragment.newInstance(AppPreferences.getVehicle(),
                AppPreferences.getInterval(), AppPreferences.getAccuracy());
        if (resumed) {
            replaceFragment(fragment, TAG_SETTING_DIALOG, true, true, TAG_SETTING_DIALOG);
        }
    }

    /**
     * Replace removes whatever is in frame_content and records the transaction under stackName
     * when addStackId is set.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addStackId, boolean useAnimation, String stackName) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (useAnimation) {
            transaction.setCustomAnimations(R.anim.fragment_slide_enter,
                    R.anim.fragment_slide_exit,
                    R.anim.fragment_slide_pop_enter,
                    R.anim.fragment_slide_pop_exit);
        }
        transaction.replace(R.id.frame_content, fragment, tag);
        if (addStackId) {
            transaction.addToBackStack(stackName);
        }
        transaction.commit();
    }

    /**
     * Add keeps the current fragment underneath, and the back-stack entry has no name.
     */
    private void addFragment(Fragment fragment, String tag, boolean addStackId, boolean useAnimation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (useAnimation) {
            transaction.setCustomAnimations(R.anim.fragment_slide_enter,
                    R.anim.fragment_slide_exit,
                    R.anim.fragment_slide_pop_enter,
                    R.anim.fragment_slide_pop_exit);
        }
        transaction.add(R.id.frame_content, fragment, tag);
        if (addStackId) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onCountryClicked() {
        // Clears any stale cancel so the new download's first callback is not dropped.
        downloadCancelled = false;
        SelectCountryFragment fragment = SelectCountryFragment.newInstance(0, getString(R.string.common_downloading));
        if (resumed) {
            addFragment(fragment, "TAG_DLG_DOWNLOADING", true, true);
        }
    }

    @Override
    public void onSystemSettingsClicked() {
        AppUtils.openAppSettings(this);
    }

    @Override
    public void onSimpleMapChanged() {
        // Applies the simple-map preference to tile scaling, then redraws the marker at the saved
        // location.
        mapView.setTilesScaledToDpi(AppPreferences.isSimpleMap());
        mapView.setMyLocation(getLastKnownLocation());
    }

    @Override
    public void onAboutClicked() {
        showAboutDialog();
    }

    @Override
    public void onLogoutClicked() {
        confirmLogout();
    }

    @Override
    public void onTrackingStoppedRemotely() {
        stopTrackingSession();
    }

    @Override
    public void onBookingSelected(BookingModel booking) {
        // Only one booking can be tracked at a time; a second choice refreshes the dialog list
        // instead.
        if (TrackingParams.isTracking()) {
            AppUtils.showToast(this, getString(R.string.car_is_tracking));
            notifyBookingError();
        } else {
            if (booking != null) {
                startTrackingRequest(booking);
            }
        }
    }

    @Override
    public void onBookingCancelled(BookingModel model) {
        // Cancelling a booking from the dialog goes through the same mileage dialog used to end
        // tracking.
        if (model != null) {
            showEnterMilesDialog(model);
        }
    }

    /**
     * On success the map and local fix data are cleared, and sent locations are deleted except
     * those of the session id read before the new tracking state is stored. The new state and
     * booking period are saved before the service starts tracking. On failure the dialog list is
     * refreshed and the error shown.
     */
    private void startTrackingRequest(BookingModel booking) {
        ApiManager.getInstance(this).getService(TrackingRequest.class).startTracking(this, booking.getUserId(),
                booking.getEquipId(), booking.getEs_idx(), AppUtils.getDeviceUuid(this),
                AppPreferences.getTokenNotification(), new TrackingRequest.StartTrackingCallback() {
                    @Override
                    public void onSuccess(StartTrackingModel response) {
                        runOnUiThread(() -> {
                            mapView.clearOverlays();
                            mapView.setMyLocation(getLastKnownLocation());
                            dismissBookingDialog();
                            AppUtils.showToast(TrackingMapActivity.this, getString(R.string.info_tracking_started));
                            LocationPrefs.clearLocation(TrackingMapActivity.this);
                            RawLocationRepository.getInstance().clearAll(TrackingMapActivity.this);
                            LocationStorage.getInstance().deleteSentLocationsExceptSession(TrackingMapActivity.this,
                                    TrackingParams.getSessionId());
                            AppPreferences.setTrackingState(response.getRows().getEh_id(),
                                    booking.getEquipName(), response.getRows().getCn_id_ec(),
                                    response.getRows().getId_equip(), response.getRows().getEs_idx(),
                                    booking.getCurrent_km());
                            AppPreferences.setTrackingPeriod(booking.getStartDate(), booking.getEndDate(),
                                    booking.getTimeUse());
                            AppLog.logMessage("JDOE_LOG_DEBUG.txt");
                            SimpleLocationTrackingGPSService.startTracking(TrackingMapActivity.this);
                            showTrackingControls();
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            notifyBookingError();
                            AppUtils.showToast(TrackingMapActivity.this, error);
                        });
                    }
                });
    }

    /**
     * Success and failure both refresh the booking list, so the dialog reflects the server after
     * either outcome.
     */
    private void endTrackingRequest(String km, String esIdx, String userId, String equipId,
                                    String sessionId) {
        ApiManager.getInstance(this).getService(TrackingRequest.class)
                .endTracking(TrackingMapActivity.this, km, esIdx, sessionId, userId, equipId, new TrackingRequest.EndTrackingCallback() {
                    @Override
                    public void onSuccess(EndTrackingModel model) {
                        runOnUiThread(() -> {
                            AppUtils.showToast(TrackingMapActivity.this, getString(R.string.info_tracking_end));
                            notifyBookingEnded();
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        runOnUiThread(() -> {
                            notifyBookingEnded();
                            AppUtils.showToast(TrackingMapActivity.this, message);
                        });
                    }
                });
    }

    /**
     * Reloads an open booking dialog in place; with no dialog, a quiet fetch may open one through
     * onBookingListReceived.
     */
    private void notifyBookingEnded() {
        ChooseCarDialog dialog = (ChooseCarDialog) getSupportFragmentManager().findFragmentByTag("TAG_DLG_CAR_BOOKING");
        if (dialog != null) {
            dialog.loadBookings();
        } else {
            fetchBookingsAndReload(false, false);
        }
    }

    /**
     * Only refreshes an open dialog and never fetches the list from the server.
     */
    private void notifyBookingError() {
        ChooseCarDialog dialog = (ChooseCarDialog) getSupportFragmentManager().findFragmentByTag("TAG_DLG_CAR_BOOKING");
        if (dialog != null) {
            dialog.refreshList();
        }
    }

    /**
     * The move-to-location button is not touched here and stays visible whether or not tracking
     * runs.
     */
    public void showTrackingControls() {
        statusText.setVisibility(View.VISIBLE);
        updateStatusText();
        endTrackingButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
    }

    private void updatePlayPauseIcon(boolean isPlaying) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause_get_location);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_get_location);
        }
    }

    public void hideTrackingControls() {
        statusText.setVisibility(View.GONE);
        endTrackingButton.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.GONE);
    }

    private void showEnterMilesDialog(BookingModel model) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_enter_miles, null);
        TextView currentMiles = dialogView.findViewById(R.id.tv_current_miles);
        EditText edtKmEnd = dialogView.findViewById(R.id.edt_miles_end);
        currentMiles.setText(String.format("%s %s",
                getString(R.string.tracking_descrip_dialog_enter_miles), model.getCurrent_km()));
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.tracking_title_dialog_enter_miles));
        // Pre-fills the start km plus the travelled distance rounded to whole km: a start of
        // "12000" and 2600 m give 12000 + 3, shown as "12003".
        edtKmEnd.setText(String.format("%s", Long.parseLong(model.getCurrent_km()) + metersToKilometers(AppPreferences.getDistanceVirtualRoad())));
        // Only a value strictly greater than the start km is sent, and it is sent as the typed
        // text. Empty, equal or lower input toasts and refreshes the dialog list.
        builder.setPositiveButton(getString(R.string.tracking_btn_send), (dialog, which) -> {
            long edtKmEndLong = 0;
            String edtKmEndString = edtKmEnd.getText().toString();
            try {
                edtKmEndLong = Long.parseLong(edtKmEndString);
            } catch (Exception ex) {
                AppUtils.showToast(this, getString(R.string.tracking_mile_enter_invalid));
            }
            if (!TextUtils.isEmpty(edtKmEndString)) {
                if (Long.parseLong(model.getCurrent_km()) >= edtKmEndLong) {
                    notifyBookingError();
                    AppUtils.showToast(this, getString(R.string.tracking_mile_enter_invalid));
                } else {
                    endTrackingRequest(edtKmEndString, model.getEs_idx(),
                            model.getUserId(), model.getEquipId(), model.getSessionId());
                }
            } else {
                notifyBookingError();
                AppUtils.showToast(this, getString(R.string.tracking_mile_enter_invalid));
            }
            // The dialog closes in every case, including invalid input.
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.common_button_cancel), (dialog, which) -> {
            // Cancelling refreshes the booking list so it returns to its normal state.
            notifyBookingError();
            dialog.dismiss();
        });
        builder.create().show();
    }

    private void showAboutDialog() {
        AboutFragment fragment = AboutFragment.newInstance();
        if (resumed) {
            addFragment(fragment, "TAG_DLG_SETTING_ABOUT", true, true);
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, TrackingMapActivity.class);
        // Clear-top together with single-top reuses an existing instance instead of stacking
        // another, and new-task lets this start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
