/*
 * Stand-in for the Google Maps SDK's Projection (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map's screen mapping for one camera position, from GoogleMap.getProjection(). Later camera
 * moves do not change it.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int widthPixels, int heightPixels, float density) {
        double world = Mercator.worldPixels(camera.zoom, density);
        double centerX = Mercator.x(camera.target.longitude);
        double centerY = Mercator.y(camera.target.latitude);
        double halfWidth = widthPixels / 2.0 / world;
        double halfHeight = heightPixels / 2.0 / world;

        double north = Mercator.latitude(Math.max(0, centerY - halfHeight));
        double south = Mercator.latitude(Math.min(1, centerY + halfHeight));
        double west;
        double east;
        if (halfWidth >= 0.5) {
            // The whole world is across the screen. LatLng wraps 180 to -180, so the east edge is
            // the last longitude below 180.
            west = -180;
            east = Math.nextDown(180.0);
        } else {
            west = Mercator.longitude(centerX - halfWidth);
            east = Mercator.longitude(centerX + halfWidth);
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
