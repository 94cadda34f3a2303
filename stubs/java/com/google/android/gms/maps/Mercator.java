/*
 * Part of the Google Maps SDK stand-in (play-services-maps cannot run under Robolectric): the Web
 * Mercator arithmetic that CameraUpdate and Projection use. Not a class of the real SDK.
 */
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator in world units: x runs 0..1 from 180 W eastwards, y runs 0..1 from about 85 N
 * southwards. At zoom z the world is 256 * 2^z dp wide.
 */
final class Mercator {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    /**
     * The world's width in screen pixels at a zoom level.
     */
    static double worldPixels(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The map's size in pixels: the view's once it is laid out, the screen's before that.
     */
    static int[] viewportPixels(View view) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new int[]{Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels)};
    }
}
