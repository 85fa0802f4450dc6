/*
 * Wraps the osmdroid map view for tracking screens: every constructor applies the same setup,
 * fixing the OpenStreetMap tile source, a zoom range of 3 to 19, no map repetition, multitouch and
 * a rotation gesture overlay. updateMyLocation and updatePredictLocation move their markers and
 * may recenter the camera, while drawRoute lays out the recorded track and the predicted path as
 * two polylines with start and end markers. Any user scroll sets notAutoMove, which stops that
 * recentering until setNotAutoMove clears it. Overlays are added lazily, with each method checking
 * the overlay list first, so repeated calls reuse the same lines and markers.
 */
package com.miraria.trackcargps.component.map;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class MyMapGSMView extends MapView {
    /**
     * Shared by every instance: tiles are 256-pixel PNGs fetched from the OpenStreetMap server for
     * zoom 2 to 19, though initMap keeps the view at 3 or above.
     */
    public static final OnlineTileSourceBase tileSource = new XYTileSource("MirariaMap",
            2, 19, 256, ".png",
            new String[]{"http://tile.openstreetmap.org/"}, "© OpenStreetMap contributors");
    private RotationGestureOverlay rotationOverlay;
    private Polyline routeLine;
    private Polyline pathLine;
    private Marker myLocationMarker;
    private Marker predictMarker;
    private Marker startMarker;
    private Marker endMarker;
    private boolean modeDebug;
    /**
     * Set by any scroll gesture and by setNotAutoMove; while true, location updates move markers
     * but leave the camera alone.
     */
    private boolean notAutoMove;
    MapListener mapListener;
    /**
     * Sees each touch before the map handles it, only to notice scrolls; onTouchEvent ignores its
     * return value.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            notAutoMove = true;
            return true;
        }
    });

    public MyMapGSMView(Context context) {
        super(context);
        initMap();
    }

    public MyMapGSMView(Context context, MapTileProviderBase aTileProvider) {
        super(context, aTileProvider);
        initMap();
    }

    public MyMapGSMView(Context context, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler) {
        super(context, aTileProvider, tileRequestCompleteHandler);
        initMap();
    }

    public MyMapGSMView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs);
        initMap();
    }

    public MyMapGSMView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs, boolean hardwareAccelerated) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs, hardwareAccelerated);
        initMap();
    }

    public MyMapGSMView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    private void initMap() {
        setTileSource(tileSource);
        setBuiltInZoomControls(false);
        setMinZoomLevel(3d);
        setMaxZoomLevel(19d);
        setVerticalMapRepetitionEnabled(false);
        setMultiTouchControls(true);
        setHorizontalMapRepetitionEnabled(false);
        // Reads the preference once at construction; changing it later does not affect existing
        // views.
        setTilesScaledToDpi(AppPreferences.isSimpleMap());

        rotationOverlay = new RotationGestureOverlay(getContext(), this);
        rotationOverlay.setEnabled(true);
        getOverlays().add(rotationOverlay);
        routeLine = new Polyline();
        routeLine.getPaint().setStrokeJoin(Paint.Join.ROUND);
        routeLine.getPaint().setStrokeCap(Paint.Cap.ROUND);
        routeLine.setColor(this.getContext().getResources().getColor(R.color.colorPrimary));

        pathLine = new Polyline();
        pathLine.setColor(this.getContext().getResources().getColor(R.color.colorPrimary));

        // Both callbacks do nothing and return false; the listener is attached in onResume and
        // removed in onPause.
        mapListener = new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {

                return false;
            }
        };
        // Each marker is built once with no position; an anchor V of 1.0 pins the bottom edge of
        // the icon to the point, and 0.5 pins its centre.
        predictMarker = createMarker(null, R.drawable.marker_icon_red, 0.5f, 1.0f);
        myLocationMarker = createMarker(null, R.drawable.ic_my_location, 0.5f, 0.5f);
        startMarker = createMarker(null, R.drawable.ic_point_start, 0.5f, 0.8f);
        endMarker = createMarker(null, R.drawable.ic_point_end, 0.5f, 0.8f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Feeding the detector first lets a drag set notAutoMove while super.onTouchEvent still
        // pans the map.
        this.gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.addMapListener(mapListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.removeMapListener(mapListener);

    }

    public void setMyLocation(Location location) {
        updateMyLocation(location, getZoomLevelDouble(), true);
    }

    public void updateMyLocation(Location location, double zoom, boolean isAnimate) {
        if (location == null) return;

        final GeoPoint gpt = new GeoPoint(location.getLatitude(), location.getLongitude());
        // The first fix places the marker at once because there is no earlier position to animate
        // from; later fixes glide it over 500 ms.
        if (getOverlays().indexOf(myLocationMarker) < 0) {
            myLocationMarker.setPosition(gpt);
            getOverlays().add(myLocationMarker);
        } else {
            animateMarkerTo(myLocationMarker, gpt);
        }

        // Zoom is set before the pan, so the camera moves at the requested zoom; setMyLocation
        // passes the current zoom, which leaves it unchanged.
        if (isAnimate && !notAutoMove) {
            getController().setZoom(zoom);
            getController().animateTo(gpt);
        }
    }

    public void setPredictLocation(Location location) {
        updatePredictLocation(location, getZoomLevelDouble(), true);
    }

    public void updatePredictLocation(Location location, double zoom, boolean isAnimate) {
        if (location == null) return;

        final GeoPoint gpt = new GeoPoint(location.getLatitude(), location.getLongitude());
        // Unlike the own-location marker, the predicted marker jumps straight to each new point.
        if (getOverlays().indexOf(predictMarker) < 0) {
            getOverlays().add(predictMarker);
        }
        predictMarker.setPosition(gpt);

        if (isAnimate && !notAutoMove) {
            getController().setZoom(zoom);
            getController().animateTo(gpt);
        }
    }

    public void drawTrack(List<LocationDetail> locations) {
        drawRoute(locations, null, null);
    }

    /**
     * Either list may be null or empty. Example with three recorded points and no predictions:
     * start is point 0, end is point 2, and the route line holds all three. With predictions as
     * well, start stays at the first recorded point and the end moves to the last predicted one. A
     * single recorded point goes into the line but sets neither marker, because both are taken
     * inside the i < l - 1 branch.
     */
    public void drawRoute(List<LocationDetail> locations, RawLocation predictLoc, List<LocationDetail> predictLocations) {
        GeoPoint startGpt = null;
        GeoPoint stopGpt = null;
        boolean isPath = predictLocations != null && predictLocations.size() > 0;
        boolean isRoute = locations != null && locations.size() > 0;
        List<GeoPoint> line = new ArrayList<>();
        // A null list leaves the old route line as it was; an empty list clears its points.
        if (locations != null) {
            int l = locations.size();
            for (int i = 0; i < l; i++) {
                if (i < l - 1) {
                    GeoPoint gpt1 = new GeoPoint(locations.get(i).getLatitude()
                            , locations.get(i).getLongitude());
                    GeoPoint gpt2 = new GeoPoint(locations.get(i + 1).getLatitude()
                            , locations.get(i + 1).getLongitude());
                    if (i == 0) startGpt = gpt1;
                    // The route end only marks the track when no predicted path follows it.
                    if (i == l - 2 && !isPath) stopGpt = gpt2;
                }
                LocationDetail l1 = locations.get(i);
                line.add(new GeoPoint(l1.getLatitude(), l1.getLongitude()));
            }
            routeLine.setPoints(line);
            if (getOverlays().indexOf(routeLine) < 0) {
                getOverlayManager().add(routeLine);
            }
        }

        if (isPath) {
            line = new ArrayList<>();
            for (int i = 0; i < predictLocations.size(); i++) {
                LocationDetail l1 = predictLocations.get(i);
                GeoPoint gpt1 = new GeoPoint(l1.getLatitude(), l1.getLongitude());
                if (i == 0 && !isRoute) startGpt = gpt1;
                if (i == predictLocations.size() - 1) stopGpt = gpt1;
                line.add(gpt1);
            }
            pathLine.setPoints(line);
            if (getOverlays().indexOf(pathLine) < 0) {
                getOverlayManager().add(pathLine);
            }
        } else {
            // A route drawn without predicted points drops the old predicted line.
            getOverlayManager().remove(pathLine);
        }
        // The start marker jumps to its point, while the end marker below is animated once it is
        // on the map.
        if (startGpt != null) {
            int idx = getOverlays().indexOf(startMarker);
            startMarker.setPosition(startGpt);
            if (idx < 0)
                getOverlayManager().add(startMarker);
        }

        if (stopGpt != null) {
            if (getOverlays().indexOf(endMarker) < 0) {
                endMarker.setPosition(stopGpt);
                getOverlayManager().add(endMarker);
            } else {
                animateMarkerTo(endMarker, stopGpt);
            }
        }
    }

    /**
     * Interpolates latitude and longitude linearly over 500 ms, redrawing about every 15 ms; at
     * 250 ms, t is 0.5 and the marker sits halfway. The start is the marker's position passed
     * through the current projection to pixels and back. new Handler() binds to the calling
     * thread's looper, so this must run on a thread with a looper, such as the UI thread.
     */
    public void animateMarkerTo(final Marker marker, final GeoPoint finalPosition) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Projection proj = getProjection();
        final Point startPoint = proj.toPixels(marker.getPosition(), null);
        final IGeoPoint startGeoPoint = proj.fromPixels(startPoint.x, startPoint.y);
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * finalPosition.getLongitude() + (1 - t) * startGeoPoint.getLongitude();
                double lat = t * finalPosition.getLatitude() + (1 - t) * startGeoPoint.getLatitude();
                // Once the elapsed time reaches the duration, t is 1 or more, the exact target is
                // set and the loop stops posting.
                if (t < 1.0) {
                    marker.setPosition(new GeoPoint(lat, lng));
                    // Post again 15ms later.
                    handler.postDelayed(this, 15);
                } else {
                    marker.setPosition(finalPosition);
                }
                postInvalidate();
            }
        });
    }

    /**
     * Tapping the marker pans the map to it.
     */
    public Marker createMarker(GeoPoint place, int iconId, float anchorU, float anchorV) {
        Marker newMarker = new Marker(this);
        if (place != null)
            newMarker.setPosition(place);
        Drawable icon = getResources().getDrawable(iconId);
        newMarker.setIcon(icon);
        newMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mapView.getController().animateTo(marker.getPosition());
                return false;
            }
        });

        newMarker.setAnchor(anchorU, anchorV);
        return newMarker;
    }

    /**
     * Only stored and returned by this class.
     */
    public boolean isModeDebug() {
        return modeDebug;
    }

    public void setModeDebug(boolean modeDebug) {
        this.modeDebug = modeDebug;
    }

    public void setNotAutoMove(boolean notAutoMove) {
        this.notAutoMove = notAutoMove;
    }

    public void clearOverlays() {
        // Removes every overlay, including the rotation overlay. The draw and update methods add
        // their lines and markers back on their next call because each checks the list, while the
        // rotation overlay is added only in initMap.
        getOverlays().clear();
    }
}
