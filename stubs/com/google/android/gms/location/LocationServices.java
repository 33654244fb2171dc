/*
 * Stand-in for LocationServices of Google Play services location (com.google.android.gms:
 * play-services-location), whose fused provider needs the Play services app, absent here. The client
 * it gives hands on to the platform's LocationManager (GPS provider). Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
