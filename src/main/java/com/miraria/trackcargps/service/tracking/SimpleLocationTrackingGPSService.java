/*
 * Runs GPS tracking as an Android service on top of BasicTrackingService. It fills the base
 * class's hooks by loading a street graph for map matching, supplying a Kalman location filter,
 * broadcasting locations and state through LocationBroadcaster, and uploading pending sessions
 * through TrackingRequest. The graph and matcher are shared state set by an asynchronous load, and
 * callers of loadGraph wait in graphWaiters until that load ends. Other components drive the
 * service only through the static helpers, which send action intents that reach handleCommand.
 * onCreate must run before any hook, because it builds the broadcaster and uploader those hooks
 * use.
 */
package com.miraria.trackcargps.service.tracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.gson.Gson;
import com.graphhopper.matching.MapMatching;
import com.graphhopper.routing.AlgorithmOptions;
import com.graphhopper.routing.weighting.FastestWeighting;
import com.graphhopper.routing.weighting.Weighting;
import com.graphhopper.util.Constants;
import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.models.AddLocationResponse;
import com.miraria.trackcargps.service.api.HttpClient;
import com.miraria.trackcargps.service.api.reserve.TrackingRequest;
import com.miraria.trackcargps.service.tracking.mapmatching.GraphLoadTask;
import com.miraria.trackcargps.service.tracking.mapmatching.MapMatchingTask;
import com.miraria.trackcargps.service.tracking.mapmatching.MobileGraphHopper;
import com.miraria.trackcargps.service.tracking.filter.KalmanLocationFilter;
import com.miraria.trackcargps.service.tracking.filter.LocationFilter;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.LocationStorage;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SimpleLocationTrackingGPSService extends BasicTrackingService {
    private TrackingRequest uploader;
    private LocationBroadcaster broadcaster;

    //Graph
    private MobileGraphHopper graph;
    /**
     * Built from graph by createMapMatcher. Matching is tried only when both graph and mapMatcher
     * are non-null.
     */
    private MapMatching mapMatcher;

    private LocationFilter locationFilter;
    /**
     * Set at the start of startGraphLoad and cleared in its callbacks. While it is set, loadGraph
     * queues callers and reloadGraph does nothing.
     */
    private boolean graphLoading = false;
    /**
     * Callers waiting for the running graph load; each gets its result.
     */
    private final List<StartCallback> graphWaiters = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = new LocationBroadcaster(this);
        // One uploader serves the whole service, and onDestroy cancels any add-location request it
        // still has running.
        uploader = new TrackingRequest(new HttpClient());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uploader.cancelAddLocation();
    }

    //<editor-fold desc="Override template method">
    @Override
    protected void ensureLocationReady(StartCallback callback) {
        // Tracking may start only once the graph and matcher are ready, and loadGraph answers the
        // callback with true or false.
        loadGraph(callback);
    }

    @Override
    protected LocationFilter getLocationFilter() {
        // Created on first use and then reused, so every call returns the same filter instance.
        if (locationFilter == null) {
            locationFilter = new KalmanLocationFilter();
        }
        return locationFilter;
    }

    @Override
    protected void onProviderStateChanged(boolean network, boolean gps) {
        AppLog.logWarning("SimpleLocationTrackingGPSService", "providerEnabledChanged  gps = " + gps + " network" + network);
        // Only a disabled GPS provider is reported; a change to the network provider is only
        // logged.
        if (!gps) {
            broadcaster.broadcastGpsRequired();
        }
    }

    @Override
    protected void onLastPoint(RawLocation cachePoint, ArrayList<LocationDetail> cacheTrackingResult) {
        AppLog.logWarning("SimpleLocationTrackingGPSService", "onRaiseLongTaskLoopEventCompleted");
        // Any upload still running is cancelled first, so two batches of the same pending rows are
        // not in flight at once.
        uploader.cancelAddLocation();

        Vector<Object> requests = new Vector<>();
        Vector<Vector<Long>> rowIdGroups = new Vector<>();
        Vector<LocationStorage.SessionBundle> sessions = LocationStorage.getInstance().loadPendingSessions(this);
        for (LocationStorage.SessionBundle session : sessions) {
            // Sessions with an empty route are neither sent nor marked completed here.
            if (session.getRequest().getRoute().size() > 0) {
                requests.add(session.getRequest());
                // rowIdGroups is filled in the same order as requests, one id group per
                // uploaded session.
                rowIdGroups.add(session.getRowIds());
            }
        }

        if (requests.size() <= 0) {
            return;
        }

        // All kept requests go in one JSON array with one element per session. For example, three
        // pending sessions where one has an empty route give a two-element array and two row id
        // groups.
        String requestJson = new Gson().toJson(requests);
        AppLog.logWarning("SimpleLocationTrackingGPSService", requestJson);
        uploader.addLocations(this, requestJson, new TrackingRequest.AddLocationCallback() {
            @Override
            public void onSuccess(AddLocationResponse response) {
                AppLog.logWarning("SimpleLocationTrackingGPSService", response.getMsg());
                // Rows are marked completed only on success; on failure only a log line is written
                // and the rows stay unmarked.
                for (Vector<Long> rowIds : rowIdGroups) {
                    LocationStorage.getInstance().markTrackingCompleted(SimpleLocationTrackingGPSService.this, rowIds);
                }
            }

            @Override
            public void onFailure(String msg) {
                AppLog.logWarning("SimpleLocationTrackingGPSService", msg);
            }
        });
    }

    @Override
    protected void onResultReady(boolean result, RawLocation lastPoint, ArrayList<LocationDetail> matchedPoints) {
        AppLog.logWarning("SimpleLocationTrackingGPSService", "onRaiseTaskLoopEventCompleted = " + result);

        // Locations are broadcast only when the base class reports a successful result.
        if (result) {
            broadcaster.broadcastLocation(lastPoint, matchedPoints);
        }
    }

    @Override
    protected void onMatchedLocation(Location matchedLocation) {
        // Matched and tracked fixes both go out through the same current-location broadcast.
        broadcaster.broadcastCurrentLocation(matchedLocation);
    }

    @Override
    protected void onTrackedLocation(Location trackedLocation) {
        broadcaster.broadcastCurrentLocation(trackedLocation);
    }

    @Override
    protected void onRawLocationFiltered(Location rawLocation) {
        // Fixes that the base class reports as filtered go out as a mock-location broadcast, not
        // as the current location.
        broadcaster.broadcastMockLocation(rawLocation);
    }

    @Override
    protected void onTrackingEnabledChanged(boolean isEnable) {
        broadcaster.broadcastGpsState(isEnable);
    }

    @Override
    protected void matchPoints(List<RawLocation> points, MatchCallback callback) {
        // Before the graph is ready, the points are handed back to the callback with a null
        // session instead of a match.
        if (graph == null || mapMatcher == null) {
            AppLog.logWarning("SimpleLocationTrackingGPSService", "Graph not init yet");
            callback.onMatched(points, null);
            return;
        }

        // This runs on the calling thread and returns its session directly, unlike the
        // MapMatchingTask that handleCommand executes.
        LocationSession matchedDetails = MapMatchingTask.runMapMatching(graph, mapMatcher, points);
        callback.onMatched(points, matchedDetails);
    }
    //</editor-fold>

    //<editor-fold desc="Graph logic">
    private synchronized void loadGraph(final StartCallback callback) {
        // Returns at once if a load is already running or both graph and matcher exist. While a
        // load is running the callback waits for it and gets its result.
        if (graphLoading) {
            graphWaiters.add(callback);
            return;
        }
        if (graph != null && mapMatcher != null) {
            // The callback is answered at once with true, and no tracking work is scheduled,
            // because scheduling happens only after a fresh load.
            callback.onStartAllowed(true);
            AppLog.logWarning("SimpleLocationTrackingGPSService", "Graph already loaded");
            return;
        }

        // This caller is queued before the load starts, so it is answered together with any
        // callers that arrive while the load runs.
        graphWaiters.add(callback);
        startGraphLoad(true);
    }

    /**
     * Loads the current graph and builds the matcher, then answers the waiting callers. Only
     * loadGraph schedules tracking work, before the callers hear that start is allowed.
     */
    private void startGraphLoad(final boolean scheduleWork) {
        // The flag is set before the task runs, so loadGraph and reloadGraph calls made meanwhile
        // see that a load is in progress.
        graphLoading = true;
        AppLog.logError("SimpleLocationTrackingGPSService", "loading graph (" + Constants.VERSION + ") ... ");

        // The current graph is passed in with the stored graph directory and current graph name,
        // and the result arrives through GraphLoadCallback.
        new GraphLoadTask(graph, GraphStore.getInstance().getGraphDir(this), GraphStore.getInstance().getCurrentGraphName(), new GraphLoadTask.GraphLoadCallback() {
            @Override
            public void onGraphLoaded(String streetName, MobileGraphHopper graphLoaded) {
                graph = graphLoaded;
                // Waiters are answered only after the matcher is built, so a caller told true can
                // match right away.
                if (createMapMatcher(graph)) {
                    if (scheduleWork) {
                        SimpleLocationTrackingGPSService.this.scheduleTask();
                    }
                    answerGraphWaiters(true);
                    AppLog.logWarning("SimpleLocationTrackingGPSService", "Load Graph completed");
                } else {
                    answerGraphWaiters(false);
                    // When the matcher cannot be built, every waiter hears false and the service
                    // sends itself a stop-tracking intent.
                    stopTracking(SimpleLocationTrackingGPSService.this);
                }
                graphLoading = false;
            }

            @Override
            public void onError(String errorMessage) {
                // The error text is shown as a toast before the waiters hear false and tracking is
                // stopped.
                AppUtils.showToast(SimpleLocationTrackingGPSService.this, errorMessage);
                answerGraphWaiters(false);
                stopTracking(SimpleLocationTrackingGPSService.this);
                graphLoading = false;
            }
        }).execute();
    }

    private void answerGraphWaiters(boolean loaded) {
        for (StartCallback waiter : graphWaiters) {
            waiter.onStartAllowed(loaded);
        }
        // The list is cleared after every waiter has been answered, so a queued callback is called
        // once for the load it waited on.
        graphWaiters.clear();
    }

    /**
     * Reloads the graph even when one is already loaded. It skips only while a load is running.
     * Unlike loadGraph, it has no callback of its own and does not schedule tracking work; callers
     * that ask loadGraph meanwhile get this load's result.
     */
    private void reloadGraph() {
        if (graphLoading) {
            return;
        }
        startGraphLoad(false);
    }

    private boolean createMapMatcher(MobileGraphHopper graph) {
        try {
            // The matcher routes with bidirectional Dijkstra under fastest-time weighting for the
            // graph's car encoder.
            Weighting weighting = new FastestWeighting(graph.getCarEncoder());
            AlgorithmOptions algorithmOptions = AlgorithmOptions.start().
                    algorithm("dijkstrabi").weighting(weighting).
                    build();
            this.mapMatcher = new MapMatching(graph, algorithmOptions);
            return true;
        } catch (Exception e) {
            // Any exception shows a toast and returns false, and mapMatcher keeps whatever value
            // it had before.
            AppUtils.showToast(this, "Not found graph");
            return false;
        }
    }

    public static void startMapMatching(final Context context, ArrayList<RawLocation> points) {
        // The points go to the service as a parcelable list extra. handleCommand reads them back
        // once the graph is ready and answers with a map-matching broadcast, which is null on any
        // failure.
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_SEND_MAP_MATCHING_REQUEST");
        startIntent.putParcelableArrayListExtra("EXTRA_INPUT", points);
        context.startService(startIntent);
    }

    @Override
    protected void handleCommand(final Intent intent) {
        // The base class sees every intent first, and this class then acts only on the
        // map-matching and graph-reload actions.
        super.handleCommand(intent);

        if (intent != null) {
            String command = intent.getAction();
            if ("ACTION_SEND_MAP_MATCHING_REQUEST".equals(command)) {
                // loadGraph may answer at once or only after a running load ends, and the input
                // extra is read only inside that answer.
                loadGraph(new StartCallback() {
                    @Override
                    public void onStartAllowed(boolean isAllow) {
                        // Without a loaded graph and matcher there is nothing to match on.
                        if (!isAllow) {
                            broadcaster.broadcastMapMatchingResult(null);
                            return;
                        }
                        ArrayList<RawLocation> inputLocations = intent.getParcelableArrayListExtra("EXTRA_INPUT");
                        // Matching runs here as a separate task, and its session, or null on
                        // error, is broadcast.
                        MapMatchingTask task = new MapMatchingTask(graph, mapMatcher, new MapMatchingTask.MapMatchingCallback() {
                            @Override
                            public void onMatched(LocationSession session) {
                                broadcaster.broadcastMapMatchingResult(session);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                broadcaster.broadcastMapMatchingResult(null);
                            }
                        }, inputLocations);
                        task.execute();
                    }

                });
            } else if ("ACTION_RELOAD_GRAPH_STREET_SERVICE".equals(command)) {
                reloadGraph();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Service public methods">
    public static void startTracking(Context context) {
        // Each helper starts the service with one action string. This class's handleCommand acts
        // on two of these actions and leaves the rest to super.handleCommand.
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_START_TRACK_GPS");
        context.startService(startIntent);
    }

    public static void reloadService(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_RELOAD_SERVICE");
        context.startService(startIntent);
    }

    public static void requestGraphReload(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        // This action reaches reloadGraph, which forces a fresh load unless one is already
        // running.
        startIntent.setAction("ACTION_RELOAD_GRAPH_STREET_SERVICE");
        context.startService(startIntent);
    }

    public static void resetProviderState(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_RESET_STATE_PROVIDER");
        context.startService(startIntent);
    }

    public static void stopTracking(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        // The service also sends this action to itself when a graph load fails.
        startIntent.setAction("ACTION_STOP_TRACK_GPS");
        context.startService(startIntent);
    }

    public static void restartGps(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_RESTART_GET_GPS");
        context.startService(startIntent);
    }

    public static void pauseGps(Context context) {
        Intent startIntent = new Intent(context, SimpleLocationTrackingGPSService.class);
        startIntent.setAction("ACTION_PAUSE_GET_GPS");
        context.startService(startIntent);
    }
    //</editor-fold>
}
