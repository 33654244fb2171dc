/*
 * Sends one form-encoded POST over HTTPS and returns the body as a single string. Callers pass the
 * URL and then alternating names and values, and the api field is always appended last. The call
 * blocks until the reply is read. All errors are turned into the same "connection_error" string,
 * so callers cannot tell a refused request from a failed one.
 */
package com.tordaren.ridersapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * The server query of the group, profile and ride screens (GetNewGroupDetails, GroupOwnedDetails,
 * UserProfile, ViewGroupDetails, and RideQueryTask's), run on their tasks' background threads.
 */
final class FormPost {

    /**
     * Private constructor: the class has only the static post method.
     */
    private FormPost() {
    }

    /**
     * Posts the name/value pairs (plus api) form-encoded to the already decrypted URL. The reply,
     * or "connection_error" on a non-200 status or any exception.
     */
    static String post(String url, String... namesAndValues) {
        StringBuilder reply = new StringBuilder();
        try {
            StringBuilder data = new StringBuilder();
            // The bound i + 1 < length drops a trailing name that has no value. With five
            // arguments, two pairs are sent. Each pair ends in "&", so the api pair can follow
            // directly.
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                data.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append("=")
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8")).append("&");
            }
            data.append(URLEncoder.encode("api", "UTF-8")).append("=")
                    .append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            try {
                urlConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                try {
                    wr.write(data.toString());
                    wr.flush();
                } finally {
                    wr.close();
                }
                // getResponseCode sends the request and reads the status. The early return still
                // runs the disconnect in the finally block.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "connection_error";
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                try {
                    String inputLine;
                    // readLine strips line breaks, so a reply of "a\nb" comes back as "ab".
                    while ((inputLine = in.readLine()) != null) {
                        reply.append(inputLine);
                    }
                } finally {
                    in.close();
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            return "connection_error";
        }
        return reply.toString();
    }
}
