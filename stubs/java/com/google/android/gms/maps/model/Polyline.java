/*
 * Stand-in for the Google Maps SDK's Polyline (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a GoogleMap, made by GoogleMap.addPolyline. remove() takes it off its map.
 */
public final class Polyline {

    private final Runnable onRemove;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean clickable;
    private Object tag;
    private boolean removed;

    /**
     * Stand-in only: GoogleMap.addPolyline makes polylines; onRemove takes this line off that map.
     */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.clickable = options.isClickable();
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        onRemove.run();
    }

    /**
     * A copy of the line's points.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
