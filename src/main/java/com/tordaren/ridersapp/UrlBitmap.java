package com.tordaren.ridersapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The image downloads of ChatFragment, GroupRidesOverview, AllRidesActivity, RideRequests and
 * RideDashboardFragment: each decode reads the URL over its own connection, which is closed after.
 */
final class UrlBitmap {

    private UrlBitmap() {
    }

    /** BitmapFactory.decodeStream of the URL's body with these options (only the bounds when inJustDecodeBounds). */
    static Bitmap decode(URL url, BitmapFactory.Options options) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            connection.disconnect();
        }
    }
}
