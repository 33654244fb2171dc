/*
 * Stand-in for Places of the Google Places SDK (com.google.android.libraries.places:places), whose
 * services and widgets are not served here. It keeps the API key the app initialises it with.
 * Only the members the app calls.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
