/*
 * Stand-in for FusedLocationProviderClient of Google Play services location (play-services-location),
 * whose fused provider needs the Play services app, absent here. It hands on to the platform's
 * android.location.LocationManager, GPS provider (served under Robolectric by ShadowLocationManager,
 * e.g. simulateLocation), and answers with real Tasks (play-services-tasks).
 * Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS provider's last known fix, or null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * Each GPS fix goes to callback.onLocationResult on looper, or, when looper is null, on the
     * calling thread's looper; updates come no more often than the request's interval.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (listeners) {
            LocationListener previous = listeners.put(callback, listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
