/*
 * Hosts a single capture screen: onCreate copies the chat details from the launching intent into
 * fields, packs them into a new Bundle that names "CameraActivity" as the caller, and places
 * either PhotoCaptureFragment or VideoCaptureFragment in R.id.container. The "cameraActivity"
 * extra picks the fragment, and the incoming "callingActivity" travels on as "callNextActivity".
 * Back always goes to MainHomeActivity and finishes this activity.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class CameraActivity extends AppCompatActivity {

    private String callingActivity, cameraActivity, callNextActivity,
    keychatKey, keyOtherName, keyOtherPhone, keyGroupName;

    @Override
    public void onBackPressed()
    {
        // Back leads to MainHomeActivity whoever started the camera, and finish() takes this
        // activity off the stack.
        Intent mainActivity = new Intent(getBaseContext(), MainHomeActivity.class);
        startActivity(mainActivity);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle extr = getIntent().getExtras();
        if(extr != null)
        {
            callingActivity = extr.getString("callingActivity");
            // The fragment's own callingActivity is overwritten with "CameraActivity" below, so
            // the real caller's name is kept here and passed as callNextActivity.
            callNextActivity = callingActivity;
            cameraActivity = extr.getString("cameraActivity");
            keychatKey = extr.getString("keychatKey");
            keyOtherName = extr.getString("keyOtherName");
            keyOtherPhone = extr.getString("keyOtherPhone");
            keyGroupName = extr.getString("keyGroupName");
        }

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment with its arguments, and replacing here would rebuild it.
        if(savedInstanceState == null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("callingActivity","CameraActivity");
            bundle.putString("callNextActivity",callNextActivity);

            bundle.putString("keychatKey",keychatKey);
            bundle.putString("keyOtherName",keyOtherName);
            bundle.putString("keyOtherPhone",keyOtherPhone);
            bundle.putString("keyGroupName",keyGroupName);


            // The literal is the receiver, so a missing extra (null) gives false and selects
            // video, as does any value other than "photo" in any letter case.
            if("Photo".equalsIgnoreCase(cameraActivity)) {
                Fragment fragment = PhotoCaptureFragment.newInstance();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.commit();
            }
            else {
                Fragment fragment = VideoCaptureFragment.newInstance();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.commit();
            }

        }
    }
}
