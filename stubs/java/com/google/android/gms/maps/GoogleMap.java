/*
 * Stand-in for the Google Maps SDK's GoogleMap (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric (getMapAsync never calls
 * back). Not the real class: it draws nothing, but keeps the markers, polylines, camera and
 * listeners that the app sets, and has stand-in-only methods for tests to click on them.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView, handed out by MapView.getMapAsync. Like the real one it is used on the
 * main thread only. A camera change is applied at once; the camera-idle listener then runs once
 * from the main looper, after the last of the changes made in a row.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        /**
         * @return true when the click is consumed; false lets the map centre on the marker and open
         * its info window
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private static final float DEFAULT_ZOOM = Mercator.MIN_ZOOM;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable cameraIdle = this::dispatchCameraIdle;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), DEFAULT_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private boolean destroyed;
    private OnMarkerClickListener onMarkerClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        checkMainThread();
        Marker[] added = new Marker[1];
        added[0] = new Marker(options, () -> markers.remove(added[0]));
        markers.add(added[0]);
        return added[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        checkMainThread();
        Polyline[] added = new Polyline[1];
        added[0] = new Polyline(options, () -> polylines.remove(added[0]));
        polylines.add(added[0]);
        return added[0];
    }

    /**
     * Removes every marker and polyline.
     */
    public void clear() {
        checkMainThread();
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
    }

    public CameraPosition getCameraPosition() {
        checkMainThread();
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        checkMainThread();
        changeCamera(update);
    }

    /**
     * The stand-in has no animation: the camera reaches its end at once, as with moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        checkMainThread();
        changeCamera(update);
    }

    /**
     * The visible region for the current camera and the map's size.
     */
    public Projection getProjection() {
        checkMainThread();
        int[] size = Mercator.viewportPixels(mapView);
        return new Projection(camera, size[0], size[1], density());
    }

    public UiSettings getUiSettings() {
        checkMainThread();
        return uiSettings;
    }

    /**
     * @throws SecurityException when enabling without ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION, as the real map does
     */
    public void setMyLocationEnabled(boolean enabled) {
        checkMainThread();
        if (enabled
                && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        checkMainThread();
        onMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        checkMainThread();
        onPolylineClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        checkMainThread();
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        checkMainThread();
        onMapClickListener = listener;
    }

    /**
     * Stand-in only (not in the real SDK): the markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only (not in the real SDK): the polylines now on the map, in the order they were
     * added.
     */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Stand-in only (not in the real SDK): a tap on a marker of this map. The marker-click listener
     * gets it first; unless it returns true, the camera centres on the marker and its info window
     * opens, as on the real map. A hidden marker cannot be tapped.
     *
     * @return what the listener returned, or false when there was none or the marker is hidden
     */
    public boolean performMarkerClick(Marker marker) {
        checkMainThread();
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("the marker is not on this map");
        }
        if (!marker.isVisible()) {
            return false;
        }
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed && markers.contains(marker)) {
            for (Marker other : markers) {
                other.hideInfoWindow();
            }
            changeCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            marker.showInfoWindow();
        }
        return consumed;
    }

    /**
     * Stand-in only (not in the real SDK): a tap on a polyline of this map. Only a clickable line
     * reaches the polyline-click listener.
     *
     * @return whether the listener got the tap
     */
    public boolean performPolylineClick(Polyline polyline) {
        checkMainThread();
        if (!polylines.contains(polyline)) {
            throw new IllegalArgumentException("the polyline is not on this map");
        }
        if (!polyline.isClickable() || onPolylineClickListener == null) {
            return false;
        }
        onPolylineClickListener.onPolylineClick(polyline);
        return true;
    }

    /**
     * Stand-in only (not in the real SDK): a tap on the map away from markers and lines. Open info
     * windows close, then the map-click listener gets the point.
     */
    public void performMapClick(LatLng latLng) {
        checkMainThread();
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /**
     * Called by MapView.onDestroy: no camera-idle call is delivered after it.
     */
    void destroy() {
        destroyed = true;
        handler.removeCallbacks(cameraIdle);
    }

    private void changeCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        int[] size = Mercator.viewportPixels(mapView);
        camera = update.apply(camera, size[0], size[1], density());
        if (!destroyed) {
            handler.removeCallbacks(cameraIdle);
            handler.post(cameraIdle);
        }
    }

    private void dispatchCameraIdle() {
        if (!destroyed && onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
