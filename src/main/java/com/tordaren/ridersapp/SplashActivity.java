/*
 * Shows the launch layout, then after a 1 ms post on the main thread's Handler opens MainActivity
 * with a slide transition. It finishes itself, so Back from MainActivity does not return here.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Handler handle=new Handler();

        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
                handle.removeCallbacks(this);
            }
        }, 1L);
    }
}
