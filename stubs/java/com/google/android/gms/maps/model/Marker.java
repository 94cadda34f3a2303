/*
 * Stand-in for the Google Maps SDK's Marker (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker. remove() takes it off its map.
 */
public final class Marker {

    private final Runnable onRemove;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean visible;
    private float zIndex;
    private float rotation;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    /**
     * Stand-in only: GoogleMap.addMarker makes markers; onRemove takes this marker off that map.
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in the MarkerOptions");
        }
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        infoWindowShown = false;
        onRemove.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Stand-in only (not in the real SDK): the image set by MarkerOptions.icon or setIcon; null
     * means the default marker image.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Degrees clockwise around the anchor point.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Opens the info window; a marker without a title has none.
     */
    public void showInfoWindow() {
        infoWindowShown = !removed && visible && title != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
