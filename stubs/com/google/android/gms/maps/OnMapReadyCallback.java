/*
 * Stand-in for OnMapReadyCallback of Google Maps (com.google.android.gms:play-services-maps), whose
 * renderer lives in the Play services app, absent here. Only the members the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
