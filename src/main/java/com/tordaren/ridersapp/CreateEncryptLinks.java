/*
 * Shows the activity_create_encrypt_links layout and sets up nothing else.
 */
package com.tordaren.ridersapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CreateEncryptLinks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_encrypt_links);
    }

}
