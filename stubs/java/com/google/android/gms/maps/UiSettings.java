/*
 * Stand-in for the Google Maps SDK's UiSettings (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps;

/**
 * The map's on-screen controls, from GoogleMap.getUiSettings().
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * The button shows only while GoogleMap.setMyLocationEnabled(true) is also in force.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
