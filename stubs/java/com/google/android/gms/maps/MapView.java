/*
 * Stand-in for the Google Maps SDK's MapView (play-services-maps), written for this project: the
 * real SDK needs Google Play services and cannot run under Robolectric, where its getMapAsync
 * never calls back. Not the real class: an empty FrameLayout whose GoogleMap draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A map view. The owner forwards its lifecycle (onCreate, onResume, onPause, onDestroy); the map
 * is handed to getMapAsync callbacks from the main looper once onCreate has run.
 */
public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private GoogleMap googleMap;
    private boolean created;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
    }

    /**
     * The stand-in has no renderer to start, so nothing is done.
     */
    public void onResume() {
    }

    /**
     * The stand-in has no renderer to stop, so nothing is done.
     */
    public void onPause() {
    }

    /**
     * Callbacks not yet delivered are dropped, and the map sends no further camera-idle calls.
     */
    public void onDestroy() {
        destroyed = true;
        waitingCallbacks.clear();
        handler.removeCallbacksAndMessages(null);
        if (googleMap != null) {
            googleMap.destroy();
        }
    }

    /**
     * Hands this view's GoogleMap (always the same one) to callback, from the main looper.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        if (destroyed) {
            return;
        }
        if (created) {
            deliver(callback);
        } else {
            waitingCallbacks.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (googleMap == null) {
                googleMap = new GoogleMap(this);
            }
            callback.onMapReady(googleMap);
        });
    }
}
