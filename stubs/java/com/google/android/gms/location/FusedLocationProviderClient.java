/*
 * Stand-in for Play services' FusedLocationProviderClient (play-services-location), written for
 * this project: the real client needs Google Play services and cannot run under Robolectric. Not
 * the real class: it is backed by the platform's LocationManager (GPS provider), so tests can feed
 * it locations through Robolectric's location manager.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;

/**
 * Location updates from the GPS provider, delivered to LocationCallbacks. The request's interval
 * is the minimum time between updates asked of the provider; its priority does not change the
 * provider. Unlike the real client, requestLocationUpdates returns no Task.
 */
public class FusedLocationProviderClient {

    private final Context context;
    private final LocationManager locationManager;
    private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts sending each new location to callback on looper; a callback already registered is
     * registered again with the new request.
     *
     * @throws SecurityException without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        removeLocationUpdates(callback);

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
        listeners.put(callback, listener);
    }

    /**
     * Stops the updates to callback; a callback that is not registered is ignored.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
