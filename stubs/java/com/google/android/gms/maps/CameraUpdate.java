/*
 * Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps), written for this project:
 * the real SDK needs Google Play services and cannot run under Robolectric. Not the real class.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory, for GoogleMap.moveCamera and animateCamera.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPixels, int heightPixels, float density);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    /**
     * The camera after this move, from the current one and the map's size in pixels.
     */
    CameraPosition apply(CameraPosition current, int widthPixels, int heightPixels, float density) {
        return move.apply(current, widthPixels, heightPixels, density);
    }
}
