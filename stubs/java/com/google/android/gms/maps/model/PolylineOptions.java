/*
 * Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps), written for this
 * project: the real SDK needs Google Play services and cannot run under Robolectric. Not the real
 * class.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What GoogleMap.addPolyline makes a line from. Each setter returns this, for chaining.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10;
    private int color = 0xff000000;
    private boolean clickable;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /**
     * Line width in screen pixels.
     */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /**
     * ARGB colour.
     */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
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
}
