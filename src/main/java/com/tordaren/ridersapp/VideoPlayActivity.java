/*
 * Plays one video with standard media controls under a toolbar titled with a chat name. onCreate
 * styles the toolbar and status bar, reads the media_path and chat_name extras, attaches a
 * MediaController to the VideoView and starts playback at once, and the toolbar's navigation
 * button acts as back.
 */
package com.tordaren.ridersapp;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class VideoPlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation button goes through onBackPressed, so it behaves exactly like the system
        // back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);
        ImageView actionbarImage1 = v.findViewById(R.id.chat_activity_actionbar_image1);
        TextView actionbarAppName = v.findViewById(R.id.chat_activity_actionbar_appName);
        // Clearing the translucent flag and drawing bar backgrounds let setStatusBarColor take
        // effect; this needs API 21.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        // The launching intent must carry extras with both keys, because the bundle is used
        // without a null check.
        Bundle bundle = getIntent().getExtras();
        String mediaPath = bundle.getString("media_path");
        String chatName = bundle.getString("chat_name");
        getSupportActionBar().setTitle(chatName);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController= new MediaController(VideoPlayActivity.this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(videoView);
        Uri video = Uri.parse(mediaPath);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);

        videoView.requestFocus();
        // start can be called before the video is prepared; VideoView begins playback once
        // preparation completes.
        videoView.start();
    }
}
