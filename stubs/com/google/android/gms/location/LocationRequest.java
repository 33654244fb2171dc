/*
 * Stand-in for LocationRequest of Google Play services location (play-services-location): how often
 * and how exactly updates are wanted. FusedLocationProviderClient passes the interval on to
 * LocationManager; it always uses the GPS provider, which is what PRIORITY_HIGH_ACCURACY asks for.
 * Only the members the app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
