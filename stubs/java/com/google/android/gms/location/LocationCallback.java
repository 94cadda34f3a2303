/*
 * Stand-in for Play services' fused-location LocationCallback (play-services-location), written for
 * this project: the real library needs Google Play services and cannot run under Robolectric. Not
 * the real class.
 */
package com.google.android.gms.location;

/**
 * Receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates, on the
 * looper given there.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
