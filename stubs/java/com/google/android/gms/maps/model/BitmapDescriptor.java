/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), written for this
 * project: the real SDK needs Google Play services and cannot run under Robolectric. Not the real
 * class.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, made by BitmapDescriptorFactory. This stand-in remembers the drawable or mipmap
 * resource it was made from.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Stand-in only (not in the real SDK): the resource id given to fromResource, so tests can tell
     * which icon a marker shows.
     */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
