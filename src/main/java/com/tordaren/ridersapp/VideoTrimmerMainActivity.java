/*
 * Takes a video path and chat details from the screen that launched it, sends the file to
 * VideoTrimmerActivity, and when that returns, opens one of two chat screens with the result.
 * onCreate copies the extras into fields. startVideoTrimmer launches the trimmer with request code
 * 342. onActivityResult reads the same fields back to rebuild the chat extras. A trimmed video's
 * path is sent as keyVideoPath; if no data comes back or the result is not OK, the marker
 * "NOT_SELECTED" is sent instead. Whenever a destination matches, this activity finishes, so it
 * does not stay in the back stack.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tordaren.videotrimmer.utils.FileUtils;

import java.io.File;

public class VideoTrimmerMainActivity extends AppCompatActivity {
    /**
     * Path of the trimmed video, taken from the result Uri; it is set only when the trimmer
     * returns data.
     */
    private String selectedVideoPath = null;
    private String videoPath;
    /**
     * Chooses the destination. It is compared case-insensitively with "DetailedChats" and
     * "GroupRideDetailChats"; any other value starts no screen and leaves this activity open.
     */
    private String nextActivity;
    private String otherName;
    private String otherPhone;
    private String chatKey;
    private String groupName;

    /**
     * FileUtils.getPath turns the Uri into a file-system path string, which the trimmer receives
     * under EXTRA_VIDEO_PATH.
     */
    private void startVideoTrimmer(final Uri selectedVideoUri) {
        Intent intent = new Intent(this, VideoTrimmerActivity.class); // Declaring an intent for the trimmer
        intent.putExtra("EXTRA_VIDEO_PATH", FileUtils.getPath(this, selectedVideoUri));
        // onActivityResult switches on 342; if the two values differ, a successful trim falls
        // through the switch and nothing happens.
        startActivityForResult(intent, 342);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is routed by request code. Any other result code, for any request,
        // takes the else branch and returns to the chat without a video.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 342: {
                    // Getting selected video path returned from the VideoTrimmerActivity
                    if(data.getData() != null){
                        selectedVideoPath = data.getData().getPath();

                        data.getData().getLastPathSegment();
                        // The two checks are independent, but because the names differ, at most
                        // one of them can match.
                        if (nextActivity.equalsIgnoreCase("DetailedChats")){
                            Intent detailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, DetailedChats.class);
                            // Both chat screens get the tag "Camera2VideoFragment", whichever
                            // caller opened this activity.
                            detailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                            detailedChatsIntent.putExtra("keychatKey", chatKey);
                            detailedChatsIntent.putExtra("keyOtherName", otherName);
                            detailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                            detailedChatsIntent.putExtra("keyGroupName", groupName);
                            detailedChatsIntent.putExtra("keyVideoPath", selectedVideoPath);
                            startActivity(detailedChatsIntent);
                            finish();
                        }
                        if (nextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                            Intent groupRideDetailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, GroupRideDetailChats.class);
                            groupRideDetailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                            groupRideDetailedChatsIntent.putExtra("keychatKey", chatKey);
                            groupRideDetailedChatsIntent.putExtra("keyOtherName", otherName);
                            groupRideDetailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                            groupRideDetailedChatsIntent.putExtra("keyGroupName", groupName);
                            groupRideDetailedChatsIntent.putExtra("keyVideoPath", selectedVideoPath);
                            startActivity(groupRideDetailedChatsIntent);
                            finish();
                        }
                    }else {
                        // No trimmed video returned: go back to the chat without one
                        if (nextActivity.equalsIgnoreCase("DetailedChats")){
                            Intent detailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, DetailedChats.class);
                            detailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                            detailedChatsIntent.putExtra("keychatKey", chatKey);
                            detailedChatsIntent.putExtra("keyOtherName", otherName);
                            detailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                            detailedChatsIntent.putExtra("keyGroupName", groupName);
                            // "NOT_SELECTED" is sent in place of a path, so the chat screen gets a
                            // keyVideoPath value in every case.
                            detailedChatsIntent.putExtra("keyVideoPath", "NOT_SELECTED");
                            startActivity(detailedChatsIntent);
                            finish();
                        }
                        if (nextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                            Intent detailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, GroupRideDetailChats.class);
                            detailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                            detailedChatsIntent.putExtra("keychatKey", chatKey);
                            detailedChatsIntent.putExtra("keyOtherName", otherName);
                            detailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                            detailedChatsIntent.putExtra("keyGroupName", groupName);
                            detailedChatsIntent.putExtra("keyVideoPath", "NOT_SELECTED");
                            startActivity(detailedChatsIntent);
                            finish();
                        }
                    }

                    break;
                }

            }
        } else {

            // A cancelled or failed trim is handled the same way as a trim that returned no data.
            if (nextActivity.equalsIgnoreCase("DetailedChats")){
                Intent detailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, DetailedChats.class);
                detailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                detailedChatsIntent.putExtra("keychatKey", chatKey);
                detailedChatsIntent.putExtra("keyOtherName", otherName);
                detailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                detailedChatsIntent.putExtra("keyGroupName", groupName);
                detailedChatsIntent.putExtra("keyVideoPath", "NOT_SELECTED");
                startActivity(detailedChatsIntent);
                finish();
            }
            if (nextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                Intent detailedChatsIntent = new Intent(VideoTrimmerMainActivity.this, GroupRideDetailChats.class);
                detailedChatsIntent.putExtra("callingActivity", "Camera2VideoFragment");
                detailedChatsIntent.putExtra("keychatKey", chatKey);
                detailedChatsIntent.putExtra("keyOtherName", otherName);
                detailedChatsIntent.putExtra("keyOtherPhone", otherPhone);
                detailedChatsIntent.putExtra("keyGroupName", groupName);
                detailedChatsIntent.putExtra("keyVideoPath", "NOT_SELECTED");
                startActivity(detailedChatsIntent);
                finish();
            }

        }
    }

    /**
     * The input video file built from videoPath in onCreate.
     */
    File videoFile;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_trimmer_main);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both known callers supply the same keys, so either branch fills the fields in the
            // same way; any other callingActivity leaves them null.
            if(extras.getString("callingActivity").equalsIgnoreCase("Camera2VideoFragment")){
                videoPath = extras.getString("keyVideoPath");
                nextActivity = extras.getString("callNextActivity");
                otherName = extras.getString("keyOtherName");
                otherPhone = extras.getString("keyOtherPhone");
                String other_full_name = extras.getString("keyOtherName");
                String other_phone = extras.getString("keyOtherPhone");
                groupName = extras.getString("keyGroupName");
                chatKey = extras.getString("keychatKey");
            }
            if(extras.getString("callingActivity").equalsIgnoreCase("UploadVideoActivity")){
                videoPath = extras.getString("keyVideoPath");
                nextActivity = extras.getString("callNextActivity");
                otherName = extras.getString("keyOtherName");
                otherPhone = extras.getString("keyOtherPhone");
                String other_full_name = extras.getString("keyOtherName");
                String other_phone = extras.getString("keyOtherPhone");
                groupName = extras.getString("keyGroupName");
                chatKey = extras.getString("keychatKey");
            }
        }
        // The trimmer is launched only if the file exists; otherwise the activity just shows its
        // layout.
        videoFile = new File(videoPath);
        if (videoFile.exists()){
            startVideoTrimmer(Uri.fromFile(videoFile));
        }
    }
}
