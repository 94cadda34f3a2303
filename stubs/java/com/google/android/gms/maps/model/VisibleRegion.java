/*
 * Stand-in for the Google Maps SDK's VisibleRegion (play-services-maps), written for this project:
 * the real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the map on screen. This stand-in's camera is never tilted, so the region is the
 * rectangle latLngBounds.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
