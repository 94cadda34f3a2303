/*
 * Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps), written for this
 * project: the real SDK needs Google Play services and cannot run under Robolectric. Not the real
 * class.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The real class readies the maps renderer before BitmapDescriptorFactory and CameraUpdateFactory
 * are used. This stand-in needs no renderer, so initialising always succeeds.
 */
public final class MapsInitializer {

    /**
     * Play services' ConnectionResult.SUCCESS.
     */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    /**
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return SUCCESS;
    }
}
