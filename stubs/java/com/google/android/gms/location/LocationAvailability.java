/*
 * Stand-in for Play services' fused-location LocationAvailability (play-services-location), written
 * for this project: the real library needs Google Play services and cannot run under Robolectric.
 * Not the real class.
 */
package com.google.android.gms.location;

/**
 * Whether locations can be had now; sent when the location provider is switched on or off.
 */
public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
