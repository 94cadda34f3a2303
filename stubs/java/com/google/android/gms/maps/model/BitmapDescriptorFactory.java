/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps), written for this
 * project: the real SDK needs Google Play services (it throws until the maps renderer is
 * initialised) and cannot run under Robolectric. Not the real class; this one never throws.
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * An image from a drawable or mipmap resource of the app.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
