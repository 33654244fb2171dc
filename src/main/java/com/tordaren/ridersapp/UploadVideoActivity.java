/*
 * Opens the system content picker for a video as soon as the screen is created, copies the chosen
 * video into a cache file, and passes its path with the chat keys to VideoTrimmerMainActivity.
 * onCreate stores the caller's chat keys in fields. onActivityResult uses them either to build the
 * trimmer intent or, when nothing usable was picked, to send a chat screen a "NOT_SELECTED" video
 * path. The caller name doubles as callNextActivity, so on cancel only the two chat screens named
 * in onActivityResult get a reply.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadVideoActivity extends AppCompatActivity {

    private Uri videoUri;
    private String callingActivity;
    /**
     * Copied from callingActivity in onCreate; it names the chat screen to return to on cancel and
     * is forwarded to the trimmer.
     */
    private String callNextActivity;
    private String chatKey;
    private String otherName;
    private String groupName;
    private String otherPhone;

    //Save Stream to File
    private File saveStreamToFile(InputStream inputStream,String videoExt) throws IOException {
        // A null stream yields a null file; the caller's getPath call then throws, which sends it
        // into its cancel path.
        if (inputStream == null) {
            return null;
        }

        File resultFile = null;
        int read = 0;
        byte[] bytes = new byte[8 * 1024];


        resultFile = createVideoFile(videoExt);
        OutputStream out = new FileOutputStream(resultFile);

        // The output stream is closed in finally, so a failed read still releases the file before
        // the exception reaches onActivityResult.
        try {
            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }

        return resultFile;
    }

    /**
     * The name is "rider_video_" plus the current milliseconds and the MIME-derived extension; a
     * null extension becomes the text "null" through string concatenation.
     */
    private File createVideoFile(String videoExt) {
        // Create a video file name
        String videoFileNameTemp = "rider_" + "video_" + System.currentTimeMillis() + "." +videoExt;

        File storageDir =getExternalCacheDir();
        File image = new File(storageDir, videoFileNameTemp);
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked, because this screen starts only the one picker.
        if (resultCode == RESULT_OK && intent != null) {
            try {
                videoUri = intent.getData();
                if(videoUri != null ) {
                    ContentResolver cr = getContentResolver();
                    //here retrieve file from intent
                    String videoExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(videoUri));
                    File videoTemp;
                    try (InputStream videoStream = getContentResolver().openInputStream(videoUri)) {
                        videoTemp = saveStreamToFile(videoStream,videoExt);
                    }
                    String videoPath = videoTemp.getPath();
                    Intent intentVideoTrimmer = new Intent(this, VideoTrimmerMainActivity.class);
                    intentVideoTrimmer.putExtra("callingActivity", "UploadVideoActivity");
                    intentVideoTrimmer.putExtra("callNextActivity", callNextActivity);
                    intentVideoTrimmer.putExtra("keychatKey", chatKey);
                    intentVideoTrimmer.putExtra("keyOtherName", otherName);
                    intentVideoTrimmer.putExtra("keyOtherPhone",otherPhone);
                    intentVideoTrimmer.putExtra("keyGroupName",groupName);
                    intentVideoTrimmer.putExtra("keyVideoPath", videoPath);

                    startActivity(intentVideoTrimmer);
                finish();
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable stream, is replayed as a cancel, so the user
                // lands back in the chat with the "NOT_SELECTED" marker.
                onActivityResult(requestCode, RESULT_CANCELED, null);
            }
        } else {
            //Nothing picked: return to the chat screen without a video
            if(callNextActivity.equalsIgnoreCase("DetailedChats")) {
                Intent intentCamera2VideoFragment = new Intent(this, DetailedChats.class);
                intentCamera2VideoFragment.putExtra("callingActivity", "Camera2VideoFragment");
                intentCamera2VideoFragment.putExtra("keychatKey", chatKey);
                intentCamera2VideoFragment.putExtra("keyOtherName", otherName);
                intentCamera2VideoFragment.putExtra("keyOtherPhone",otherPhone);
                intentCamera2VideoFragment.putExtra("keyGroupName",groupName);
                intentCamera2VideoFragment.putExtra("keyVideoPath", "NOT_SELECTED");

                startActivity(intentCamera2VideoFragment);
                finish();
            }
            // Matching is case-insensitive; a caller other than these two chat screens gets no
            // reply, and this screen stays open.
            if (callNextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                Intent intentCamera2VideoFragment = new Intent(this, GroupRideDetailChats.class);
                intentCamera2VideoFragment.putExtra("callingActivity", "Camera2VideoFragment");
                intentCamera2VideoFragment.putExtra("keychatKey", chatKey);
                intentCamera2VideoFragment.putExtra("keyOtherName", otherName);
                intentCamera2VideoFragment.putExtra("keyOtherPhone",otherPhone);
                intentCamera2VideoFragment.putExtra("keyGroupName",groupName);
                intentCamera2VideoFragment.putExtra("keyVideoPath", "NOT_SELECTED");

                startActivity(intentCamera2VideoFragment);
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_video);

        Bundle callBundle = getIntent().getExtras();

        if (callBundle != null) {
            callingActivity = callBundle.getString("callingActivity");
            callNextActivity = callingActivity;
            chatKey = callBundle.getString("keychatKey");
            otherName = callBundle.getString("keyOtherName");
            otherPhone = callBundle.getString("keyOtherPhone");
            groupName = callBundle.getString("keyGroupName");
        }

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);

    }
}
