/*
 * Stand-in for CameraUpdate of Google Maps (play-services-maps): a camera move, made by
 * CameraUpdateFactory and carried out by GoogleMap.animateCamera. Only what the app uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
