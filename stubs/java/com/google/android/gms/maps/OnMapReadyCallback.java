/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps), written for this
 * project: the real SDK needs Google Play services and cannot run under Robolectric. Not the real
 * interface.
 */
package com.google.android.gms.maps;

/**
 * Gets the GoogleMap of a MapView once it is ready, on the main thread.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
