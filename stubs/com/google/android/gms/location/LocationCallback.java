/*
 * Stand-in for LocationCallback of Google Play services location (play-services-location): receives
 * the fixes of FusedLocationProviderClient.requestLocationUpdates. Only the members the app calls.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
