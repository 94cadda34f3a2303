/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps), written for this
 * project: the real SDK needs Google Play services and cannot run under Robolectric. Not the real
 * class.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng at the given zoom; tilt and bearing stay as they are.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, Mercator.clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * The highest zoom (no tilt, north up) at which bounds fits in the map less padding pixels on
     * each side, centred on the middle of bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate((current, width, height, density) -> {
            double west = Mercator.x(bounds.southwest.longitude);
            double east = Mercator.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Mercator.y(bounds.northeast.latitude);
            double south = Mercator.y(bounds.southwest.latitude);
            double spanX = east - west;
            double spanY = south - north;

            double availableWidth = Math.max(1, width - 2.0 * padding);
            double availableHeight = Math.max(1, height - 2.0 * padding);
            double tile = 256 * density;
            double zoom = Mercator.MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, log2(availableWidth / (spanX * tile)));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2(availableHeight / (spanY * tile)));
            }
            LatLng target = Mercator.latLng((west + east) / 2, (north + south) / 2);
            return new CameraPosition(target, Mercator.clampZoom((float) zoom), 0, 0);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
