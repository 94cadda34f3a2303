/*
 * Stand-in for Play services' fused-location LocationResult (play-services-location), written for
 * this project: the real library needs Google Play services and cannot run under Robolectric. Not
 * the real class.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One or more locations delivered together, oldest first.
 */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        if (locations == null) {
            throw new NullPointerException("locations must not be null");
        }
        return new LocationResult(locations);
    }

    /**
     * The newest location, or null when there is none.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
