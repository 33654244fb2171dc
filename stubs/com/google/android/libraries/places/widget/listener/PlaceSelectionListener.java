/*
 * Stand-in for PlaceSelectionListener of the Google Places SDK (places). Status is the real one from
 * play-services-basement. Only the members the app uses.
 */
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {

    void onPlaceSelected(Place place);

    void onError(Status status);
}
