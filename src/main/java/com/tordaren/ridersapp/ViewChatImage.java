/*
 * Shows a chat image full screen. onCreate reads the image path and chat name from the extras,
 * puts the chat name in the toolbar title, colours the status bar, sizes the ImageView to the
 * display and loads the file with Glide. The toolbar's navigation button and the system back
 * button both end the activity.
 */
package com.tordaren.ridersapp;

import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;

public class ViewChatImage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_chat_image);


        ImageView chatImage = (ImageView) findViewById(R.id.view_chat_imageView);
        Toolbar myToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);
        // Navigation clicks go through onBackPressed, so both ways out behave the same.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Context.getColor(int) exists only from API 23 (M); older devices get plain white.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        final View mCustomView = getLayoutInflater().inflate(R.layout.chat_action_bar_layout, null);
        ImageView actionImageView = mCustomView.findViewById(R.id.chat_activity_actionbar_image1);

        TextView actionSubTitle = mCustomView.findViewById(R.id.chat_activity_actionbar_appName);

        // setStatusBarColor needs API 21. Clearing the translucent flag and adding the
        // system-bar-background flag lets the colour take effect.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        Bundle extras = getIntent().getExtras();
        String imagePath = extras.getString("media_path");
        String chat_name= extras.getString("chat_name");

        getSupportActionBar().setTitle(chat_name);

        // If the file cannot be read, the IOException is swallowed and orientation stays 0.
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(imagePath);
        } catch (IOException e) {
        }
        int orientation = 0;
        if (ei != null) {
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        // Display size in pixels, which becomes the image's width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Let the image fill the whole screen
        ViewGroup.LayoutParams params = chatImage.getLayoutParams();
        // This changes the params object the view already holds, instead of setting a new one.
        params.width = width;
        params.height = height;

        // The placeholder shows until Glide has decoded the file.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder);

        Glide.with(ViewChatImage.this)
                .load(new File(imagePath))
                .apply(options)
                .into(chatImage);

    }

    /**
     * Finishing returns to whichever screen started this one.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
