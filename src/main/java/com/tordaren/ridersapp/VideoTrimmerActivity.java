/*
 * Lets the user trim a video with the DeepVideoTrimmer view and returns the result to the calling
 * activity. onCreate reads the EXTRA_VIDEO_PATH extra and hands it to the trimmer, registering
 * this activity as its listener. onTrimFinished returns the trimmed file's Uri with RESULT_OK,
 * while onTrimCancelled releases the trimmer and closes without setting a result.
 */
package com.tordaren.ridersapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tordaren.videotrimmer.DeepVideoTrimmer;
import com.tordaren.videotrimmer.interfaces.OnTrimVideoListener;
import com.tordaren.videotrimmer.view.RangeSeekBarView;

public class VideoTrimmerActivity extends AppCompatActivity implements OnTrimVideoListener {

    private DeepVideoTrimmer trimmer;
    TextView croppingMessage;

    /**
     * The progress message is hidden through runOnUiThread, so the view is touched on the main
     * thread whichever thread calls back. The caller reads the trimmed video from getData of the
     * returned intent.
     */
    @Override
    public void onTrimFinished(Uri uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                croppingMessage.setVisibility(View.GONE);
            }
        });
        String str = uri.toString();
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * setResult is never called here, so the caller receives RESULT_CANCELED with no data.
     */
    @Override
    public void onTrimCancelled() {
        trimmer.destroy();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                croppingMessage.setVisibility(View.GONE);
            }
        });
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);
        Intent selectedVideoIntent = getIntent();
        String videoPath = "";
        if (selectedVideoIntent != null) {
            videoPath = selectedVideoIntent.getStringExtra("EXTRA_VIDEO_PATH");
        }

        trimmer = (DeepVideoTrimmer) findViewById(R.id.timeLine);
        RangeSeekBarView tBar = (RangeSeekBarView) findViewById(R.id.timeLineBar);

        TextView textSize = (TextView) findViewById(R.id.textSize);


        croppingMessage = (TextView) findViewById(R.id.tvCroppingMessage);


        // Setup happens only when both the view and a path exist; with a missing extra the trimmer
        // is left without a video.
        if (trimmer != null && videoPath!=null) {
            trimmer.setMaxDuration(100);
            trimmer.setOnTrimVideoListener(this);
            trimmer.setVideoURI(Uri.parse(videoPath));
        }
    }

}
