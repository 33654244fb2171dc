/*
 * Stand-in for Marker of Google Maps (play-services-maps): a marker added with GoogleMap.addMarker,
 * kept by the map; the getters let the position and title be read back.
 * Only the members the app calls, and those getters.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
