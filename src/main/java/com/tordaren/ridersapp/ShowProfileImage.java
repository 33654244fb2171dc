/*
 * Shows one local image file with a title in a custom action bar. onCreate reads the file path and
 * title from the launching intent's extras, using different extra names depending on the
 * callingActivity value. It then styles the toolbar and status bar and loads the file into the
 * image view with Glide. When no usable path arrives, nothing is loaded.
 */
package com.tordaren.ridersapp;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class ShowProfileImage extends AppCompatActivity {

    /**
     * Both stay null when no callingActivity value matches; a UserProfile caller supplies no
     * title, so the title view shows empty text.
     */
    private String imagePath,title;
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_profile_image);

        Bundle bundle=getIntent().getExtras();
        ImageView profileImage=findViewById(R.id.imageView_show_profile_image);
        // The three independent checks map the caller tag to extra names. UserProfile and
        // ChatFragment use KeyProfileImagePath (ChatFragment also KeyActivityTitleName);
        // MediaSharedinChat uses keyImagePath and keyChatName.
        if(bundle!=null){
            if(bundle.getString("callingActivity").
                    equalsIgnoreCase("UserProfile")){
                imagePath=bundle.getString("KeyProfileImagePath");
            }
            if(bundle.getString("callingActivity").
                    equalsIgnoreCase("ChatFragment")){
                imagePath=bundle.getString("KeyProfileImagePath");
                title=bundle.getString("KeyActivityTitleName");
            }
            if(bundle.getString("callingActivity").
                    equalsIgnoreCase("MediaSharedinChat")){
                imagePath=bundle.getString("keyImagePath");
                title=bundle.getString("keyChatName");
            }
        }

        // setting actionBar start - code start
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= 23){
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else{
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Custom display must be enabled for the view passed to setCustomView below to appear.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(ShowProfileImage.this,
                    R.color.colorBlueTheme4Dark));
        }
        LayoutInflater inflater=getLayoutInflater();
        View view = inflater.inflate(R.layout.chat_action_bar_layout, null);
        ImageView logo =view.findViewById(R.id.chat_activity_actionbar_image1);
        logo.setVisibility(View.GONE);
        TextView mTitleTextView =view.findViewById(R.id.chat_activity_actionbar_appName);
        TextView mSubTitle=view.findViewById(R.id.chat_activity_actionbar_subtitle);
        mSubTitle.setVisibility(View.GONE);
        // Runs after the extras are read, so the title reflects whichever caller branch matched.
        mTitleTextView.setText(title);
        getSupportActionBar().setCustomView(view);
        //setting actionBar start - code end


        if(imagePath!=null && !(imagePath.equalsIgnoreCase(""))) {
            RequestOptions requestOptions=new RequestOptions();
            // DATA caches the source bytes on disk, ARGB_8888 keeps full colour depth, and HIGH
            // priority puts this load ahead of others; the placeholder shows until decoding
            // finishes.
            requestOptions.skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.placeholder);
            // Loaded as a File, so imagePath must be a filesystem path rather than a URL.
            Glide.with(this)
                    .load(new File(imagePath))
                    .apply(requestOptions)
                    .into(profileImage);
        }

    }
}
