/*
 * Stand-in for Play services' LocationServices (play-services-location), written for this project:
 * the real library needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of the fused location stand-in.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
