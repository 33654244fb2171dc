/*
 * Shows a screen made only of the ride statistics layout, with no data loaded and no actions wired
 * up.
 */
package com.tordaren.ridersapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RideStatistics extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_statistics);
    }
}
